package com.garlador.aviddev.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonParser;
import com.garlador.aviddev.util.Logger;

/**
 * Custom Push message handling Intetnt Servcie
 * 
 */

public class GcmIntentService extends IntentService
{

	public static final int NOTIFICATION_ID = 1;
	
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() 
	{
		super(TAG);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The result parameter to differentiate between types of messages.
		String messageType = gcm.getMessageType(intent);

		// An empty bundle skips all handling, but the wake lock below is still released.
		if (!extras.isEmpty()) // has effect of unparcelling Bundle
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				Logger.INFO(TAG, "Completed work @ " + SystemClock.elapsedRealtime(), null);
				Logger.INFO(TAG, "Received: " + extras.toString(), null);
				
				String codeStr = extras.getString("k");
				// Integer.parseInt throws on a non-numeric k, and the wake lock release below is
				// then skipped.
				if (codeStr != null && !codeStr.equalsIgnoreCase(""))
				{
					int code = Integer.parseInt(codeStr);

					// The o extra must be JSON text; the dispatch below parses it.
					String payload = extras.getString("o");

					dispatchPush(code, payload);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Dispatches the push payload to the handler registered for its key
	 * 
	 * @param msg
	 */
	private void dispatchPush(int code, String msg)
	{
		Logger.INFO("PUSH OBJECT : ", msg);
		
		PushHandlerFactory handlerFactory = new PushHandlerFactory();
		
		// A new factory and handler are made for each push; unknown codes return null and are
		// ignored.
		PushResponseHandler<?> pushHandler = handlerFactory.getPushHandler(code);
		if(pushHandler!=null)
		{
			// Dispatch runs on this service's worker thread, so handlers may do blocking work.
			pushHandler.handleMessage(getApplicationContext(),new JsonParser().parse(msg));
		}
	}
}
