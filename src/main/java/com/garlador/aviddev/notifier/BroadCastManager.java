package com.garlador.aviddev.notifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class BroadCastManager {

	private static BroadCastManager sender = null;
	private static Context context = null;

	public static BroadCastManager getInstance() {
		return sender;
	}

	private BroadCastManager() {
	}

	private String ACTION_FILTER_UPDATED;
	private String ACTION_LOCATION_UPDATED;
	private String ACTION_USER_STATE_CHANGED;
	private String CALL_ENDED;
	private String CALL_MISSED;
	private String CALL_DECLINED;
	private String NO_USER_LEFT;
	private String ACTION_UNREAD_MSG_COUNT;
	private String ACTION_TYPING_STARTED;
	private String ACTION_BLOCK_UNBLOCK;
	private String ACTION_WINK_COUNT;
	private String ACTION_CHAT_MESSAGES_SYNCHED;

	public void updateFilterChanged() {
		Intent myIntent = new Intent(ACTION_FILTER_UPDATED);
		context.sendBroadcast(myIntent);
	}

	public void listenForFilterChange(AppBroadcastListener appBroadcastListener) {
		context.registerReceiver(appBroadcastListener.getReceiver(),
				new IntentFilter(ACTION_FILTER_UPDATED));
	}

	public void unregister(AppBroadcastListener appBroadcastListener) {
		context.unregisterReceiver(appBroadcastListener.getReceiver());
	}

	public void updateUserStateChanged(Context context, String userId) {
		Intent myIntent = new Intent(ACTION_USER_STATE_CHANGED);
		myIntent.putExtra("userId", userId);
		context.sendBroadcast(myIntent);
	}

	// Listen for the user state change broadcast message. BEGIN
	public void listenForUserStateChange(Activity activity,
			UserStateChangedListener appBroadcastListener) {
		activity.registerReceiver(appBroadcastListener.getReceiver(),
				new IntentFilter(ACTION_USER_STATE_CHANGED));
	}

	public void unregister(UserStateChangedListener appBroadcastListener,
			Context context) {
		context.unregisterReceiver(appBroadcastListener.getReceiver());
	}

	// END

	public static void init(Context ctx) {
		context = ctx;
		sender = new BroadCastManager();

		String pName = ctx.getPackageName();
		sender.ACTION_FILTER_UPDATED = pName + ".broadcast.ACTION_FILTER_UPDATED";
		sender.ACTION_USER_STATE_CHANGED = ".broadcast.ACTION_USER_STATE_CHANGED";
		sender.CALL_ENDED = pName + ".broadcast.CALL_ENDED";
		sender.ACTION_UNREAD_MSG_COUNT = pName + ".broadcast.ACTION_UNREAD_MSG_COUNT";
		sender.ACTION_LOCATION_UPDATED = pName + ".broadcast.ACTION_LOCATION_UPDATED";
		sender.NO_USER_LEFT = pName + ".broadcast.NO_USER_LEFT";
		sender.CALL_MISSED = pName + ".broadcast.CALL_MISSED";
		sender.CALL_DECLINED = pName + ".broadcast.CALL_DECLINED";
		sender.ACTION_TYPING_STARTED = pName + ".broadcast.ACTION_TYPING_STARTED";
		sender.ACTION_BLOCK_UNBLOCK = pName + ".broadcast.ACTION_BLOCK_UNBLOCK";
		sender.ACTION_WINK_COUNT = pName + ".broadcast.ACTION_WINK_COUNT";
		sender.ACTION_CHAT_MESSAGES_SYNCHED = pName + ".broadcast.ACTION_CHAT_MESSAGES_SYNCHED";
	}

	public void informDeclineCall(String sessionId) {
		Intent myIntent = new Intent(CALL_DECLINED);
		myIntent.putExtra("CALL_SESSION_ID", sessionId);
		context.sendBroadcast(myIntent);
	}

	public void listenForCallDecline(AppBroadcastListener appBroadcastListener) {
		context.registerReceiver(appBroadcastListener.getReceiver(), 
				new IntentFilter(CALL_DECLINED));
	}

	public void informCallEnd(String sessionId) {
		Intent myIntent = new Intent(CALL_ENDED);
		myIntent.putExtra("CALL_SESSION_ID", sessionId);
		context.sendBroadcast(myIntent);
	}

	public void listenForCallEnd(AppBroadcastListener appBroadcastListener) {
		context.registerReceiver(appBroadcastListener.getReceiver(), 
				new IntentFilter(CALL_ENDED));
	}

	public void updateUnreadMsgCount(Context context) {
		Intent myIntent = new Intent(ACTION_UNREAD_MSG_COUNT);
		context.sendBroadcast(myIntent);
	}

	// Listen for the Unread message count change broadcast message. BEGIN
	public void listenForUnReadMessage(Activity activity, UnReadMessageBroadcastListener eventListener) {
		activity.registerReceiver(eventListener.getReceiver(),
				new IntentFilter(ACTION_UNREAD_MSG_COUNT));
	}

	public void unregister(UnReadMessageBroadcastListener eventListener,
			Context context) {
		context.unregisterReceiver(eventListener.getReceiver());
	}

	// END

	public void updateLocation(double lat, double lon) {
		Intent myIntent = new Intent(ACTION_LOCATION_UPDATED);
		myIntent.putExtra("lat", lat);
		myIntent.putExtra("lon", lon);
		context.sendBroadcast(myIntent);
	}

	public void listenForupdateLocation(AppBroadcastListener appBroadcastListener) {
		context.registerReceiver(appBroadcastListener.getReceiver(), 
				new IntentFilter(ACTION_LOCATION_UPDATED));

	}

	public void listenForNoUsers(AppBroadcastListener appBroadcastListener) {
		context.registerReceiver(appBroadcastListener.getReceiver(), new IntentFilter(
				NO_USER_LEFT));
	}

	public void informNoUsers() {
		Intent myIntent = new Intent(NO_USER_LEFT);
		context.sendBroadcast(myIntent);
	}

	public void informMissCall(String roomId) {
		Intent myIntent = new Intent(CALL_MISSED);
		myIntent.putExtra("CALL_ROOM_ID", roomId);
		context.sendBroadcast(myIntent);
	}

	public void listenForMissCall(AppBroadcastListener appBroadcastListener) {
		context.registerReceiver(appBroadcastListener.getReceiver(), 
				new IntentFilter(CALL_MISSED));
	}

	public void updateTypingStart(Context context, String roomId) {
		Intent myIntent = new Intent(ACTION_TYPING_STARTED);
		myIntent.putExtra("roomId", roomId);
		context.sendBroadcast(myIntent);
	}

	// Listen for the typing start message. BEGIN
	public void listenForTypingStartMessage(Activity activity, TypingStartListener eventListener) {
		activity.registerReceiver(eventListener.getReceiver(), new IntentFilter(ACTION_TYPING_STARTED));
	}

	public void unregister(TypingStartListener eventListener, Context context) {
		context.unregisterReceiver(eventListener.getReceiver());
	}

	// END

	// Listen for changes of the network connection.
	public void listenForNetworkConnectivityChange(
			NetworkConnectivityChangeListener appBroadcastListener) {
		context.registerReceiver(appBroadcastListener.getReceiver(),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void updateBlockUnblock(Context context, String userId) {
		Intent myIntent = new Intent(ACTION_BLOCK_UNBLOCK);
		myIntent.putExtra("userId", userId);
		context.sendBroadcast(myIntent);
	}

	public void listenForBlockUnblockMessage(Activity activity, BlockUnblockBroadcastListener eventListener) {
		activity.registerReceiver(eventListener.getReceiver(), new IntentFilter(ACTION_BLOCK_UNBLOCK));
	}

	public void unregister(BlockUnblockBroadcastListener eventListener, Context context) {
		context.unregisterReceiver(eventListener.getReceiver());
	}

	public void updateProfileWinkCount(Context context) {
		Intent myIntent = new Intent(ACTION_WINK_COUNT);
		context.sendBroadcast(myIntent);
	}

	public void listenForProfileWinkCount(Activity activity, WinkCountUpdateBroadcastListener eventListener) {
		activity.registerReceiver(eventListener.getReceiver(),
				new IntentFilter(ACTION_WINK_COUNT));
	}

	public void unregister(WinkCountUpdateBroadcastListener eventListener, Context context) {
		context.unregisterReceiver(eventListener.getReceiver());
	}


	public void updateLoaderUiAtRoom(Context context) {
				Intent myIntent = new Intent(ACTION_CHAT_MESSAGES_SYNCHED);
				context.sendBroadcast(myIntent);
			}

	public void listenForLoaderUiAtRoom(Activity activity, LoaderUiUpdateBroadcastListener eventListener) {
		activity.registerReceiver(eventListener.getReceiver(),
				new IntentFilter(ACTION_CHAT_MESSAGES_SYNCHED));
	}

	public void unregister(LoaderUiUpdateBroadcastListener eventListener, Context context) {
		context.unregisterReceiver(eventListener.getReceiver());
	}
}
