/*
 * Forwards a push's string payload to BroadCastManager as a declined-call notice, with no other
 * checks.
 */
package com.garlador.aviddev.gcm;

import android.content.Context;

import com.garlador.aviddev.notifier.BroadCastManager;

public class DeclineCallResponseHandler extends PushResponseHandler<String> 
{

	public DeclineCallResponseHandler()
	{
		super(String.class);
	}

	@Override
	void _handleMessage(String o, Context context) 
	{
		BroadCastManager.getInstance().informDeclineCall(o);
	}
}
