/*
 * Drives the wink game tab end to end under Robolectric against the test backend. Profiles are
 * seeded around a fixed point, the user signs in by phone, and the test follows the wink badge,
 * card actions, favourite confirmation, the one-time help overlay, a fresh deal after leaving the
 * app, and the subscription screen after a sub065 answer. Card helpers act on the top card, which
 * is the container's last child and carries a profile id in its tag. Server state is read back as
 * the signed-in profile through raw backend calls.
 */
package com.garlador.aviddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.fragment.WinkFragment;
import com.garlador.aviddev.gcm.GcmIntentService;
import com.garlador.aviddev.subfragment.ConfirmFavoriteFragment;
import com.garlador.aviddev.subfragment.CreateProfileFragment;
import com.garlador.aviddev.subfragment.PremiumSubDialogFragment;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import replacement.backend.BackendServer;

public class WinkGameJobTest extends AppTestBase {
    private static final double LAT = -54.80, LNG = -68.30;

    @Test
    public void winkGameOffersUsersAndWinksPassesAndFavourites() throws Exception {
        String me = backend.seedProfile("Gamer", "+15550130001", LAT, LNG);
        String fan = backend.seedProfile("WgFan", null, LAT + 0.001, LNG);
        String fan2 = backend.seedProfile("WgFan2", null, LAT + 0.001, LNG + 0.001);
        // A wink sent before sign-in, so the badge should already read 1 once the app loads.
        backend.actAs(fan, "GET", "/user/wink/" + me + "/false", null);
        // Five more candidates 0.002 degrees of latitude apart, about 222 m each, so the game has
        // enough cards for the four the test uses up.
        for (int i = 1; i <= 5; i++) backend.seedProfile("WgUser" + i, null, LAT + 0.002 * i, LNG);
        AvidFragmentBaseActivity a = signIn("+15550130001");
        View badge = a.findViewById(R.id.footer_wink_badge);

        waitFor("winked-by count", () -> ((TextView) badge).getText().toString().equals("1"));
        // a new wink reaches the tab as a push and its broadcast
        backend.pushesFor(me);
        // This wink comes after sign-in, and deliverPushes then feeds its push to the app, taking
        // the badge from 1 to 2.
        backend.actAs(fan2, "GET", "/user/wink/" + me + "/false", null);
        deliverPushes(me);
        waitFor("wink badge", () -> ((TextView) badge).getText().toString().equals("2"));
        assertEquals(View.VISIBLE, badge.getVisibility());

        a.findViewById(R.id.footer_tab_wink).performClick();
        idle();
        assertTrue(fragment(a, R.id.base_fragment_body_layout) instanceof WinkFragment);
        View overlay = a.findViewById(R.id.activity_avid_base_no_footer);
        // On the first visit the overlay's background is the help_wink image, and the shadow
        // records which resource the drawable came from.
        assertEquals(R.drawable.help_wink, shadowOf(overlay.getBackground()).getCreatedFromResId());
        ViewGroup cards = (ViewGroup) a.findViewById(R.id.root_layout);
        // At least four cards are needed, because the winked, passed and two favourited profiles
        // are each taken from the top.
        waitFor("cards", () -> cards.getChildCount() >= 4);

        // wink at the top card
        String winked = topId(cards);
        click(cards, R.id.iv_wink_wink_button);
        // The wink is confirmed on the server side: the backend has queued a push of kind 43 for
        // the winked profile.
        waitFor("wink push", () -> hasPush(winked, 43));
        // not interested in the next one
        String passed = topId(cards);
        click(cards, R.id.iv_wink_unwink_button);
        // A pass is checked through the server: the passed profile drops out of the game list, and
        // so has the winked one.
        waitFor("not interested", () -> !game(me).contains(passed));
        assertFalse(game(me).contains(winked));

        // favourite asks first; ticking and unticking "don't ask again" keeps asking
        String faved = topId(cards);
        click(cards, R.id.iv_wink_favorite_button);
        ConfirmFavoriteFragment confirm = (ConfirmFavoriteFragment) fragment(a, R.id.activity_avid_base_no_footer);
        CheckBox dontAsk = (CheckBox) confirm.getView().findViewById(R.id.cb_confirm_dont_prompt);
        // Two clicks check and then uncheck the box, so after No the confirmation must still be
        // required and the profile stays in the game.
        dontAsk.performClick();
        dontAsk.performClick();
        confirm.getView().findViewById(R.id.iv_confirm_no).performClick();
        idle();
        assertTrue(PreferenceKeeper.getInstance().isFavoriteConfirmationRequired());
        assertTrue(game(me).contains(faved));

        String faved2 = topId(cards);
        click(cards, R.id.iv_wink_favorite_button);
        confirm = (ConfirmFavoriteFragment) fragment(a, R.id.activity_avid_base_no_footer);
        ((CheckBox) confirm.getView().findViewById(R.id.cb_confirm_dont_prompt)).performClick();
        confirm.getView().findViewById(R.id.iv_confirm_yes).performClick();
        waitFor("favourite", () -> profile(me, faved2).contains("\"isFav\":true"));
        assertFalse(PreferenceKeeper.getInstance().isFavoriteConfirmationRequired());

        // the help screen is shown only once
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        a.findViewById(R.id.footer_tab_browse).performClick();
        a.findViewById(R.id.footer_tab_wink).performClick();
        idle();
        ViewGroup cards2 = (ViewGroup) a.findViewById(R.id.root_layout);
        waitFor("cards again", () -> cards2.getChildCount() > 0);
        assertEquals(0, ((ColorDrawable) overlay.getBackground()).getColor());

        // leaving the app and coming back deals fresh cards in place of the old ones
        List<View> old = new ArrayList<>();
        for (int i = 0; i < cards2.getChildCount(); i++) old.add(cards2.getChildAt(i));
        away(a, true);
        back(a);
        // The top card must be a view not in the snapshot, and every snapshotted card must be
        // detached from any parent.
        waitFor("fresh cards", () -> cards2.getChildCount() > 0 && !old.contains(cards2.getChildAt(cards2.getChildCount() - 1)));
        for (View card : old) assertNull(card.getParent());

        // error path: a free account out of game actions gets sub065 and the subscription screen
        for (int i = 0; i < 200 && !backend.actAs(me, "GET", "/user/wink/" + fan + "/true", null).contains("sub065"); i++) { }
        click(cards2, R.id.iv_wink_wink_button);
        // A wink from the UI now hits the same limit and must open PremiumSubDialogFragment in the
        // second overlay layout.
        waitFor("subscription", () -> fragment(a, R.id.activity_avid_base_no_footer_second_layout) instanceof PremiumSubDialogFragment);
        a.findViewById(R.id.iv_sub_dia_cross).performClick();
        idle();
        // then the cards stay, and each action opens the subscription screen again
        String kept = topId(cards2);
        click(cards2, R.id.iv_wink_unwink_button);
        // After the dialog is closed, a pass is refused too: the same profile stays on top and the
        // dialog opens again.
        assertEquals(kept, topId(cards2));
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer_second_layout) instanceof PremiumSubDialogFragment);
    }

    /** Issue 22: a wink game answer with no user list counts as one with no users. */
    @Test
    public void winkGameAnswerWithoutUserList() {
        boolean[] told = {false};
        new com.garlador.aviddev.api.handlers.WinkGameResponseHandler(RuntimeEnvironment.getApplication(), new com.garlador.aviddev.intrface.IWinkResponse() {
            public void onSuccess() { told[0] = true; }
            public void onError(com.garlador.aviddev.api.output.ErrorObject e) {}
            public void usersAdded() {}
        }).onSuccess(com.garlador.aviddev.util.AppUtil.parseJson("{\"users\":null}", com.garlador.aviddev.api.output.BrowseUserResult.UserList.class), 0L);
        assertTrue(told[0]);
    }

    @Test
    public void withoutProfileTheTabAsksToCreateOne() {
        // "I am new": no activated profile; No on the prompt goes back to the tab before
        Activity s = launch();
        s.findViewById(R.id.iamnew_imageview).performClick();
        AvidFragmentBaseActivity guest = next(s, AvidFragmentBaseActivity.class);
        guest.findViewById(R.id.footer_tab_wink).performClick();
        idle();
        assertTrue(fragment(guest, R.id.activity_avid_base_no_footer) instanceof CreateProfileFragment);
        guest.findViewById(R.id.create_profile_no_button).performClick();
        idle();
        assertFalse(fragment(guest, R.id.base_fragment_body_layout) instanceof WinkFragment);
    }

    private static void settle() {
        // Runs main-looper tasks due within the next 400 ms of fake time, so delayed work posted
        // by a card click has run before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static String topId(ViewGroup cards) {
        // The last child is drawn on top, so it is the card the user sees; with no cards,
        // getChildAt gives null and this throws.
        return (String) cards.getChildAt(cards.getChildCount() - 1).getTag();
    }

    private static void click(ViewGroup cards, int button) {
        cards.getChildAt(cards.getChildCount() - 1).findViewById(button).performClick();
        settle();
    }

    private static boolean hasPush(String id, int k) {
        for (BackendServer.Push p : backend.pushesFor(id)) if (p.k == k) return true;
        return false;
    }

    private static String game(String me) {
        // Asks for up to 50 wink game users at the fixed point as this profile and returns the raw
        // body, with checked exceptions wrapped so the call fits in waitFor lambdas.
        try { return backend.actAs(me, "POST", "/user/find/wink/game", "limit=50&lat=" + LAT + "&lng=" + LNG); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    private static String profile(String me, String id) {
        // Raw profile JSON as seen by me, searched as text for the favourite flag.
        try { return backend.actAs(me, "GET", "/user/profile/" + id, null); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Hands the replacement's queued pushes to the app as GCM would, and runs the push service. */
    private static void deliverPushes(String id) {
        // Each queued push becomes GCM-style extras, with k and o as strings, and is broadcast to
        // the app's receiver. After idle, the service intent the receiver started is taken from
        // the shadow and run by hand, because Robolectric only records started services.
        for (BackendServer.Push p : backend.pushesFor(id)) {
            Bundle extras = new Bundle();
            extras.putString("k", String.valueOf(p.k));
            extras.putString("o", p.o);
            GoogleCloudMessaging.deliverForTest(RuntimeEnvironment.getApplication(), extras);
            idle();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        }
    }
}
