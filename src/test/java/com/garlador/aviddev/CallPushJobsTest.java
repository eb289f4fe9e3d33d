package com.garlador.aviddev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.VideoCallActivity;
import com.garlador.aviddev.fragment.call.CameraMirrorFragment;
import com.garlador.aviddev.fragment.call.VideoCallChatFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

public class CallPushJobsTest extends AppTestBase {

    /** The other side of a call: joins the OpenTok session the backend gave the peer and publishes. */
    static class Peer implements Session.SessionListener {
        final List<Stream> streams = new ArrayList<>();
        final Session session;
        final String sid;

        Peer(String peerId, String sid) throws Exception {
            this.sid = sid;
            JsonObject c = data(backend.actAs(peerId, "GET", "/call/detail/" + sid, null)).getAsJsonObject();
            session = new Session(RuntimeEnvironment.getApplication(), c.get("ak").getAsString(), sid);
            session.setSessionListener(this);
            session.connect(c.get("token").getAsString());
            session.publish(new Publisher(RuntimeEnvironment.getApplication(), "peer"));
        }

        public void onConnected(Session s) {}
        public void onDisconnected(Session s) {}
        public void onError(Session s, OpentokError e) {}
        public void onStreamReceived(Session s, Stream st) { streams.add(st); }
        public void onStreamDropped(Session s, Stream st) { streams.remove(st); }
    }

    static com.google.gson.JsonElement data(String body) {
        return JsonParser.parseString(body).getAsJsonObject().get("data");
    }

    static String pushed(String id, int k) {
        for (replacement.backend.BackendServer.Push p : backend.pushesFor(id)) if (p.k == k) return p.o;
        return null;
    }

    @Before
    public void frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, info);
        Session.resetForTest();
    }

    @Test
    public void outgoingVideoCall() throws Exception {
        String me = backend.seedProfile("Cora", "+14155550141", 40.0, -74.0);
        String peer = backend.seedProfile("Pete", null, 40.001, -74.0);
        AvidFragmentBaseActivity a = signIn("+14155550141");
        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        GridView grid = ((com.garlador.aviddev.pullToRefresh.PullToRefreshGridView) a.findViewById(R.id.fragment_browse_gridview)).getRefreshableView();
        waitFor("grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        a.findViewById(R.id.user_profile_side_bar_video_imageview).performClick();
        VideoCallActivity v = next(a, VideoCallActivity.class);
        assertTrue(fragment(v, R.id.activity_video_call_fragment_layout) instanceof CameraMirrorFragment);
        v.findViewById(R.id.iv_video_call_video_recording).performClick();
        waitFor("call push", () -> { String o = pushed(peer, 21); return o != null && cid[0] == null && (cid[0] = o) != null; });
        ViewGroup preview = v.findViewById(R.id.camera_preview);
        System.out.println("preview children " + preview.getChildCount());
        String sid = JsonParser.parseString(cid[0]).getAsJsonObject().get("cid").getAsString();
        backend.actAs(peer, "GET", "/call/accept/" + sid, null);
        Peer p = new Peer(peer, sid);
        ViewGroup sub = v.findViewById(R.id.subscriberview), pub = v.findViewById(R.id.publisherview);
        waitFor("connected", () -> sub.getChildCount() == 1 && pub.getChildCount() == 1 && p.streams.size() == 1);
        assertNull(fragment(v, R.id.activity_video_call_fragment_layout));
        // in-call chat: mine and the peer's text
        android.database.Cursor cu = com.garlador.aviddev.db.AvidDBHelper.getdbInstance(v).rawQuery("select * from AppRoom", null);
        System.out.println("DBG " + android.database.DatabaseUtils.dumpCursorToString(cu));
        v.findViewById(R.id.rl_video_call_chat).performClick();
        idle();
        VideoCallChatFragment chat = (VideoCallChatFragment) fragment(v, R.id.activity_video_call_fragment_layout);
        EditText text = v.findViewById(R.id.fragment_video_call_chat_message_editText);
        text.setText("hello Pete");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        String room = com.garlador.aviddev.util.PreferenceKeeper.getProfileId();
        ListView list = v.findViewById(R.id.video_call_chat_list_view);
        waitFor("my line", () -> list.getAdapter().getCount() == 1);
        dump(v.getWindow().getDecorView(), "");
        v.findViewById(R.id.video_call_chat_video_layout).performClick();
        idle();
        dump(v.getWindow().getDecorView(), "");
        v.findViewById(R.id.fragment_call_mic_imageView).performClick();
        v.findViewById(R.id.fragment_call_recording_imageView).performClick();
        idle();
        assertFalse(p.streams.get(0).hasVideo());
        v.findViewById(R.id.fragment_call_end_call_imageView).performClick();
        waitFor("end push", () -> pushed(peer, 23) != null);
        assertTrue(v.isFinishing());
        assertTrue(p.streams.isEmpty());
    }
    static String[] cid = new String[1];

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
