package com.garlador.aviddev;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.util.AppUtil;
import com.google.gson.JsonParser;

import org.junit.Test;

/** Issue 12: rooms and chat, with a peer that publishes through the PubNub replacement. */
public class ChatJobsTest extends AppTestBase {
    private static int n;

    static String phone() {
        return "+1555" + (1000000 + (System.nanoTime() / 1000 + n++) % 9000000);
    }

    static String roomWith(String peer, String me) throws Exception {
        return JsonParser.parseString(backend.actAs(peer, "GET", "/room/create/" + me, null)).getAsJsonObject().get("data").getAsString();
    }

    /** The peer says text in the room, in the app's message format, and tells me on my channel. */
    static void say(String peer, String room, String me, String text) {
        pubnub.publish(room, "{\"rm\":{\"chType\":1,\"type\":0,\"frm\":\"" + peer + "\",\"roomId\":\"" + room + "\",\"msg\":\"" + text + "\",\"time\":" + AppUtil.getCurrentTime(true) + "}}");
        pubnub.publish(me, "{\"chType\":0,\"type\":0,\"frm\":\"" + peer + "\",\"ch\":\"" + room + "\"}");
    }

    @Test
    public void roomsTab() throws Exception {
        String myPhone = phone();
        String me = backend.seedProfile("Ann Me", myPhone, 40.7, -74.0);
        String peer = backend.seedProfile("Bob Peer", null, 40.71, -74.0);
        String room = roomWith(peer, me);
        say(peer, room, me, "hello there");
        com.garlador.aviddev.activity.SplashActivity s = launch();
        s.findViewById(R.id.layout_splash_option_footer_text).performClick();
        idle();
        ((android.widget.EditText) s.findViewById(R.id.layout_create_new_profile_mobile_number_editText)).setText(myPhone);
        s.findViewById(R.id.layout_mobile_verification_yes_button).performClick();
        for (int i = 0; i < 40; i++) { idle(); Thread.sleep(100); }
        System.out.println("DBG toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " frag=" + fragment(s, R.id.activity_spalsh_fragment_layout) + " code=" + backend.lastCode(myPhone));
        AvidFragmentBaseActivity a = signIn(myPhone);
        a.findViewById(R.id.footer_tab_chat).performClick();
        ListView list = (ListView) a.findViewById(R.id.list_view_chat);
        waitFor("room row", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        System.out.println("ROW " + ((TextView) row.findViewById(R.id.tv_chat_list_user_name)).getText() + " | " + ((TextView) row.findViewById(R.id.tv_chat_list_user_message)).getText());
    }
}
