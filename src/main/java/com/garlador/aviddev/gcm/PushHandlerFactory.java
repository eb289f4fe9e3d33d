/*
 * Maps a push key to a new handler instance on each call, so no handler object is shared between
 * pushes.
 */
package com.garlador.aviddev.gcm;

public class PushHandlerFactory 
{
	
	public PushResponseHandler<?> getPushHandler(int key)
	{
		PushResponseHandler<?> eventHandler ;
		
		switch (key) 
		{
		case 6:
			eventHandler = new ChatMessageResponseHandler();
			break;
		case 22:
			eventHandler = new MissCallResponseHandler();
			break;
		case 23:
			eventHandler = new EndCallResponseHandler();
			break;
		case 21:
			eventHandler = new InitiateCallResponseHandler();
			break;
		case 28:
			eventHandler = new SessionExpireResponseHandler();	
			break;
		case 24:
			eventHandler = new DeclineCallResponseHandler();
			break;
		case 41:
			eventHandler = new BlockResponseHandler();	
			break;
		case 42:
			eventHandler = new UnBlockResponseHandler();
			break;
		case 44:
			eventHandler = new WinkPushResponseHandler();
			break;
		case 43:
			eventHandler = new WinkGamePushResponseHandler();
			break;
		// Any key not listed returns null, and the caller must skip the push; for example, key 7
		// gets no handler.
		default:
			eventHandler = null;
			break;
		}
		return eventHandler;
	}
}
