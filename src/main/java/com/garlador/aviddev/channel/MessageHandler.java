package com.garlador.aviddev.channel;

import com.google.gson.JsonObject;

/**
 * Receives parsed channel messages and channel errors.
 */
public interface MessageHandler {

	public void handleSuccessMessage(String channelName, JsonObject jsonObject);

	public void handleErrorMessage(String channelName, String message);

}
