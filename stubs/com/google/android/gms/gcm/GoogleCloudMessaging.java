// Stand-in for Google Cloud Messaging: registration hands back an id; a push is an intent delivered as GCM would.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	// The action GCM delivers pushes with; the app's receiver is declared for it.
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Gives a made-up id offline; real GCM registers over the network, possibly throwing
	 * IOException.
	 */
	public String register(String... senderIds) throws IOException {
		return "standin-" + context.getPackageName() + "-" + senderIds[0];
	}

	/** The "message_type" extra of a delivered push; a normal message has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** Test hook: delivers a push with these extras (e.g. "k" and "o") to the app's GCM receiver, as GCM would. */
	public static void deliverForTest(Context context, Bundle extras) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtras(extras);
		context.sendBroadcast(intent);
	}
}
