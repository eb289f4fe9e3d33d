/*
 * Turns a raw group here-now reply into a set of present users. The concrete method logs the reply
 * and parses its string form into HereNowResponse. It then reduces that response with
 * removeRedundancy and hands the resulting set to the abstract overload that subclasses implement.
 */
package com.garlador.aviddev.channel;

import com.garlador.aviddev.channel.response.HereNowResponse;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;

import java.util.Set;

public abstract class HereNowGroupHandler {
	private static String TAG = HereNowGroupHandler.class.getSimpleName();

	public void onHereNowGroupSuccess(String channelName, Object message) {
		Logger.INFO(TAG, "SUCCESS :HERE NOW GROUP : " + channelName
				+ " MESSAGE " + message.toString(), null);
		// Parsing uses message.toString(), so any object whose string form is the expected JSON is
		// accepted.
		HereNowResponse response = AppUtil.parseJson(message.toString(),
				HereNowResponse.class);
		Set<String> presentUsers = response.removeRedundancy();

		onHereNowGroupSuccess(presentUsers);
	}

	public abstract void onHereNowGroupError(String channelName, String errorMsg);

	public abstract void onHereNowGroupSuccess(Set<String> presentUsers);

}
