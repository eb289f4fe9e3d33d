package com.garlador.aviddev.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class UpdateLocationChangedListener extends AppBroadcastListener {
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleEvent(context, intent);
		}
	};
	
	@Override
	public BroadcastReceiver getReceiver() {
		return receiver;
	}
	
	public abstract void updateLocation(double lat, double lon);

	@Override
	public void handleEvent(Context context, Intent intent) {
		double lat = intent.getDoubleExtra("lat", 0);
		double lon = intent.getDoubleExtra("lon", 0);
		updateLocation(lat, lon);
	}
}
