/*
 * Keeps one process-wide Pubnub client behind a singleton. init creates the client only once and
 * stores the four shared callbacks that later subscribe, presence-group and state calls reuse.
 * Only setState, unsubscribeAll and subscribeGroupsForUserOnlineOffline check for a missing
 * client, so init has to run first, and again after resetPubnub drops the client. Chat publishes
 * wrap their payload under the "rm" key, which RoomHistoryHandler and RoomMessageDBHandler read
 * back, while user-channel publishes send the JSON unchanged. Presence uses two channel groups:
 * one holds "-pnpres" channel names and is subscribed with the presence callback, the other holds
 * plain names and is queried with hereNow.
 */
package com.garlador.aviddev.channel;

import android.os.SystemClock;

import com.pubnub.api.Callback;
import com.pubnub.api.PnApnsMessage;
import com.pubnub.api.PnGcmMessage;
import com.pubnub.api.PnMessage;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;
import com.garlador.aviddev.gcm.AppPushMessage;
import com.garlador.aviddev.gcm.NewChatPushMessage;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubnubWrapper {

    /**
     * The single instance, created lazily by getInstance; the other methods are not synchronized.
     */
    private static PubnubWrapper pw;
    private Pubnub pubnub = null;
    private String TAG = getClass().getSimpleName();
    private Callback mSubscribe;
    private Callback mPresence;
    private Callback mSetState;
    private Callback mGetState;

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized PubnubWrapper getInstance() {
        if (pw == null) {
            pw = new PubnubWrapper();
        }
        return pw;
    }

    public void init(String pub_key, String sub_key, String uuid,
                     Callback mSubscribe, Callback mPresence, Callback mSetState,
                     Callback mGetState) {
        // While a client exists, further calls are ignored, including any new keys, uuid or
        // callbacks; after resetPubnub the next call builds a fresh client.
        if (this.pubnub == null) {
            this.pubnub = new Pubnub(pub_key, sub_key);
            // aviddev.pubnubOrigin (host:port, host with a dot) replaces PubNub's own origin.
            String origin = System.getProperty("aviddev.pubnubOrigin");
            // The value is split at its last dot, for example "abc.def:80" gives origin "abc" and
            // domain "def:80"; a value without a dot makes substring(0, -1) throw.
            if (origin != null) {
                this.pubnub.setCacheBusting(false);
                this.pubnub.setOrigin(origin.substring(0, origin.lastIndexOf('.')));
                this.pubnub.setDomain(origin.substring(origin.lastIndexOf('.') + 1));
            }
            this.pubnub.setUUID(uuid);
            this.mSubscribe = mSubscribe;
            this.mPresence = mPresence;
            this.mSetState = mSetState;
            this.mGetState = mGetState;
            // The clock difference is measured only when a new client is created.
            setDiff();
        }
    }

    private void setDiff() {
        pubnub.time(new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                try {
                    // The time response is read as an array whose first element is the server time
                    // token.
                    JSONArray ja = new JSONArray(message.toString());
                    long pubnubTime = ja.getLong(0);
                    Logger.INFO(TAG, "TIME : SUCCESS on channel:" + channel + " : " + message.getClass() + " : " + message.toString(), null);
                    // elapsedRealtime is in milliseconds since boot, and multiplying by 10000
                    // gives 100-nanosecond units, the unit of PubNub time tokens; for example 5000
                    // ms becomes 50,000,000, and with a token of 15,000,000,000,000,000 the stored
                    // difference is 50,000,000 minus that token.
                    long elapsedTime = SystemClock.elapsedRealtime() * 10000;
                    long timeDiff = elapsedTime - pubnubTime;
                    Logger.INFO(TAG, "ELAPSED TIME : " + elapsedTime + " ; PUBNUB TIME : " + pubnubTime + " ; DIFF : " + timeDiff, null);
                    AppUtil.setDiff(timeDiff);
                } catch (JSONException ex) {
                    Logger.ERROR(TAG, "TIME CALCULATION : ERROR :" + ex.getMessage(), ex.getCause());
                }
            }

            // On failure nothing is stored, so AppUtil keeps whatever difference it held before.
            @Override
            public void errorCallback(String channel, PubnubError error) {
            }
        });
    }

    void subscribe(String channel) {
        try {
            // Every channel shares the mSubscribe callback given to init; any exception is only
            // logged.
            pubnub.subscribe(channel, mSubscribe);
        } catch (Exception ex) {
            Logger.ERROR(TAG, "SUBSCRIBE : ERROR :" + ex.getMessage(), ex.getCause());
        }
    }

    void unsubscribe(String channelsName) {
        // Drops both the message subscription and the presence subscription for the given channel
        // names.
        pubnub.unsubscribe(channelsName);
        pubnub.unsubscribePresence(channelsName);
    }

    public void hereNow(String channel, Callback mHereNow) {
        pubnub.hereNow(channel, mHereNow);
    }

    public void history(String channel, long timeStamp, Callback callback) {
        // A positive timeStamp requests history from that time token; zero or a negative value
        // requests the latest messages. Both paths ask for 500 messages with the same flag, and
        // RoomHistoryHandler reads the result.
        if (timeStamp > 0) {
            Logger.INFO(TAG, "HISTORY : LAST MSG TIME :" + timeStamp, null);
            pubnub.history(channel, timeStamp, 500, true, callback);
        } else {
            pubnub.history(channel, 500, true, callback);
        }
    }

    public void publish(String channel, String json, Callback callback) {
        try {
            JSONObject objData = new JSONObject(json);
            JSONObject objDataHolder = new JSONObject();
            // The "rm" wrapper is the key that both RoomHistoryHandler and RoomMessageDBHandler
            // unwrap.
            objDataHolder.put("rm", objData);
            pubnub.publish(channel, objDataHolder, false, callback);
        } catch (JSONException ex) {
            // Invalid JSON stops the publish before it starts, so the callback is never invoked.
            Logger.ERROR(TAG, "PUBLISH : ERROR :" + ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Publish on user channel
     *
     * @param channel  channel name
     * @param json     sent json
     * @param callback callback
     */
    public void publishUserChannel(String channel, String json, Callback callback) {
        try {
            JSONObject objData = new JSONObject(json);
            // Sent unwrapped, unlike publish; on invalid JSON the callback is never invoked.
            pubnub.publish(channel, objData, false, callback);
        } catch (JSONException ex) {
            Logger.ERROR(TAG, "PUBLISH USER CHANNEL: ERROR :" + ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Set state for user.
     *
     * @param stateObj state object
     */
    public void setState(String uuid, JSONObject stateObj, String channelName) {
        // Does nothing before init or when no state callback was given.
        if (this.pubnub != null && this.mSetState != null) {
            this.pubnub.setState(channelName, uuid, stateObj, this.mSetState);
        }
    }

    /**
     * Get state for user.
     *
     */
    public void getState(String uuid, String channelName) {
        pubnub.getState(channelName, uuid, this.mGetState);
    }

    /**
     * The steps run in order: leave both channel groups, delete them on the server, then drop all
     * plain channel subscriptions. The client itself is kept; resetPubnub clears it.
     */
    public void unsubscribeAll() {
        if (pubnub != null) {
            pubnub.channelGroupUnsubscribe(AppUtil.getHereNowGroupName());
            pubnub.channelGroupUnsubscribe(AppUtil.getPresGroupName());
            removeChannelGroup(AppUtil.getHereNowGroupName());
            removeChannelGroup(AppUtil.getPresGroupName());
            pubnub.unsubscribeAllChannels();
        }
    }

    /**
     * Get channel groups list created for given key set.
     *
     * @param groupChannelList callback
     */
    public void getGroupChannelList(Callback groupChannelList) {
        pubnub.channelGroupListGroups(groupChannelList);
    }

    /**
     * Publish chat messages
     *
     * @param channelName      channel
     * @param json             json message
     * @param appPushMessage   push message object
     * @param messageToDisplay message to display
     * @param callback         callback
     */
    public void publishChatMessage(String channelName, String json, AppPushMessage<NewChatPushMessage> appPushMessage, String messageToDisplay, Callback callback) {
        // Both push payloads are created, but they are attached only when appPushMessage is
        // present.
        PnGcmMessage gcmMessage = new PnGcmMessage();
        PnApnsMessage apnsMessage = new PnApnsMessage();

        try {
            PnMessage message;
            if (appPushMessage != null) {
                Logger.INFO(getClass().getSimpleName(), "PUSH_CHAT_MESSAGE : " + appPushMessage.toString(), null);
                // GCM receives the whole serialized push object, while APNs gets an "aps"
                // dictionary plus the "k" and "o" values copied from it.
                JSONObject messageJson = new JSONObject(AppUtil.getJson(appPushMessage));
                Logger.INFO(getClass().getSimpleName(), "PUSH_CHAT_MESSAGE in JSON : " + messageJson.toString(), null);
                JSONObject apsJson = new JSONObject();
                apsJson.put("alert", messageToDisplay);
                apsJson.put("sound", "messageAlert.mp3");
                // content-available 1 is the APNs flag for background delivery, sent alongside the
                // visible alert and sound.
                apsJson.put("content-available", 1);

                apnsMessage.put("aps", apsJson);
                apnsMessage.put("k", appPushMessage.getK());
                // If the serialized push object has no "o" key, get throws a JSONException and the
                // message is not published.
                apnsMessage.put("o", messageJson.get("o"));

                gcmMessage.setData(messageJson);

                message = new PnMessage(pubnub, channelName, callback, apnsMessage, gcmMessage);

            } else {
                message = new PnMessage(pubnub, channelName, callback);
            }
            // The chat body goes under "rm", the same key publish uses, so readers treat both
            // paths alike.
            JSONObject messageJson = new JSONObject(json);
            message.put("rm", messageJson);
            Logger.INFO(getClass().getSimpleName(), "PUSH_CHAT_MESSAGE BEFORE PUBLISH : " + message, null);
            message.publish();

        } catch (JSONException err) {
            // JSON failures are only printed, and the callback is not invoked.
            err.printStackTrace();
        } catch (PubnubException pubnubErr) {
            // Only a missing channel or client is logged; other PubNub errors are silently dropped.
            switch (pubnubErr.getPubnubError().errorCode) {
                case PubnubError.PNERR_CHANNEL_MISSING:
                    Logger.ERROR(getClass().getSimpleName(), "ERROR : Channel name not set", null);
                    break;

                case PubnubError.PNERR_CONNECTION_NOT_SET:
                    Logger.ERROR(getClass().getSimpleName(), "ERROR : Pubnub object not set", null);
                    break;
            }
        }
    }

    /**
     * Subscribe channelGroup to get online ofline presence notifications
     *
     * @param channelsList channel list to subscribe
     * @param groupName
     */
    public void subscribeGroupsForUserOnlineOffline(String groupName, String[] channelsList, Callback groupCallback) {
        // Does nothing before init or when init received no presence callback.
        if (pubnub != null && mPresence != null) {
            //Like here now , we have to subscribe presence channel names for users
            String[] pressenceChannelsList = new String[channelsList.length];
            for (int i = 0; i < channelsList.length; i++) {
                // PubNub delivers presence events on the channel name plus "-pnpres", so
                // ["u1","u2"] becomes ["u1-pnpres","u2-pnpres"].
                pressenceChannelsList[i] = channelsList[i] + "-pnpres";
            }

            // groupCallback receives the result of adding the channels; presence events from the
            // subscription go to the shared mPresence callback.
            pubnub.channelGroupAddChannel(groupName, pressenceChannelsList, groupCallback);
            try {
                pubnub.channelGroupSubscribe(groupName, mPresence);
            } catch (PubnubException e) {
                Logger.ERROR(getClass().getSimpleName(), "ERROR : GROUP SUBSCRIBE :" + groupName + " MESSAGE " + e.getPubnubError(), e.getCause());
            }
        }
    }

    /**
     * Subscribe hereNow Group channel
     *
     * @param groupName            GroupChannel
     * @param channelsList         channels to add to the group
     * @param groupSubcribeCalllback
     */
    public void hereNowGroupsForUserOnlineOffline(String groupName, String[] channelsList, Callback groupSubcribeCalllback, Callback hereNowGroupCallback) {
        try {
            // Plain channel names are used here. One callback receives both the add and the
            // subscribe results, and the occupancy result of channelGroupHereNow goes to
            // hereNowGroupCallback.
            pubnub.channelGroupAddChannel(groupName, channelsList, groupSubcribeCalllback);
            pubnub.channelGroupSubscribe(groupName, groupSubcribeCalllback);
            pubnub.channelGroupHereNow(groupName, hereNowGroupCallback);
        } catch (PubnubException e) {
            Logger.ERROR(getClass().getSimpleName(), "ERROR : HERE NOW GROUP SUBSCRIBE :" + groupName + " MESSAGE " + e.getPubnubError(), e.getCause());
        }
    }

    /**
     * Adds one channel to both groups, the "-pnpres" name to the presence group and the plain name
     * to the hereNow group. It subscribes the presence group again, then queries occupancy for the
     * hereNow group only.
     */
    public void addSingleChannelToGroup(String presenceGroupName, String hereNowGroupName, final String singleChannel, Callback groupSubcribeCallback, Callback hereNowGroupCallback) {
        pubnub.channelGroupAddChannel(presenceGroupName, singleChannel + "-pnpres", groupSubcribeCallback);
        try {
            pubnub.channelGroupSubscribe(presenceGroupName, mPresence);
        } catch (PubnubException e) {
            Logger.ERROR(getClass().getSimpleName(), "ERROR : GROUP SUBSCRIBE WITH SINGLE CHANNEL :" + presenceGroupName + " MESSAGE " + e.getPubnubError(), e.getCause());
        }
        pubnub.channelGroupAddChannel(hereNowGroupName, singleChannel, groupSubcribeCallback);
        pubnub.channelGroupHereNow(hereNowGroupName, hereNowGroupCallback);
    }

    private void removeChannelGroup(String name) {
        // Deletes the group on the server; the outcome is only logged.
        pubnub.channelGroupRemoveGroup(name, new Callback() {
            @Override
            public void successCallback(String channel, Object response) {
                Logger.INFO(TAG, "GROUP REMOVE : success :" + channel + " MESSAGE : " + response.toString());
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                Logger.ERROR(TAG, "GROUP REMOVE : error :" + channel + " ERROR : " + error.getErrorString(), null);
            }
        });
    }

    public void subscribeChannelWithTimeToken(String channelName, long timeToken) {
        try {
            // Subscribes from the given time token, reusing the shared mSubscribe callback.
            pubnub.subscribe(channelName, mSubscribe, timeToken);
        } catch (Exception ex) {
            Logger.ERROR(TAG, "SUBSCRIBE : ERROR :" + ex.getMessage(), ex.getCause());
        }
    }

    public void resetPubnub() {
        // Only the client reference is cleared. The stored callbacks stay, and nothing is
        // unsubscribed here, so the next init creates a new client and measures the clock
        // difference again.
        if (pubnub != null) {
            pubnub = null;
        }
    }
}
