package com.garlador.aviddev.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class TypingStartListener {

	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) { 
			String roomId = intent.getStringExtra("roomId");
			handleEvent(roomId);
		} 
		 
	};
	
	public abstract void handleEvent(String roomId);
	
	public BroadcastReceiver getReceiver(){
		return receiver;
	}
}
