package com.garlador.aviddev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.AvidMediaApplication;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.subfragment.CreateAccPopUpFragment;
import com.garlador.aviddev.subfragment.CreateAccountFragment;
import com.garlador.aviddev.subfragment.CreateAccountVerificationFragment;
import com.garlador.aviddev.subfragment.CreateProfileFragment;
import com.garlador.aviddev.subfragment.PopUpVerificationFragment;
import com.garlador.aviddev.subfragment.SplashOptionFragment;
import com.garlador.aviddev.util.PreferenceKeeper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import eu.janmuller.android.simplecropimage.CropImage;

/** Launch, create an account, and "I am new", from the launcher. */
@Config(shadows = PhoneBackPress.class)
public class StartJobsTest extends AppTestBase {

    /**
     * Sets the text directly, with no key events; an id that is not an EditText fails with a
     * ClassCastException.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the button and waits for a toast; returns its text. */
    static String refusal(Activity a, int button) {
        // Clearing earlier toasts makes the wait match only a toast raised by this click; a
        // leftover one would otherwise end the wait at once.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** In the open camera sheet: picks a photo from the gallery and lets CropImage crop it. */
    static void pickPhoto(Activity a) throws Exception {
        pickFromGallery(a);
        // The photo picked from the gallery is sent on to CropImage; that start request is taken
        // here and fed to a CropImage that is only created.
        Intent toCrop = shadowOf(a).getNextStartedActivity();
        CropImage crop = Robolectric.buildActivity(CropImage.class, toCrop).create().get();
        // Hands CropImage's result back to the caller as the phone would, and idle lets the
        // caller's result handler finish.
        shadowOf(a).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    @Test
    public void launchShowsTheThreeChoices() {
        // The application singleton and the REST client have to exist before any screen is
        // launched.
        assertSame(RuntimeEnvironment.getApplication(), AvidMediaApplication.get());
        assertNotNull(AppRestClient.getClient());
        SplashActivity s = launch();
        assertTrue(fragment(s, R.id.activity_spalsh_fragment_layout) instanceof SplashOptionFragment);
        for (int id : new int[]{R.id.createanac_imageview, R.id.iamnew_imageview, R.id.layout_splash_option_footer_text})
            assertTrue(s.findViewById(id).isShown());
    }

    @Test
    public void createAccountRegistersWithPhotoAndCode() throws Exception {
        SplashActivity s = launch();
        s.findViewById(R.id.createanac_imageview).performClick();
        idle();
        assertTrue(fragment(s, R.id.activity_spalsh_fragment_layout) instanceof CreateAccountFragment);
        s.findViewById(R.id.layout_create_new_profile_cam_imageView).performClick();
        idle();
        pickPhoto(s);
        s.findViewById(R.id.layout_create_new_profile_country_imageview).performClick();
        idle();
        ListView countries = (ListView) s.findViewById(R.id.country_selector_list);
        // Rows are built through the adapter rather than scrolled to; the row labelled "United
        // Kingdom (44)" is clicked, and if none matches nothing is clicked and the "+44" check
        // fails.
        for (int i = 0; i < countries.getCount(); i++) {
            android.view.View row = countries.getAdapter().getView(i, null, countries);
            if (((TextView) row.findViewById(R.id.country_name)).getText().toString().equals("United Kingdom (44)"))
                countries.performItemClick(row, i, i);
        }
        idle();
        assertEquals("+44", text(s, R.id.layout_create_new_profile_mobile_number_editText));
        String phone = "+44 7700-900902";
        type(s, R.id.layout_create_new_profile_mobile_number_editText, phone);
        // With a phone typed but no name yet, the first refusal is the
        // msg_create_account_image_or_video toast.
        assertEquals(s.getString(R.string.msg_create_account_image_or_video), refusal(s, R.id.layout_create_new_profile_yes_button));
        type(s, R.id.layout_create_new_profile_un_editText, "Dora");
        // "+44 77" is too short a number and is refused with the mobile-number message.
        type(s, R.id.layout_create_new_profile_mobile_number_editText, "+44 77");
        assertEquals(s.getString(R.string.msg_create_account_mobile_number), refusal(s, R.id.layout_create_new_profile_yes_button));
        type(s, R.id.layout_create_new_profile_mobile_number_editText, phone);
        s.findViewById(R.id.layout_create_new_profile_yes_button).performClick();
        waitFor("code screen", () -> fragment(s, R.id.activity_spalsh_fragment_layout) instanceof CreateAccountVerificationFragment);
        // the code screen's arguments survive being parcelled, as when the process is restored
        Parcel saved = Parcel.obtain();
        saved.writeBundle(fragment(s, R.id.activity_spalsh_fragment_layout).getArguments());
        saved.setDataPosition(0);
        // The activity's class loader is passed so the app's Parcelable under
        // "verifyCreateAccount" can be read back.
        assertNotNull(saved.readBundle(s.getClassLoader()).getParcelable("verifyCreateAccount"));
        // Going back from the code screen must keep the typed name and number, so a second submit
        // can go through without retyping.
        s.findViewById(R.id.wrong_password_customtextview).performClick();
        idle();
        assertEquals("Dora", text(s, R.id.layout_create_new_profile_un_editText));
        assertEquals(phone, text(s, R.id.layout_create_new_profile_mobile_number_editText));
        s.findViewById(R.id.layout_create_new_profile_yes_button).performClick();
        waitFor("code screen", () -> fragment(s, R.id.activity_spalsh_fragment_layout) instanceof CreateAccountVerificationFragment);
        // The code is looked up under "+447700900902": the typed "+44 7700-900902" loses its space
        // and dash, the same form checked on the saved profile.
        type(s, R.id.layout_create_ac_verification_code_editText, backend.lastCode("+447700900902"));
        s.findViewById(R.id.layout_create_ac_verification_yes_button).performClick();
        next(s, AvidFragmentBaseActivity.class);
        assertEquals("Dora", PreferenceKeeper.getProfile().getName());
        assertEquals("+447700900902", PreferenceKeeper.getProfile().getPhone());
        assertNotNull(PreferenceKeeper.getProfile().getPrimaryMedia());
        assertTrue(PreferenceKeeper.isProfileActivate());
    }

    @Test
    public void iAmNewMakesAProfileAndThePopUpAddsThePhone() throws Exception {
        SplashActivity s = launch();
        s.findViewById(R.id.iamnew_imageview).performClick();
        AvidFragmentBaseActivity m = next(s, AvidFragmentBaseActivity.class);
        assertFalse(PreferenceKeeper.isProfileActivate());
        m.findViewById(R.id.footer_tab_chat).performClick();
        idle();
        assertTrue(fragment(m, R.id.activity_avid_base_no_footer) instanceof CreateProfileFragment);
        // Creating the profile without a photo is refused with the same message as account
        // creation.
        assertEquals(m.getString(R.string.msg_create_account_image_or_video), refusal(m, R.id.create_profile_yes_button));
        m.findViewById(R.id.create_profile_cam_imageview).performClick();
        idle();
        pickPhoto(m);
        type(m, R.id.create_profile_name_edittext, "Nell");
        m.findViewById(R.id.create_profile_yes_button).performClick();
        waitFor("pop-up", () -> fragment(m, R.id.activity_avid_base_no_footer) instanceof CreateAccPopUpFragment);
        // The profile is active once created, before any phone is added through the pop-up.
        assertTrue(PreferenceKeeper.isProfileActivate());
        type(m, R.id.layout_create_new_profile_mobile_number_editText, "+14155550903");
        m.findViewById(R.id.layout_create_new_profile_yes_button).performClick();
        waitFor("code screen", () -> fragment(m, R.id.activity_avid_base_no_footer) instanceof PopUpVerificationFragment);
        type(m, R.id.layout_create_ac_verification_code_editText, backend.lastCode("+14155550903"));
        m.findViewById(R.id.layout_create_ac_verification_yes_button).performClick();
        // An accepted code closes the pop-up, leaving the container empty.
        waitFor("pop-up closed", () -> fragment(m, R.id.activity_avid_base_no_footer) == null);
        assertEquals("+14155550903", PreferenceKeeper.getProfile().getPhone());
        assertEquals("Nell", PreferenceKeeper.getProfile().getName());
    }

    @Test
    public void galleryPhotoForANewAccountLeftAsItWas() throws Exception {
        SplashActivity s = launch();
        s.findViewById(R.id.createanac_imageview).performClick();
        idle();
        s.findViewById(R.id.layout_create_new_profile_cam_imageView).performClick();
        idle();
        // A "media" content provider and mounted external storage let the gallery pick resolve to
        // a real file.
        Robolectric.setupContentProvider(ChatMediaJobsTest.Gallery.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = ChatMediaJobsTest.file("mine.png", ChatMediaJobsTest.png());
        s.findViewById(R.id.tv_chat_message_camera_device_lib).performClick();
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK, ChatMediaJobsTest.Gallery.pick(photo.getPath()));
        idle();
        assertEquals(CropImage.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // The crop is started, yet the picked file's bytes are unchanged.
        assertArrayEquals(ChatMediaJobsTest.png(), java.nio.file.Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void popUpForAProfileWithoutPhoto() throws Exception {
        backend.seedProfile("Ona", "+14155550904", 40.0, -74.0);
        AvidFragmentBaseActivity m = signIn("+14155550904");
        com.garlador.aviddev.db.model.Profile me = PreferenceKeeper.getProfile();
        // Dropping the primary media from the saved profile sets up a profile without a photo
        // before the pop-up is opened.
        me.setPrimaryMedia(null);
        PreferenceKeeper.saveProfile(me);
        m.showCreateAccountPopUp();
        idle();
        assertTrue(fragment(m, R.id.activity_avid_base_no_footer) instanceof CreateAccPopUpFragment);
        // The pop-up is filled in with the name already on the profile.
        assertEquals("Ona", text(m, R.id.layout_create_new_profile_un_editText));
    }

    @Test
    public void exitQuestionClosedWhenTheMainScreenIsRecreated() throws Exception {
        backend.seedProfile("Ola", "+14155550905", 40.0, -74.0);
        signIn("+14155550905");
        org.robolectric.android.controller.ActivityController<AvidFragmentBaseActivity> main = Robolectric.buildActivity(AvidFragmentBaseActivity.class).setup();
        idle();
        // Back on the main screen raises the exit question as a fragment tagged "exit".
        main.get().onBackPressed();
        idle();
        assertNotNull(main.get().getFragmentManager().findFragmentByTag("exit"));
        // Recreated, as on a configuration change: the question no longer answers to the screen that is gone.
        main.recreate();
        idle();
        assertNull(main.get().getFragmentManager().findFragmentByTag("exit"));
    }

    @Test
    public void loaderOfTheMainScreenIsBuiltForItOnceTheSplashHasClosed() throws Exception {
        // Clearing the static loader means the one returned below must have been built after
        // sign-in, so its context has to be the main screen.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.garlador.aviddev.view.CustomLoaderView.class, "customLoaderView", null);
        backend.seedProfile("Loaded", "+15550100031", 40.0, -74.0);
        AvidFragmentBaseActivity a = signIn("+15550100031");
        a.showProgressBarApiBase("loader");
        assertSame(a, com.garlador.aviddev.view.CustomLoaderView.getInstance(a).getContext());
    }
}
