package com.garlador.aviddev.channel;

import com.google.gson.JsonObject;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;

/**
 * handle user channel messages
 */
public abstract class UserMessageHandler implements MessageHandler {

    /**
     * Handle user channel message
     *
     * @param channelName
     * @param message
     */
    @Override
    public void handleSuccessMessage(String channelName, JsonObject message) {
        Logger.DEBUG("UserMessageHandler.java", "Message arrive in user channel---> " + message.toString(), null);
        // Each user channel payload is parsed whole, with no "rm" wrapper, and handed to the
        // subclass.
        UserMessage userMessage = AppUtil.parseJson(message, UserMessage.class);
        handleNewMessageInRoom(userMessage);
    }

    @Override
    public void handleErrorMessage(String channelName, String error) {

    }

    /**
     * Sub classes implementation to user message in room
     *
     * @param userMessage message
     */
    public abstract void handleNewMessageInRoom(UserMessage userMessage);
}
