/*
 * Keeps a chat client's PubNub subscriptions, message routing and online presence in one shared
 * instance. startPubNub or initializePubNub must run first: it hands the four callback fields to
 * PubnubWrapper and subscribes the user's own channel, whose messages either apply block and
 * unblock events or announce a room that getHistory then fetches and subscribes. Live messages
 * enter through mSubscribe, move the channel to the tail of a capped recent-activity queue, and
 * are passed to the MessageHandler stored for that channel in subscribedChannels.
 * getHistoryAllRooms drives the initial sync: it stores rooms, requests each room's history and
 * counts the responses until all have answered or a 120 s fallback fires. Presence callbacks and
 * here-now group results keep allActiveUsers and the stored profiles' online flags current.
 */
package com.garlador.aviddev.channel;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.ProfileSyncResponse;
import com.garlador.aviddev.channel.response.ServerRoom;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.RoomService;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.gcm.BlockResponseHandler;
import com.garlador.aviddev.gcm.UnBlockResponseHandler;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.IProfileUpdate;
import com.garlador.aviddev.model.MessageType;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.ProfileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSubscriber {
    /**
     * Token for the fallback runnable posted in getHistoryAllRooms; passing the same constant to
     * removeCallbacksAndMessages cancels only that runnable.
     */
    private static final String CHAT_SYNC_LOADER = "CHAT_SYNC_LOADER";

    private static ChannelSubscriber mChannelSubscriber;
    /**
     * Created when the class is initialized, so it is bound to the Looper of the thread that first
     * loads the class; the sync fallback runs there.
     */
    public static Handler mHandler = new Handler();

    String TAG = this.getClass().getSimpleName();
    /**
     * Only the context given to the first getInstance call is kept; later getInstance calls ignore
     * theirs.
     */
    private Context mContext;

    /**
     * Upper bound on subscribedChannelSet, enforced only in onMessageArrive.
     */
    private int MAX_SUBSCRIPTION = 50;
    /**
     * Channel to handler. Having a key here is what isChannelSubscribed and startListening treat
     * as subscribed, and a message for a channel with no key is dropped.
     */
    private Map<String, MessageHandler> subscribedChannels = new HashMap<>();
    /**
     * Channels in order of last message, oldest at the head; it holds the same channels as
     * subscribedChannelSet, and onMessageArrive polls the head to evict.
     */
    private ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    /**
     * Filled only when a message arrives, not on startListening, so a channel counts toward the
     * cap after its first message.
     */
    private Set<String> subscribedChannelSet = new HashSet<>();
    /**
     * UUIDs seen as present, added from here-now group results and join or state events and
     * removed on leave; isUserOnline reads it.
     */
    private Set<String> allActiveUsers = new HashSet<>();
    /**
     * Channels whose history request is in flight; added before the request and removed in both
     * the success and error callbacks, so overlapping getHistory calls for one channel send one
     * request.
     */
    private Set<String> channelsHistoryFetched = new HashSet<>();
    /**
     * Starts true; getHistoryAllRooms sets it false until every room has answered or the fallback
     * has run.
     */
    private boolean isChatHistorySynched = true;
    /**
     * Number of rooms in the last profile sync, which the count of history responses must reach;
     * zero means no sync has been set up.
     */
    private int totalRoomsCount;
    private int historyFetchedCount;

    public ChannelSubscriber(Context context) {
        mContext = context;
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls cannot
     * build two.
     */
    public static synchronized ChannelSubscriber getInstance(Context context) {
        if (mChannelSubscriber == null)
            mChannelSubscriber = new ChannelSubscriber(context);
        return mChannelSubscriber;
    }

    /**
     * Initializes the PubNub wrapper with this subscriber's callbacks
     *
     * @param PUBLISH_KEY   Publish key provided by PubNub
     * @param SUBSCRIBE_KEY Subscription key provided by PUBNUB
     * @param USERID        UUID for this device
     */
    private void init(String PUBLISH_KEY, String SUBSCRIBE_KEY, String USERID) {
        // The callback fields are initialized with the instance, before the constructor body runs,
        // so all four are non-null here.
        PubnubWrapper.getInstance().init(PUBLISH_KEY, SUBSCRIBE_KEY, USERID, mSubscribe, mPresence, mSetState, mGetState);
    }

    public void end() {
    }

    public void startPubNub(String uuID) {
        // The same uuID serves as both the user channel name and the PubNub UUID; the keys come
        // from stored preferences.
        initializePubNub(PreferenceKeeper.getPubNubPubKey(), PreferenceKeeper.getPubNubSubKey(), uuID, uuID);
    }

    /**
     * Initialize pubnub
     *
     * @param pPublishKey              PubNubPublishKey
     * @param pSubscribeKey            PubNubSubscribeKey
     * @param pPubNUbUserNameAndRoomID UserChannelName for this device
     * @param UUID                     UUID for this device
     */
    public void initializePubNub(String pPublishKey, String pSubscribeKey,
                                 String pPubNUbUserNameAndRoomID, String
                                         UUID) {

        // Init
        init(pPublishKey, pSubscribeKey, UUID);

        // Init User Channel
        initializeUserChannel(pPubNUbUserNameAndRoomID);
    }


    /**
     * If not already subscribed, subscribe to the specified channel
     * If there is a last message time, then get missed messages.
     *
     * @param channel Channel to be subscribed
     * @param handler Message handler
     * @param lct     last message time/time token
     */
    private void startListening(String channel, MessageHandler handler, long lct) {
        if (!subscribedChannels.containsKey(channel)) {
            // The key is checked again under the lock so that a caller that lost the race returns
            // without subscribing a second time.
            if (!subscribedChannels.containsKey(channel)) {
                synchronized (channel) {
                    if (subscribedChannels.containsKey(channel)) {
                        return;
                    }
                    // The handler is stored before subscribing, so the first message delivered on
                    // the channel already finds it.
                    subscribedChannels.put(channel, handler);
                }
            }
            // -1 means no time token; the public overload always passes -1, so it takes the plain
            // subscribe branch.
            if (lct != -1) {
                Logger.INFO(TAG, "Subscribing with time token" + lct);
                PubnubWrapper.getInstance().subscribeChannelWithTimeToken(channel, lct);
            } else {
                PubnubWrapper.getInstance().subscribe(channel);
            }
        }
    }

    public void startListening(String channel, MessageHandler handler) {
        startListening(channel, handler, -1);
    }

    public void hereNow(String channel, HereNowHandler hereNowHandler) {
        // The factory wraps the handler in a PubNub callback that also knows which channel was
        // asked about.
        PubnubWrapper.getInstance().hereNow(channel, PubnubCallbackFactory.getHereNowCallback(hereNowHandler, channel));
    }

    /**
     * Callback success method when msg arrives / published on channel
     *
     * @param channel Channel
     * @param message Message
     */
    private synchronized void onMsgArrivedSuccess(String channel, Object message) {
        // manage LRU array list of channels
        onMessageArrive(channel);

        /*
         * If message type is SINGLE_JSON parse the JSON and notify all message handler
         * If message type is JSON_ARRAY parse the array to individual JSON's and notify all message handler
         */
        if (message instanceof JSONObject) {
            // Being synchronized on the instance, the queue update and handler dispatch for one
            // message finish before the next message is processed. A JSONObject becomes one Gson
            // JsonObject; a JSONArray is split into its elements; any other payload type updates
            // the queue but reaches no handler.
            notifyAllHandlers(channel, AppUtil.parseJson(message.toString()));
        } else if (message instanceof JSONArray) {
            notifyAllHandlers(channel, AppUtil.getJsonElement(message.toString()));
        }
    }

    /**
     * on message arrive, moves the channel to the last of the queue
     *
     * @param channel Channel
     */
    void onMessageArrive(String channel) {
        if (subscribedChannelSet.contains(channel)) {
            // Removing then re-adding moves the channel to the tail, so it becomes the last to be
            // evicted.
            queue.remove(channel);
            queue.add(channel);
        } else {
            // Caps live subscriptions at MAX_SUBSCRIPTION (50). When a 51st channel becomes
            // active, the oldest channels are evicted until the set size is 49, and then the new
            // one is added. The user's own channel is never evicted; it goes back to the tail.
            while (subscribedChannelSet.size() >= MAX_SUBSCRIPTION) {
                String channelToRemove = queue.poll();
                if (channelToRemove.equals(PreferenceKeeper.getProfileId())) {
                    queue.add(channelToRemove);
                    continue;
                }
                // Eviction unsubscribes and drops the handler, so later messages on that channel
                // reach no handler until startListening is called again.
                stopListening(channelToRemove);
                subscribedChannelSet.remove(channelToRemove);
            }
            subscribedChannelSet.add(channel);
            queue.add(channel);
        }
    }

    public void stopListening(String channel) {
        // The queue and subscribedChannelSet are left alone here; onMessageArrive removes the
        // evicted channel from the set itself after this returns.
        PubnubWrapper.getInstance().unsubscribe(channel);
        removeUnsubscribedChannels(channel);
    }

    /**
     * remove handler
     *
     * @param channel Channel
     */
    private void removeUnsubscribedChannels(String channel) {
        MessageHandler handler = subscribedChannels.get(channel);
        subscribedChannels.remove(channel);
        // The handler may already be gone, e.g. after unsubscribeChannelOnBlock
        if (handler != null) {
            // The handler has already been removed from the map and gets one last call carrying an
            // empty JsonObject.
            handler.handleSuccessMessage(channel, new JsonObject());
        }
    }

    /**
     * Notify all handlers with success response
     *
     * @param channel    Channel
     * @param jsonObject JsonObject
     */
    public void notifyAllHandlers(String channel, JsonObject jsonObject) {
        // A message for a channel with no handler, e.g. one already unsubscribed, is dropped.
        MessageHandler handler = subscribedChannels.get(channel);
        if (handler != null)
            handler.handleSuccessMessage(channel, jsonObject);
    }

    /**
     * If fetching chat history contains JsonArray, notify handlers of each JsonObject
     *
     * @param channel   Channel
     * @param jsonArray JsonArray
     */
    private void notifyAllHandlers(String channel, JsonArray jsonArray) {
        for (JsonElement jsonElement : jsonArray) {
            // Each element must be a JSON object; Gson's getAsJsonObject throws
            // IllegalStateException for any other element.
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // Looked up on every element, so if the handler is removed during the loop, the
            // remaining elements are dropped.
            MessageHandler handler = subscribedChannels.get(channel);
            if (handler != null)
                handler.handleSuccessMessage(channel, jsonObject);
        }
    }

    /**
     * Used by mSubscribe.errorCallback to pass a PubNub error string to the channel's handler.
     */
    public void notifyAllHandlers(String channel, String error) {
        MessageHandler handler = subscribedChannels.get(channel);
        if (handler != null)
            handler.handleErrorMessage(channel, error);
    }

    /**
     * Sets state of this UUID in Presence
     *
     * @param input Profile input
     */
    public void setState(Profile input) {
        try {
            // The profile is serialized with AppUtil and re-parsed into an org.json object for the
            // wrapper; if parsing fails, the error is logged and no state is sent.
            JSONObject json = new JSONObject(AppUtil.getJson(input));
            // The profile id is passed in both the first and third argument positions.
            PubnubWrapper.getInstance().setState(input.get_id(), json, input.get_id());
        } catch (JSONException e) {
            Logger.ERROR(TAG, "set state : ERROR :" + e.getMessage(), e.getCause());
        }

    }

    /**
     * Retrieves the state of another UUID
     *
     * @param userId  userId
     * @param channel Channel
     */
    public void getState(String userId, String channel) {
        // The result arrives in mGetState, not in a value returned here.
        PubnubWrapper.getInstance().getState(userId, channel);
    }

    /**
     * Unsubscribe from all channels
     */
    public void unsubscribeAllChannels() {
        Logger.INFO(TAG, "INSIDE UNSUBSCRIBE ALL CHANNELS : ", null);

        PubnubWrapper.getInstance().unsubscribeAll();
        // All local tracking is cleared so later startListening and getHistory calls start fresh;
        // isChatHistorySynched and the two sync counters are not reset.
        subscribedChannels.clear();
        queue.clear();
        subscribedChannelSet.clear();
        allActiveUsers.clear();
        channelsHistoryFetched.clear();
    }

    public void resetPubnub() {
        // Local subscriptions are cleared before the wrapper itself is reset.
        unsubscribeAllChannels();
        PubnubWrapper.getInstance().resetPubnub();
    }

    /**
     * at the initial time to start the subscription service of that particular
     * user to its own channel for listening to incoming messages
     */
    public void initializeUserChannel(String userChannel) {
        // listening to incoming messages
        startListening(userChannel, new UserMessageHandler() {
            // Block and unblock messages are handled by type; any other message announces a room,
            // whose history is fetched and then subscribed only when the room has no handler yet
            // and the sender is not blocked.
            @Override
            public void handleNewMessageInRoom(UserMessage um) {
                Logger.DEBUG(getClass().getSimpleName(), "Message arrive in own channel" + um.getCh(), null);
                if (AppUtil.getMessageType(um.getType()) == MessageType.USER_BLOCKED)
                    new BlockResponseHandler()._handleMessage(um.getFrm(), mContext);
                else if (AppUtil.getMessageType(um.getType()) == MessageType.USER_UNBLOCKED)
                    new UnBlockResponseHandler()._handleMessage(um.getFrm(), mContext);
                else
                if (!isChannelSubscribed(um.getCh()) && !UserDao.isUserBlocked(um.getFrm()))
                    //subscribing and fetching history of incoming channel.
                    getHistory(um.getCh(), true);
            }
        });
        // Runs after the own channel is registered: presence groups are set up, then messages
        // missed since the newest stored time token are fetched.
        subscribeGroupsForUserOnlineOffline();
        fetchMissedMsgsDueToNetworkLost(mContext, userChannel);
    }


    /**
     * for fetching the chat history of a particular chat room
     *
     * @param channel     channelName
     * @param toSubscribe true if we want to subscribe for future messages on this channel
     *                    false otherwise
     */
    public void getHistory(final String channel, final boolean toSubscribe) {
        if (!channelsHistoryFetched.contains(channel)) {
            synchronized (channel) {
                // Checked again under the lock; the channel is marked in flight just after the
                // lock is left.
                if (channelsHistoryFetched.contains(channel)) {
                    return;
                }
            }

            Logger.INFO(TAG, "CHANNEL : " + channel + " BEFORE CALLING PUBNUB : " + System.currentTimeMillis(), null);
            channelsHistoryFetched.add(channel);
            // The room's stored last time is the start point of the history request, so only later
            // messages are returned.
            long lastMessageTime = AppRoomDao.getLCT(mContext, channel);

            PubnubWrapper.getInstance().history(channel, lastMessageTime,
                    PubnubCallbackFactory.getHistoryCallbackHandler(new RoomHistoryHandler() {
                        @Override
                        public void handleSuccessHistory(List<RoomMessage> roomMessageList, long lastMessageTime) {
                            Logger.INFO(TAG, "CHANNEL : " + channel + " SUCCESS PUBNUB : " + System.currentTimeMillis());
                            channelsHistoryFetched.remove(channel);
                            // Every success response is counted, whichever toSubscribe value the
                            // request was made with.
                            historyFetchedCount++;
                            // Example: toSubscribe true with 3 messages saves them, may notify for
                            // the third and then subscribes; toSubscribe false with 0 messages
                            // saves nothing but still checks whether the sync is complete;
                            // toSubscribe true with 0 messages only subscribes.
                            if (roomMessageList.size() > 0 || !toSubscribe) {
                                Logger.INFO(TAG, "CHANNEL : " + channel + " BEFORE SAVING HISTORY MSG : " + System.currentTimeMillis(), null);
                                if (roomMessageList.size() > 0) RoomService.saveBulkChatMessages(mContext, roomMessageList, lastMessageTime, toSubscribe);
                                Logger.INFO(TAG, "CHANNEL : " + channel + " AFTER SAVING HISTORY MSG : " + System.currentTimeMillis(), null);
                                if (toSubscribe) {
                                    // Takes the last element of the list; the list is non-empty on
                                    // this branch because toSubscribe is true.
                                    RoomMessage message = roomMessageList.get(roomMessageList.size() - 1);
                                    // A notification is shown only when the current user did not
                                    // send that message.
                                    if (!message.getIsSender()) {
                                        //Showing Notification Here
                                        NotificationBuilder.getNotificationForNewChat(mContext, message);
                                    }
                                    // Listening starts after the history is saved, so live
                                    // messages follow the stored ones.
                                    startListening(channel, new RoomMessageDBHandler(mContext));
                                } else {
                                    // On the initial sync path (toSubscribe false), the last room
                                    // to answer cancels the 120 s fallback and marks the history
                                    // as synched. The totalRoomsCount check keeps a zero count
                                    // from matching before any sync has been set up. A room
                                    // with no new messages counts too.
                                    if (totalRoomsCount != 0 && historyFetchedCount == totalRoomsCount) {
                                        mHandler.removeCallbacksAndMessages(CHAT_SYNC_LOADER);
                                        setChatHistorySynched(true);
                                        BroadCastManager.getInstance().updateLoaderUiAtRoom(mContext);
                                    }
                                }

                            } else {
                                // An announced room with no new messages is still listened to.
                                startListening(channel, new RoomMessageDBHandler(mContext));
                            }
                        }

                        @Override
                        public void handleErrorHistory(String channelName, String error) {
                            // Errors are counted too, so a failing room does not hold the loader
                            // until the 120 s fallback.
                            historyFetchedCount++;
                            channelsHistoryFetched.remove(channelName);
                            Logger.ERROR(TAG, "HISTORY : ERROR on channel:" + channelName + " : " + error, null);
                            if (totalRoomsCount != 0 && historyFetchedCount == totalRoomsCount) {
                                mHandler.removeCallbacksAndMessages(CHAT_SYNC_LOADER);
                                setChatHistorySynched(true);
                                BroadCastManager.getInstance().updateLoaderUiAtRoom(mContext);
                            }
                        }
                    })
            );
        }
    }

    public boolean isChannelSubscribed(String ch) {
        // Reflects only the handler map, not what PubNub itself has subscribed.
        return subscribedChannels.containsKey(ch);
    }

    private void subscribeGroupsForUserOnlineOffline() {
        // User ids come from the stored rooms; when none are returned, no group is set up.
        String[] userIDS = AppRoomDao.getAllUserIDsForGroupPresence(mContext);

        if (userIDS != null) {
            Logger.INFO(TAG, "SUBSCRIBE USER GROUP : TOTAL IDS " + userIDS.length, null);

            // Add this channel group to this users channel group
            PubnubWrapper.getInstance().subscribeGroupsForUserOnlineOffline(
                    AppUtil.getPresGroupName(),
                    userIDS,
                    PubnubCallbackFactory.getGroupSubscribeCallbackHandler(new SubscribeGroupHandler() {
                        @Override
                        public void handleSuccessGroupSubscribe(String channel, Object message) {
                            Logger.INFO(TAG, "SUBSCRIBE USER GROUP : " + channel + " : " + message.getClass() + " : " + message.toString(), null);
                        }

                        @Override
                        public void handleErrorGroupSubscribe(String channel, String error) {
                            Logger.ERROR(TAG, "SUBSCRIBE USER GROUP : ERROR on channel " + channel + " : " + error, null);
                        }
                    }));


            // Create A Here Now Group of this User
            PubnubWrapper.getInstance().hereNowGroupsForUserOnlineOffline(
                    AppUtil.getHereNowGroupName(),
                    userIDS,
                    PubnubCallbackFactory.getGroupSubscribeCallbackHandler(new SubscribeGroupHandler() {
                        @Override
                        public void handleSuccessGroupSubscribe(String channel, Object message) {
                            Logger.INFO(TAG, "CREATE HERE NOW GROUP : " + channel + " : " + message.getClass() + " : " + message.toString(), null);
                        }

                        @Override
                        public void handleErrorGroupSubscribe(String channel, String error) {
                            Logger.ERROR(TAG, "CREATE HERE NOW GROUP : ERROR on channel " + channel + " : " + error, null);
                        }
                    }),
                    PubnubCallbackFactory.getHereNowGroupCallbackHandler(new HereNowGroupHandler() {
                        @Override
                        public void onHereNowGroupSuccess(Set<String> presentUsers) {
                            Logger.INFO(TAG, "HERE NOW GROUP : PRESENT USER COUNT " + presentUsers.size(), null);
                            // Only adds: users missing from the result keep whatever entry they
                            // already had.
                            allActiveUsers.addAll(presentUsers);
                            UserDao.updateOnlineStatus(presentUsers);
                            //To refresh UI when network sync is complete
                            BroadCastManager.getInstance().updateUserStateChanged(mContext, PreferenceKeeper.getProfileId());
                        }

                        @Override
                        public void onHereNowGroupError(String channel, String error) {
                            Logger.ERROR(TAG, "HERE NOW GROUP : ERROR on channel " + channel + " : " + error, null);

                        }
                    })
            );
        }
    }

    /**
     * Callback for Pub Nub Presence
     */
    Callback mPresence = PubnubCallbackFactory.getPresenceCallbackHandler(new PresenceHandler() {

        @Override
        void onPresenceChange(String channel, String uuid, boolean isJoin, JSONObject data) {
            Logger.INFO(TAG, "PRESENCE CHANGE : on channel:" + channel + " : UUID " + uuid + " isJoin : " + isJoin + " DATA : " + data, null);
            // The stored profile is used unless the event carries data, in which case the profile
            // parsed from that data replaces it.
            Profile profile = UserDao.getFriendProfile(mContext, uuid);
            if (data != null) {
                profile = AppUtil.parseJson(data.toString(), Profile.class);
            }
            if (isJoin) {
                allActiveUsers.add(uuid);
                if (profile != null)
                    profile.setOnline(true);
            } else {
                allActiveUsers.remove(uuid);
                if (profile != null)
                    profile.setOnline(false);
            }
            // The profile is stored only when its id is known, but the state broadcast goes out
            // for every event.
            if (profile != null && profile.get_id() != null) {
                UserDao.update(mContext, false, profile);
            }

            BroadCastManager.getInstance().updateUserStateChanged(mContext, uuid);
        }


        @Override
        void onStateChange(String channel, String uuid, JSONObject data) {
            Logger.INFO(TAG, "PRESENCE STATE CHANGE : on channel:" + channel + " : UUID " + uuid + " DATA : " + data.toString(), null);
            // A state change is taken to mean the user is online, provided the payload parses to a
            // profile with an id.
            Profile profile = AppUtil.parseJson(data.toString(), Profile.class);
            if (profile != null && profile.get_id() != null) {
                allActiveUsers.add(uuid);
                profile.setOnline(true);
                UserDao.update(mContext, false, profile);
                BroadCastManager.getInstance().updateUserStateChanged(mContext, profile.get_id());
            }
        }

        @Override
        void onChannelStateChange(String channel, boolean isActive) {

        }

        @Override
        void onPresenceError(String channel, String error) {
            Logger.ERROR(TAG, "PRESENCE : ERROR on channel:" + channel + " : " + error, null);
        }

    });

    /**
     * Call back method when subscribed to a channel
     */
    Callback mSubscribe = new Callback() {

        @Override
        public void connectCallback(String channel, Object message) {
        }

        @Override
        public void disconnectCallback(String channel, Object message) {
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
        }

        @Override
        public void successCallback(String channel, Object message) {
            Logger.INFO(TAG, "SUBSCRIBE : " + channel + " : " + message.getClass() + " : " + message.toString(), null);
            // Callbacks with no channel are logged but not dispatched.
            if (channel != null) {
                onMsgArrivedSuccess(channel, message);
            }
        }


        @Override
        public void errorCallback(String channel, PubnubError error) {
            Logger.ERROR(TAG, "SUBSCRIBE : ERROR on channel " + channel + " : " + error.toString(), null);
            // The error reaches the channel's handler only if one is registered.
            notifyAllHandlers(channel, error.getErrorString());
        }

    };

    /**
     * call back to store as a presence of that user in the channel
     */
    Callback mSetState = new Callback() {

        @Override
        public void successCallback(String channel, Object response) {
            Logger.INFO(TAG, "SET STATE : SUCCESS on channel:" + channel + " : " + response.getClass() + " : " + response.toString(), null);
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            Logger.ERROR(TAG, "SET STATE : ERROR on channel:" + channel + " : " + error.toString(), null);
        }
    };

    /**
     * Callback method for get state of the user in the channel when
     * we need to check ONLINE OFFLINE STATE OF PARTICULAR USER
     */
    Callback mGetState = new Callback() {

        @Override
        public void successCallback(String channel, Object response) {
            Logger.INFO(TAG, "GET STATE : SUCCESS on channel:" + channel + " : " + response.getClass() + " : " + response.toString(), null);
            // The state payload is parsed as a profile, which is stored and broadcast when it has
            // an id.
            Profile profile = AppUtil.parseJson(response.toString(), Profile.class);
            if (profile.get_id() != null) {
                UserDao.update(mContext, false, profile);
                BroadCastManager.getInstance().updateUserStateChanged(mContext, profile.get_id());
            }
        }


        @Override
        public void errorCallback(String channel, PubnubError error) {
            Logger.ERROR(TAG, "GET STATE : ERROR on channel:" + channel + " : " + error.toString(), null);
        }

    };

    public boolean isUserOnline(String userId) {
        // An in-memory check only: it is false until presence data arrives and after
        // unsubscribeAllChannels.
        return allActiveUsers.contains(userId);
    }

    public void addChannelToGroup(String channel) {

        // Add this channel to this users channel group
        PubnubWrapper.getInstance().addSingleChannelToGroup(
                AppUtil.getPresGroupName(),
                AppUtil.getHereNowGroupName(),
                channel,
                PubnubCallbackFactory.getGroupSubscribeCallbackHandler(new SubscribeGroupHandler() {

                    @Override
                    public void handleSuccessGroupSubscribe(String channel, Object message) {
                        Logger.INFO(TAG, "SUCCESS :CHANNEL ADDED TO GROUP : " + channel + " MESSAGE " + message.toString(), null);

                    }

                    @Override
                    public void handleErrorGroupSubscribe(String channel, String error) {
                        Logger.ERROR(TAG, "ERROR :CHANNEL ADDED TO GROUP : " + channel + " : " + error, null);
                    }
                }),
                PubnubCallbackFactory.getHereNowGroupCallbackHandler(new HereNowGroupHandler() {
                    @Override
                    public void onHereNowGroupSuccess(Set<String> presentUsers) {
                        allActiveUsers.addAll(presentUsers);
                    }

                    @Override
                    public void onHereNowGroupError(String channel, String error) {
                        Logger.ERROR(TAG, "HERE NOW GROUP SINGLE CHANNEL : ERROR on channel " + channel + " : " + error, null);

                    }
                })
        );
    }

    public void fetchChannelHistory(final Context context, final String ch, String otherUserId) {
        // If the profile doesn't exist on our side, first go fetch it

        if (UserDao.getFriendProfile(context, otherUserId) == null) {
            ProfileUtils.updateUserProfile(context, otherUserId, TAG, new IProfileUpdate() {
                @Override
                public void updated() {
                    getInstance(context).getHistory(ch, true);
                }
            });
        } else {
            getInstance(context).getHistory(ch, true);
        }
    }

    /**
     * Stores the rooms/Conversations of this user and fetches their history
     *
     * @param mContext            mContext
     * @param profileSyncResponse ProfileSyncResponse
     */
    public void getHistoryAllRooms(final Context mContext, ProfileSyncResponse profileSyncResponse) {
        List<ServerRoom> myRooms = profileSyncResponse.getMyRooms();
        // The flag is cleared before the null check; when myRooms is null it stays false here and
        // no fallback is posted.
        setChatHistorySynched(false);
        if (myRooms != null) {
            totalRoomsCount = myRooms.size();
            historyFetchedCount = 0;
            // The capacity is only a size hint; one row is added per other member of each room.
            List<AppRoom> rooms = new ArrayList<>(totalRoomsCount);
            JSONArray jsonArray = new JSONArray();

            for (ServerRoom serverRoom : myRooms) {
                Set<String> uids = serverRoom.getUids();
                // Example: a room R with uids {me, A, B} yields two AppRoom rows with _id R and
                // userId A and B, and adds A and B to jsonArray; a user found in two rooms is
                // added twice.
                for (String uid : uids) {
                    if (!uid.equalsIgnoreCase(PreferenceKeeper.getProfileId())) {
                        jsonArray.put(uid);
                        AppRoom appRoom = new AppRoom();
                        appRoom.set_id(serverRoom.get_id());
                        appRoom.setUserId(uid);
                        // The room's lct is taken from the server's deletedAt value.
                        appRoom.setLct(serverRoom.getDeletedAt());
                        appRoom.setLrt(serverRoom.getLrt());
                        rooms.add(appRoom);
                    }
                }
            }

            // Rooms are stored before any history request, since getHistory reads each room's last
            // time from them.
            AppRoomDao.insertBulkRooms(mContext, rooms);
            for (ServerRoom serverRoom : myRooms) {
                // toSubscribe false saves history without notifying or subscribing and counts
                // toward totalRoomsCount; with 3 rooms, the loader finishes on the third response,
                // success or error.
                getInstance(mContext).getHistory(serverRoom.get_id(), false);
            }
            // Blocking flags, profile fetch and the fallback are set up only when at least one
            // room has another member.
            if (jsonArray.length() > 0) {
                // Update current chats based upon user_id in rooms table data.
                AppRoomDao.updateBlockedByMe(mContext);
                //Setting Permanent Blocking
                if (profileSyncResponse.getBlockedBy() != null && profileSyncResponse.getBlockedBy().size() > 0)
                    AppRoomDao.updateBlockedByHim(mContext, profileSyncResponse.getBlockedBy());
                fetchAllUsersProfile(mContext, jsonArray.toString());

                //Waits for chat history to fetch in 120 seconds
                final int SYNC_LOADER_TIMEOUT = 120 * 1000;
                // The Thread is never started; the Handler calls its run() on its own Looper once
                // uptime reaches now plus 120 s, unless the last history response removes it first
                // by token.
                mHandler.postAtTime(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setChatHistorySynched(true);
                        BroadCastManager.getInstance().updateLoaderUiAtRoom(mContext);
                    }
                }), CHAT_SYNC_LOADER, SystemClock.uptimeMillis() + SYNC_LOADER_TIMEOUT);
            }
        }
        // Presence groups are set up again on every sync, including when myRooms is null.
        subscribeGroupsForUserOnlineOffline();
    }

    /**
     * fetches all profile of userid of room
     *
     * @param context
     * @param allUID
     */
    private void fetchAllUsersProfile(final Context context, String allUID) {
        // allUID is the JSON array text of user ids built in getHistoryAllRooms.
        AppRestClient.getClient().sendRequest(AppRequestBuilder.getAllUserProfile(allUID, new AppResponseListener<Profile[]>(Profile[].class, null) {
            @Override
            public void onError(ErrorObject error) {
                // On error a toast is shown, and the splash screen is told when it is the caller.
                AppUtil.showToast(context, error.getErrorMessage());
                if (context instanceof SplashActivity)
                    ((SplashActivity) context).profileSyncApiErrorResponse(error);
            }

            @Override
            public void onSuccess(Profile[] array, Long serverTime) {
                // A null array stores nothing and does not signal the splash screen.
                if (array != null) {
                    List<Profile> profiles = Arrays.asList(array);
                    // Each profile's location fields are set before the bulk insert.
                    for (Profile profile : profiles)
                        profile.setLatLng();
                    UserDao.bulkInsert(context, profiles);
                    UserDao.bulkUpdateDeactivatedProfiles();
                    if (context instanceof SplashActivity)
                        ((SplashActivity) context).profileSyncApiSuccessResponse();
                }
            }
        }), TAG);
    }

    /**
     * unsubscribes a channel on block
     *
     * @param userID
     */
    public void unsubscribeChannelOnBlock(String userID) {
        String channelId = AppRoomDao.getRoomIdUsingUserId(mContext, userID);
        if (channelId != null && isChannelSubscribed(channelId)) {
            // The handler is removed directly rather than through stopListening, so it gets no
            // final empty-object call; the channel stays in the queue and subscribedChannelSet.
            subscribedChannels.remove(channelId);
            PubnubWrapper.getInstance().unsubscribe(channelId);
        }
    }

    /**
     * When network was lost, comes back fetch all missed messages since network lost
     *
     * @param mContext
     * @param userChannel
     */
    public void fetchMissedMsgsDueToNetworkLost(final Context mContext, String userChannel) {
        // The newest time token across all rooms is the start point, so only user-channel messages
        // after it are read back.
        long maxLct = AppRoomDao.getMaxLCT(mContext);
        final Set<String> roomSet = new HashSet<>();
        PubnubWrapper.getInstance().history(userChannel, maxLct, PubnubCallbackFactory.getUserChannelCallback(new UserMessageHandler() {
            @Override
            public void handleNewMessageInRoom(UserMessage um) {
                // roomSet is local to this call, so each room announced in the missed messages is
                // fetched once per call; getHistory itself also skips a room whose request is
                // already in flight.
                if (!roomSet.contains(um.getCh())) {
                    getHistory(um.getCh(), true);
                    roomSet.add(um.getCh());
                }
            }
        }));
    }

    public boolean isChatHistorySynched() {
        // Stays false from the start of getHistoryAllRooms until the last room answers or the 120
        // s fallback runs.
        return isChatHistorySynched;
    }

    public void setChatHistorySynched(boolean isChatHistorySynched) {
        this.isChatHistorySynched = isChatHistorySynched;
    }
}
