package com.garlador.aviddev.util;

import android.content.Context;

import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;

/**
 * Call helpers.
 */
public class CallUtil {

	private static final String API_TAG = CallUtil.class.getSimpleName();

	/**
	 * Tells the server about a call attempt to a user in do-not-disturb, who gets a missed-call
	 * message instead of a ring. type is "audio" or "video"; the result is not shown.
	 */
	public static void callApiForChatMsg(Context ctx, String toUserId, String type) {
		// Both callbacks are empty, so neither success nor an error reaches the caller. The
		// request is sent under API_TAG.
		AppRestClient.getClient().sendRequest(AppRequestBuilder.publishMsgForDND(toUserId, type,
				new AppResponseListener<String>(String.class, ctx) {
					@Override
					public void onSuccess(String result, Long serverTime) {
					}

					@Override
					public void onError(ErrorObject error) {
					}
				}), API_TAG);
	}
}
