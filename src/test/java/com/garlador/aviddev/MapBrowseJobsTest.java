package com.garlador.aviddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.fragment.ClusterUserFragment;
import com.garlador.aviddev.fragment.MapUserFragment;
import com.garlador.aviddev.fragment.ProfileFragment;
import com.garlador.aviddev.fragment.UserProfileFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MapBrowseJobsTest extends AppTestBase {

    /** The map asks for the near-user distance once per process run (a static throttle); each test is a fresh run. */
    @Before
    public void freshMapThrottle() throws Exception {
        java.lang.reflect.Field f = MapUserFragment.class.getDeclaredField("currentTime");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    @Test
    public void mapShowsNearbyUsersAsMarkersClustersAndProfiles() {
        backend.seedProfile("MapAnn", null, 64.1301, -21.9001);
        backend.seedProfile("MapBob", null, 64.13012, -21.90012);
        backend.seedProfile("MapCid", null, 64.1315, -21.897);
        backend.seedProfile("MapMe", "+15550100001", 64.13, -21.9);
        AvidFragmentBaseActivity a = signInAt("+15550100001", 64.13, -21.9);
        GoogleMap map = ((MapView) a.findViewById(R.id.fragment_google_map)).getMap();
        waitFor("own marker, a cluster and a single marker", () -> map.getMarkersForTest().size() == 3);
        Marker mine = null, cid = null, cluster = null;
        for (Marker m : map.getMarkersForTest()) {
            if ("MYPROFILE".equals(m.getTitle())) mine = m;
            else if (m.getPosition().latitude == 64.1315) cid = m;
            else cluster = m;
        }
        assertEquals(64.13, mine.getPosition().latitude, 1e-9);

        // a marker tap opens that user's profile in the drawer
        map.clickMarkerForTest(cid);
        idle();
        UserProfileFragment drawer = (UserProfileFragment) fragment(a, R.id.fragment_map_user_drawer_layout);
        waitFor("Cid's profile", () -> "MapCid".equals(((TextView) drawer.getView().findViewById(R.id.tv_friend_username)).getText().toString()));
        a.onBackPressed();
        idle();

        // a cluster tap lists its users
        map.clickMarkerForTest(cluster);
        idle();
        ClusterUserFragment list = (ClusterUserFragment) fragment(a, R.id.base_fragment_body_layout);
        GridView grid = (GridView) list.getView().findViewById(R.id.fragment_cluster_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        List<String> names = texts(grid);
        assertTrue(names.toString(), names.contains("MapAnn") && names.contains("MapBob"));
        list.getView().findViewById(R.id.back_to_map_layout).performClick();
        idle();

        // the own marker opens my profile
        for (int id : new int[]{R.id.activity_spalsh_capture_media_fragment, R.id.activity_avid_base_no_footer_pop_up, R.id.activity_avid_base_no_footer_fourth_layout, R.id.activity_avid_base_no_footer_third_layout}) System.out.println("P6 " + fragment(a, id));
        System.out.println("P5 " + fragment(a, R.id.base_fragment_body_layout) + " bs=" + a.getFragmentManager().getBackStackEntryCount() + " top2=" + fragment(a, R.id.activity_avid_base_no_footer) + fragment(a, R.id.activity_avid_base_no_footer_second_layout));
        GoogleMap map2 = ((MapView) a.findViewById(R.id.fragment_google_map)).getMap();
        waitFor("markers again", () -> map2.getMarkersForTest().size() == 3);
        for (Marker m : map2.getMarkersForTest()) if ("MYPROFILE".equals(m.getTitle())) map2.clickMarkerForTest(m);
        idle();
        assertTrue(fragment(a, R.id.base_fragment_body_layout) instanceof ProfileFragment);

        // with location services off the map asks to turn them on
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        a.findViewById(R.id.footer_tab_map).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.location_services_not_enabled_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    /** Signs in on a phone whose location services report lat/lng. */
    static AvidFragmentBaseActivity signInAt(String phone, double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf(lm).simulateLocation(l);
        return signIn(phone);
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
