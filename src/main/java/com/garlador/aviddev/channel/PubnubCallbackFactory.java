/*
 * Builds PubNub Callback objects that pass each success or error from the client library to an
 * app-side handler, usually handing over the error's string rather than the PubnubError itself.
 * Most of them are thin adapters. The chat publish callback also writes the message's delivery
 * status to the local database and, on success, stores the publish time token for the room through
 * AppRoomDao.updateLCT. The publish callbacks read that time token from the response array with a
 * shared helper. The user-channel callback unpacks either one object or a history-style array into
 * separate JsonObjects for its handler.
 */
package com.garlador.aviddev.channel;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubnubCallbackFactory {

    /**
     * Log tag used by every Logger call in this class, including the shared time-token helper.
     */
    public static String TAG = PubnubCallbackFactory.class.getSimpleName();

    /**
     * Get callback handler for hereNow response.
     *
     * @param hereNowHandler
     * @param channelName channel reported on success
     * @return
     */
    public static Callback getHereNowCallback(final HereNowHandler hereNowHandler, final String channelName) {
        return new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                // Reports the channelName captured when the callback was built, not the channel
                // argument from the library; the error path below passes the library's channel
                // argument instead.
                hereNowHandler.onHereNowSuccess(channelName, message);
            }

            @Override
            public void errorCallback(String channel, PubnubError pnError) {
                hereNowHandler.onHereNowError(channel, pnError.getErrorString());
            }
        };
    }

    /**
     * Get callback handler When user joins channel.
     *
     * @param presenceHandler
     * @return
     */
    public static Callback getPresenceCallbackHandler(final PresenceHandler presenceHandler) {
        return new Callback() {
            @Override
            public void successCallback(String channelName, Object message) {
                presenceHandler.onSuccessPresenceCallback(channelName, message);
            }

            @Override
            public void errorCallback(String channelName, PubnubError pnError) {
                presenceHandler.onPresenceError(channelName, pnError.getErrorString());
            }
        };
    }

    /**
     * Get message sent time from publish sucess message
     *
     * @param message sent message
     * @return message sent time
     */
    private static long getSentMessageTime(Object message) {
        // Stays 0 if reading index 2 throws a JSONException, so in that case callers receive 0 as
        // the sent time.
        long msgSent = 0;
        try {
            JSONArray ja = (JSONArray) message;
            // A publish response is an array whose third element is the time token, for example
            // [1, "Sent", "<token>"]; org.json's getLong also accepts a numeric string at that
            // index.
            msgSent = ja.getLong(2);
        } catch (JSONException ex) {
            Logger.ERROR(TAG, "ERROR : " + ex.getMessage(), ex.getCause());
        }
        return msgSent;
    }

    /**
     * Get callback for chat message publish
     *
     * @param roomMessage room message
     * @param publishNotifier publish notifier
     * @return callback
     */
    public static Callback getPublishMessageHandler(final Context mContext, final RoomMessage roomMessage, final int rowId, final PublishNotifier publishNotifier) {
        return new Callback() {
            @Override

            public void successCallback(String channel, Object message) {
                Logger.DEBUG(TAG, "SUCCESS : Push Message send on channel" + channel + "MESSAGE : " + message, null);
                // Status 1 marks a delivered message and 3 marks a failed one; rowId is copied
                // into the message first so updateChatMessage receives the id of the locally
                // stored row.
                roomMessage.setMsgStatus(1);
                roomMessage.set_id(rowId);
                RoomMessageDao.updateChatMessage(mContext, roomMessage);
                // Both calls parse the same response, so the room's stored last time and the
                // notifier get the same value, or 0 for both if parsing fails.
                AppRoomDao.updateLCT(mContext, roomMessage.getRoomId(), getSentMessageTime(message));
                publishNotifier.handleSuccessMessage(getSentMessageTime(message));
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                Logger.ERROR(TAG, "ERROR : Push Message send on channel" + channel + "MESSAGE : " + error.toString(), null);
                // On failure only the status is updated; the room's last time is left unchanged.
                roomMessage.setMsgStatus(3);
                roomMessage.set_id(rowId);
                RoomMessageDao.updateChatMessage(mContext, roomMessage);
                publishNotifier.handleErrorMessage(error.getErrorString());
            }
        };
    }

    /**
     * Get callback for start typing status message publish
     *
     * @param handler publish notifier handler
     * @return callback
     */
    public static Callback getPublishStartTypingHandler(final PublishNotifier handler) {
        return new Callback() {

            @Override
            public void successCallback(String channel, Object message) {
                Logger.INFO(TAG, "PUBLISH START TYPING : SUCCESS on channel:" + channel + " : " + message.getClass() + " : " + message.toString(), null);
                // Typing notices are not stored; only the time token is passed on.
                handler.handleSuccessMessage(getSentMessageTime(message));
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                Logger.ERROR(TAG, "PUBLISH START TYPING : ERROR on channel:" + channel + " : " + error.toString(), null);
                handler.handleErrorMessage(error.getErrorString());
            }
        };
    }

    /**
     * Get callback for user channel publish
     *
     * @return callback
     */
    public static Callback getPublishUserChannelMessageHandler(final PublishNotifier publishNotifier) {
        return new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                Logger.INFO(TAG, "PUBLISH USER CHANNEL : SUCCESS on channel:" + channel + " : " + message.getClass() + " : " + message.toString(), null);
                // Same as the typing callback: no database write, only the time token reaches the
                // notifier.
                publishNotifier.handleSuccessMessage(getSentMessageTime(message));
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                Logger.ERROR(TAG, "ERROR : Push Message send on channel" + channel + "MESSAGE : " + error.toString(), null);
                publishNotifier.handleErrorMessage(error.getErrorString());
            }
        };
    }

    /**
     * Get callback for history sync
     *
     * @param historyHandler history handler
     * @return callback
     */
    public static Callback getHistoryCallbackHandler(final RoomHistoryHandler historyHandler) {
        return new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                // The raw response is passed on untouched; RoomHistoryHandler.onSuccessHistory
                // does the parsing.
                historyHandler.onSuccessHistory(channel, message);
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                historyHandler.handleErrorHistory(channel, error.getErrorString());
            }
        };
    }

    /**
     * Get callback for Group creation
     *
     * @param subscribeGroupHandler SubscribeGroupHandler
     * @return callback
     */
    public static Callback getGroupSubscribeCallbackHandler(final SubscribeGroupHandler subscribeGroupHandler) {
        return new Callback() {
            @Override
            public void successCallback(String channelList, Object message) {
                subscribeGroupHandler.handleSuccessGroupSubscribe(channelList, message);
            }

            @Override
            public void errorCallback(String channelList, PubnubError pnError) {
                subscribeGroupHandler.handleErrorGroupSubscribe(channelList, pnError.getErrorString());
            }
        };
    }

    /**
     * Get Callback for hereNow response group wise.
     *
     * @param hereNowGroupHandler Callback Handler
     * @return hereNowCallback
     */
    public static Callback getHereNowGroupCallbackHandler(final HereNowGroupHandler hereNowGroupHandler) {
        return new Callback() {
            @Override
            public void successCallback(String channelName, Object message) {
                hereNowGroupHandler.onHereNowGroupSuccess(channelName, message);
            }

            @Override
            public void errorCallback(String channelName, PubnubError pnError) {
                hereNowGroupHandler.onHereNowGroupError(channelName, pnError.getErrorString());
            }
        };
    }

    /**
     * Get Callback for User channel message respone
     * @param messageHandler
     * @return userChannelCallback
     */
    public static Callback getUserChannelCallback(final UserMessageHandler messageHandler) {
        return new Callback() {
            @Override
            public void successCallback(String channelName, Object message) {
                // Only JSONObject and JSONArray responses are forwarded; a message of any other
                // type is dropped without calling the handler.
                if (message instanceof JSONObject) {
                    messageHandler.handleSuccessMessage(channelName, AppUtil.parseJson(message.toString()));
                } else if (message instanceof JSONArray) {
                    JsonArray je = AppUtil.getJsonElement(message.toString());
                    // An array is read in the history layout, with element 0 holding the message
                    // list, and each entry becomes its own call; for example [[{...},{...}], t1,
                    // t2] produces two handleSuccessMessage calls.
                    JsonArray ja = (JsonArray) je.get(0);
                    for (JsonElement element : ja) {
                        JsonObject jsonObject = element.getAsJsonObject();
                        messageHandler.handleSuccessMessage(channelName, jsonObject);
                    }
                }
            }

            @Override
            public void errorCallback(String channelName, PubnubError pnError) {
                messageHandler.handleErrorMessage(channelName, pnError.getErrorString());
            }
        };
    }
}
