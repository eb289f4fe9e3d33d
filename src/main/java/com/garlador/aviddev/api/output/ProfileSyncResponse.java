/*
 * Collects what a profile sync returns: the user's own Profile, separate lists of favourite, wink
 * and blocked profiles, the user's ServerRoom list, and a list of strings under blockedBy. Every
 * field starts null and is filled independently through its setter; nothing links the lists to
 * each other or checks them.
 */
package com.garlador.aviddev.api.output;

import com.garlador.aviddev.channel.response.ServerRoom;
import com.garlador.aviddev.db.model.Profile;

import java.util.List;

public class ProfileSyncResponse {

	/**
	 * Written with the fully qualified name, which resolves to the same Profile class imported
	 * above, so these lists and the single profile field share one type.
	 */
	private List<com.garlador.aviddev.db.model.Profile> favProfiles;
	private List<com.garlador.aviddev.db.model.Profile> winkProfiles;
	private Profile profile;
	private List<ServerRoom> myRooms;
	/**
	 * Plain strings, unlike blockProfiles, which holds full Profile objects.
	 */
	private List<String> blockedBy;
	private List<com.garlador.aviddev.db.model.Profile> blockProfiles;
	
	public List<com.garlador.aviddev.db.model.Profile> getFavProfiles() {
		return favProfiles;
	}
	public void setFavProfiles(List<com.garlador.aviddev.db.model.Profile> favProfiles) {
		this.favProfiles = favProfiles;
	}
	public List<com.garlador.aviddev.db.model.Profile> getWinkProfiles() {
		return winkProfiles;
	}
	public void setWinkProfiles(List<com.garlador.aviddev.db.model.Profile> winkProfiles) {
		this.winkProfiles = winkProfiles;
	}
	public Profile getProfile() {
		return profile;
	}
	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	public List<ServerRoom> getMyRooms() {
		return myRooms;
	}
	public void setMyRooms(List<ServerRoom> myRooms) {
		this.myRooms = myRooms;
	}
	public List<String> getBlockedBy() {
		return blockedBy;
	}
	public void setBlockedBy(List<String> blockedBy) {
		this.blockedBy = blockedBy;
	}
	public List<com.garlador.aviddev.db.model.Profile> getBlockProfiles() {
		return blockProfiles;
	}
	public void setBlockProfiles(List<com.garlador.aviddev.db.model.Profile> blockProfiles) {
		this.blockProfiles = blockProfiles;
	}
	
	
}
