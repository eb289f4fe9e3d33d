/*
 * Handles an incoming-call push. The payload carries a call id, and the handler asks the server
 * for that call's details. If the caller is not this user, the call is rejected through the
 * end-call API when do-not-disturb is on or a call or incoming popup is already active. Otherwise
 * the caller's profile is saved and IncomingCallActivity opens. Errors from either request are
 * ignored.
 */
package com.garlador.aviddev.gcm;

import android.content.Context;

import com.garlador.aviddev.activity.IncomingCallActivity;
import com.garlador.aviddev.activity.VideoCallActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.model.bo.CallMessage;
import com.garlador.aviddev.model.bo.IncomingCallGCMResponse;
import com.garlador.aviddev.util.PreferenceKeeper;

public class InitiateCallResponseHandler extends PushResponseHandler<IncomingCallGCMResponse> 
{

	public InitiateCallResponseHandler()
	{
		super(IncomingCallGCMResponse.class);
	}

	@Override
	void _handleMessage(IncomingCallGCMResponse gcmResponse, final Context context) 
	{
		PreferenceKeeper.getInstance();
		// An empty payload arrives as null and names no call.
		if(gcmResponse == null)
			return;
		//Get the call details 
		AppHttpRequest appHttpRequest = AppRequestBuilder.getCallerDetails(gcmResponse.getCid(), new AppResponseListener<CallMessage>(CallMessage.class,context) {

			@Override
			public void onSuccess(CallMessage t, Long timestamp) 
			{
				// The handler skips the call when the sender's id equals this profile's id, so the
				// user never gets a prompt for their own call.
				if(!t.getFrom().get_id().equals(PreferenceKeeper.getProfileId()))
				{
					if((PreferenceKeeper.getProfile()!=null && PreferenceKeeper.getProfile().getDnd()) || VideoCallActivity.isCallRunning || IncomingCallActivity.isIncomingCallPopShown)
					{
						//dnd is on or already busy with a call, so end this call
						callEndCallApi(context, t);
					}
					else
					{
						// The caller's profile is stored before the activity starts.
						UserDao.update(context,false,t.getFrom());
						//Else launch the IncomingCallActivity
						context.startActivity(IncomingCallActivity.getIntentForIncomingCall(t,context));
					}
				}	
			}

			@Override
			public void onError(ErrorObject error) {}
		});

		// The request is sent asynchronously, so this method returns before onSuccess runs.
		AppRestClient.getClient().sendRequest(appHttpRequest, null);
	}
	
	/**
	 * To end the call , calling the END_CALL API
	 * 
	 * @param context
	 * @param mCallMessage
	 */
	private void callEndCallApi(Context context,CallMessage mCallMessage)
	{
		// Ends the call by the session id from the fetched CallMessage. Both outcomes are ignored,
		// so a failed rejection is not retried.
		AppHttpRequest appHttpRequest = AppRequestBuilder.endCall(mCallMessage.getSId(), new AppResponseListener<Integer>(Integer.class,context) {
			@Override
			public void onSuccess(Integer t, Long timestamp) {	}
			@Override
			public void onError(ErrorObject error) {}
		});
		AppRestClient.getClient().sendRequest(appHttpRequest, null);
	}
}
