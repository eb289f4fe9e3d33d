package com.garlador.aviddev.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class AppBroadcastListener {
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleEvent(context, intent);
		}
	};
	
	public abstract void handleEvent(Context context, Intent intent);
	
	public BroadcastReceiver getReceiver() {
		return receiver;
	}
}
