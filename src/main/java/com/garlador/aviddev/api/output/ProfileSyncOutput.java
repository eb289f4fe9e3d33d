/*
 * Pairs a SubscriberKeys value with a ProfileSyncResponse payload, so one mutable object carries
 * both parts of a profile sync result.
 */
package com.garlador.aviddev.api.output;

import com.garlador.aviddev.model.bo.SubscriberKeys;

public class ProfileSyncOutput {

	private SubscriberKeys pk;
	private ProfileSyncResponse userData;
	
	public SubscriberKeys getPk() {
		return pk;
	}
	public void setPk(SubscriberKeys pk) {
		this.pk = pk;
	}
	public ProfileSyncResponse getUserData() {
		return userData;
	}
	public void setUserData(ProfileSyncResponse userData) {
		this.userData = userData;
	}
	
	
	
}
