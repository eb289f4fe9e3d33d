package com.garlador.aviddev.runnable;

import android.content.Context;

import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * This class will check whether app has went to background or not
 * 
 *
 */
public class AppWentToBackground implements Runnable {

	/**
	 * Starts true, so the first appNowInForeground call is treated as a return from background.
	 */
	private static boolean wasAppInBG = true;

	// Tag used for debugging
	private static final String TAG = AppWentToBackground.class.getName();

	/**
	 * Static, so it holds the last activity passed in after that activity is gone;
	 * appNowInForeground skips channel setup while it is null.
	 */
	private static Context mContext;

	public static boolean isWasAppInBG() {
		return wasAppInBG;
	}

	/**
	 * Keeps NotificationBuilder's flag in step with this one; always change the state through here
	 * rather than the field.
	 */
	public static void setWasAppInBG(boolean wasAppInBG) {
		NotificationBuilder.setWasAppInBG(wasAppInBG);
		AppWentToBackground.wasAppInBG = wasAppInBG;
	}

	/**
	 * The activity is stored statically so the static appNowInForeground can reach
	 * ChannelSubscriber later.
	 */
	public AppWentToBackground(AvidBaseActivity avidBaseActivity) {
		mContext = avidBaseActivity;
	}

	@Override
	public void run() {

		Logger.INFO(TAG, "APP WENT TO BACKGROUND IS CALLED : ", null);

		setWasAppInBG(true);

		ChannelSubscriber.getInstance(mContext).unsubscribeAllChannels();

		AppHttpRequest req = AppRequestBuilder.meOut(new AppResponseListener<Integer>(Integer.class, null) {

			@Override
			public void onSuccess(Integer response, Long serverTime) {

			}

			@Override
			public void onError(ErrorObject error) {

			}

		});

		// Send request
		AppRestClient.getClient().sendRequest(req, TAG);
	}

	/**
	 * Resubscribes channels only for a logged-in, active profile, but the flag reset and meIn
	 * request happen on every call, even with no user.
	 */
	public static void appNowInForeground() {

		// check whether user is logged in or not
		if (mContext != null && PreferenceKeeper.getProfileId() != null) {

			// check whether user is active or not
			if (PreferenceKeeper.getInstance().isProfileActivate()) {
				Logger.INFO(TAG, "APP IS IN FOREGROUND : ", null);

				// Register to all channels
				ChannelSubscriber.getInstance(mContext).initializeUserChannel(PreferenceKeeper.getProfileId());

				// Wall-clock milliseconds, compared with the profile's expiry; a null expiry
				// counts as already expired.
				Long currTime = System.currentTimeMillis();

				// Get profile of current user
				Profile profile = PreferenceKeeper.getProfile();

				// Get expire time for turning off private mode
				Long expireTime = profile.getExpires();

				// When we get current time and expire time for turning off
				// private mode and if current time is greater than expire time
				// then we should activate public mode for current logged in
				// profile. To make it public, we have to set
				// setPm(false) to the logged in profile.
				if (expireTime == null || currTime > expireTime) {
					// Changes the in-memory profile object only; nothing here saves it back.
					profile.setPm(false);
				}
			}
		}


		// Set before meIn is sent, so notifications are treated as foreground even if the request
		// fails.
		setWasAppInBG(false);

		AppHttpRequest req = AppRequestBuilder.meIn(new AppResponseListener<Integer>(Integer.class, null) {

			@Override
			public void onSuccess(Integer response, Long serverTime) {

			}

			@Override
			public void onError(ErrorObject error) {

			}

		});

		// Send request
		AppRestClient.getClient().sendRequest(req, TAG);
	}

}
