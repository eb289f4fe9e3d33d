/*
 * Turns a PubNub history response into a list of RoomMessage objects for subclasses. It reads the
 * message array at index 0 and a time token at index 2, unwraps each entry's "rm" object, and
 * drops typing notices. Each kept message is marked as sent or received, read, and delivered when
 * it has no status. The list and the token then go to handleSuccessHistory.
 */
package com.garlador.aviddev.channel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.model.MessageType;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse history messages save in db
 */
public abstract class RoomHistoryHandler {

    private static String TAG = RoomHistoryHandler.class.getSimpleName();

    /**
     * Handle success history message
     *
     * @param roomId  room id
     * @param message sync messages
     */
    public void onSuccessHistory(String roomId, Object message) {
        Logger.INFO(TAG, "HISTORY : SUCCESS on channel:" + roomId + " : " + message.getClass() + " : " + message.toString(), null);
        JsonArray element = AppUtil.getJsonElement(message.toString());
        List<RoomMessage> chatMessages = new ArrayList<>();
        // A null or empty response produces no call to handleSuccessHistory at all.
        if (element != null && element.size() > 0) {
            JsonArray messages = (JsonArray) element.get(0);
            for (int i = 0; i < messages.size(); i++) {
                RoomMessage chatMessage = AppUtil.parseJson(((JsonObject) messages.get(i)).get("rm"), RoomMessage.class);
                if (chatMessage != null && AppUtil.getMessageType(chatMessage.getType()) != MessageType.START_TYPING) {
                    // The sender flag is set by comparing frm with the stored profile id, ignoring
                    // case.
                    if (chatMessage.getFrm().equalsIgnoreCase(PreferenceKeeper.getProfileId())) {
                        chatMessage.setIsSender(true);
                    } else {
                        chatMessage.setIsSender(false);
                    }
                    // A missing status defaults to 1, the value the publish success callback sets.
                    if (chatMessage.getMsgStatus() == null) {
                        chatMessage.setMsgStatus(1);
                    }
                    // Every message loaded from history is marked as read.
                    chatMessage.setIsRead(true);
                    chatMessages.add(chatMessage);
                }
            }
            // The third element of the response is passed on as the last message time; for example
            // [[...], 1000, 2000] passes 2000.
            JsonElement lastMessageTime = element.get(2);
            handleSuccessHistory(chatMessages, lastMessageTime.getAsLong());
        }
    }

    public abstract void handleErrorHistory(String roomId, String error);

    public abstract void handleSuccessHistory(List<RoomMessage> chatMessages, long lastMessageTIme);
}
