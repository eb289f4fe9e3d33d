/*
 * Mutable result bundling a premium flag, an overall expiry value and a list of per-purchase
 * details; each is nullable and reached through plain getters and setters.
 */
package com.garlador.aviddev.api.output;

import java.util.List;

public class PremiumOutput {
	
	private Boolean pm;
	private Long expires;
	private List<InAppPurchaseDetail> pmData;

	public Boolean getPm() {
		return pm;
	}

	public void setPm(Boolean pm) {
		this.pm = pm;
	}

	public Long getExpires() {
		return expires;
	}

	public void setExpires(Long expires) {
		this.expires = expires;
	}

	public List<InAppPurchaseDetail> getPmData() {
		return pmData;
	}

	public void setPmData(List<InAppPurchaseDetail> pmData) {
		this.pmData = pmData;
	}
	

}
