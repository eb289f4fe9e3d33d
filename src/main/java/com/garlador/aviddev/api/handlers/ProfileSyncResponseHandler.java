/*
 * Applies a profile sync response in a fixed order. The PubNub keys from getPk are saved first,
 * then the profile. The favorite, wink and blocked user lists are then bulk-inserted, PubNub is
 * started with the profile id, and finally room history is requested or SplashActivity is told of
 * success. Lists that are null or empty are skipped, and errors are passed straight to the
 * activity.
 */
package com.garlador.aviddev.api.handlers;

import android.content.ContentResolver;

import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.ProfileSyncOutput;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Handles the response of the profile sync request.
 */
public class ProfileSyncResponseHandler extends AppResponseListener<ProfileSyncOutput> {


    /**
     * Used both as the context for the database inserts and PubNub, and as the target of the
     * result callbacks.
     */
    private SplashActivity activity;

    public ProfileSyncResponseHandler(SplashActivity activity) {
    	super(ProfileSyncOutput.class, activity);
        this.activity = activity;
    }


    @Override
    public void onSuccess(ProfileSyncOutput profileSync, Long serverTime) {
        /*
		 * Save the publish and subscribe keys before requesting missed message(s)
		 */
        PreferenceKeeper.savePubNubKeys(profileSync.getPk());

        /*
		 *  Now save the profile data into shared preference
		 */
        PreferenceKeeper.saveProfile(profileSync.getUserData().getProfile());
        /*
         * Store the favorite, winked and blocked users
         */
        if (profileSync.getUserData().getFavProfiles()!= null && profileSync.getUserData().getFavProfiles().size() > 0) {
            for (Profile profile : profileSync.getUserData().getFavProfiles()) {
                profile.setIsFav(true);
            }
            UserDao.bulkInsert(activity,profileSync.getUserData().getFavProfiles());
        }
        if (profileSync.getUserData().getWinkProfiles() != null && profileSync.getUserData().getWinkProfiles().size() > 0) {
            // Wink profiles are stored as received, with no flag set.
            UserDao.bulkInsert(activity, profileSync.getUserData().getWinkProfiles());
        }
        if (profileSync.getUserData().getBlockProfiles() != null && profileSync.getUserData().getBlockProfiles().size() > 0) {
            for (Profile profile : profileSync.getUserData().getBlockProfiles()) {
                profile.setIsBlock(true);
            }
            int count=UserDao.bulkInsert(activity, profileSync.getUserData().getBlockProfiles());
            Logger.INFO("BlockedProfileSave count : ","BlockedProfileSave count : "+count);

        }
        // Runs after the keys and profile are saved above, and reads the profile id back from
        // PreferenceKeeper.
        ChannelSubscriber.getInstance(activity).startPubNub(PreferenceKeeper.getProfileId());
        /*
         *  Now request the history of all the rooms
		 */
        if (profileSync.getUserData().getMyRooms()!= null && profileSync.getUserData().getMyRooms().size() > 0) {
            ChannelSubscriber.getInstance(activity).getHistoryAllRooms(activity, profileSync.getUserData());
        } else {
            // With no rooms, the success callback is made at once. With rooms, this method does
            // not make it and instead hands the activity to getHistoryAllRooms.
            activity.profileSyncApiSuccessResponse();
        }
    }


	private ContentResolver getContentResolver() {
		return activity.getContentResolver();
	}

	@Override
	public void onError(ErrorObject error) {
		activity.profileSyncApiErrorResponse(error);
	}
}
