/*
 * Runs the signed-in app end to end against local backend and PubNub servers. A test makes the
 * backend act as the peer, waits for the pushes it queues for a profile, and hands them to
 * GcmIntentService the way GCM would. Peer joins the OpenTok session from the peer's call detail,
 * so the far side's view of my stream can be checked. The tests cover outgoing and incoming calls,
 * the push codes the app handles, call timers, stream fall-over and network loss, and the away
 * state. Private fields of the activities are read by reflection.
 */
package com.garlador.aviddev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.AvidMediaApplication;
import com.garlador.aviddev.activity.IncomingCallActivity;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.activity.VideoCallActivity;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.fragment.call.CameraMirrorFragment;
import com.garlador.aviddev.gcm.GcmIntentService;
import com.garlador.aviddev.pullToRefresh.PullToRefreshGridView;
import com.garlador.aviddev.runnable.AppWentToBackground;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import replacement.backend.BackendServer.Push;

/** Video calls both ways, the pushes that drive them, and the away state. */
public class CallPushJobsTest extends AppTestBase {

    /** The other side of a call: joins the OpenTok session with the token the backend gave it, and publishes. */
    static class Peer implements Session.SessionListener {
        /**
         * Filled and emptied by the session callbacks; tests poll its size, which is 1 once my
         * stream reaches the peer and empty after the call ends.
         */
        final List<Stream> streams = new ArrayList<>();
        /**
         * The peer's own publisher; turning its video off or on is how a test switches the peer's
         * camera.
         */
        final Publisher publisher = new Publisher(RuntimeEnvironment.getApplication(), "peer");
        final Session session;

        Peer(String peerId, String sid) throws Exception {
            // Read as the peer: "ak" and "token" from the detail's data object open and join the
            // session named by sid.
            JsonObject c = JsonParser.parseString(backend.actAs(peerId, "GET", "/call/detail/" + sid, null)).getAsJsonObject().getAsJsonObject("data");
            session = new Session(RuntimeEnvironment.getApplication(), c.get("ak").getAsString(), sid);
            session.setSessionListener(this);
            session.connect(c.get("token").getAsString());
            // Published at once, so its stream is what the app subscribes to.
            session.publish(publisher);
        }

        public void onConnected(Session s) {}
        public void onDisconnected(Session s) {}
        public void onError(Session s, OpentokError e) {}
        public void onStreamReceived(Session s, Stream st) { streams.add(st); }
        public void onStreamDropped(Session s, Stream st) { streams.remove(st); }
    }

    /**
     * Pushes fetched from the backend but not yet consumed; those with another code stay here for
     * a later pushed call.
     */
    private final List<Push> inbox = new ArrayList<>();
    /**
     * Device id of the last push taken, compared with the app's GCM id to show where the backend
     * sent it.
     */
    private String lastDid;

    /** Waits for the push with code k the backend queued for the profile and returns its payload. */
    String pushed(String to, int k) {
        // A one-element array lets the lambda hand back the payload, since captured locals must be
        // effectively final.
        String[] o = new String[1];
        waitFor("push " + k, () -> {
            inbox.addAll(backend.pushesFor(to));
            // Returning right after remove leaves the for-each before it can throw
            // ConcurrentModificationException; only the first push with code k is taken, and later
            // duplicates wait.
            for (Push p : inbox) if (p.k == k) { inbox.remove(p); o[0] = p.o; lastDid = p.did; return true; }
            return false;
        });
        return o[0];
    }

    /** Hands that push to the app as GCM would and runs GcmIntentService on it. */
    String deliver(String to, int k) {
        String o = pushed(to, k);
        gcm(k, o);
        return o;
    }

    static void gcm(int k, String o) {
        Bundle b = new Bundle();
        // Both values go in as strings, as in a GCM bundle, with k the code and o the payload.
        b.putString("k", String.valueOf(k));
        b.putString("o", o);
        Application app = RuntimeEnvironment.getApplication();
        GoogleCloudMessaging.deliverForTest(app, b);
        idle();
        // Robolectric only records a started service, so the intent that delivery started is built
        // into GcmIntentService here and given one start command.
        Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    static String sid(String json) {
        // The session id sits at data.sessionId in a /call/start answer.
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data").get("sessionId").getAsString();
    }

    /** A text message from another user's app in the room. */
    static void say(String room, String from, String msg) {
        // The JSON is built by plain concatenation, so room, sender and message must not contain
        // quotes or backslashes.
        pubnub.publish(room, "{\"rm\":{\"chType\":1,\"type\":0,\"frm\":\"" + from + "\",\"roomId\":\"" + room + "\",\"msg\":\"" + msg
                + "\",\"time\":" + System.currentTimeMillis() * 10000 + "}}");
    }

    static int children(Activity a, int id) {
        return ((ViewGroup) a.findViewById(id)).getChildCount();
    }

    static String row(ListView rooms) {
        // Null unless exactly one row is shown, so a wait on the text also needs the list to hold
        // a single room.
        return rooms.getChildCount() == 1 ? ((TextView) rooms.getChildAt(0).findViewById(R.id.tv_chat_list_user_message)).getText().toString() : null;
    }

    static Object field(Object o, String name) {
        try {
            // Only fields declared on the object's own class are found; an inherited one throws
            // NoSuchFieldException, wrapped here.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A cancelled Timer takes no more tasks. */
    static boolean cancelled(Object timer) {
        // Scheduling on a cancelled Timer throws IllegalStateException; a live timer takes a
        // ten-minute no-op task and is then cancelled, so the probe ends the timer either way, and
        // a null field throws NullPointerException.
        try {
            ((Timer) timer).schedule(new TimerTask() { public void run() {} }, 600000);
        } catch (IllegalStateException e) {
            return true;
        }
        ((Timer) timer).cancel();
        return false;
    }

    /** The phone's network goes to the given one (null: none), and the app hears of it. */
    static void network(NetworkInfo info) {
        Application app = RuntimeEnvironment.getApplication();
        // Changes what ConnectivityManager reports, then broadcasts CONNECTIVITY_ACTION so the
        // app's receivers read it again.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Before
    public void phone() {
        // A front-facing camera with id 1 is registered before each test, so the camera screens
        // find one to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, info);
        Session.resetForTest();
    }

    @Test
    public void outgoingVideoCallFromProfileWithChatAndControls() throws Exception {
        // The peer is seeded 0.001 degrees of latitude away, about 111 m, and the test relies on
        // it being the first tile of the browse grid.
        String me = backend.seedProfile("Cora", "+14155550141", 40.0, -74.0);
        String peer = backend.seedProfile("Pete", null, 40.001, -74.0);
        AvidFragmentBaseActivity a = signIn("+14155550141");
        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.fragment_browse_gridview)).getRefreshableView();
        waitFor("grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // A new row view for position 0 is passed as the clicked item, which opens the peer's
        // profile.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();

        a.findViewById(R.id.user_profile_side_bar_video_imageview).performClick();
        VideoCallActivity v = next(a, VideoCallActivity.class);
        assertTrue(fragment(v, R.id.activity_video_call_fragment_layout) instanceof CameraMirrorFragment);
        // Before the call is placed the mirror fragment holds one camera preview.
        assertEquals(1, children(v, R.id.camera_preview));
        assertEquals("Pete", ((TextView) v.findViewById(R.id.video_call_friend_name_textview)).getText().toString());
        v.findViewById(R.id.iv_video_call_video_recording).performClick();
        // Record places the call; the peer gets push 21, and its cid is the session the peer then
        // accepts and joins.
        String sid = JsonParser.parseString(pushed(peer, 21)).getAsJsonObject().get("cid").getAsString();
        backend.actAs(peer, "GET", "/call/accept/" + sid, null);
        Peer p = new Peer(peer, sid);
        // Connected means one subscriber and one publisher view on my side and my stream on the
        // peer's side, after which the mirror fragment is gone.
        waitFor("connected", () -> children(v, R.id.subscriberview) == 1 && children(v, R.id.publisherview) == 1 && p.streams.size() == 1);
        assertNull(fragment(v, R.id.activity_video_call_fragment_layout));

        // In-call chat: my line and the peer's.
        v.findViewById(R.id.rl_video_call_chat).performClick();
        idle();
        EditText text = v.findViewById(R.id.fragment_video_call_chat_message_editText);
        text.setText("hello Pete");
        // The IME send action submits the text; no send button is pressed.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ListView list = v.findViewById(R.id.video_call_chat_list_view);
        waitFor("my line", () -> list.getChildCount() == 1);
        assertEquals("hello Pete", ((TextView) list.getChildAt(0).findViewById(R.id.tv_video_call_chat_my_text)).getText().toString());
        // The peer's line is published in the room the app keeps for the peer, found by user id.
        say(AppRoomDao.getRoomUsingUserId(v, peer).get_id(), peer, "hi Cora");
        waitFor("peer's line", () -> list.getChildCount() == 2);
        assertEquals("hi Cora", ((TextView) list.getChildAt(1).findViewById(R.id.tv_video_call_chat_friend_text)).getText().toString());
        // Leaving the chat puts the peer's video back in the full-size container.
        v.findViewById(R.id.video_call_chat_video_layout).performClick();
        idle();
        assertNull(fragment(v, R.id.activity_video_call_fragment_layout));
        assertEquals(1, children(v, R.id.subscriberview));

        // Controls: flip, split and back, mic off, camera off (the peer's stream loses video); the peer's camera off.
        v.findViewById(R.id.fragment_call_flip_cam_imageView).performClick();
        assertTrue(v.findViewById(R.id.fragment_call_flip_cam_imageView).isSelected());
        // Split view moves both pictures into the half containers; a second press moves them back.
        v.findViewById(R.id.iv_video_call_split_screen).performClick();
        assertEquals(1, children(v, R.id.publisherview_half));
        assertEquals(1, children(v, R.id.subscriberview_half));
        v.findViewById(R.id.iv_video_call_split_screen).performClick();
        assertEquals(1, children(v, R.id.subscriberview));
        v.findViewById(R.id.fragment_call_mic_imageView).performClick();
        assertFalse(v.findViewById(R.id.fragment_call_mic_imageView).isSelected());
        v.findViewById(R.id.fragment_call_recording_imageView).performClick();
        // With my camera off the peer's copy of my stream reports no video, and my own picture
        // shows instead.
        assertFalse(p.streams.get(0).hasVideo());
        assertEquals(View.VISIBLE, v.findViewById(R.id.video_call_users_self_imageview).getVisibility());
        p.publisher.setPublishVideo(false);
        // With the peer's camera off, the friend's picture shows in place of the video.
        waitFor("friend's picture", () -> v.findViewById(R.id.video_call_friend_imageView).getVisibility() == View.VISIBLE);

        v.findViewById(R.id.fragment_call_end_call_imageView).performClick();
        // The end push carries the session id as a JSON string, hence the quotes.
        assertEquals("\"" + sid + "\"", pushed(peer, 23));
        assertTrue(v.isFinishing());
        waitFor("stream dropped", p.streams::isEmpty);
        // Only the call screen closes; the main screen stays.
        assertFalse(a.isFinishing());

        // Refused: the peer has since blocked me, so /call/start fails and the screen closes.
        backend.actAs(peer, "GET", "/user/block/" + me + "/1", null);
        a.findViewById(R.id.user_profile_side_bar_video_imageview).performClick();
        VideoCallActivity refused = next(a, VideoCallActivity.class);
        refused.findViewById(R.id.iv_video_call_video_recording).performClick();
        waitFor("refusal", refused::isFinishing);
        assertEquals("You can't contact this user.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingCallsAcceptedDeclinedBusyAndMissed() throws Exception {
        String me = backend.seedProfile("Ines", "+14155550142", 41.0, -75.0);
        String peer = backend.seedProfile("Paul Peer", null, 41.001, -75.0);
        AvidFragmentBaseActivity a = signIn("+14155550142");

        // Accepted: the call push opens the incoming screen; accept joins the call; the peer ends it.
        String sid = sid(backend.actAs(peer, "GET", "/call/start/" + me + "/video", null));
        // Push 21 from the started call opens the ringing screen over the main one.
        deliver(me, 21);
        IncomingCallActivity in = next(a, IncomingCallActivity.class);
        assertEquals("Paul Peer", ((TextView) in.findViewById(R.id.incoming_call_friend_name_textview)).getText().toString());
        in.findViewById(R.id.call_accept_button).performClick();
        VideoCallActivity v = next(in, VideoCallActivity.class);
        // Accepting finishes the ringing screen as it opens the call screen.
        assertTrue(in.isFinishing());
        Peer p = new Peer(peer, sid);
        waitFor("connected", () -> children(v, R.id.subscriberview) == 1 && children(v, R.id.publisherview) == 1 && p.streams.size() == 1);
        backend.actAs(peer, "GET", "/call/end/" + sid, null);
        // The peer ends the call on the backend, and push 23 closes my call screen.
        deliver(me, 23);
        waitFor("call closed", v::isFinishing);

        // Declined: the caller is told with a decline push carrying the session.
        String sid2 = sid(backend.actAs(peer, "GET", "/call/start/" + me + "/audio", null));
        deliver(me, 21);
        IncomingCallActivity in2 = next(a, IncomingCallActivity.class);
        in2.findViewById(R.id.call_decline_button).performClick();
        assertTrue(in2.isFinishing());
        // Declining makes the backend send the caller push 24 with that session.
        assertEquals("\"" + sid2 + "\"", pushed(peer, 24));
        // Back declines too, and stops the ringing screen's timer.
        String sidBack = sid(backend.actAs(peer, "GET", "/call/start/" + me + "/audio", null));
        deliver(me, 21);
        IncomingCallActivity back = next(a, IncomingCallActivity.class);
        back.onBackPressed();
        assertEquals("\"" + sidBack + "\"", pushed(peer, 24));
        // The ringing screen's private timer must have been cancelled on back.
        assertTrue(cancelled(field(back, "timer")));

        // Busy: a call arriving while one rings is ended at once.
        String sid3 = sid(backend.actAs(peer, "GET", "/call/start/" + me + "/video", null));
        deliver(me, 21);
        IncomingCallActivity in3 = next(a, IncomingCallActivity.class);
        String sid4 = sid(backend.actAs(peer, "GET", "/call/start/" + me + "/video", null));
        // A second call push while in3 still rings is turned down at once with push 24.
        deliver(me, 21);
        assertEquals("\"" + sid4 + "\"", pushed(peer, 24));

        // Missed: the caller gives up; the ringing screen closes and the chat shows the missed call.
        backend.actAs(peer, "GET", "/call/end/" + sid3, null);
        // After the caller ends the ringing call, push 22 closes the screen.
        deliver(me, 22);
        waitFor("ringing closed", in3::isFinishing);
        a.findViewById(R.id.footer_tab_chat).performClick();
        idle();
        ListView rooms = a.findViewById(R.id.list_view_chat);
        // The missed-call line is formatted with the first word of the peer's name.
        String missed = a.getString(R.string.msg_at_receiver_video_call_disconnected_by_sender, "Paul");
        waitFor("missed call in the chat", () -> missed.equals(row(rooms)));
    }

    @Test
    public void pushesRegisteredAndEachCodeHandled() throws Exception {
        String me = backend.seedProfile("Gina", "+14155550143", 42.0, -76.0);
        String peer = backend.seedProfile("Hugo Peer", null, 42.001, -76.0);
        signIn("+14155550143");
        // The next start hands the GCM id to the server, which then addresses its pushes to it.
        AvidFragmentBaseActivity a = next(launch(), AvidFragmentBaseActivity.class);
        waitFor("device id accepted", () -> PreferenceKeeper.getGcmId() != null && PreferenceKeeper.getGcmId().equals(PreferenceKeeper.getLastGcmId()));
        // The room id comes back as a plain string in data.
        String room = JsonParser.parseString(backend.actAs(peer, "GET", "/room/create/" + me, null)).getAsJsonObject().get("data").getAsString();
        a.findViewById(R.id.footer_tab_chat).performClick();
        idle();
        ListView rooms = a.findViewById(R.id.list_view_chat);

        // 6 chat: the peer's message, announced by push, is fetched into the rooms list.
        say(room, peer, "are you there");
        // The push 6 payload is built by hand; the message published just before is what the app
        // fetches.
        gcm(6, "{\"ch\":\"" + room + "\",\"frm\":\"" + peer + "\",\"msg\":\"are you there\",\"friendUserId\":\"" + me + "\"}");
        waitFor("chat row", () -> "are you there".equals(row(rooms)));
        // 41/42 block and unblock: the room leaves the list and comes back.
        backend.actAs(peer, "GET", "/user/block/" + me + "/1", null);
        deliver(me, 41);
        // The backend addressed the block push to the device id the app registered.
        assertEquals(PreferenceKeeper.getGcmId(), lastDid);
        waitFor("blocked", () -> rooms.getChildCount() == 0 && UserDao.getFriendProfile(a, peer).getIsBlockByHim());
        backend.actAs(peer, "GET", "/user/block/" + me + "/0", null);
        deliver(me, 42);
        waitFor("unblocked", () -> rooms.getChildCount() == 1 && !UserDao.getFriendProfile(a, peer).getIsBlockByHim());
        // 43 wink game, 44 wink: the wink is in the chat; a wink also raises the wink badge.
        String wink = a.getString(R.string.wink_receiver, "Hugo");
        backend.actAs(peer, "GET", "/user/wink/" + me + "/true", null);
        deliver(me, 43);
        waitFor("game wink row", () -> wink.equals(row(rooms)));
        // A text between the two winks shows that the row changed back to the wink after push 44.
        say(room, peer, "again");
        backend.actAs(peer, "GET", "/user/wink/" + me + "/false", null);
        deliver(me, 44);
        TextView badge = a.findViewById(R.id.footer_wink_badge);
        waitFor("wink badge and row", () -> "1".equals(badge.getText().toString()) && wink.equals(row(rooms)));
        // Empty call and wink payloads are handled to the end, which lets the wake lock go.
        for (int k : new int[] {21, 22, 43, 44}) {
            gcm(k, "{}");
            // An empty payload must still be handled to the end, which releases the wake lock
            // taken for the push.
            waitFor("empty " + k + " handled", () -> !org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        // The empty wink pushes left the badge at 1.
        assertEquals("1", badge.getText().toString());

        // 21 call, 23 end: ringing screen, accepted, ended by the peer.
        String sid = sid(backend.actAs(peer, "GET", "/call/start/" + me + "/audio", null));
        deliver(me, 21);
        IncomingCallActivity in = next(a, IncomingCallActivity.class);
        in.findViewById(R.id.call_accept_button).performClick();
        VideoCallActivity v = next(in, VideoCallActivity.class);
        backend.actAs(peer, "GET", "/call/end/" + sid, null);
        deliver(me, 23);
        waitFor("ended", v::isFinishing);
        // 24 decline: my call, declined by the peer, closes.
        VideoCallActivity out = Robolectric.buildActivity(VideoCallActivity.class, VideoCallActivity.getIntentToLaunch(a, false, peer)).setup().get();
        idle();
        String sid2 = JsonParser.parseString(pushed(peer, 21)).getAsJsonObject().get("cid").getAsString();
        // The peer ends my call on the backend, and push 24 delivered to me closes it.
        backend.actAs(peer, "GET", "/call/end/" + sid2, null);
        deliver(me, 24);
        waitFor("declined", out::isFinishing);
        // 22 miss: the ringing screen closes; the missed call is in the chat.
        String sid3 = sid(backend.actAs(peer, "GET", "/call/start/" + me + "/video", null));
        deliver(me, 21);
        IncomingCallActivity in3 = next(a, IncomingCallActivity.class);
        backend.actAs(peer, "GET", "/call/end/" + sid3, null);
        deliver(me, 22);
        waitFor("missed", () -> in3.isFinishing() && a.getString(R.string.msg_at_receiver_video_call_disconnected_by_sender, "Hugo").equals(row(rooms)));

        // 28 session expiry: another profile's leaves me signed in; mine signs me out to the splash screen.
        gcm(28, "\"" + peer + "\"");
        idle();
        assertEquals(me, PreferenceKeeper.getProfileId());
        // Deactivating my profile makes the backend queue push 28 for me, which clears my profile
        // id and opens the splash screen.
        backend.actAs(me, "GET", "/me/deactivate/", null);
        deliver(me, 28);
        waitFor("splash", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(PreferenceKeeper.getProfileId());
    }

    @Test
    public void outgoingCallHungUpEarlyThenPlacedOnceAndEnded() throws Exception {
        String me = backend.seedProfile("Olga", "+14155550145", 44.0, -78.0);
        String peer = backend.seedProfile("Omar Peer", null, 44.001, -78.0);
        backend.actAs(peer, "GET", "/room/create/" + me, null);
        AvidFragmentBaseActivity a = signIn("+14155550145");
        waitFor("friend known", () -> UserDao.getFriendProfile(a, peer) != null);
        // Hung up before the refusal came back: the next call is not ended on creation.
        backend.actAs(peer, "GET", "/user/block/" + me + "/1", null);
        VideoCallActivity refused = Robolectric.buildActivity(VideoCallActivity.class, VideoCallActivity.getIntentToLaunch(a, true, peer)).setup().get();
        refused.findViewById(R.id.iv_video_call_video_recording).performClick();
        // Ending right after placing, before the refusal comes back; the toast still appears.
        refused.findViewById(R.id.fragment_video_call_end_call_imageView).performClick();
        waitFor("refusal", () -> "You can't contact this user.".equals(ShadowToast.getTextOfLatestToast()));
        backend.actAs(peer, "GET", "/user/block/" + me + "/0", null);

        // With the mirror off, a voice call is placed once and rings on; ending it before the answer stops its timer.
        PreferenceKeeper.setShowMirror(false);
        VideoCallActivity v = Robolectric.buildActivity(VideoCallActivity.class, VideoCallActivity.getIntentToLaunch(a, false, peer)).setup().get();
        pushed(peer, 21);
        waitFor("placed", () -> field(v, "mSession") != null);
        // Half a second for any second call or miss push to appear; none may come, so the call was
        // placed once and not ended.
        Thread.sleep(500);
        inbox.addAll(backend.pushesFor(peer));
        assertTrue(inbox.stream().noneMatch(p -> p.k == 21 || p.k == 22));
        v.findViewById(R.id.fragment_video_call_end_call_imageView).performClick();
        // Ending before an answer must cancel the private hidePopUpTimer.
        assertTrue(cancelled(field(v, "hidePopUpTimer")));
    }

    @Test
    public void outgoingVideoCallAnsweredWithTheCameraOff() throws Exception {
        String me = backend.seedProfile("Vera", "+14155550146", 45.0, -79.0);
        String peer = backend.seedProfile("Vic Peer", null, 45.001, -79.0);
        backend.actAs(peer, "GET", "/room/create/" + me, null);
        AvidFragmentBaseActivity a = signIn("+14155550146");
        waitFor("friend known", () -> UserDao.getFriendProfile(a, peer) != null);
        VideoCallActivity v = Robolectric.buildActivity(VideoCallActivity.class, VideoCallActivity.getIntentToLaunch(a, true, peer)).setup().get();
        v.findViewById(R.id.iv_video_call_video_recording).performClick();
        String sid = JsonParser.parseString(pushed(peer, 21)).getAsJsonObject().get("cid").getAsString();
        backend.actAs(peer, "GET", "/call/accept/" + sid, null);
        Peer p = new Peer(peer, sid);
        // The peer joins with its camera off, so only my stream reaches it and the friend's
        // picture shows.
        p.publisher.setPublishVideo(false);
        waitFor("answered: my stream reaches the peer", () -> p.streams.size() == 1);
        assertNull(fragment(v, R.id.activity_video_call_fragment_layout));
        // An answer cancels the popup timer the same way an early end does.
        assertTrue(cancelled(field(v, "hidePopUpTimer")));
        assertEquals(View.VISIBLE, v.findViewById(R.id.video_call_friend_imageView).getVisibility());
        // The peer's camera comes on later: shown, and my stream is not published again.
        p.publisher.setPublishVideo(true);
        waitFor("friend's video", () -> children(v, R.id.subscriberview) == 1);
        // The peer still sees one stream from me, so mine was not published again when the peer's
        // video came on.
        assertEquals(1, p.streams.size());
        v.findViewById(R.id.fragment_call_end_call_imageView).performClick();
    }

    @Test
    public void callKeptThroughAFallOverAndDropsTimedOnce() throws Exception {
        String me = backend.seedProfile("Nora", "+14155550147", 46.0, -80.0);
        String peer = backend.seedProfile("Nick Peer", null, 46.001, -80.0);
        backend.actAs(peer, "GET", "/room/create/" + me, null);
        AvidFragmentBaseActivity a = signIn("+14155550147");
        waitFor("friend known", () -> UserDao.getFriendProfile(a, peer) != null);
        ActivityController<VideoCallActivity> c = Robolectric.buildActivity(VideoCallActivity.class, VideoCallActivity.getIntentToLaunch(a, false, peer)).setup();
        VideoCallActivity v = c.get();
        String sid = JsonParser.parseString(pushed(peer, 21)).getAsJsonObject().get("cid").getAsString();
        backend.actAs(peer, "GET", "/call/accept/" + sid, null);
        // Both peers join the same session so the app holds two streams and has one to fall over
        // to.
        Peer first = new Peer(peer, sid), second = new Peer(peer, sid);
        waitFor("two streams", () -> ((List<?>) field(v, "mStreams")).size() == 2);
        // The subscribed stream drops; the call falls over to the other and no end timer runs.
        first.session.disconnect();
        idle();
        assertNotNull(field(v, "mSubscriber"));
        // Losing one stream while another is left starts no connectivity timer.
        assertNull(field(v, "checkConnectivityTimer"));
        // The network drops twice: the first timer is not left running; back online ends the wait.
        NetworkInfo was = ((ConnectivityManager) v.getSystemService(Activity.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);
        Object timer = field(v, "checkConnectivityTimer");
        network(null);
        // The second loss replaces the timer and cancels the first.
        assertTrue(cancelled(timer));
        network(was);
        // Coming back online clears the timer.
        assertNull(field(v, "checkConnectivityTimer"));
        // Closed, the screen no longer hears the network.
        v.findViewById(R.id.fragment_call_end_call_imageView).performClick();
        c.pause().stop().destroy();
        network(null);
        // After destroy the screen hears no more network changes, so no timer is set.
        assertNull(field(v, "checkConnectivityTimer"));
        // The network state is put back for whatever runs next.
        network(was);
    }

    @Test
    public void awayAfterLeavingTheAppBackOnReturn() throws Exception {
        String me = backend.seedProfile("Alma", "+14155550144", 43.0, -77.0);
        String peer = backend.seedProfile("Ben Peer", null, 43.001, -77.0);
        AvidFragmentBaseActivity a = signIn("+14155550144");
        Instrumentation i = ShadowInstrumentation.getInstrumentation();
        AvidMediaApplication app = AvidMediaApplication.get();
        // Reads my online flag through the backend as the peer, from the first profile in data.
        BooleanSupplier online = () -> {
            try {
                return JsonParser.parseString(backend.actAs(peer, "POST", "/user/profiles", "userIds=[\"" + me + "\"]")).getAsJsonObject()
                        .getAsJsonArray("data").get(0).getAsJsonObject().get("online").getAsBoolean();
            } catch (IOException e) { throw new RuntimeException(e); }
        };
        // Leaving: after the transition time the app counts as away and tells the server.
        i.callActivityOnPause(a);
        // Pausing the only activity starts the transition timer, which sets wasInBackground.
        waitFor("transition timer", () -> app.wasInBackground);
        // Two seconds of looper time run the delayed step that marks the app away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppWentToBackground.isWasAppInBG());
        // Returning: back in, online again.
        i.callActivityOnResume(a);
        waitFor("online", online);
        assertFalse(AppWentToBackground.isWasAppInBG());
        // A quick switch within the transition time is not leaving.
        i.callActivityOnPause(a);
        // A resume right after the pause, within the transition time, keeps the app from going
        // away.
        i.callActivityOnResume(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AppWentToBackground.isWasAppInBG());
        assertTrue(online.getAsBoolean());
        // Leaving again: away.
        i.callActivityOnPause(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Away reaches the server, where the peer sees me offline.
        waitFor("away", () -> !online.getAsBoolean());
    }
}
