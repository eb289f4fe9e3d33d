package com.garlador.aviddev.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class UserStateChangedListener{

	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) { 
			String userId = intent.getStringExtra("userId");
			handleEvent(userId);
		} 
		 
	};
	
	public abstract void handleEvent(String userId);
	
	public BroadcastReceiver getReceiver(){
		return receiver;
	}
}
