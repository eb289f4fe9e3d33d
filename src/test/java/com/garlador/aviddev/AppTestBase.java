package com.garlador.aviddev;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.SplashActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import replacement.backend.BackendServer;
import replacement.pubnub.PubnubServer;

/** Runs the backend and PubNub replacements on loopback and points the app's settings at them. */
@RunWith(RobolectricTestRunner.class)
// The Application is made on first use, after the static block below has set the settings it reads.
@org.robolectric.annotation.experimental.LazyApplication(org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    /**
     * These are static, so every test class in the run shares one server pair.
     */
    protected static BackendServer backend;
    protected static PubnubServer pubnub;

    static {
        if (backend == null) {
            // Port 0 lets each server take a free loopback port.
            backend = BackendServer.start(0);
            pubnub = PubnubServer.start(0);
            // These properties must be set before the Application is created, which is why the
            // application is loaded lazily.
            System.setProperty("aviddev.baseUrl", backend.baseUrl());
            System.setProperty("aviddev.cityUrl", backend.baseUrl() + "/AutoCompleteCity");
            System.setProperty("aviddev.pubnubOrigin", pubnub.origin());
        }
    }

    /** The app keeps its PubNub client and channel state in singletons that live as long as the process: start each test afresh. */
    @org.junit.Before
    public void freshChannels() throws Exception {
        // The host's clock stands still between tests; set it to the wall clock the replacements keep, as a phone's runs.
        long behind = java.time.Instant.now().toEpochMilli() - System.currentTimeMillis();
        // The clock only ever moves forward here; when the host is not behind, it is left as it
        // is.
        if (behind > 0) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(behind));
        // The client inside the singleton is shut down before the field is cleared, so its threads
        // do not deliver into the next test.
        java.lang.reflect.Field pw = com.garlador.aviddev.channel.PubnubWrapper.class.getDeclaredField("pw");
        pw.setAccessible(true);
        if (pw.get(null) != null) {
            java.lang.reflect.Field client = com.garlador.aviddev.channel.PubnubWrapper.class.getDeclaredField("pubnub");
            client.setAccessible(true);
            if (client.get(pw.get(null)) != null) ((com.pubnub.api.Pubnub) client.get(pw.get(null))).shutdown();
        }
        pw.set(null, null);
        // Each entry is a class path under com.garlador.aviddev and a static field name, split at
        // the last dot. For example, "db.dao.RoomService.CURRENT_ROOM_ID" names the field
        // CURRENT_ROOM_ID of db.dao.RoomService. Each field must be a non-final reference, since
        // it is set to null.
        for (String f : new String[] {"channel.ChannelSubscriber.mChannelSubscriber", "channel.MessagePublisher.mMessagePublisher", "db.dao.RoomService.CURRENT_ROOM_ID", "util.PreferenceKeeper.keeper"}) {
            java.lang.reflect.Field s = Class.forName("com.garlador.aviddev." + f.substring(0, f.lastIndexOf('.'))).getDeclaredField(f.substring(f.lastIndexOf('.') + 1));
            s.setAccessible(true);
            s.set(null, null);
        }
        // This is static too, so it would keep the previous test's value.
        AvidFragmentBaseActivity.previousPosition = -1;
    }

    /** A test's late answers and background saves would land in the next test's database: cancel its requests, let its saves end. */
    @org.junit.After
    public void settleBackgroundWork() throws Exception {
        // Without a client no request was ever queued, and no saves are waited on.
        if (com.garlador.aviddev.httpClient.AppRestClient.getClient() == null) return;
        java.lang.reflect.Field queue = com.garlador.aviddev.httpClient.AppRestClient.class.getDeclaredField("queue");
        queue.setAccessible(true);
        ((com.android.volley.RequestQueue) queue.get(com.garlador.aviddev.httpClient.AppRestClient.getClient())).cancelAll(r -> true);
        java.util.concurrent.FutureTask<Void> saved = new java.util.concurrent.FutureTask<>(() -> null);
        // A no-op task on the serial executor finishes only after every AsyncTask queued before
        // it. Waiting on it lets pending saves end. After 30 s the wait throws and the teardown
        // fails.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(saved);
        saved.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    protected static void idle() {
        // This runs only tasks that are already due; it does not move the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while Volley and PubNub threads answer. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall time, since background threads answer in real time. The condition
        // is checked after each idle, and the sleep gives those threads time to run.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    protected static Fragment fragment(Activity a, int containerId) {
        return a.getFragmentManager().findFragmentById(containerId);
    }

    protected static SplashActivity launch() {
        // setup takes the activity through create, start and resume.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return splash;
    }

    /** Builds the activity that the given one started, as the system would. */
    protected static <A extends Activity> A next(Activity from, Class<A> type) {
        // A screen can start after a background answer arrives, so the start is waited for.
        // getNextStartedActivity consumes the intent, so the next call sees a later start.
        waitFor(type.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        A a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /** Signs in through "I have an account" with the code the replacement texted. */
    protected static AvidFragmentBaseActivity signIn(String phone) {
        SplashActivity s = launch();
        s.findViewById(R.id.layout_splash_option_footer_text).performClick();
        idle();
        ((android.widget.EditText) s.findViewById(R.id.layout_create_new_profile_mobile_number_editText)).setText(phone);
        s.findViewById(R.id.layout_mobile_verification_yes_button).performClick();
        // The verification field appears only after the server has answered the number.
        waitFor("verification screen", () -> s.findViewById(R.id.layout_create_ac_verification_code_editText) != null);
        ((android.widget.EditText) s.findViewById(R.id.layout_create_ac_verification_code_editText)).setText(backend.lastCode(phone));
        s.findViewById(R.id.layout_create_ac_verification_yes_button).performClick();
        return next(s, AvidFragmentBaseActivity.class);
    }

    /** The activity leaves the screen: paused, and stopped unless only covered. */
    protected static void away(Activity a, boolean stop) {
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
        if (stop) org.robolectric.util.ReflectionHelpers.callInstanceMethod(a, "performStop",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false), org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "away"));
    }

    /** The activity comes back to the screen (restarted first if it was stopped). */
    protected static void back(Activity a) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(a, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false), org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "back"));
        idle();
    }

    /** In the open camera sheet: puts a new photo in the gallery and picks it. */
    protected static void pickFromGallery(Activity a) throws Exception {
        // External storage is mounted so the media provider gives the row a file path.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.content.ContentValues inGallery = new android.content.ContentValues();
        inGallery.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        inGallery.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
        android.net.Uri picked = a.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inGallery);
        // The DATA column holds the path given to the new row. Nothing is written there yet, so
        // the file is created below.
        android.database.Cursor row = a.getContentResolver().query(picked, new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        java.io.File photo = new java.io.File(row.getString(0));
        row.close();
        // The gallery directory may not exist yet.
        photo.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            // A 60x40 PNG is a real image that the app's decoding can read.
            android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.tv_chat_message_camera_device_lib).performClick();
        // The click starts the picker. Its intent is answered with RESULT_OK and the new row's
        // uri, as if the user had chosen that photo.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }
}
