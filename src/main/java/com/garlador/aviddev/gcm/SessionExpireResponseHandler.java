/*
 * Logs the user out when a session-expiry push names the current profile id. It resets
 * preferences, clears the badge count, resets the channel subscriber, clears the database and
 * cancels chat notifications. If the app is in the foreground, it opens SplashActivity on a new,
 * cleared task; in the background it only rebroadcasts the unread count.
 */
package com.garlador.aviddev.gcm;

import android.content.Context;
import android.content.Intent;

import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.AvidDBHelper;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.runnable.AppWentToBackground;
import com.garlador.aviddev.util.BedgeUtil;
import com.garlador.aviddev.util.PreferenceKeeper;

public class SessionExpireResponseHandler extends PushResponseHandler<String> 
{

	public SessionExpireResponseHandler()
	{
		super(String.class);
	}

	@Override
	void _handleMessage(String o, Context context) 
	{
		Profile profile = PreferenceKeeper.getInstance().getProfile();
		// A push naming any other id is ignored, so only the matching account's data is cleared.
		if(profile.get_id()!=null && profile.get_id().equals(o))
		{
			PreferenceKeeper.getInstance().reset();
			PreferenceKeeper.getInstance().setAppUsed(false);
			BedgeUtil.clearCount(context);
			ChannelSubscriber.getInstance(context).resetPubnub();
			AvidDBHelper.clearBatabase(context);

			NotificationBuilder.cancelNotificationForChat(context);
			
			//update UI
			if(!AppWentToBackground.isWasAppInBG())
			{
				Intent intent=new Intent(context, SplashActivity.class);
				// NEW_TASK is needed because the dispatcher passes the application context.
				// CLEAR_TOP removes any activities above the splash screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			else
			BroadCastManager.getInstance().updateUnreadMsgCount(context);
		}
	}
}
