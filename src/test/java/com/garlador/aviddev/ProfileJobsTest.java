package com.garlador.aviddev;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.fragment.UserProfileFragment;

import org.junit.Test;

public class ProfileJobsTest extends AppTestBase {

    @Test
    public void explore() throws Exception {
        String me = backend.seedProfile("Me1", "+15550101001", 40.0, -74.0);
        String other = backend.seedProfile("Other1", null, 40.001, -74.0);
        AvidFragmentBaseActivity a = signIn("+15550101001");
        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        GridView grid = ((com.garlador.aviddev.pullToRefresh.PullToRefreshGridView) a.findViewById(R.id.fragment_browse_gridview)).getRefreshableView();
        waitFor("grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        System.out.println("count " + grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        dump(a.getWindow().getDecorView(), "");
    }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
