/*
 * Checks that Play services is available and gets a GCM registration id on a background thread,
 * then stores it in PreferenceKeeper. onPostExecute runs on the main thread and compares the
 * stored id with the last id sent to the server. If they differ and the profile is active, it
 * sends the id through AppRestClient. The server's reply sets the last-sent id: success records
 * it, and an error clears it so a later check sends again. checkPlayServices casts the context to
 * Activity whenever services are unavailable.
 */
package com.garlador.aviddev.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.io.IOException;

public class GcmIdGenerator 
{
	/**
	 * Created lazily on the background thread and reused by later tasks from the same generator.
	 */
	private GoogleCloudMessaging gcm; 
	
	private final Context context;
	
	public GcmIdGenerator(Context mContext) 
	{
		this.context = mContext;
	}
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * check play service available or not.
	 *
	 * @return true if service available else false.
	 */
	public boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode!=ConnectionResult.SUCCESS) 
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} 
			else 
			{
				((Activity) context).finish();
			}
			// Both failure paths return false: a recoverable error shows the resolution dialog,
			// and any other error finishes the Activity.
			return false;
		}
		return true;
	}
	
	/**
	 * Start the AsyncTask for generating new GCM id for the application.
	 */
	public void getNewGcmid()
	{
		new GCMIdGeneratorTask().execute();
	}
	
	/**
	 * Nested AsyncTask class to generate GCM id from Google GCM service.
	 *
	 */
	private class GCMIdGeneratorTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			// If register throws, msg stays empty, so nothing is stored and the task returns an
			// empty string.
			String msg = "";
			try 
			{
				if (gcm == null) 
				{
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				msg = gcm.register("YOUR_GCM_SENDER_ID");
			}
			catch (IOException ex) 
			{}
			Logger.ERROR("GCM registration ID ", (msg != null && msg.trim().length() > 0) ? "received" : "not received", null);
			// A null or blank id is not stored, so any id already in PreferenceKeeper stays in
			// place.
			if(msg != null && msg.trim().length() > 0)
				PreferenceKeeper.getInstance().setGcmId(msg);
			return msg;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			checkLastGcmId();
		}
	}
	
	private void checkLastGcmId()
	{
		// The comparison ignores case: a stored "abc" and a last-sent "ABC" count as equal, and no
		// request is made.
		if(PreferenceKeeper.getInstance().getGcmId()!=null && !PreferenceKeeper.getInstance().getGcmId().equalsIgnoreCase(PreferenceKeeper.getInstance().getLastGcmId()))
		{
			if(PreferenceKeeper.getInstance().isProfileActivate())
				updateGCMId(PreferenceKeeper.getInstance().getGcmId());
		}
	}
	
	private void updateGCMId(final String deviceId) 
	{
		AppHttpRequest appHttpRequest = AppRequestBuilder.updateDeviceId(deviceId,new AppResponseListener<String>(String.class,context)
		{
			@Override
			public void onSuccess(String t,Long timestamp)
			{
				PreferenceKeeper.getInstance().setLastGcmId(deviceId);
			}
			
			@Override
			public void onError(ErrorObject error)
			{
				Toast.makeText(context, "Unable to update device id", Toast.LENGTH_SHORT).show();
				// Clearing the last-sent id makes the next check see a difference and send the
				// stored id again.
				PreferenceKeeper.getInstance().setLastGcmId("");
			}
		});

		AppRestClient.getClient().sendRequest(appHttpRequest, "");
	}
}
