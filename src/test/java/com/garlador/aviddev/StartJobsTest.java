package com.garlador.aviddev;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.AvidMediaApplication;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.subfragment.ClaimCodeFragment;
import com.garlador.aviddev.subfragment.MobileVerificationFragment;
import com.garlador.aviddev.subfragment.SplashOptionFragment;
import com.garlador.aviddev.util.PreferenceKeeper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-in and claim code, from the launcher. */
public class StartJobsTest extends AppTestBase {

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void launchShowsTheThreeChoices() {
        assertSame(RuntimeEnvironment.getApplication(), AvidMediaApplication.get());
        assertNotNull(AppRestClient.getClient());
        SplashActivity s = launch();
        assertTrue(fragment(s, R.id.activity_spalsh_fragment_layout) instanceof SplashOptionFragment);
        for (int id : new int[]{R.id.createanac_imageview, R.id.iamnew_imageview, R.id.layout_splash_option_footer_text})
            assertTrue(s.findViewById(id).isShown());
    }

    @Test
    public void haveAccountSignsInAndWrongCodeStays() {
        String phone = "+14155550901";
        backend.seedProfile("Hanna", phone, 37.77, -122.41);
        SplashActivity s = launch();
        s.findViewById(R.id.layout_splash_option_footer_text).performClick();
        idle();
        type(s, R.id.layout_create_new_profile_mobile_number_editText, phone);
        s.findViewById(R.id.layout_mobile_verification_yes_button).performClick();
        for (int i = 0; i < 40; i++) { idle(); try { Thread.sleep(100); } catch (Exception e) {} }
        System.out.println("DBG toast=" + ShadowToast.getTextOfLatestToast() + " frag=" + fragment(s, R.id.activity_spalsh_fragment_layout) + " code=" + backend.lastCode(phone));
        waitFor("code screen", () -> fragment(s, R.id.activity_spalsh_fragment_layout) instanceof MobileVerificationFragment);
        String code = backend.lastCode(phone);
        type(s, R.id.layout_create_ac_verification_code_editText, code.equals("0000") ? "1111" : "0000");
        s.findViewById(R.id.layout_create_ac_verification_yes_button).performClick();
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null);
        assertTrue(fragment(s, R.id.activity_spalsh_fragment_layout) instanceof MobileVerificationFragment);
        type(s, R.id.layout_create_ac_verification_code_editText, code);
        s.findViewById(R.id.layout_create_ac_verification_yes_button).performClick();
        AvidFragmentBaseActivity m = next(s, AvidFragmentBaseActivity.class);
        assertEquals("Hanna", PreferenceKeeper.getProfile().getName());
        assertNotNull(m.findViewById(R.id.footer_tab_map));
    }

    @Test
    public void claimCodeSignsInAndUnknownIsRefused() {
        String id = backend.seedProfile("Carl", null, 37.77, -122.41);
        backend.seedClaimCode("J9CLAIM", id);
        SplashActivity s = launch();
        s.findViewById(R.id.layout_splash_option_footer_text).performClick();
        idle();
        s.findViewById(R.id.layout_mobile_verification_footer_text).performClick();
        idle();
        assertTrue(fragment(s, R.id.activity_spalsh_fragment_layout) instanceof ClaimCodeFragment);
        type(s, R.id.layout_create_new_profile_mobile_number_editText, "J9NOPE");
        s.findViewById(R.id.layout_mobile_verification_yes_button).performClick();
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(s.getString(R.string.invalid_claim_code_text), ShadowToast.getTextOfLatestToast());
        type(s, R.id.layout_create_new_profile_mobile_number_editText, "J9CLAIM");
        s.findViewById(R.id.layout_mobile_verification_yes_button).performClick();
        next(s, AvidFragmentBaseActivity.class);
        assertEquals(id, PreferenceKeeper.getProfileId());
    }
}
