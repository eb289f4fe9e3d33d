/*
 * Builds the outgoing push for a chat message. It copies the room id, sender and text from the
 * RoomMessage, adds the other user's id, logs the result and wraps it under key 6.
 */
package com.garlador.aviddev.gcm;

import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.util.Logger;

public class ChatPushMessageFactory 
{
	private static final String TAG = ChatPushMessageFactory.class.getSimpleName(); 
	
	public static AppPushMessage<NewChatPushMessage> getPushMessage(RoomMessage roomMessage,String otherUserId)
	{
		NewChatPushMessage chatPushMessage =new NewChatPushMessage(roomMessage.getRoomId(),roomMessage.getFrm(),roomMessage.getMsg(),otherUserId);

	    Logger.INFO(TAG, "NEW_PUSH_CHAT_MESSAGE : "+chatPushMessage.toString(), null);
	    
		// PushHandlerFactory maps key 6 to ChatMessageResponseHandler.
		return new AppPushMessage<NewChatPushMessage>(6, chatPushMessage);
	}
}
