package com.garlador.aviddev.gcm;

import android.content.Context;

import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Fetches channel history for an incoming chat push unless that channel is already subscribed.
 */
public class ChatMessageResponseHandler extends PushResponseHandler<NewChatPushMessage> 
{
	private static final String TAG = ChatMessageResponseHandler.class.getSimpleName();
	
	public ChatMessageResponseHandler()
	{
		super(NewChatPushMessage.class);
	}

	@Override
	void _handleMessage(NewChatPushMessage o, Context context) 
	{
		/**
		 * Antil user activate the profile,all the chat message must be ignored
		 */
		if(o != null && PreferenceKeeper.getInstance().isProfileActivate())
		{
			// Throws if the push has no friendUserId; the comparison ignores case, while the
			// sender check below does not.
			if(o.getFriendUserId().equalsIgnoreCase(PreferenceKeeper.getProfileId()))
			{
				//message addressed to me, fetch it unless the channel is already live
				if(!ChannelSubscriber.getInstance(context).isChannelSubscribed(o.getCh()))
					ChannelSubscriber.getInstance(context).fetchChannelHistory(context,o.getCh(),o.getFrm());
			}
			else if(PreferenceKeeper.getProfileId().equals(o.getFrm()))
			{
				//from another device of myself
				if(!ChannelSubscriber.getInstance(context).isChannelSubscribed(o.getCh()))
					ChannelSubscriber.getInstance(context).fetchChannelHistory(context,o.getCh(),o.getFrm());
			}
		}
	}
}
