/*
 * Mutable holder pairing a purchase subtype number with a nullable expiry value, exposed through
 * plain accessors.
 */
package com.garlador.aviddev.api.output;

public class InAppPurchaseDetail {
	
	private int subType;
	private Long expires;

	public int getSubtype() {
		return subType;
	}
	public void setSubtype(int subtype) {
		this.subType = subtype;
	}
	public Long getExpires() {
		return expires;
	}
	public void setExpires(Long expires) {
		this.expires = expires;
	}
	

}
