/*
 * Drives the launcher's splash screen through each way of getting signed in or signed out, against
 * a backend that each test seeds first: phone number with a texted code, claim code, relaunch with
 * a stored profile, an expired session cookie and a session-expiry push. Tests click through
 * fragments in R.id.activity_spalsh_fragment_layout and finish by checking PreferenceKeeper, the
 * friend table behind UserDao and ChannelSubscriber. signInWithFavourite and assertSignedOut work
 * as a pair: the first stores a favourite so the second can show that signing out cleared the
 * database as well as preferences. Typing and toast waiting come from StartJobsTest.
 */
package com.garlador.aviddev;

import static com.garlador.aviddev.StartJobsTest.refusal;
import static com.garlador.aviddev.StartJobsTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.gcm.GcmIntentService;
import com.garlador.aviddev.subfragment.ClaimCodeFragment;
import com.garlador.aviddev.subfragment.MobileVerificationFragment;
import com.garlador.aviddev.subfragment.SplashOptionFragment;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacement.backend.BackendServer;

/** I have an account, claim code, relaunch and session expiry, from the launcher. */
public class StartJobsSignInTest extends AppTestBase {

    @Test
    public void haveAccountSignsInAndAWrongCodeStays() {
        String phone = "+14155550904";
        backend.seedProfile("Hanna", phone, 37.77, -122.41);
        SplashActivity s = launch();
        s.findViewById(R.id.layout_splash_option_footer_text).performClick();
        idle();
        type(s, R.id.layout_create_new_profile_mobile_number_editText, phone);
        s.findViewById(R.id.layout_mobile_verification_yes_button).performClick();
        waitFor("code screen", () -> fragment(s, R.id.activity_spalsh_fragment_layout) instanceof MobileVerificationFragment);
        String code = backend.lastCode(phone);
        // The wrong code is chosen so it can never equal the real one: if the backend sent
        // "000000" the test types "111111", otherwise "000000".
        type(s, R.id.layout_create_ac_verification_code_editText, code.equals("000000") ? "111111" : "000000");
        // refusal clicks and waits for a toast, so a non-null result together with the next check
        // shows the code was rejected and the screen did not move on.
        assertNotNull(refusal(s, R.id.layout_create_ac_verification_yes_button));
        assertTrue(fragment(s, R.id.activity_spalsh_fragment_layout) instanceof MobileVerificationFragment);
        type(s, R.id.layout_create_ac_verification_code_editText, code);
        s.findViewById(R.id.layout_create_ac_verification_yes_button).performClick();
        // Only the correct code leads to the main screen; the stored profile name then proves the
        // seeded account was the one signed in.
        AvidFragmentBaseActivity m = next(s, AvidFragmentBaseActivity.class);
        assertEquals("Hanna", PreferenceKeeper.getProfile().getName());
        assertTrue(m.findViewById(R.id.footer_tab_profile).isShown());
    }

    @Test
    public void claimCodeSignsInAndAnUnknownCodeIsRefused() {
        // No phone is given, so this profile can be reached only through the claim code seeded
        // next.
        String id = backend.seedProfile("Carl", null, 37.77, -122.41);
        backend.seedClaimCode("J9CLAIM", id);
        SplashActivity s = launch();
        s.findViewById(R.id.layout_splash_option_footer_text).performClick();
        idle();
        s.findViewById(R.id.layout_mobile_verification_footer_text).performClick();
        idle();
        assertTrue(fragment(s, R.id.activity_spalsh_fragment_layout) instanceof ClaimCodeFragment);
        // The claim-code screen reads the code from the same field id the phone screen uses for
        // the number.
        type(s, R.id.layout_create_new_profile_mobile_number_editText, "J9UNKNOWN");
        assertEquals(s.getString(R.string.invalid_claim_code_text), refusal(s, R.id.layout_mobile_verification_yes_button));
        type(s, R.id.layout_create_new_profile_mobile_number_editText, "J9CLAIM");
        s.findViewById(R.id.layout_mobile_verification_yes_button).performClick();
        next(s, AvidFragmentBaseActivity.class);
        assertEquals(id, PreferenceKeeper.getProfileId());
        assertTrue(PreferenceKeeper.isProfileActivate());
    }

    @Test
    public void relaunchSyncsTheStoredProfileAndStartsPubnub() throws Exception {
        String id = backend.seedProfile("Rita", "+14155550905", 37.77, -122.41);
        signIn("+14155550905");
        Application app = RuntimeEnvironment.getApplication();
        // Resetting after signIn means the subscription check at the end reflects what the
        // relaunch does, not the earlier sign-in.
        ChannelSubscriber.getInstance(app).resetPubnub();
        // The name is changed on the server behind the app's back, so "Rita B" can only reach
        // PreferenceKeeper through the relaunch's sync.
        backend.actAs(id, "POST", "/me/profile/edit", "name=Rita%20B");
        SplashActivity s = launch();
        // With a stored profile the splash shows no choice fragment and goes straight on to the
        // main screen.
        assertNull(fragment(s, R.id.activity_spalsh_fragment_layout));
        next(s, AvidFragmentBaseActivity.class);
        assertEquals("Rita B", PreferenceKeeper.getProfile().getName());
        assertTrue(ChannelSubscriber.getInstance(app).isChannelSubscribed(id));
    }

    /** Signs in a profile that has a favourite (stored in the database by the sync). */
    private static String signInWithFavourite(String phone, String[] fav) throws Exception {
        // fav is an out-parameter: the method returns the signed-in id and leaves the favourite's
        // id in fav[0].
        String id = backend.seedProfile("Sam", phone, 37.77, -122.41);
        fav[0] = backend.seedProfile("Fay", null, 37.77, -122.41);
        backend.actAs(id, "GET", "/user/fav/" + fav[0] + "/1", null);
        signIn(phone);
        // Proves the favourite reached the database, so the later null check in assertSignedOut
        // means it was removed rather than never stored.
        assertNotNull(UserDao.getFriendProfile(RuntimeEnvironment.getApplication(), fav[0]));
        return id;
    }

    /**
     * Sign-out counts only when all four hold: not active, no profile id, favourite gone from the
     * database and the user's channel unsubscribed.
     */
    private static void assertSignedOut(String id, String fav) {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(PreferenceKeeper.isProfileActivate());
        assertNull(PreferenceKeeper.getProfileId());
        assertNull(UserDao.getFriendProfile(app, fav));
        assertFalse(ChannelSubscriber.getInstance(app).isChannelSubscribed(id));
    }

    @Test
    public void anExpiredSessionAnswerReturnsToTheChoices() throws Exception {
        String[] fav = new String[1];
        String id = signInWithFavourite("+14155550906", fav);
        // Replacing the session cookie makes the next request on launch come back as expired,
        // which must clear the session and show the choices.
        PreferenceKeeper.saveCookie("sid=expired");
        SplashActivity s = launch();
        waitFor("choices", () -> fragment(s, R.id.activity_spalsh_fragment_layout) instanceof SplashOptionFragment);
        assertSignedOut(id, fav[0]);
    }

    @Test
    public void theSessionExpirePushReturnsToTheChoices() throws Exception {
        String[] fav = new String[1];
        String id = signInWithFavourite("+14155550907", fav);
        // Deactivating on the server records a push for the user; its k and o fields are copied
        // into the extras the phone would receive.
        backend.actAs(id, "GET", "/me/deactivate", null);
        BackendServer.Push push = backend.pushesFor(id).get(0);
        Bundle extras = new Bundle();
        extras.putString("k", String.valueOf(push.k));
        extras.putString("o", push.o);
        Application app = RuntimeEnvironment.getApplication();
        GoogleCloudMessaging.deliverForTest(app, extras);
        idle();
        // Robolectric only records started services, so the service is built and its
        // onStartCommand called by hand with that same intent.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, service).create().get().onStartCommand(service, 0, 1);
        waitFor("splash started", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertSignedOut(id, fav[0]);
        // The activity the service started is built from its recorded intent, to check that it
        // opens on the choices.
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(fragment(s, R.id.activity_spalsh_fragment_layout) instanceof SplashOptionFragment);
    }
}
