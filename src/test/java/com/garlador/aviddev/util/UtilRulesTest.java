/*
 * Enclosed runs each nested class as its own test class. Plain holds pure checks of distance,
 * phone validation and dialling codes. OnAndroid runs on AppTestBase for checks that need the
 * app's clock, preferences, views or audio recording. The time checks tie AppUtil's conversions to
 * their callers' units: PubNub time tokens, server epoch milliseconds and stored browse times. The
 * recording checks feed fake audio through ShadowAudioRecord and read the written file back field
 * by field.
 */
package com.garlador.aviddev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.garlador.aviddev.AppTestBase;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.subfragment.AudioRecordFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(Enclosed.class)
public class UtilRulesTest {

    public static class Plain {
        @Test
        public void distanceIsGreatCircleKilometres() {
            // Paris to London, and one degree of longitude across the date line.
            assertEquals(343.5, AppUtil.getDistance(48.8566, 2.3522, 51.5074, -0.1278, true), 0.5);
            // The two longitudes are one degree apart across the date line, about 6371 × π / 180 ≈
            // 111.2 km at the equator, so the short way round must be taken.
            assertEquals(111.2, AppUtil.getDistance(0.0, 179.5, 0.0, -179.5, true), 0.1);
            // MapUserFragmentHelper unboxes the result: an unknown position gives 0, not null.
            assertEquals(0.0, AppUtil.getDistance(null, 2.0, 51.0, 0.0, true), 0.0);
        }

        @Test
        public void mobileNumberIsPlusAndE164Digits() {
            // The rules shown are a leading plus, a first digit from 1 to 9, digits only, and at
            // most 15 digits, so the 16-digit case fails while 7 digits pass.
            assertTrue(Validator.isValidMobileNumber("+14155557777"));
            assertTrue(Validator.isValidMobileNumber("+6834002"));
            assertFalse(Validator.isValidMobileNumber("+1"));
            assertFalse(Validator.isValidMobileNumber("14155557777"));
            assertFalse(Validator.isValidMobileNumber("+0415555777"));
            assertFalse(Validator.isValidMobileNumber("+1415555777x"));
            assertFalse(Validator.isValidMobileNumber("+1234567890123456"));
        }

        @Test
        public void sharedDiallingCodeShowsTheCountryThatOwnsIt() {
            // Several countries share the codes 1, 39 and 61, and each code must map to the flag
            // of the country it belongs to.
            java.util.Map<String, String> flags = new CountryCodeMap().getFlagCodeMap();
            assertEquals("au", flags.get("61"));
            assertEquals("it", flags.get("39"));
            assertEquals("us", flags.get("1"));
        }
    }

    public static class OnAndroid extends AppTestBase {

        @After
        public void clearSource() {
            // The audio source is static shadow state, so it is cleared after each test.
            ShadowAudioRecord.clearSource();
        }

        @Test
        public void timeRulesMatchTheirCallersUnits() {
            // As PubnubWrapper does with the time token PubNub answers.
            long t0 = pubnub.publish("clock", "1");
            // Time tokens count 100-nanosecond units, so elapsed milliseconds times 10000 share
            // their scale, and the difference stored here lines getCurrentTime(true) up with the
            // token just published.
            AppUtil.setDiff(SystemClock.elapsedRealtime() * 10000 - t0);
            long stamped = AppUtil.getCurrentTime(true);
            assertTrue(stamped >= t0 && stamped < pubnub.publish("clock", "2"));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            // Five seconds of fake clock are 5000 ms × 10000 = 50,000,000 token units.
            assertEquals(stamped + 5000 * 10000L, AppUtil.getCurrentTime(true));
            // Chat labels divide tokens by 10000 to get wall-clock ms.
            assertEquals(AppUtil.getCurrentTime(false), AppUtil.getCurrentTime(true) / 10000, 60000);

            // Wink cooldown runs on the server's epoch ms, as AppResponseListener hands it on.
            long now = System.currentTimeMillis();
            // No time and 0 count as expired; a wink 60 s old does not, but one older than
            // WINK_COOLDOWN by 1 ms does.
            assertTrue(AppUtil.isLastWinkedTimeExpired(null));
            assertTrue(AppUtil.isLastWinkedTimeExpired(0L));
            assertFalse(AppUtil.isLastWinkedTimeExpired(now - 60000));
            assertTrue(AppUtil.isLastWinkedTimeExpired(now - AppUtil.WINK_COOLDOWN - 1));

            // The browse handlers store getCurrentTime(false).
            assertTrue(AppUtil.isBrowseTimeExpired());
            PreferenceKeeper.setBrowseTime(AppUtil.getCurrentTime(false));
            assertFalse(AppUtil.isBrowseTimeExpired());

            // With no saved expiry the subscription counts as expired, and an expiry 60 s ahead
            // makes it active.
            assertTrue(AppUtil.isSubscriptionExpired());
            Profile p = new Profile();
            p.setExpires(now + 60000);
            PreferenceKeeper.saveProfile(p);
            assertFalse(AppUtil.isSubscriptionExpired());
        }

        @Test
        public void typedPhoneFiltersToAValidNumber() {
            EditText field = new EditText(RuntimeEnvironment.getApplication());
            field.setFilters(AppUtil.getEdittextFilters());
            // The filters must drop the parentheses while typing, because the cleanup below
            // removes only dashes and spaces.
            field.setText("+44 (20) 7946-0958");
            // As HaveAccountFragment.getCorrectNumber cleans it.
            String number = field.getText().toString().replaceAll("\\-+", "").replaceAll("\\s+", "");
            assertEquals("+442079460958", number);
            assertTrue(Validator.isValidMobileNumber(number));
        }

        @Test
        public void wavHeaderMatchesRecordedData() throws Exception {
            final int[] given = {0};
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                    // The fake source hands out 8820 bytes in all and then 0 per read, with byte n
                    // set to n cast to a byte, so the file's data can be checked by position.
                    int n = Math.min(size, 8820 - given[0]);
                    for (int i = 0; i < n; i++) b[off + i] = (byte) (given[0] + i);
                    given[0] += n;
                    return n;
                }
            });
            WavAudioFormat wav = new WavAudioFormat(null);
            wav.startRecording();
            waitFor("0.1 s of audio", () -> given[0] == 8820);
            wav.stopRecording();
            wav.stopRecording();
            String path = wav.getCurrentOutputFilepath();
            assertEquals("wav", path.split("[.]")[1]);
            byte[] f = Files.readAllBytes(Paths.get(path));
            // 8820 bytes are 0.1 s of 16-bit mono at 44100 Hz (88200 bytes per second), placed
            // behind the 44-byte header.
            assertEquals(44 + 8820, f.length);
            ByteBuffer h = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(f, 0, 4, "US-ASCII"));
            assertEquals(f.length - 8, h.getInt(4));
            assertEquals("WAVEfmt ", new String(f, 8, 8, "US-ASCII"));
            // Format chunk: size 16, PCM tag 1, one channel, 44100 Hz, byte rate 44100 × 1 × 2 =
            // 88200, block align 2, 16 bits.
            assertEquals(16, h.getInt(16));
            assertEquals(1, h.getShort(20));
            assertEquals(1, h.getShort(22));
            assertEquals(44100, h.getInt(24));
            assertEquals(88200, h.getInt(28));
            assertEquals(2, h.getShort(32));
            assertEquals(16, h.getShort(34));
            assertEquals("data", new String(f, 36, 4, "US-ASCII"));
            assertEquals(8820, h.getInt(40));
            for (int i = 0; i < 8820; i++) assertEquals((byte) i, f[44 + i]);
        }

        @Test
        public void takeStopsAtLengthLimitAndTellsOwnerOnUiThread() throws Exception {
            final WavAudioFormat[] wav = new WavAudioFormat[1];
            final boolean[] told = {false};
            // The owner's callback must run on the main thread, and it stops the recording itself.
            wav[0] = new WavAudioFormat(new AudioRecordFragment(null) {
                @Override
                public void maxLengthReached() {
                    assertEquals(Looper.getMainLooper(), Looper.myLooper());
                    wav[0].stopRecording();
                    told[0] = true;
                }
            });
            wav[0].startRecording();
            waitFor("length limit", () -> told[0]);
            try (RandomAccessFile f = new RandomAccessFile(wav[0].getCurrentOutputFilepath(), "r")) {
                // The limit is 30 s, which is 30 × 88200 = 2,646,000 data bytes plus the header;
                // RandomAccessFile reads big-endian, so reverseBytes recovers the little-endian
                // size field.
                assertEquals(44 + 30 * 88200, f.length());
                f.seek(40);
                assertEquals(30 * 88200, Integer.reverseBytes(f.readInt()));
            }
        }
    }
}
