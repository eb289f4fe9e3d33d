package com.garlador.aviddev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.VideoCallActivity;

import org.junit.Test;

public class CallPushJobsTest extends AppTestBase {

    @Test
    public void outgoingVideoCall() throws Exception {
        String me = backend.seedProfile("Cora", "+15550140001", 40.0, -74.0);
        String peer = backend.seedProfile("Pete", null, 40.001, -74.0);
        AvidFragmentBaseActivity a = signIn("+15550140001");
        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        GridView grid = ((com.garlador.aviddev.pullToRefresh.PullToRefreshGridView) a.findViewById(R.id.fragment_browse_gridview)).getRefreshableView();
        waitFor("grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        View video = a.findViewById(R.id.user_profile_side_bar_video_imageview);
        dump(a.getWindow().getDecorView(), "");
        video.performClick();
        VideoCallActivity v = next(a, VideoCallActivity.class);
        dump(v.getWindow().getDecorView(), "");
    }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
