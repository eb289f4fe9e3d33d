package com.garlador.aviddev.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity changes (registered by BroadCastManager.listenForNetworkConnectivityChange)
 * and reports whether a network is connected now.
 */
public abstract class NetworkConnectivityChangeListener {

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			handleEvent(info != null && info.isConnected());
		}
	};

	public abstract void handleEvent(boolean isNetConnected);

	public BroadcastReceiver getReceiver() {
		return receiver;
	}
}
