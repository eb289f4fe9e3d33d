package com.garlador.aviddev.gcm;

import android.content.Context;

import com.garlador.aviddev.util.PreferenceKeeper;

public class WinkGamePushResponseHandler extends PushResponseHandler<NewChatPushMessage> 
{
	public WinkGamePushResponseHandler()
	{
		super(NewChatPushMessage.class);
	}

	@Override
	void _handleMessage(NewChatPushMessage t, Context context) 
	{
		/**
		 * Antil user activate the profile,all the chat message must be ignored
		 */
		if(PreferenceKeeper.getInstance().isProfileActivate())
		{
			// Only winks addressed to this profile are passed on; the chat handler does its own
			// active-profile check.
			if(t != null && PreferenceKeeper.getProfileId().equals(t.getFriendUserId()))
			{
				//Other user message so save it in DB
				new ChatMessageResponseHandler()._handleMessage(t, context);
			}
		}
	}
}
