/*
 * Handles a wink push. When the profile is active and the wink is addressed to this user, it
 * rebroadcasts the wink count. The push then goes to the chat handler in every case.
 */
package com.garlador.aviddev.gcm;

import android.content.Context;

import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.PreferenceKeeper;

public class WinkPushResponseHandler extends PushResponseHandler<NewChatPushMessage> 
{
	public WinkPushResponseHandler()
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
			if(t != null && PreferenceKeeper.getProfileId().equals(t.getFriendUserId()))
			{
				BroadCastManager.getInstance().updateProfileWinkCount(context);
			}
		}
		// This line runs even when the profile is inactive or t is null. The chat handler's own
		// null and activation checks stop it in those cases.
		new ChatMessageResponseHandler()._handleMessage(t, context);
	}
}
