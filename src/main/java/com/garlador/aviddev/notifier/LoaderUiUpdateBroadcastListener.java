package com.garlador.aviddev.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class LoaderUiUpdateBroadcastListener {

	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) { 
			handleEvent();
		} 
		 
	};
	
	public abstract void handleEvent();
	
	public BroadcastReceiver getReceiver(){
		return receiver;
	}
}
