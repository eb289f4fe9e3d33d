/*
 * Extracts active user ids from a here-now reply and forwards them to the subclass. The message is
 * cast to JSONObject, and each string in its uuids array is added to a set. That set is passed to
 * the abstract overload; it is empty if the reading fails before any entry is added.
 */
package com.garlador.aviddev.channel;

import com.garlador.aviddev.util.Logger;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HereNowHandler {
	private static String TAG = HereNowHandler.class.getSimpleName();

	public void onHereNowSuccess(String channelName, Object message) {
		// A HashSet, so repeated uuids in the reply collapse to one entry.
		Set<String> activeUsers = new HashSet<String>();
		Logger.INFO(TAG, "HERE NOW : SUCCESS on channel:" +channelName+" : "+ message.getClass()+" : "+ message.toString(),
				null);
		
		try {
			JSONObject jsonObject = (JSONObject) message;
			// Both branches read uuids the same way, so the status value does not change the
			// result.
			if(jsonObject.getInt("status")==200)
			{
				JSONArray jsonArray = jsonObject.getJSONArray("uuids");
				for(int i =0;i<jsonArray.length();i++)
				{
					activeUsers.add(jsonArray.getString(i));
				}
				
			}else
			{
				JSONArray jsonArray = jsonObject.getJSONArray("uuids");
				for(int i =0;i<jsonArray.length();i++)
				{
					activeUsers.add(jsonArray.getString(i));
				}
				
			}
		} catch (JSONException e) {
			// The JSON error is printed and swallowed; any users added before the failure are
			// still delivered below.
			e.printStackTrace();
		}
		onHereNowSuccess(activeUsers);
	}

	public abstract void onHereNowError(String channelName, String errorMsg);

	public abstract void onHereNowSuccess(Set<String> activeUsers);

}
