/*
 * Drives the map, the browse grid, the filter drawer and the location search against profiles
 * seeded at chosen coordinates, with the device location set through signInAt. Tests sign in, then
 * wait for markers or grid cells, reading cells through name() from the adapter's cursor and
 * nested labels through texts(). Before each test freshMapThrottle resets a static field on
 * MapUserFragment, because statics outlive a test in one process. CityGeocoder replaces the
 * geocoder's name lookup only in the test that installs it, answering with whatever static address
 * that test set.
 */
package com.garlador.aviddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.adapter.ClusterUserViewAdapter;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.BrowseUserFragment;
import com.garlador.aviddev.fragment.ClusterUserFragment;
import com.garlador.aviddev.fragment.MapUserFragment;
import com.garlador.aviddev.fragment.ProfileFragment;
import com.garlador.aviddev.fragment.UserProfileFragment;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.pullToRefresh.PullToRefreshGridView;
import com.garlador.aviddev.subfragment.CreateProfileFragment;
import com.garlador.aviddev.subfragment.PremiumSubDialogFragment;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.seekbar.RangeBar;
import com.garlador.aviddev.view.AppImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.StaticCluster;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Issue 10: the map with its clusters, browse, the filter drawer and the location search. */
public class MapBrowseJobsTest extends AppTestBase {

    /** The map asks for the near-user distance once per process run (a static throttle); each test is a fresh run. */
    @Before
    public void freshMapThrottle() throws Exception {
        // The field is static, so setLong takes null for the instance; zero clears the last-asked
        // time.
        java.lang.reflect.Field f = MapUserFragment.class.getDeclaredField("currentTime");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    @Test
    public void mapShowsNearbyUsersAsMarkersClustersAndProfiles() {
        // Ann and Bob are about two metres apart and form one cluster; Cid is far enough off to
        // get a marker of his own.
        backend.seedProfile("MapAnn", null, 64.1301, -21.9001);
        backend.seedProfile("MapBob", null, 64.13012, -21.90012);
        backend.seedProfile("MapCid", null, 64.1315, -21.897);
        backend.seedProfile("MapMe", "+15550100001", 64.13, -21.9);
        AvidFragmentBaseActivity a = signInAt("+15550100001", 64.13, -21.9);
        GoogleMap map = ((MapView) a.findViewById(R.id.fragment_google_map)).getMap();
        // Three markers: my own, the Ann and Bob cluster, and Cid.
        waitFor("own marker, a cluster and a single marker", () -> map.getMarkersForTest().size() == 3);
        Marker mine = null, cid = null, cluster = null;
        // Cid's latitude is compared exactly because it is the seeded value; anything that is
        // neither mine nor Cid's is the cluster.
        for (Marker m : map.getMarkersForTest()) {
            if ("MYPROFILE".equals(m.getTitle())) mine = m;
            else if (m.getPosition().latitude == 64.1315) cid = m;
            else cluster = m;
        }
        assertEquals(64.13, mine.getPosition().latitude, 1e-9);

        // a marker tap opens that user's profile in the drawer
        map.clickMarkerForTest(cid);
        idle();
        // Marker taps open the profile in the map's drawer container.
        UserProfileFragment drawer = (UserProfileFragment) fragment(a, R.id.fragment_map_user_drawer_layout);
        waitFor("Cid's profile", () -> "MapCid".equals(((TextView) drawer.getView().findViewById(R.id.tv_friend_username)).getText().toString()));
        // Back closes the drawer before the cluster is tapped.
        a.onBackPressed();
        idle();

        // a cluster tap lists its users
        map.clickMarkerForTest(cluster);
        idle();
        ClusterUserFragment list = (ClusterUserFragment) fragment(a, R.id.base_fragment_body_layout);
        GridView grid = (GridView) list.getView().findViewById(R.id.fragment_cluster_gridview);
        // The cluster's grid lists exactly its two users.
        assertEquals(2, grid.getAdapter().getCount());
        List<String> names = texts(grid);
        assertTrue(names.toString(), names.contains("MapAnn") && names.contains("MapBob"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        UserProfileFragment fromList = (UserProfileFragment) fragment(a, R.id.fragment_browse_user_drawer);
        // The profile opened from the list must belong to one of those two names.
        waitFor("profile from the list", () -> names.contains(((TextView) fromList.getView().findViewById(R.id.tv_friend_username)).getText().toString()));

        // the own marker opens my profile
        a.findViewById(R.id.footer_tab_map).performClick();
        idle();
        GoogleMap map2 = ((MapView) a.findViewById(R.id.fragment_google_map)).getMap();
        waitFor("markers again", () -> map2.getMarkersForTest().size() == 3);
        // Taps every marker titled MYPROFILE, which here is just my own.
        for (Marker m : map2.getMarkersForTest()) if ("MYPROFILE".equals(m.getTitle())) map2.clickMarkerForTest(m);
        idle();
        assertTrue(fragment(a, R.id.base_fragment_body_layout) instanceof ProfileFragment);

        // with location services off the map asks to turn them on
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, returning to the map must bring up the
        // dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        a.findViewById(R.id.footer_tab_map).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.location_services_not_enabled_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button opens the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void clusterRowReusedForAUserWithoutPictureKeepsNoneOfTheLast() {
        backend.seedProfile("ClMe", "+15550100021", 64.2, -21.9);
        AvidFragmentBaseActivity a = signInAt("+15550100021", 64.2, -21.9);
        MediaContent clip = new MediaContent();
        clip.setType("video");
        clip.setUrl(backend.baseUrl() + "/clip.png");
        Profile withClip = new Profile(), bare = new Profile();
        withClip.set_id("cl1");
        withClip.setDistance(1.0);
        // A video as primary media makes the row show its play button.
        withClip.setPrimaryMedia(clip);
        bare.set_id("cl2");
        bare.setDistance(1.0);
        StaticCluster<Profile> cluster = new StaticCluster<>(new LatLng(64.2, -21.9));
        cluster.add(withClip);
        cluster.add(bare);
        ClusterUserViewAdapter adapter = new ClusterUserViewAdapter(a, cluster);
        GridView grid = new GridView(a);
        View row = adapter.getView(0, null, grid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_my_profile_play_btn).getVisibility());
        // The same row view is rebound for the bare profile; its play button and image URL must
        // not carry over.
        adapter.getView(1, row, grid);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_my_profile_play_btn).getVisibility());
        assertNull(((AppImageView) row.findViewById(R.id.iv_custom_browser_user_image)).getImageURL());
    }

    @Test
    public void browseListsNearbyUsersPagesRefreshesAndKeepsPremiumClosed() {
        double lat = -41.29, lng = 174.78;
        // Each user sits 0.0001 degrees (about 11 m) further north, so nearest-first order is Br1
        // to Br52; BrFar at 0.4 degrees (about 44 km) must never be listed.
        for (int i = 1; i <= 52; i++) backend.seedProfile("Br" + i, null, lat + 0.0001 * i, lng);
        backend.seedProfile("BrFar", null, lat + 0.4, lng);
        backend.seedProfile("BrMe", "+15550100002", lat, lng);
        AvidFragmentBaseActivity a = signInAt("+15550100002", lat, lng);
        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.fragment_browse_gridview)).getRefreshableView();
        // The first page holds 50 users.
        waitFor("first page", () -> grid.getAdapter().getCount() == 50);
        assertEquals("Br1", name(grid, 0));

        // pull-to-refresh reloads: a user who came nearer since shows first
        backend.seedProfile("BrNew", null, lat + 0.00001, lng);
        View pull = a.findViewById(R.id.fragment_browse_gridview);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 10 to 600 in 20 ms steps, then release, is the pull-to-refresh
        // gesture.
        float[] ys = {10, 60, 200, 400, 600};
        for (int i = 0; i < ys.length; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 600, 0));
        waitFor("refreshed", () -> "BrNew".equals(name(grid, 0)));

        // a page asked for as the screen pauses is asked for again once it is back
        ((BrowseUserFragment) fragment(a, R.id.base_fragment_body_layout)).makeNewbrowseUserRequest();
        away(a, false);
        back(a);
        // 54 cells: the 53 near users (52 plus BrNew) and the premium bubble; the selection is
        // reset on each poll so the scroll keeps asking for the next page.
        waitFor("the page asked for again", () -> {
            grid.setSelection(40);
            return grid.getAdapter().getCount() == 54;
        });
        // scrolling near the end loads the next page, which ends with the premium bubble
        grid.setSelection(40);
        waitFor("next page", () -> grid.getAdapter().getCount() == 54);
        // The last cell, position 53, must be the premium bubble.
        grid.setSelection(53);
        idle();
        assertEquals("Go Premium", name(grid, 53));
        for (int i = 0; i < 53; i++) assertTrue(!"BrFar".equals(name(grid, i)));
        grid.performItemClick(null, 53, 0);
        idle();
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer_second_layout) instanceof PremiumSubDialogFragment);
    }

    @Test
    public void filterDrawerReloadsMapAndBrowseWithTheServersAnswer() throws Exception {
        double lat = -33.92, lng = 18.42;
        // Only FiAce passes every filter: FiAbottom has the wrong role, FiAged at 55 is too old,
        // FiAcold is not hot, and FiBob fails the "FiA" name prefix.
        fiUser("FiAce", lat + 0.0004, lng, 1, 30, "Top");
        fiUser("FiAbottom", lat - 0.0004, lng, 1, 30, "Bottom");
        fiUser("FiAged", lat, lng + 0.0004, 1, 55, "Top");
        fiUser("FiAcold", lat, lng - 0.0004, 0, 30, "Top");
        fiUser("FiBob", lat + 0.0004, lng + 0.0004, 1, 30, "Top");
        backend.seedProfile("FiMe", "+15550100003", lat, lng);
        AvidFragmentBaseActivity a = signInAt("+15550100003", lat, lng);
        GoogleMap map = ((MapView) a.findViewById(R.id.fragment_google_map)).getMap();
        waitFor("users on the map", () -> map.getMarkersForTest().size() > 2);

        a.findViewById(R.id.base_header_filter).performClick();
        settle();
        View d = fragment(a, R.id.fragment_map_filter_drawer_layout).getView();
        d.findViewById(R.id.fragment_filter_hot_toggleButton).performClick();
        ((TextView) d.findViewById(R.id.fragment_filter_user_name_edittext)).setText("FiA");
        RangeBar age = (RangeBar) d.findViewById(R.id.fragment_filter_age_range_bar);
        // 83 steps span the track; moving 59 steps left from the right edge lands near 100 - 59 =
        // 41.
        float right = age.getWidth() - age.getPaddingRight() - 1, step = (right - age.getPaddingLeft()) / 83f;
        touch(age, right, right - 59 * step); // the right thumb from 100 down to about 40
        ViewGroup rows = (ViewGroup) d.findViewById(R.id.fragment_filter_attributes_layout);
        rows.findViewWithTag("role").performClick();
        AlertDialog roles = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(roles).clickOnItem(0); // Top
        roles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The header's filter button turns selected once a filter is set.
        assertTrue(a.findViewById(R.id.base_header_filter).isSelected());
        a.onBackPressed(); // closes the drawer, which applies the filter
        settle();
        waitFor("only FiAce beside me", () -> map.getMarkersForTest().size() == 2);
        // Besides my own marker only one at lat + 0.0004 may show; of the two users there, only
        // FiAce has the name prefix.
        for (Marker m : map.getMarkersForTest()) assertTrue("MYPROFILE".equals(m.getTitle()) || m.getPosition().latitude == lat + 0.0004);
        List<String> chips = texts(a.findViewById(R.id.layout_filter_tag_root_layout));
        // The chips list the hot, role and age filters, the age one starting at 17.
        assertTrue(chips.toString(), chips.contains("Hot") && chips.contains("Role") && chips.toString().contains("Age: 17-"));

        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.fragment_browse_gridview)).getRefreshableView();
        waitFor("browse filtered", () -> "FiAce".equals(name(grid, 0)));
        // Two cells: FiAce and the premium bubble.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Go Premium", name(grid, 1));
    }

    @Test
    public void filtersThatNeedAProfileAreRefusedWithoutOne() {
        SplashActivity s = launch();
        // Enters as a new user, so there is no profile.
        s.findViewById(R.id.iamnew_imageview).performClick();
        AvidFragmentBaseActivity a = next(s, AvidFragmentBaseActivity.class);
        a.findViewById(R.id.base_header_filter).performClick();
        settle();
        View d = fragment(a, R.id.fragment_map_filter_drawer_layout).getView();
        CheckBox winked = (CheckBox) d.findViewById(R.id.fragment_filter_wink_toggleButton);
        winked.performClick();
        idle();
        // The wink filter needs a profile: it stays unchecked and the create-profile screen opens,
        // while the hot filter below still turns on.
        assertTrue(!winked.isChecked());
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer) instanceof CreateProfileFragment);
        CheckBox hot = (CheckBox) d.findViewById(R.id.fragment_filter_hot_toggleButton);
        hot.performClick();
        assertTrue(hot.isChecked());
    }

    @Test
    public void mapWithoutAFixAwayAndBackKeepsTheAgeDragAndStopsAskingOnLeaving() {
        SplashActivity s = launch();
        s.findViewById(R.id.iamnew_imageview).performClick();
        AvidFragmentBaseActivity a = next(s, AvidFragmentBaseActivity.class);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // Opening the map without a fix asks GPS for updates once.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        a.findViewById(R.id.base_header_filter).performClick();
        settle();
        away(a, true);
        back(a);
        RangeBar age = (RangeBar) fragment(a, R.id.fragment_map_filter_drawer_layout).getView().findViewById(R.id.fragment_filter_age_range_bar);
        float right = age.getWidth() - age.getPaddingRight() - 1, step = (right - age.getPaddingLeft()) / 83f;
        // The age drag made after away and back still reaches the saved filter.
        touch(age, right, right - 59 * step);
        assertTrue(PreferenceKeeper.getFilter().getAgeMax() != null && PreferenceKeeper.getFilter().getAgeMax() < 100);
        a.onBackPressed();
        settle();
        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        // After leaving the map, no GPS request remains.
        assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    /** The phone's geocoder for place names (Robolectric's own answers only the listener form). */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Set by the test just before a result is picked; the lookup below returns it whatever
         * name is asked.
         */
        static Address address;

        /**
         * Only the form with a name and a maximum is replaced; the maximum is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void locationSearchMovesTheSearchPointForMapAndBrowse() throws Exception {
        double lat = 51.0, lng = 10.0, paris = 48.8566;
        // Me is far from Paris; LoNear is about 55 m from the search point and LoFar 0.35 degrees
        // (about 39 km) away.
        backend.seedProfile("LoNear", null, paris + 0.0005, 2.3522);
        backend.seedProfile("LoFar", null, paris + 0.35, 2.3522);
        String me = backend.seedProfile("LoMe", "+15550100004", lat, lng);
        BillingServiceStandIn.allowPurchaseForTest("avid_month");
        String[] purchase = BillingServiceStandIn.buy("com.garlador.aviddev", "avid_month", "");
        // Makes me premium by posting a purchase and its signature to the premium endpoint.
        backend.actAs(me, "POST", "/me/set/premium/android", "sub_type=4&data=" + URLEncoder.encode(purchase[0], "UTF-8") + "&signature=" + purchase[1]);
        AvidFragmentBaseActivity a = signInAt("+15550100004", lat, lng);
        a.findViewById(R.id.base_header_filter).performClick();
        settle();
        View d = fragment(a, R.id.fragment_map_filter_drawer_layout).getView();
        d.findViewById(R.id.fragment_filter_location_textview).performClick();
        settle();
        EditText search = (EditText) d.findViewById(R.id.fragment_filter_location_editText);
        ListView found = (ListView) d.findViewById(R.id.fragment_filter_location_listview);
        search.setText("Xyzzy");
        // An unmatched search gives one row carrying the no-match message.
        waitFor("no match", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        assertEquals("No such location found.", found.getAdapter().getItem(0));
        search.setText("Pari");
        waitFor("cities", () -> found.getAdapter().getCount() == 2);
        assertEquals("Paris, Ile-de-France, France", found.getAdapter().getItem(0));
        // The address is set only now, so picking the row geocodes to this point.
        CityGeocoder.address = new Address(Locale.getDefault());
        CityGeocoder.address.setLatitude(paris);
        CityGeocoder.address.setLongitude(2.3522);
        found.performItemClick(found.getChildAt(0), 0, 0);
        TextView where = (TextView) d.findViewById(R.id.fragment_filter_location_textview);
        waitFor("city picked", () -> "Paris, Ile-de-France, France".equals(where.getText().toString()));
        a.onBackPressed();
        settle();

        GoogleMap map = ((MapView) a.findViewById(R.id.fragment_google_map)).getMap();
        // The camera's target is compared exactly with the picked latitude.
        waitFor("map in Paris", () -> map.getCameraPosition().target.latitude == paris);
        waitFor("LoNear on the map", () -> {
            for (Marker m : map.getMarkersForTest()) if (m.getPosition().latitude == paris + 0.0005) return true;
            return false;
        });
        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.fragment_browse_gridview)).getRefreshableView();
        // As a premium user, LoFar is listed second even though it is beyond the range.
        waitFor("browse in Paris, with the premium users beyond the range", () -> "LoFar".equals(name(grid, 1)));
        assertEquals("LoNear", name(grid, 0));
    }

    /** Issue 22: a browse answer with no user list is taken as empty; users held back for the premium page are saved even when it is empty. */
    @Test
    public void browseWithNoUsersAndHeldBackUsersSaved() {
        backend.seedProfile("NlMe", "+15550100031", 64.3, -21.9);
        AvidFragmentBaseActivity a = signInAt("+15550100031", 64.3, -21.9);
        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        com.garlador.aviddev.fragment.BrowseUserFragment f = (com.garlador.aviddev.fragment.BrowseUserFragment) fragment(a, R.id.base_fragment_body_layout);
        // A null user list must be handled as empty rather than fail.
        new com.garlador.aviddev.api.handlers.BrowseResponseHandler(f).onSuccess(
                com.garlador.aviddev.util.AppUtil.parseJson("{\"users\":null}", com.garlador.aviddev.api.output.BrowseUserResult.UserList.class), 0L);
        com.garlador.aviddev.db.model.Profile held = new com.garlador.aviddev.db.model.Profile();
        held.set_id("held1");
        com.garlador.aviddev.api.handlers.BrowsePremiumUserResponseHandler premium = new com.garlador.aviddev.api.handlers.BrowsePremiumUserResponseHandler(f);
        // Wrapped in an ArrayList so the handler gets a mutable list; List.of alone is immutable.
        premium.setUsersPendingToBeSaved(new ArrayList<>(List.of(held)));
        premium.onSuccess(new com.garlador.aviddev.api.output.BrowseUserResult.UserList(), 0L);
        waitFor("held user saved as browse data", () -> {
            // The held user must be stored once, flagged as browse data.
            try (Cursor c = a.getContentResolver().query(com.garlador.aviddev.db.AvidCPHelper.Uris.URI_USER_CONTENT, null, "_id = 'held1' AND isBrowseData = 1", null, null)) {
                return c.getCount() == 1;
            }
        });
    }

    /** A user near lat/lng, hot or not, of the given age and role. */
    static void fiUser(String name, double lat, double lng, int hot, int age, String role) throws Exception {
        String id = backend.seedProfile(name, null, lat, lng);
        // Sets the user's hot flag with the 0 or 1 in the path.
        backend.actAs(id, "GET", "/me/hot/" + hot, null);
        // Born age years and six months ago at UTC midnight, so the age works out to the given
        // number away from any birthday: age 30 means born 30.5 years back.
        long dob = LocalDate.now().minusYears(age).minusMonths(6).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // Role is sent as URL-encoded JSON, such as {"role":["Top"]}.
        backend.actAs(id, "POST", "/me/profile/edit", "dob=" + dob + "&metaData=" + URLEncoder.encode("{\"role\":[\"" + role + "\"]}", "UTF-8"));
    }

    /** A drag on v from x0 to x1, across its middle. */
    static void touch(View v, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        // Down at x0, one move to x1 after 50 ms, up after 100 ms, all at half the view's height.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** Lets the drawer animations run their course. */
    static void settle() {
        // Advances the main looper by 500 ms so posted animation steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The name in grid cell i (the cursor row, as the adapter binds it). */
    static String name(GridView grid, int i) {
        // Positions past the end give null instead of throwing.
        if (i >= grid.getAdapter().getCount()) return null;
        Cursor c = (Cursor) grid.getAdapter().getItem(i);
        // A friend id of "0" marks the premium bubble cell.
        return "0".equals(DBUtil.getFriendId(c)) ? "Go Premium" : c.getString(c.getColumnIndex("name"));
    }

    /** Signs in on a phone whose location services report lat/lng. */
    static AvidFragmentBaseActivity signInAt(String phone, double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix is simulated before sign-in, so the app sees this location from its first
        // screen.
        shadowOf(lm).simulateLocation(l);
        return signIn(phone);
    }

    /**
     * Depth first, in child order; any TextView subclass, such as a CheckBox, counts too.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
