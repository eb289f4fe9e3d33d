package com.garlador.aviddev.gcm;

import android.content.Context;

import com.garlador.aviddev.notifier.BroadCastManager;

public class MissCallResponseHandler extends PushResponseHandler<NewChatPushMessage> 
{

	public MissCallResponseHandler()
	{
		super(NewChatPushMessage.class);
	}

	@Override
	void _handleMessage(NewChatPushMessage t, Context context) 
	{
		// Notifies listeners of the missed call, then handles the push like a chat message so the
		// history is fetched. An empty payload arrives as null and carries no call.
		if(t == null)
			return;
		BroadCastManager.getInstance().informMissCall(t.getCh());
		
		new ChatMessageResponseHandler()._handleMessage(t, context);
	}
}
