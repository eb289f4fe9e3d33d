/*
 * Routes a raw presence event to one of four abstract callbacks. An action of join calls
 * onPresenceChange with join true and the data object or null. An action of state-change calls
 * onStateChange with its data, and any other action calls onPresenceChange with join false.
 * Without an action but with a channel, onChannelStateChange gets whether status equals active,
 * ignoring case. JSON errors are logged, not thrown.
 */
package com.garlador.aviddev.channel;

import com.garlador.aviddev.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PresenceHandler {
	public static String TAG = PresenceHandler.class.getSimpleName();

	public void onSuccessPresenceCallback(String channelName,
			Object message) {

		Logger.INFO(TAG, "PRESENCE : SUCCESS on channel:" +channelName+" : "+ message.getClass()+" : "+ message.toString(),
				null);
		JSONObject jsonObject = (JSONObject)message;
		String action;
		String uuid;
		boolean join = false;
		JSONObject data;
		try {
			if (jsonObject.has("action")) {
				action = jsonObject.getString("action");
				// The uuid is read before the action is checked, so an event lacking uuid ends in
				// the logged error with no callback.
				uuid = jsonObject.getString("uuid");
				if (action.equalsIgnoreCase("join")) {
					join = true;
					if (jsonObject.has("data")) {
						data = jsonObject.getJSONObject("data");
						onPresenceChange(channelName, uuid,
								join, data);
					} else {
						onPresenceChange(channelName, uuid,
								join, null);
					}

				} else if (action.equalsIgnoreCase("state-change")) {
					onStateChange(channelName, uuid,
							jsonObject.getJSONObject("data"));

				} else {
					onPresenceChange(channelName, uuid, join, null);
				}

			} else if (jsonObject.has("channel")) {
				onChannelStateChange(jsonObject.getString("channel"),
						jsonObject.getString("status").equalsIgnoreCase(
								"active"));
			}
		} catch (JSONException e) {

			Logger.ERROR(TAG, "GET PRESENCE : ERROR :" + e.getMessage(),
					e.getCause());
		}
	}

	abstract void onPresenceError(String channelName, String errorMsg);

	abstract void onPresenceChange(String channelName, String uuid,
			boolean join, JSONObject data);

	abstract void onStateChange(String channelName, String uuid,
			JSONObject data);

	abstract void onChannelStateChange(String channel, boolean available);

}
