/*
 * Sends requests built by AppRequestBuilder through AppRestClient to the test backend and checks
 * what comes back. Reply records whatever reaches its callbacks. send builds a request around a
 * fresh Reply, sends it and waits until a result or an error has arrived. The tests cover phone
 * sign-up with a session cookie, a multipart image upload, typed results with server time, an
 * echoed contact email, and an expired-session error that logs the user out to the splash screen.
 */
package com.garlador.aviddev.httpClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garlador.aviddev.AppTestBase;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.ProfileSyncOutput;
import com.garlador.aviddev.api.output.RegisterOutput;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.util.PreferenceKeeper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Function;

public class NetworkLayerTest extends AppTestBase {

    /** A listener that keeps what reached it. */
    static class Reply<T> extends AppResponseListener<T> {
        /**
         * These fields stay null until the matching callback runs, and send polls them to learn
         * that the request has finished.
         */
        T result;
        Long serverTime;
        ErrorObject error;

        Reply(Class<T> type) {
            super(type, RuntimeEnvironment.getApplication());
        }

        @Override
        public void onSuccess(T result, Long serverTime) {
            this.result = result;
            this.serverTime = serverTime;
        }

        @Override
        public void onError(ErrorObject error) {
            this.error = error;
        }
    }

    private static <T> Reply<T> send(Class<T> type, Function<Reply<T>, AppHttpRequest> build) {
        Reply<T> reply = new Reply<>(type);
        AppHttpRequest request = build.apply(reply);
        AppRestClient.getClient().sendRequest(request, "test");
        waitFor(request.getUrl(), () -> reply.result != null || reply.error != null);
        return reply;
    }

    @Test
    public void signUpWithUploadKeepsSessionAndTypesResults() throws Exception {
        // Gives a fresh number per run; for example, a remainder of 123 gives 1000123 and so
        // +14151000123.
        String phone = "+1415" + (System.nanoTime() % 9000000 + 1000000);
        Reply<String> added = send(String.class, l -> AppRequestBuilder.addPhone(phone, l));
        assertEquals(phone, added.result);
        // The first call must already leave an sid session cookie.
        assertTrue(PreferenceKeeper.getCookie().startsWith("sid="));
        send(String.class, l -> AppRequestBuilder.verifyPhone(phone, backend.lastCode(phone), l));

        // Multipart path: the verified session must ride along, and the file part must arrive.
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        // Seven bytes that are compared byte for byte after the server stores and serves them.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(pic.toPath(), bytes);
        Reply<RegisterOutput> reg = send(RegisterOutput.class,
                l -> AppRequestBuilder.registerMeWithImage(pic.getPath(), "Zoë Lee", null, 0, 0, 0, 0, l));
        assertNull(reg.error);
        assertNotNull(reg.result.getPk().getSub());
        // Server time must be within a minute of the local clock, which holds only if it is in
        // epoch milliseconds.
        assertTrue("server time in epoch ms", Math.abs(reg.serverTime - System.currentTimeMillis()) < 60000);
        Profile me = reg.result.getProfile();
        try (InputStream in = new URL(me.getPrimaryMedia().getDefaultUrl()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // The session cookie from sign-up makes the server answer with this user's own profile.
        Reply<ProfileSyncOutput> sync = send(ProfileSyncOutput.class, l -> AppRequestBuilder.profileSync(null, l));
        assertEquals(me.get_id(), sync.result.getUserData().getProfile().get_id());
        assertEquals("Zoë Lee", sync.result.getUserData().getProfile().getName());
    }

    /** Issue 22: the email given to addContact reaches the server. */
    @Test
    public void addContactSendsTheEmail() {
        assertEquals("ann@example.com", send(String.class, l -> AppRequestBuilder.addContact(null, "ann@example.com", l)).result);
    }

    @Test
    public void expiredSessionLogsOutToSplash() {
        Application app = RuntimeEnvironment.getApplication();
        // Only an id is saved locally, taken from a seeded profile.
        Profile p = new Profile();
        p.set_id(backend.seedProfile("Gone", null, 37.77, -122.42));
        PreferenceKeeper.saveProfile(p);

        Reply<Profile> r = send(Profile.class, l -> AppRequestBuilder.getUserProfile(p.get_id(), l));
        // The request fails with sinv0123, and the layer must then clear the saved profile id and
        // start SplashActivity.
        assertEquals("sinv0123", r.error.getErrorCode());
        assertNull(PreferenceKeeper.getProfileId());
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    }
}
