package com.garlador.aviddev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.RoomMessageTable;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.subfragment.ChatMessageFragment;
import com.garlador.aviddev.subfragment.ConfirmDeleteRoomListFragment;
import com.garlador.aviddev.subfragment.ConfirmFlameToggleFragment;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.view.CustomLoaderView;
import com.google.gson.JsonParser;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 12 (rooms and chat) and issue 6's channel test: the app and a peer talking through the PubNub replacement. */
public class ChatJobsTest extends AppTestBase {
    private static int n;
    static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    static Pubnub peerApp;

    /** A new profile to sign in as and a peer with a room: {myPhone, me, peer, room}. */
    static String[] pair() throws Exception {
        // Always seven digits after +1555, from 1000000 to 9999999. For example, 12345678901 %
        // 9000000 = 6678901, giving +15557678901. n++ keeps two calls in the same microsecond from
        // getting the same number.
        String phone = "+1555" + (1000000 + (System.nanoTime() / 1000 + n++) % 9000000);
        String me = backend.seedProfile("Ann Me", phone, 40.7, -74.0), peer = backend.seedProfile("Bob Peer", null, 40.71, -74.0);
        // The peer creates the room with me, and the response's data field is the room id.
        return new String[] {phone, me, peer, JsonParser.parseString(backend.actAs(peer, "GET", "/room/create/" + me, null)).getAsJsonObject().get("data").getAsString()};
    }

    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void say(String[] p, int type, String text) {
        say(p, type, text, null);
    }

    /** The peer's app publishes a message (type, text, media JSON) in the room and, unless typing, a notice on my channel. */
    static void say(String[] p, int type, String text, String media) {
        // Runs the main looper 50 ms forward first, so work already posted there is done before
        // the next publish.
        later(50);
        // The text and media go into the JSON as they are, so text must not contain a quote or a
        // backslash.
        pubnub.publish(p[3], "{\"rm\":{\"chType\":1,\"type\":" + type + ",\"frm\":\"" + p[2] + "\",\"roomId\":\"" + p[3] + "\",\"msg\":\"" + text
                + "\",\"time\":" + AppUtil.getCurrentTime(true) + (media == null ? "" : ",\"media\":" + media) + "}}");
        // Type 9 is a typing event, which goes only to the room. Every other type also notifies my
        // channel, with ch naming the room.
        if (type != 9) pubnub.publish(p[1], "{\"chType\":0,\"type\":0,\"frm\":\"" + p[2] + "\",\"ch\":\"" + p[3] + "\"}");
    }

    @After
    public void endPeer() {
        // A peer left subscribed would keep hearing, and being seen as present, in the next test.
        if (peerApp != null) peerApp.shutdown();
        peerApp = null;
    }

    /** A second PubNub client, the peer's app: subscribes to the channels and records what arrives. */
    static void peerClient(String uuid, String... channels) throws Exception {
        heard.clear();
        peerApp = new Pubnub("pub", "sub");
        // Keeps the peer client on the one origin set below.
        peerApp.setCacheBusting(false);
        // Splits the test origin at its last dot, so "a.b.c" gives origin "a.b" and domain "c".
        peerApp.setOrigin(pubnub.origin().substring(0, pubnub.origin().lastIndexOf('.')));
        peerApp.setDomain(pubnub.origin().substring(pubnub.origin().lastIndexOf('.') + 1));
        peerApp.setUUID(uuid);
        peerApp.subscribe(channels, new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                heard.add(channel + " " + message);
            }

            @Override
            public void connectCallback(String channel, Object message) {
                heard.add(channel + " connected");
            }
        });
    }

    static boolean peerHeard(String channel, String text) {
        // Iterating a synchronized list needs its lock held. The PubNub callback thread adds to it
        // while this stream runs.
        synchronized (heard) {
            return heard.stream().anyMatch(h -> h.startsWith(channel + " ") && h.contains(text));
        }
    }

    static void touch(View v, float fromX, float toX) {
        // Down and up at the same y and at time 0. Equal x values make a tap, and different ones
        // make a swipe in that direction.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
        idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The room's messages in the content provider, as "msg/msgStatus", oldest first. */
    static List<String> stored(Context c, String room) {
        List<String> l = new ArrayList<>();
        // In these tests msgStatus 1 means sent or received and 3 means failed. The cursor is
        // closed by try-with-resources.
        try (Cursor cur = c.getContentResolver().query(RoomMessageTable.TABLE_URI, null, "roomId = ?", new String[] {room}, "time ASC")) {
            while (cur.moveToNext()) l.add(cur.getString(cur.getColumnIndex("msg")) + "/" + cur.getInt(cur.getColumnIndex("msgStatus")));
        }
        return l;
    }

    /** The texts the chat list shows, in order. */
    static List<String> shown(ListView list) {
        List<String> l = new ArrayList<>();
        // A null convertView builds a fresh row for every position, so rows scrolled off screen
        // are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) l.add(text(list.getAdapter().getView(i, null, list), R.id.tv_chat_message_first_message));
        return l;
    }

    static ListView openRooms(AvidFragmentBaseActivity a) {
        a.findViewById(R.id.footer_tab_chat).performClick();
        idle();
        return (ListView) a.findViewById(R.id.list_view_chat);
    }

    /** Signs in, with the peer's earlier messages waiting, and opens the room's chat from the rooms tab. */
    static ChatMessageFragment openChat(String[] p, String... earlier) throws Exception {
        // Published before sign-in so they are server history when the chat opens.
        for (String m : earlier) say(p, 0, m);
        AvidFragmentBaseActivity a = signIn(p[0]);
        // The peer listens on its own channel and in the room, so both deliveries can be checked.
        peerClient(p[2], p[2], p[3]);
        ListView rooms = openRooms(a);
        waitFor("room row", () -> rooms.getChildCount() == 1);
        touch(rooms.getChildAt(0).findViewById(R.id.rl_chat_list_root), 50, 50);
        ChatMessageFragment chat = (ChatMessageFragment) fragment(a, R.id.base_fragment_body_layout);
        // The history the server kept is paged into the chat, oldest first.
        waitFor("history shown", () -> shown(list(chat)).equals(List.of(earlier)));
        return chat;
    }

    static ListView list(ChatMessageFragment chat) {
        return (ListView) chat.getView().findViewById(R.id.list_view_chat_message);
    }

    @Test
    public void roomsTabShowsRoomsPresenceAndDeletes() throws Exception {
        String[] p = pair();
        say(p, 0, "hello there");
        peerClient(p[2], p[2]);
        waitFor("peer subscribed", () -> peerHeard(p[2], "connected"));
        AvidFragmentBaseActivity a = signIn(p[0]);
        ListView list = openRooms(a);
        waitFor("room row", () -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.tv_chat_list_user_message).equals("hello there"));
        assertEquals("Bob Peer", text(list.getChildAt(0), R.id.tv_chat_list_user_name));
        assertEquals("Bob: ", text(list.getChildAt(0), R.id.tv_chat_list_user_you));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_chat_list_blue_circle).getVisibility());
        waitFor("unread badge", () -> text(a.getWindow().getDecorView(), R.id.footer_chat_badge).equals("1"));

        // Presence: here-now finds the peer online; its leave and join arrive as presence events.
        ChannelSubscriber cs = ChannelSubscriber.getInstance(a);
        waitFor("peer online from here-now", () -> cs.isUserOnline(p[2]));
        peerApp.unsubscribe(p[2]);
        // Boolean.FALSE.equals also copes with an online value that is still null.
        waitFor("peer left", () -> !cs.isUserOnline(p[2]) && Boolean.FALSE.equals(UserDao.getFriendProfile(a, p[2]).getOnline()));
        // An empty callback is enough, since only the presence join this causes is checked.
        peerApp.subscribe(p[2], new Callback() {});
        waitFor("peer joined", () -> cs.isUserOnline(p[2]) && Boolean.TRUE.equals(UserDao.getFriendProfile(a, p[2]).getOnline()));

        // Swiping right opens the call panel; its flame asks for confirmation.
        touch(list.getChildAt(0).findViewById(R.id.rl_chat_list_root), 10, 200);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ll_chat_list_calling_swipe).getVisibility());
        list.getChildAt(0).findViewById(R.id.iv_chat_swipe_friends).performClick();
        idle();
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer) instanceof ConfirmFlameToggleFragment);
        a.findViewById(R.id.iv_confirm_no).performClick();
        idle();
        assertNull(fragment(a, R.id.activity_avid_base_no_footer));

        // Swiping left offers delete; confirmed, the room and its messages go.
        touch(list.getChildAt(0).findViewById(R.id.rl_chat_list_root), 300, 100);
        list.getChildAt(0).findViewById(R.id.iv_chat_list_remove_image).performClick();
        idle();
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer) instanceof ConfirmDeleteRoomListFragment);
        a.findViewById(R.id.iv_confirm_yes).performClick();
        waitFor("room deleted", () -> list.getChildCount() == 0);
        assertTrue(stored(a, p[3]).isEmpty());
    }

    @Test
    public void roomsRowTellsOfBusyAndMissedCalls() throws Exception {
        String[] p = pair();
        say(p, 0, "hello there");
        AvidFragmentBaseActivity a = signIn(p[0]);
        ListView list = openRooms(a);
        waitFor("room row", () -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.tv_chat_list_user_message).equals("hello there"));
        // The busy notice is only seen once my channel is listened to. Published earlier, it would
        // be lost.
        waitFor("my channel listened to", () -> pubnub.listening(p[1]));
        say(p, 16, "busy");
        waitFor("busy row", () -> text(list.getChildAt(0), R.id.tv_chat_list_user_message).equals("You were busy when Bob called"));
        // The room is listened to from the server's time at its subscribe: wait for it, as for my channel.
        waitFor("room listened to", () -> pubnub.listening(p[3]));
        say(p, 6, "missed");
        waitFor("missed row", () -> text(list.getChildAt(0), R.id.tv_chat_list_user_message).equals("Missed call from Bob"));
    }

    @Test
    public void roomsLoaderGoesWhenTheFirstSyncEndedWhileAway() throws Exception {
        String[] p = pair();
        say(p, 0, "hello there");
        AvidFragmentBaseActivity a = signIn(p[0]);
        ListView list = openRooms(a);
        waitFor("room row", () -> list.getChildCount() == 1);
        ChannelSubscriber cs = ChannelSubscriber.getInstance(a);
        // the rooms tab opens while the first sync still runs, and the app is left
        a.findViewById(R.id.footer_tab_browse).performClick();
        // Marks the first sync as still running, so the rooms tab shows its loader.
        cs.setChatHistorySynched(false);
        openRooms(a);
        CustomLoaderView loader = (CustomLoaderView) a.findViewById(R.id.custom_loader_view_fragment);
        assertTrue(loader.isVisible());
        away(a, true);
        // the sync ends while the app is away; back in it, the loader is gone
        cs.setChatHistorySynched(true);
        // The loader update is broadcast while the activity is away. Coming back must still leave
        // the loader hidden.
        BroadCastManager.getInstance().updateLoaderUiAtRoom(a);
        idle();
        back(a);
        assertFalse(loader.isVisible());
    }

    @Test
    public void textChatBothWaysWithTypingHistoryAndRetry() throws Exception {
        String[] p = pair();
        ChatMessageFragment chat = openChat(p, "first", "second");
        Context a = chat.getActivity();
        ListView list = list(chat);

        // Typing: mine reaches the peer; the peer's shows the indicator for 3 s.
        EditText box = (EditText) chat.getView().findViewById(R.id.et_chat_message);
        box.setText("third");
        waitFor("peer sees typing", () -> peerHeard(p[3], "Typing start"));
        say(p, 9, "Typing start");
        View typing = chat.getView().findViewById(R.id.iv_typing);
        waitFor("typing shown", () -> typing.getVisibility() == View.VISIBLE);
        // Past the 3 s that the peer's typing indicator stays up.
        later(3100);
        assertEquals(View.GONE, typing.getVisibility());

        // Sent: stored as sent, heard by the peer in the room and on its own channel.
        chat.getView().findViewById(R.id.iv_chat_message_send_message).performClick();
        // peerHeard(p[2], p[3]) is the notice on the peer's own channel, which carries the room
        // id.
        waitFor("sent", () -> stored(a, p[3]).contains("third/1") && peerHeard(p[3], "third") && peerHeard(p[2], p[3]));
        // The peer answers: through ChannelSubscriber into the store and the list, in order.
        say(p, 0, "fourth");
        waitFor("answer shown", () -> shown(list).equals(List.of("first", "second", "third", "fourth")));
        assertEquals(List.of("first/1", "second/1", "third/1", "fourth/1"), stored(a, p[3]));

        // A message PubNub refuses is marked failed; tapping it offers to send it again.
        later(1000);
        pubnub.refusePublishes(true);
        try {
            box.setText("fifth");
            chat.getView().findViewById(R.id.iv_chat_message_send_message).performClick();
            waitFor("failed", () -> stored(a, p[3]).contains("fifth/3"));
        } finally {
            pubnub.refusePublishes(false);
        }
        waitFor("failed shown", () -> shown(list).size() == 5);
        View failed = list.getAdapter().getView(4, null, list);
        assertEquals(a.getResources().getColor(R.color.red), ((TextView) failed.findViewById(R.id.tv_chat_message_first_message)).getCurrentTextColor());
        // Position 4 is "fifth", the failed row drawn in red.
        list.performItemClick(failed, 4, 4);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("resent", () -> stored(a, p[3]).contains("fifth/1") && peerHeard(p[3], "fifth"));
    }

    @Test
    public void chatWorksWhileTheFriendsProfileIsIncomplete() throws Exception {
        String[] p = pair();
        // Published directly, so it goes to the room only and no notice reaches my channel.
        pubnub.publish(p[3], "{\"rm\":{\"chType\":1,\"type\":0,\"frm\":\"" + p[2] + "\",\"roomId\":\"" + p[3] + "\",\"msg\":\"hi\",\"time\":" + AppUtil.getCurrentTime(true) + "}}");
        AvidFragmentBaseActivity a = signIn(p[0]);
        ListView rooms = openRooms(a);
        waitFor("room row", () -> rooms.getChildCount() == 1);
        touch(rooms.getChildAt(0).findViewById(R.id.rl_chat_list_root), 50, 50);
        ChatMessageFragment chat = (ChatMessageFragment) fragment(a, R.id.base_fragment_body_layout);
        waitFor("history shown", () -> shown(list(chat)).equals(List.of("hi")));
        // The condition is only time, so this just lets one wall-clock second pass for the profile
        // fetch.
        long settled = System.currentTimeMillis() + 1000;
        waitFor("friend's profile fetched", () -> System.currentTimeMillis() > settled);
        // The friend's row without its deactivation flag, as a presence state leaves it: the chat hears of it and draws
        // the friend's message again; then a swipe down the list.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_id", p[2]);
        // A null isDeactivate is the incomplete state that the chat must still draw.
        row.putNull("isDeactivate");
        UserDao.update(a, true, row);
        com.garlador.aviddev.notifier.BroadCastManager.getInstance().updateUserStateChanged(a, p[2]);
        idle();
        assertEquals(List.of("hi"), shown(list(chat)));
        View overlay = chat.getView().findViewById(R.id.gestureOverLayListView);
        // A drag down from y 100 to 300 over the list hides the bottom bar.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 300, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 300, 0));
        assertEquals(View.GONE, chat.getView().findViewById(R.id.ll_chat_message_bottom_bar).getVisibility());
        // The friend no longer stored: the call button tells the friend of the missed call.
        a.getContentResolver().delete(com.garlador.aviddev.db.AvidCPHelper.Uris.URI_USER_CONTENT, "_id = ?", new String[] {p[2]});
        com.garlador.aviddev.notifier.BroadCastManager.getInstance().updateUserStateChanged(a, p[2]);
        idle();
        chat.getView().findViewById(R.id.iv_chat_message_phone_call).performClick();
        assertEquals(a.getString(R.string.dnd_message), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationAndBadgeUnlessRoomsListShown() throws Exception {
        String[] p = pair();
        AvidFragmentBaseActivity a = signIn(p[0]);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("my channel listened to", () -> pubnub.listening(p[1]));

        // On the map tab a message for a closed chat gives a notification and the badges.
        say(p, 0, "are you there");
        waitFor("notification", () -> shadowOf(nm).size() == 1);
        assertEquals("Bob: are you there", shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("badgeCount", 0));
        waitFor("unread badge", () -> text(a.getWindow().getDecorView(), R.id.footer_chat_badge).equals("1"));

        // The rooms list clears it; the room that had no messages at sign-in did not keep the loader up.
        ListView list = openRooms(a);
        assertEquals(0, shadowOf(nm).size());
        waitFor("room row", () -> list.getChildCount() == 1);
        assertFalse(a.findViewById(R.id.custom_loader_view_fragment).findViewById(R.id.layout_custom_loader_root_layout).isShown());

        // While the rooms list is shown a new message only vibrates.
        say(p, 0, "hello?");
        // While the rooms list is shown, a message only vibrates for 300 ms and adds no
        // notification.
        waitFor("vibrated", () -> shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 300);
        assertEquals(0, shadowOf(nm).size());
        waitFor("row updated", () -> text(list.getChildAt(0), R.id.tv_chat_list_user_message).equals("hello?"));
    }

    /** Issue 22: a second sync ends by its own count; an announced room with no new messages is listened to; my channel outlives eviction; an error for a dropped channel is ignored. */
    @Test
    public void resyncAnnouncedEmptyRoomAndOwnChannelKept() throws Exception {
        String[] p = pair();
        AvidFragmentBaseActivity a = signIn(p[0]);
        ChannelSubscriber cs = ChannelSubscriber.getInstance(a);
        waitFor("first sync", () -> pubnub.listening(p[1]) && cs.isChatHistorySynched());
        // A second sync with just this room, which ends by its own count of rooms.
        cs.getHistoryAllRooms(a, AppUtil.parseJson("{\"myRooms\":[{\"_id\":\"" + p[3] + "\",\"uids\":[\"" + p[1] + "\",\"" + p[2] + "\"]}]}",
                com.garlador.aviddev.api.output.ProfileSyncResponse.class));
        waitFor("second sync", cs::isChatHistorySynched);

        // Announces the room on my channel even though it has no new messages.
        pubnub.publish(p[1], "{\"chType\":0,\"type\":0,\"frm\":\"" + p[2] + "\",\"ch\":\"" + p[3] + "\"}");
        waitFor("announced room listened to", () -> pubnub.listening(p[3]));

        // Fifty busier channels: the quietest, my own, stays.
        java.lang.reflect.Method arrive = ChannelSubscriber.class.getDeclaredMethod("onMessageArrive", String.class);
        arrive.setAccessible(true);
        for (int i = 0; i < 50; i++) arrive.invoke(cs, "busy" + i);
        assertTrue(cs.isChannelSubscribed(p[1]));
        // busy0 may no longer be subscribed. The test expects this error to be ignored, not
        // thrown.
        cs.notifyAllHandlers("busy0", "timeout");
    }

    /** Issue 22: rooms come newest first; a delete tells the URI's observers; a failed bulk insert leaves no transaction open. */
    @Test
    public void roomStoreSortsNotifiesAndEndsFailedBulkInsert() {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.ContentResolver cr = c.getContentResolver();
        // The two lmt values differ only in the last digit. At about 8e18 a double cannot tell
        // them apart, since adjacent doubles there are 1024 apart, so rNew comes first only if lmt
        // is sorted as an exact long.
        for (String[] r : new String[][] {{"rOld", "8000000000000000001"}, {"rNew", "8000000000000000002"}}) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("_id", r[0]);
            v.put("lmt", Long.parseLong(r[1]));
            cr.insert(com.garlador.aviddev.db.RoomTable.TABLE_URI, v);
        }
        try (Cursor cur = com.garlador.aviddev.db.dao.AppRoomDao.getAllRooms(c)) {
            assertTrue(cur.moveToFirst());
            assertEquals("rNew", cur.getString(cur.getColumnIndex("_id")));
        }

        android.content.ContentValues m = new android.content.ContentValues();
        m.put("roomId", "rNew");
        m.put("frm", "x");
        m.put("time", 1L);
        cr.insert(RoomMessageTable.TABLE_URI, m);
        // Cleared so that only the delete's notification can satisfy the check below.
        shadowOf(cr).getNotifiedUris().clear();
        assertEquals(1, cr.delete(RoomMessageTable.TABLE_URI, "roomId = ?", new String[] {"rNew"}));
        assertTrue(shadowOf(cr).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(RoomMessageTable.TABLE_URI)));

        cr.insert(RoomMessageTable.TABLE_URI, m);
        m.put("time", 2L);
        // The second row gets its own _id. Putting that id back into m with time 1 makes the bulk
        // insert below collide on an existing key.
        m.put("_id", Integer.parseInt(cr.insert(RoomMessageTable.TABLE_URI, m).getLastPathSegment()));
        m.put("time", 1L);
        // The failure must come out as the constraint exception, and the next line checks that the
        // failed bulk insert left no transaction open on the shared database.
        assertThrows(android.database.sqlite.SQLiteConstraintException.class, () -> cr.bulkInsert(RoomMessageTable.TABLE_URI, new android.content.ContentValues[] {m}));
        assertFalse(com.garlador.aviddev.db.AvidDBHelper.getdbInstance(c).inTransaction());
    }
}
