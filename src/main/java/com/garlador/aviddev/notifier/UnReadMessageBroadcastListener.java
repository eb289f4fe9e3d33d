package com.garlador.aviddev.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlador.aviddev.db.dao.RoomMessageDao;

public abstract class UnReadMessageBroadcastListener {

	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) { 
			int count = RoomMessageDao.getUnReadMsgCount(context);
			handleEvent(count);
		} 
		 
	};
	
	public abstract void handleEvent(int count);
	
	public BroadcastReceiver getReceiver(){
		return receiver;
	}
}
