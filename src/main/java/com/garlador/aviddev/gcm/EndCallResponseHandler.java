/*
 * Passes a push's string payload straight to BroadCastManager as a call-end notice, with no
 * checks.
 */
package com.garlador.aviddev.gcm;

import android.content.Context;

import com.garlador.aviddev.notifier.BroadCastManager;

public class EndCallResponseHandler extends PushResponseHandler<String> 
{

	public EndCallResponseHandler()
	{
		super(String.class);
	}

	@Override
	void _handleMessage(String o, Context context) 
	{
		BroadCastManager.getInstance().informCallEnd(o);
	}
}
