/*
 * Handles live room messages. It unwraps the "rm" object, takes the room id from the channel, and
 * gives a missing status the value 1. It then routes the message by sender. From other users,
 * typing-start notices become a broadcast and everything else is saved and may raise a
 * notification. Echoes of the user's own messages are saved only for the wink and call types.
 */
package com.garlador.aviddev.channel;

import android.content.Context;

import com.google.gson.JsonObject;
import com.garlador.aviddev.db.dao.RoomService;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.model.MessageType;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * handle message save in db
 */
public class RoomMessageDBHandler implements MessageHandler {
    private Context mContext;

    public RoomMessageDBHandler(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Process message and do the needful make chat message obj and send this to handle message
     *
     * @param roomId     room id
     * @param jsonObject json message
     */
    @Override
    public void handleSuccessMessage(String roomId, JsonObject jsonObject) {
        RoomMessage roomMessage = null;
        // A message without an "rm" object is ignored.
        if (jsonObject.has("rm")) {
            roomMessage = AppUtil.parseJson(jsonObject.getAsJsonObject("rm"), RoomMessage.class);
        }
        if (roomMessage != null) {
            roomMessage.setRoomId(roomId);
            if (roomMessage.getMsgStatus() == null) {
                roomMessage.setMsgStatus(1);
            }
            // Messages from other users take this branch; the comparison ignores case.
            if (!roomMessage.getFrm().equalsIgnoreCase(PreferenceKeeper.getProfileId())) {
                MessageType messageType = AppUtil.getMessageType(roomMessage.getType());
                switch (messageType) {
                    case START_TYPING:
                        handleTypingStart(roomMessage);
                        break;
                    default:
                        handleMessage(roomMessage);
                        break;
                }
            } else {
                MessageType messageType = AppUtil.getMessageType(roomMessage.getType());
                switch (messageType) {
                    case WINK:
                    case AUDIO_MISS_CALL:
                    case VIDEO_MISS_CALL:
                    case AUDIO_RECV_CALL:
                    case VIDEO_RECV_CALL:
                    case CALL_BUSY:
                        // Falls through to the default case, which only breaks, so it has no extra
                        // effect.
                        handleMessage(roomMessage);
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handle error scenario in message
     *
     * @param roomId channel
     * @param error  error msg string
     */
    @Override
    public void handleErrorMessage(String roomId, String error) {
    }

    /**
     * Handle Incoming chat message
     *
     * @param message message
     */
    private void handleMessage(RoomMessage message) {
        RoomService.saveChatMessages(mContext, message);
        // A notification is raised only when no room is open or a different room is open, and only
        // when getIsSender is false; this handler does not set that flag, so the value comes from
        // the parsed message.
        if (RoomService.CURRENT_ROOM_ID == null || !RoomService.CURRENT_ROOM_ID.equals(message.getRoomId())) {
            if (!message.getIsSender()) {
                NotificationBuilder.getNotificationForNewChat(mContext, message);
            }
        }
    }

    /**
     * Handle typing start message
     *
     * @param message message
     */
    private void handleTypingStart(RoomMessage message) {
        // Typing notices are broadcast only and never saved.
        BroadCastManager.getInstance().updateTypingStart(mContext, message.getRoomId());
    }
}
