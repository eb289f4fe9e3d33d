/*
 * Drives the profile screens through the UI against the test backend, then checks the results both
 * in local storage (UserDao, PreferenceKeeper, the room message provider) and in the backend's
 * JSON. The covered flows are another user's drawer (wink, favourite, note, block, chat), editing
 * my profile, deactivation, the blocked list, the private library, and video playback in that
 * library. The static helpers at the top are shared by these flows: browse opens the grid, open
 * taps a user in it and returns the drawer, and press, second and toastAfter drive touch, clock
 * and toast checks. Much of the app's work completes asynchronously, so results are awaited with
 * waitFor rather than asserted straight after a click.
 */
package com.garlador.aviddev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.db.AvidCPHelper;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.fragment.ProfileFragment;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.pullToRefresh.PullToRefreshGridView;
import com.garlador.aviddev.subfragment.AboutFragment;
import com.garlador.aviddev.subfragment.ChatMessageFragment;
import com.garlador.aviddev.subfragment.ConfirmBlockedUserFragment;
import com.garlador.aviddev.subfragment.ConfirmDeletePrivateFragment;
import com.garlador.aviddev.subfragment.ConfirmFavoriteFragment;
import com.garlador.aviddev.subfragment.ConfirmFlameToggleFragment;
import com.garlador.aviddev.subfragment.ConfirmWinkFragment;
import com.garlador.aviddev.subfragment.PremiumSubDialogFragment;
import com.garlador.aviddev.util.PreferenceKeeper;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProfileJobsTest extends AppTestBase {

    /**
     * Casts the found view to TextView, so it throws if the id names another kind of view or is
     * missing.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs what the main looper has due within the next second (dialog delays, animations). */
    static void second() {
        // Advances the main looper's clock by one second, which runs posted work whose delay falls
        // inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Presses a view that acts on touch down, as the drawer's favourite and block icons do. */
    static void press(View v) {
        // Both events use time 0 and position (0,0). Listeners that act on ACTION_DOWN fire on the
        // first event, and the second event ends the gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    static String toastAfter(Runnable action) {
        // Clears earlier toasts first, so one left over from a previous step cannot satisfy the
        // wait below.
        ShadowToast.reset();
        action.run();
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static GridView browse(AvidFragmentBaseActivity a) {
        a.findViewById(R.id.footer_tab_browse).performClick();
        idle();
        // The pull-to-refresh wrapper holds the actual GridView, whose adapter is read below.
        GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.fragment_browse_gridview)).getRefreshableView();
        // Waits for more than one entry, not just a non-empty list.
        waitFor("browse list", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        return grid;
    }

    /** Taps the browse cell of the user called name; returns the user drawer. */
    static View open(AvidFragmentBaseActivity a, GridView grid, String name) {
        // Each cell is built fresh through getView to read its name, and every matching cell is
        // clicked. If no name matches, nothing is clicked, but the drawer view is still returned.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (text(cell, R.id.tv_custom_browser_username).equals(name)) grid.performItemClick(cell, i, i);
        }
        idle();
        return a.findViewById(R.id.fragment_browse_user_drawer);
    }

    @Test
    public void anotherUsersProfile() throws Exception {
        String me = backend.seedProfile("Pia", "+15550111001", 40.0, -74.0);
        String ola = backend.seedProfile("Ola", null, 40.001, -74.0);
        String uma = backend.seedProfile("Uma", null, 40.002, -74.0);
        // The body is form-encoded, and the metaData JSON is URL-encoded so its quotes and braces
        // arrive intact.
        backend.actAs(ola, "POST", "/me/profile/edit", "sm=Out+for+coffee&metaData="
                + URLEncoder.encode("{\"orientation\":\"Gay\",\"bodyType\":\"Slim\"}", "UTF-8"));
        AvidFragmentBaseActivity a = signIn("+15550111001");
        GridView grid = browse(a);
        View d = open(a, grid, "Ola");
        assertEquals("Ola", text(d, R.id.tv_friend_username));
        assertEquals("Out for coffee", text(d, R.id.tv_user_headline));
        assertTrue(text(d, R.id.tv_user_distance).endsWith("mi away"));
        ViewGroup details = d.findViewById(R.id.fragment_user_profile_detail_left_layout_my_profile);
        assertEquals("Gay", text(details.getChildAt(0), R.id.tv_user_detail_value));
        // The cached friend's primary media URL must point at the test backend.
        assertTrue(UserDao.getFriendProfile(a, ola).getPrimaryMedia().getDefaultUrl().startsWith(backend.baseUrl()));

        // Wink: the confirmation plays, then the wink is sent; the time comes from the server.
        d.findViewById(R.id.user_profile_side_bar_wink_imageview).performClick();
        idle();
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer) instanceof ConfirmWinkFragment);
        a.findViewById(R.id.iv_confirm_wink_yes).performClick();
        // Lets the confirmation's delayed steps run before waiting for the wink to be sent.
        second();
        waitFor("wink time", () -> UserDao.getFriendProfile(a, ola).getLastWinkTime() != null);
        assertNull(fragment(a, R.id.activity_avid_base_no_footer));
        assertTrue(backend.actAs(me, "GET", "/user/profile/" + ola, null)
                .contains("\"lastWinkTime\":" + UserDao.getFriendProfile(a, ola).getLastWinkTime()));
        // A second wink is refused with a toast instead of being sent.
        assertTrue(toastAfter(() -> d.findViewById(R.id.user_profile_side_bar_wink_imageview).performClick())
                .startsWith(a.getString(R.string.already_winked_text)));

        // Favourite, after the confirmation.
        press(d.findViewById(R.id.iv_user_profile_headlinebar_fav));
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer) instanceof ConfirmFavoriteFragment);
        a.findViewById(R.id.iv_confirm_yes).performClick();
        waitFor("favourite", () -> Boolean.TRUE.equals(UserDao.getFriendProfile(a, ola).getIsFav()));
        assertTrue(backend.actAs(me, "GET", "/user/profile/" + ola, null).contains("\"isFav\":true"));

        // My note on them is saved when the field loses focus.
        EditText note = d.findViewById(R.id.et_user_profile_edit_text_box);
        // The note is pressed first so the field can take focus; the focus change is what triggers
        // the save.
        press(note);
        assertTrue(note.requestFocus());
        note.setText("met at the gym");
        note.clearFocus();
        waitFor("note", () -> "met at the gym".equals(UserDao.getFriendProfile(a, ola).getPrivateNote()));
        assertTrue(backend.actAs(me, "GET", "/user/profile/" + ola, null).contains("\"privateNote\":\"met at the gym\""));

        // Block, then unblock, each after the confirmation.
        press(d.findViewById(R.id.iv_friend_profile_block_icon));
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer) instanceof ConfirmBlockedUserFragment);
        assertEquals("User blocked successfully.", toastAfter(() -> a.findViewById(R.id.iv_confirm_yes).performClick()));
        assertTrue(backend.actAs(ola, "GET", "/user/profile/" + me, null).contains("\"isBlockByHim\":true"));
        // Lets the confirmation's delayed close finish before the drawer is reopened for the
        // unblock.
        second();
        // The return value is ignored because d already refers to the same drawer view.
        open(a, grid, "Ola");
        press(d.findViewById(R.id.iv_friend_profile_block_icon));
        assertEquals("User unblocked successfully.", toastAfter(() -> a.findViewById(R.id.iv_confirm_yes).performClick()));
        assertFalse(UserDao.getFriendProfile(a, ola).getIsBlock());
        assertTrue(backend.actAs(ola, "GET", "/user/profile/" + me, null).contains("\"isBlockByHim\":false"));
        second();

        // A user who has deactivated meanwhile: the server's message is shown.
        backend.actAs(uma, "GET", "/me/deactivate/", null);
        // The grid is not refreshed, so Uma is still listed after deactivating on the server.
        open(a, grid, "Uma");
        assertEquals("This user has deactivated the account.",
                toastAfter(() -> d.findViewById(R.id.user_profile_side_bar_chat_imageview).performClick()));

        // Chat opens a room with them.
        open(a, grid, "Ola");
        d.findViewById(R.id.user_profile_side_bar_chat_imageview).performClick();
        waitFor("chat", () -> fragment(a, R.id.base_fragment_body_layout) instanceof ChatMessageFragment);
    }

    @Test
    public void myProfileTab() throws Exception {
        String me = backend.seedProfile("Rae", "+15550112001", 40.0, -74.0);
        AvidFragmentBaseActivity a = signIn("+15550112001");
        a.findViewById(R.id.footer_tab_profile).performClick();
        idle();
        assertTrue(fragment(a, R.id.base_fragment_body_layout) instanceof ProfileFragment);
        ((EditText) a.findViewById(R.id.profile_name_edittext)).setText("Raelyn");
        ((EditText) a.findViewById(R.id.profile_tag_line_edittext)).setText("Hiking today");
        a.findViewById(R.id.profile_dob_textview).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 4 means May and the date is 17 May 1990.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(text(a.getWindow().getDecorView(), R.id.profile_dob_textview).contains("1990"));
        a.findViewById(R.id.profile_attributes_layout).findViewWithTag("orientation").performClick();
        // The orientation list item at position 1 is expected to be saved as "Bi" below.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("Profile saved.", toastAfter(() -> a.findViewById(R.id.profile_save_textview).performClick()));
        // Builds the expected dob as midnight on 17 May 1990 in the default time zone, with all
        // other fields cleared, then compares its millis with the server's value.
        Calendar dob = Calendar.getInstance();
        dob.clear();
        dob.set(1990, 4, 17);
        String sync = backend.actAs(me, "GET", "/me/profile/sync", null);
        for (String part : new String[] {"\"name\":\"Raelyn\"", "\"sm\":\"Hiking today\"", "\"orientation\":\"Bi\"", "\"dob\":" + dob.getTimeInMillis()})
            assertTrue(part, sync.contains(part));

        // New photo: a gallery item that can't be read is refused, a readable one is cropped and uploaded.
        long before = PreferenceKeeper.getProfile().getPrimaryMedia().getKey();
        // Marks external storage as mounted so the photo picker path goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a.findViewById(R.id.profile_image).performClick();
        idle();
        a.findViewById(R.id.tv_chat_message_camera_device_lib).performClick();
        // Returns an image URI that cannot be read as the picker's result; the app must answer
        // with a toast.
        assertEquals("Couldn't open the file.", toastAfter(() -> shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/404")))));
        pickFromGallery(a);
        // A readable pick starts CropImage. The test builds that activity with the same intent and
        // feeds its result code and intent back to the profile screen.
        Intent toCrop = shadowOf(a).getNextStartedActivity();
        CropImage crop = Robolectric.buildActivity(CropImage.class, toCrop).create().get();
        shadowOf(a).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor("new photo", () -> PreferenceKeeper.getProfile().getPrimaryMedia().getKey() != before);
        assertTrue(backend.actAs(me, "GET", "/me/profile/sync", null).contains(PreferenceKeeper.getProfile().getPrimaryMedia().getDefaultUrl()));

        // Hot after the confirmation, do-not-disturb, distances in km.
        a.findViewById(R.id.profile_hot_checkbox).performClick();
        idle();
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer) instanceof ConfirmFlameToggleFragment);
        a.findViewById(R.id.iv_confirm_yes).performClick();
        // Do-not-disturb is toggled right after hot is confirmed, and both are then awaited
        // together.
        a.findViewById(R.id.profile_dnd_checkbox).performClick();
        waitFor("hot and dnd", () -> Boolean.TRUE.equals(PreferenceKeeper.getProfile().getHot()) && Boolean.TRUE.equals(PreferenceKeeper.getProfile().getDnd()));
        // Matches the two fields adjacent and in this order in the sync JSON.
        assertTrue(backend.actAs(me, "GET", "/me/profile/sync", null).contains("\"hot\":true,\"dnd\":true"));
        a.findViewById(R.id.profile_distance_miles_checkbox).performClick();
        // The checkbox turns miles off, so distances switch to kilometres.
        assertFalse(PreferenceKeeper.getInstance().isDistanceInMiles());

        a.findViewById(R.id.profile_about_textview).performClick();
        idle();
        assertTrue(fragment(a, R.id.base_fragment_body_layout) instanceof AboutFragment);
        // Pops the About screen so the profile's logout row can be reached again.
        a.getFragmentManager().popBackStackImmediate();
        a.findViewById(R.id.profile_logout_textview).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceKeeper.isProfileActivate());
    }

    @Test
    public void deactivateMyAccount() throws Exception {
        String me = backend.seedProfile("Tia", "+15550113001", 40.0, -74.0);
        String tom = backend.seedProfile("Tom", null, 40.001, -74.0);
        AvidFragmentBaseActivity a = signIn("+15550113001");
        a.findViewById(R.id.footer_tab_profile).performClick();
        idle();
        a.findViewById(R.id.profile_delete_account_textview).performClick();
        // The negative button cancels, so no activity may be started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.profile_delete_account_textview).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor("splash", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceKeeper.isProfileActivate());
        assertTrue(backend.actAs(tom, "GET", "/user/profile/" + me, null).contains("ud069"));
    }

    @Test
    public void blockedUsers() throws Exception {
        String me = backend.seedProfile("Uli", "+15550114001", 40.0, -74.0);
        String bea = backend.seedProfile("Bea", null, 40.001, -74.0);
        String bo = backend.seedProfile("Bo", null, 40.002, -74.0);
        // Both users are blocked on the server before sign-in, so the list should load with
        // exactly these two.
        backend.actAs(me, "GET", "/user/block/" + bea + "/1", null);
        backend.actAs(me, "GET", "/user/block/" + bo + "/1", null);
        AvidFragmentBaseActivity a = signIn("+15550114001");
        a.findViewById(R.id.footer_tab_profile).performClick();
        idle();
        a.findViewById(R.id.profile_blocked_users_textview).performClick();
        idle();
        ListView list = a.findViewById(R.id.list_view_blocked_user);
        waitFor("blocked list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        for (String name : new String[] {"Bea", "Bo"}) {
            // Captured per pass so the lambda below can use it. It decides which end state to wait
            // for.
            int before = list.getAdapter().getCount();
            View row = null;
            for (int i = 0; i < before; i++)
                if (text(list.getAdapter().getView(i, null, list), R.id.tv_blocked_user_user_name).equals(name)) row = list.getAdapter().getView(i, null, list);
            View unblock = row.findViewById(R.id.iv_blocked_user_block_ic);
            assertEquals("user unblocked successfully.", toastAfter(unblock::performClick));
            // Traced: Bea's pass starts at 2 rows and waits for 1 row. Bo's pass starts at 1 and
            // waits for the empty text to show.
            waitFor(name + " unblocked", () -> before == 1 ? a.findViewById(R.id.blocked_empty_text).isShown() : list.getAdapter().getCount() == 1);
        }
        assertEquals(a.getString(R.string.user_blocked_text), text(a.getWindow().getDecorView(), R.id.blocked_empty_text));
        assertTrue(backend.actAs(bea, "GET", "/user/profile/" + me, null).contains("\"isBlockByHim\":false"));
    }

    @Test
    public void privateLibrary() throws Exception {
        String me = backend.seedProfile("Vic", "+15550115001", 40.0, -74.0);
        backend.seedProfile("Wes", null, 40.001, -74.0);
        AvidFragmentBaseActivity a = signIn("+15550115001");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a.findViewById(R.id.footer_tab_profile).performClick();
        idle();
        a.findViewById(R.id.profile_private_photos_textview).performClick();
        idle();
        GridView grid = a.findViewById(R.id.gridview_private_lib_profile);
        // After n uploads the grid should have n+1 cells; for example, the first upload taps cell
        // 0 and waits for 2 cells. Each pick must be confirmed with the tick before it uploads.
        for (int n = 1; n <= 3; n++) {
            int cells = n + 1;
            grid.performItemClick(null, n - 1, 0);
            idle();
            pickFromGallery(a);
            a.findViewById(R.id.self_ui_tick_yes).performClick();
            waitFor("upload " + n, () -> grid.getAdapter().getCount() == cells);
        }
        // Without premium a fourth item is not offered: the plans are.
        grid.performItemClick(null, 3, 0);
        idle();
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer_second_layout) instanceof PremiumSubDialogFragment);
        a.getFragmentManager().popBackStackImmediate();
        // The first library item is deleted below, so its key is first confirmed to be on the
        // server.
        long deleted = PreferenceKeeper.getProfile().getLibrary().get(0).getKey();
        String sync = backend.actAs(me, "GET", "/me/profile/sync", null);
        assertTrue(sync.contains("\"key\":" + deleted));

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_private_lib_gallery_cross).performClick();
        idle();
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer) instanceof ConfirmDeletePrivateFragment);
        a.findViewById(R.id.iv_confirm_yes).performClick();
        // The count drops from 4 cells back to 3.
        waitFor("deleted", () -> grid.getAdapter().getCount() == 3);
        assertFalse(backend.actAs(me, "GET", "/me/profile/sync", null).contains("\"key\":" + deleted));

        // Leaving my library frees its player.
        MediaPlayer player = ReflectionHelpers.getField(grid.getAdapter(), "mediaPlayer");
        GridView browsing = browse(a);
        // Opening browse leaves the library, and the player must then reach the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // In a chat, my library is offered and an item from it goes to the other user.
        open(a, browsing, "Wes").findViewById(R.id.user_profile_side_bar_chat_imageview).performClick();
        waitFor("chat", () -> fragment(a, R.id.base_fragment_body_layout) instanceof ChatMessageFragment);
        a.findViewById(R.id.iv_chat_message_open_camera).performClick();
        idle();
        a.findViewById(R.id.ll_chat_message_camera_private_lib).performClick();
        idle();
        GridView mine = a.findViewById(R.id.gridview_private_lib_profile);
        assertEquals(2, mine.getAdapter().getCount());
        mine.performItemClick(null, 1, 0);
        idle();
        a.findViewById(R.id.self_ui_tick_yes).performClick();
        // This is the URL of the item picked at position 1. The sent message must carry it.
        String url = PreferenceKeeper.getProfile().getLibrary().get(1).getDefaultUrl();
        // Scans every column of every row in the room message table for the URL.
        // try-with-resources closes the cursor on each poll.
        waitFor("sent", () -> {
            try (Cursor c = a.getContentResolver().query(AvidCPHelper.Uris.URI_ROOM_MESSAGE_TABLE, null, null, null, null)) {
                while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) if (String.valueOf(c.getString(i)).contains(url)) return true;
                return false;
            }
        });
    }

    @Test
    public void privateLibraryRecreatedWithTheScreenCloses() throws Exception {
        backend.seedProfile("Yan", "+15550116002", 40.0, -74.0);
        signIn("+15550116002");
        // A separate controller is built so recreate() can be called on it. setup() takes the
        // activity through create, start and resume.
        org.robolectric.android.controller.ActivityController<AvidFragmentBaseActivity> main = Robolectric.buildActivity(AvidFragmentBaseActivity.class).setup();
        main.get().findViewById(R.id.footer_tab_profile).performClick();
        idle();
        main.get().findViewById(R.id.profile_image).performClick();
        idle();
        main.get().findViewById(R.id.ll_chat_message_camera_private_lib).performClick();
        idle();
        assertNotNull(main.get().findViewById(R.id.gridview_private_lib_profile));
        // Recreated, as on a configuration change: the library, whose camera callback is gone, closes.
        main.recreate();
        idle();
        assertNull(main.get().findViewById(R.id.gridview_private_lib_profile));
    }

    @Test
    public void libraryPhotoThatFailsToLoadForTheProfilePicture() throws Exception {
        backend.seedProfile("Xan", "+15550116001", 40.0, -74.0);
        AvidFragmentBaseActivity a = signIn("+15550116001");
        a.findViewById(R.id.footer_tab_profile).performClick();
        idle();
        a.findViewById(R.id.profile_image).performClick();
        idle();
        // A library photo whose file is no longer on the server.
        com.garlador.aviddev.db.model.Profile me = PreferenceKeeper.getProfile();
        com.garlador.aviddev.model.bo.MediaContent gone = new com.garlador.aviddev.model.bo.MediaContent();
        gone.setType("image");
        gone.setKey(404L);
        gone.setUrl(backend.baseUrl() + "/media/404.png");
        me.setLibrary(new java.util.ArrayList<>(java.util.List.of(gone)));
        PreferenceKeeper.saveProfile(me);
        a.findViewById(R.id.ll_chat_message_camera_private_lib).performClick();
        idle();
        GridView grid = a.findViewById(R.id.gridview_private_lib_profile);
        ShadowToast.reset();
        grid.performItemClick(null, 0, 0);
        // Each poll advances the clock by one second, so a delayed load-failure callback gets a
        // chance to run.
        waitFor("load failed", () -> {
            second();
            return ShadowToast.getLatestToast() != null;
        });
        assertEquals("Could not load image", ShadowToast.getTextOfLatestToast());
        // After the failure, the loader must not stay on screen.
        assertFalse(com.garlador.aviddev.view.CustomLoaderView.getInstance(a).isVisible());
    }

    /** Taps the play button of a video in the library grid. */
    static void play(View cell) {
        cell.findViewById(R.id.iv_private_lib_profile_play_btn).performClick();
        idle();
    }

    @Test
    public void privateVideosInAChatPlayOneAtATime() throws Exception {
        backend.seedProfile("Yul", "+15550115002", 40.0, -74.0);
        backend.seedProfile("Zed", null, 40.001, -74.0);
        AvidFragmentBaseActivity a = signIn("+15550115002");
        com.garlador.aviddev.db.model.Profile me = PreferenceKeeper.getProfile();
        List<MediaContent> videos = new ArrayList<>();
        for (String name : new String[] {"one", "two"}) {
            MediaContent m = new MediaContent();
            m.setType("video");
            m.setUrl(backend.baseUrl() + "/" + name + ".mp4");
            m.setTn(backend.baseUrl() + "/" + name + ".jpg");
            videos.add(m);
        }
        me.setLibrary(videos);
        PreferenceKeeper.saveProfile(me);
        // Every data source reports a 60000 ms duration and a 500 ms preparation delay, so one
        // second() is enough to finish preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
        open(a, browse(a), "Zed").findViewById(R.id.user_profile_side_bar_chat_imageview).performClick();
        waitFor("chat", () -> fragment(a, R.id.base_fragment_body_layout) instanceof ChatMessageFragment);
        a.findViewById(R.id.iv_chat_message_open_camera).performClick();
        idle();
        a.findViewById(R.id.ll_chat_message_camera_private_lib).performClick();
        idle();
        GridView grid = a.findViewById(R.id.gridview_private_lib_profile);
        // The first two cells are kept so their visibility can be checked after other rows are
        // played.
        View one = grid.getChildAt(0), two = grid.getChildAt(1);
        MediaPlayer player = ReflectionHelpers.getField(grid.getAdapter(), "mediaPlayer");
        // Player calls made in the wrong state act as they would on a device, rather than being
        // ignored or failing the test.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        play(one);
        second();
        assertEquals(View.INVISIBLE, one.findViewById(R.id.iv_private_lib_profile_image).getVisibility());
        // Another video starts: the first row is a thumbnail with its play button again.
        play(two);
        assertEquals(View.VISIBLE, one.findViewById(R.id.iv_private_lib_profile_image).getVisibility());
        assertEquals(View.VISIBLE, one.findViewById(R.id.iv_private_lib_profile_play_btn).getVisibility());
        assertEquals(View.INVISIBLE, one.findViewById(R.id.iv_my_private_lib_surface_view).getVisibility());
        // Back to the first while the second is still preparing.
        play(one);
        // After one second the first video has prepared and is playing again.
        second();
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, one.findViewById(R.id.iv_private_lib_profile_image).getVisibility());
        // The playing row reused for another entry shows that entry's thumbnail.
        grid.getAdapter().getView(1, one, grid);
        assertEquals(View.VISIBLE, one.findViewById(R.id.iv_private_lib_profile_image).getVisibility());
        assertEquals(View.INVISIBLE, one.findViewById(R.id.iv_my_private_lib_surface_view).getVisibility());
        // Closing the library frees the player.
        a.findViewById(R.id.tv_private_lib_cross_buttom).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
