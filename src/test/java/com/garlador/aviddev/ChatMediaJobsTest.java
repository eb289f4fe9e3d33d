/*
 * Drives the chat screen's media features against the backend and a peer: stickers, gallery
 * photos, camera videos, recorded audio, and self-destructing photos and videos. Most tests call
 * open() first, which fills the shared fields chat and p that every other helper here reads, so it
 * must run before them. A test then taps views on the chat fragment's activity and feeds camera or
 * gallery results back through answer(). It waits until the message is in the stored rows and in
 * what the peer heard. Gallery answers content Uris from a static path list that pick() fills, and
 * upload() posts media as the peer.
 */
package com.garlador.aviddev;

import static com.garlador.aviddev.ChatJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import com.garlador.aviddev.activity.ImageViewActivity;
import com.garlador.aviddev.activity.VideoPlayerActivity;
import com.garlador.aviddev.db.RoomMessageTable;
import com.garlador.aviddev.subfragment.ChatMessageFragment;
import com.garlador.aviddev.subfragment.PremiumSubDialogFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import replacement.backend.PeerSession;

/** Issue 12, jobs 3-6: stickers, photo and video, audio and self-destructing messages between the app and a peer. */
public class ChatMediaJobsTest extends AppTestBase {
    /**
     * The chat fragment that openChat returned; a(), row() and the waits on the list all read it.
     */
    private ChatMessageFragment chat;
    /**
     * Result of pair(): p[3] is the room id that upload, heardMedia and stored use, and p[2] is
     * whose session cookie upload sends.
     */
    private String[] p;

    /**
     * After each test the peer app, if one was started, is shut down and the reference is cleared,
     * so the next test does not inherit it.
     */
    @After
    public void endPeer() {
        if (peerApp != null) peerApp.shutdown();
        peerApp = null;
    }

    /** The phone's gallery: a media row per content Uri, with the file's path in its DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so every provider instance sees the same list; a path's index is the last segment
         * of its Uri, and nothing here clears it, so ids keep counting up across tests in one
         * process.
         */
        static final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order, and returns one row with only the _data column;
         * for example .../media/0 yields paths.get(0), and a null path yields a row whose _data is
         * null.
         */
        @Override public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
            MatrixCursor cur = new MatrixCursor(new String[] {"_data"});
            cur.addRow(new Object[] {paths.get(Integer.parseInt(u.getLastPathSegment()))});
            return cur;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        /**
         * Appends the path and returns an intent whose Uri ends in its index: with an empty list
         * the first call gives .../images/media/0, so query maps it back to this path.
         */
        static Intent pick(String path) {
            paths.add(path);
            return new Intent().setData(Uri.parse("content://media/external/images/media/" + (paths.size() - 1)));
        }
    }

    /** Signs in and opens the chat with the peer; the phone has a gallery and storage. */
    void open() throws Exception {
        p = pair();
        chat = openChat(p, "hi");
        // Registers Gallery under the authority "media", the one the content Uris from pick() use.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // External storage must report mounted, or file() and the app's recordings have nowhere to
        // write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 500 ms duration and no preparation delay; the streaming test
        // replaces this with a 3000 ms delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    Activity a() {
        return chat.getActivity();
    }

    /**
     * Builds a fresh row from the adapter instead of reading a laid-out child, so it reflects the
     * current data even for a position not on screen.
     */
    View row(int i) {
        ListView l = list(chat);
        return l.getAdapter().getView(i, null, l);
    }

    /**
     * Idles after the tap so the work the click posts to the main looper has run before the test
     * checks.
     */
    void click(int id) {
        a().findViewById(id).performClick();
        idle();
    }

    /**
     * Writes the bytes under DCIM in external storage, creating the folder first, and returns the
     * file for a gallery or camera answer.
     */
    static File file(String name, byte[] data) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * An 8 by 8 all-black image encoded with ImageIO; the photo test compares a fresh call with
     * the file's bytes to prove the gallery copy was not rewritten.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * getResponseCode returns 404 without throwing, so waits can poll for server deletion; the
     * IOException is wrapped so the call fits inside waitFor lambdas.
     */
    static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The peer's app uploads media to the room; returns the media JSON. */
    String upload(String name, byte[] data, boolean sd) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/room/media/upload").openConnection();
        c.setDoOutput(true);
        // The session cookie belongs to p[2], so the server takes the upload as the peer's.
        c.setRequestProperty("cookie", "sid=" + PeerSession.sid(backend, p[2]));
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BnD");
        // Each part opens with the boundary and a header cut off at the field name's opening
        // quote; the write below completes roomId, isSD and the media part, and the file bytes
        // follow before the closing boundary.
        String part = "--BnD\r\nContent-Disposition: form-data; name=\"";
        try (OutputStream out = c.getOutputStream()) {
            // The boolean concatenates as "true" or "false"; the media part's blank line ends its
            // headers so the raw bytes written next become its body.
            out.write((part + "roomId\"\r\n\r\n" + p[3] + "\r\n" + part + "isSD\"\r\n\r\n" + sd + "\r\n" + part + "media\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
            out.write(data);
            out.write("\r\n--BnD--\r\n".getBytes());
        }
        try (InputStream in = c.getInputStream()) {
            // Returns the response's "data" member re-serialised as JSON text, which tests pass to
            // say() as the message's media.
            return JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject().get("data").toString();
        }
    }

    /** The media of the newest message the peer heard in the room. */
    JsonObject heardMedia() {
        // Locked on the list itself because it is read here while it may still grow.
        synchronized (heard) {
            // Walks from the end so the newest matching entry wins; entries look like "<roomId>
            // <json>", and only those mentioning "media" count. Returns null until one arrives,
            // which the waits test for.
            for (int i = heard.size() - 1; i >= 0; i--)
                if (heard.get(i).startsWith(p[3] + " ") && heard.get(i).contains("\"media\""))
                    return JsonParser.parseString(heard.get(i).substring(p[3].length() + 1)).getAsJsonObject().getAsJsonObject("rm").getAsJsonObject("media");
        }
        return null;
    }

    /** Answers the camera or gallery app that the fragment in the container started for a result. */
    void answer(int container, Intent data) {
        ShadowActivity.IntentForResult asked;
        // Skips queued for-result intents without an action until the camera or gallery request is
        // reached.
        do asked = shadowOf(a()).getNextStartedActivityForResult(); while (asked.intent.getAction() == null);
        // Delivers RESULT_OK and the data straight to the fragment in that container, as the
        // activity would when the started app returns.
        fragment(a(), container).onActivityResult(asked.requestCode, Activity.RESULT_OK, data);
        idle();
    }

    /**
     * Sticker frames are the view's AnimationDrawable background; running means the sticker is
     * playing.
     */
    static boolean animating(View v) {
        return ((AnimationDrawable) v.getBackground()).isRunning();
    }

    @Test
    public void stickerPickerRecreatedWithTheScreenCloses() throws Exception {
        // Builds the main activity itself instead of using open(), because recreate() needs its
        // ActivityController.
        p = pair();
        say(p, 0, "hi");
        signIn(p[0]);
        ActivityController<com.garlador.aviddev.activity.AvidFragmentBaseActivity> main = Robolectric.buildActivity(com.garlador.aviddev.activity.AvidFragmentBaseActivity.class).setup();
        ListView rooms = openRooms(main.get());
        waitFor("room row", () -> rooms.getChildCount() == 1);
        touch(rooms.getChildAt(0).findViewById(R.id.rl_chat_list_root), 50, 50);
        main.get().findViewById(R.id.iv_chat_message_open_smile).performClick();
        idle();
        assertNotNull(main.get().findViewById(R.id.gridview_stickers));
        // Recreated, as on a configuration change: the picker, whose chat listener is gone, closes.
        main.recreate();
        idle();
        assertNull(main.get().findViewById(R.id.gridview_stickers));
    }

    @Test
    public void stickersSentAndShownAnimatedPremiumClosed() throws Exception {
        open();
        click(R.id.iv_chat_message_open_smile);
        GridView grid = (GridView) a().findViewById(R.id.gridview_stickers);
        // Fourteen cells: the thirteen at positions 0 to 12 are stickers, and position 13 is the
        // premium cell tapped at the end.
        assertEquals(14, grid.getAdapter().getCount());
        // Position 2 is sticker 3, so "_sticker_3" is expected and child 2 of the animation root
        // is the one that plays.
        grid.performItemClick(null, 2, 0);
        idle();
        later(600);
        assertTrue(animating(((ViewGroup) a().findViewById(R.id.ll_sticker_animation_root)).getChildAt(2)));
        click(R.id.iv_confirm__stickers_yes);
        // Waits on both sides: the local store has the message and the peer has heard it.
        waitFor("sticker sent", () -> stored(a(), p[3]).contains("_sticker_3/1") && peerHeard(p[3], "_sticker_3"));
        // Two rows: the opening "hi" and the sticker.
        waitFor("sticker shown", () -> list(chat).getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.rl_chat_message_wink).getVisibility());

        // The peer's sticker is shown and plays when tapped, then closes by itself.
        say(p, 15, "_sticker_5");
        waitFor("sticker received", () -> list(chat).getAdapter().getCount() == 3);
        row(2).findViewById(R.id.iv_chat_message_wink_image).performClick();
        idle();
        later(600);
        // Sticker 5 animates as child 4 of the adapter's animation root.
        assertTrue(animating(((ViewGroup) a().findViewById(R.id.ll_sticker_animation_root_adapter)).getChildAt(4)));
        // 600 plus 1900 ms after the tap, the sticker player has left the third container.
        later(1900);
        assertNull(fragment(a(), R.id.activity_avid_base_no_footer_third_layout));

        // A free profile's last cell leads to the premium offer; nothing is sent.
        click(R.id.iv_chat_message_open_smile);
        ((GridView) a().findViewById(R.id.gridview_stickers)).performItemClick(null, 13, 0);
        idle();
        assertTrue(fragment(a(), R.id.activity_avid_base_no_footer_third_layout) instanceof PremiumSubDialogFragment);
        // Still the three messages from before, so the premium cell sent nothing.
        assertEquals(3, stored(a(), p[3]).size());
    }

    @Test
    public void photoFromGalleryAndVideoFromCameraSentAndOpened() throws Exception {
        open();
        click(R.id.iv_chat_message_open_camera);
        click(R.id.tv_chat_message_camera_device_lib);
        // A gallery row with a null path must end in the toast rather than a send.
        answer(R.id.activity_avid_base_no_footer, Gallery.pick(null));
        assertEquals("Couldn't open the file.", ShadowToast.getTextOfLatestToast());

        click(R.id.tv_chat_message_camera_device_lib);
        File pic = file("pic.png", png());
        answer(R.id.activity_avid_base_no_footer, Gallery.pick(pic.getPath()));
        // Confirms the picked photo; the message is then expected both stored and heard by the
        // peer.
        click(R.id.self_ui_tick_yes);
        waitFor("photo sent", () -> stored(a(), p[3]).contains("Image/1") && heardMedia() != null);
        // The photo in the gallery is left as it was.
        assertArrayEquals(png(), Files.readAllBytes(pic.toPath()));
        String url = heardMedia().get("url").getAsString();
        // The server serves the photo at the URL the peer heard.
        assertEquals(200, status(url));
        row(1).findViewById(R.id.iv_chat_message_image).performClick();
        Intent open = shadowOf(a()).getNextStartedActivity();
        // The viewer is opened with exactly that URL.
        assertEquals(url, open.getStringExtra("IMAGE_URL"));
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
        waitFor("photo shown", () -> viewer.findViewById(R.id.full_screen_image_view).getVisibility() == View.VISIBLE);

        click(R.id.iv_chat_message_open_camera);
        click(R.id.tv_chat_message_camera_take_video);
        // Video results go to the second container; the bytes are only the start of an MP4 "ftyp"
        // box, not a playable video.
        answer(R.id.activity_avid_base_no_footer_second_layout, new Intent().setData(Uri.fromFile(file("clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}))));
        click(R.id.self_ui_tick_yes);
        waitFor("video sent", () -> stored(a(), p[3]).contains("Video/1") && heardMedia().get("type").getAsString().equals("video"));
        String video = heardMedia().get("url").getAsString();
        // Row 2 is the video, after "hi" and the photo; its play button appears once the thumbnail
        // row is bound.
        waitFor("thumbnail", () -> row(2).findViewById(R.id.iv_chat_message_video_play_btn).getVisibility() == View.VISIBLE);
        row(2).findViewById(R.id.iv_chat_message_video_play_btn).performClick();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(a()).getNextStartedActivity()).setup().get();
        assertEquals(video, shadowOf((VideoView) player.findViewById(R.id.video_player)).getVideoURIString());
    }

    @Test
    public void videoWithoutExtensionSent() throws Exception {
        open();
        click(R.id.iv_chat_message_open_camera);
        click(R.id.tv_chat_message_camera_take_video);
        // Same as the video send above, but the file name has no extension.
        answer(R.id.activity_avid_base_no_footer_second_layout, new Intent().setData(Uri.fromFile(file("clip", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}))));
        click(R.id.self_ui_tick_yes);
        waitFor("video sent", () -> stored(a(), p[3]).contains("Video/1") && heardMedia().get("type").getAsString().equals("video"));
    }

    @Test
    public void audioRecordedToWavUploadedReceivedAndPlayed() throws Exception {
        open();
        // The fake microphone yields 8820 bytes of value 7 in total, then 0 on each later read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int left = 8820;

            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                int n = Math.min(size, left);
                left -= n;
                Arrays.fill(b, off, off + n, (byte) 7);
                return n;
            }
        });
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every player created, in order, so tests can inspect the first and the latest.
        ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
        click(R.id.iv_chat_message_open_voice_record);
        click(R.id.iv_audio_record_pause_stop_upload);
        File dir = new File(Environment.getExternalStorageDirectory(), "AvidMedia");
        // One file holding a 44-byte WAV header plus the 8820 recorded bytes.
        waitFor("recorded", () -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() == 44 + 8820);
        click(R.id.iv_audio_record_pause_stop_upload);
        click(R.id.iv_audio_record_play);
        // Play must have started the first player created.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        click(R.id.iv_audio_record_play);
        click(R.id.iv_audio_record_pause_stop_upload);
        waitFor("audio sent", () -> stored(a(), p[3]).contains("Audio/1") && heardMedia() != null);
        byte[] wav;
        try (InputStream in = new URL(heardMedia().get("url").getAsString()).openStream()) {
            wav = in.readAllBytes();
        }
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVE", new String(wav, 8, 4));
        // Bytes 40 and 41 are the low half of the little-endian data size: 8820 is 0x2274, stored
        // as 0x74, 0x22, and 0x74 | 0x22 << 8 gives 8820.
        assertEquals(8820, (wav[40] & 0xff) | (wav[41] & 0xff) << 8);
        assertEquals(44 + 8820, wav.length);

        // The peer's recording arrives and plays from the server.
        String media = upload("AUD_1.wav", wav, false);
        say(p, 1, "Audio", media);
        waitFor("audio received", () -> list(chat).getAdapter().getCount() == 3);
        // The newest row is the last child; tapping its audio image plays the peer's recording.
        list(chat).getChildAt(list(chat).getChildCount() - 1).findViewById(R.id.iv_chat_message_audio_image).performClick();
        later(20);
        ShadowMediaPlayer played = players.get(players.size() - 1);
        // The latest player must be streaming from the uploaded file's URL.
        assertEquals(DataSource.toDataSource(JsonParser.parseString(media).getAsJsonObject().get("url").getAsString()), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
    }

    @Test
    public void audioStreamBuffersOffTheUiThreadAndEachPlayerIsLetGo() throws Exception {
        open();
        // A 3000 ms preparation delay stands for a stream that is slow to buffer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 3000));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
        String url = backend.baseUrl() + "/slow.wav";
        say(p, 1, "Audio", "{\"type\":\"audio\",\"url\":\"" + url + "\"}");
        waitFor("audio received", () -> list(chat).getAdapter().getCount() == 2);
        View play = list(chat).getChildAt(list(chat).getChildCount() - 1).findViewById(R.id.iv_chat_message_audio_image);

        // A slow stream buffers while the screen keeps running, then plays.
        long tapped = SystemClock.uptimeMillis();
        play.performClick();
        later(20);
        // Less than 1000 ms of uptime passed, so the tap did not wait out the 3000 ms preparation.
        assertTrue(SystemClock.uptimeMillis() - tapped < 1000);
        later(3000);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Played to its end, its player is let go; so is one whose stream fails, at the stop tap.
        later(600);
        play.performClick();
        later(20);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        play.performClick();
        // Registered before the next tap, so the player that tap creates fails on this URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("gone"));
        play.performClick();
        later(20);
        play.performClick();
        // The third player created, whose stream failed, is released at the stop tap.
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
    }

    @Test
    public void selfDestructingPhotoGoneOnBothSidesAfterItsTime() throws Exception {
        open();
        click(R.id.iv_chat_message_open_camera);
        click(R.id.tv_chat_message_camera_device_lib);
        answer(R.id.activity_avid_base_no_footer, Gallery.pick(file("sd.png", png()).getPath()));
        // Marks the photo self-destructing; the confirm button is then tapped twice.
        click(R.id.rl_self_ui_self_des_image);
        click(R.id.iv_confirm_self_des_yes);
        click(R.id.iv_confirm_self_des_yes);
        later(1900);
        waitFor("sent", () -> stored(a(), p[3]).contains("Image/1") && heardMedia() != null);
        // The peer's copy carries isSD 1.
        assertEquals(1, heardMedia().get("isSD").getAsInt());
        // Tapped twice, it is sent once.
        long settled = System.currentTimeMillis() + 1000;
        waitFor("uploads done", () -> System.currentTimeMillis() > settled);
        // The trailing comma keeps 1 from matching 10 or more.
        assertTrue(backend.actAs(p[1], "GET", "/me/profile/sync", null).contains("\"sdQuota\":1,"));
        // The sender never sees it again: its row tells it self-destructs.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.iv_chat_message_audio_image).getVisibility());

        // The peer's self-destructing photo is shown once, for 10 s, then gone here and on the server.
        String media = upload("p.png", png(), true);
        // Kept so the server deletion can be polled after the photo is viewed.
        String url = JsonParser.parseString(media).getAsJsonObject().get("url").getAsString();
        say(p, 3, "Image", media);
        waitFor("received", () -> list(chat).getAdapter().getCount() == 3);
        // The received row shows the self-destruct icon before it is opened.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.iv_self_distruct_icon).getVisibility());
        row(2).findViewById(R.id.iv_chat_message_image).performClick();
        ActivityController<ImageViewActivity> viewer = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(a()).getNextStartedActivity()).setup();
        waitFor("shown with timer", () -> viewer.get().findViewById(R.id.tv_timer).getVisibility() == View.VISIBLE);
        // 11000 ms is past the 10 second timer, so the viewer finishes by itself.
        later(11000);
        assertTrue(viewer.get().isFinishing());
        // Drives the viewer through its teardown; only after that is the server copy expected
        // gone.
        viewer.pause().stop().destroy();
        waitFor("deleted on the server", () -> status(url) == 404);
        // Once gone, the row shows the audio image view, and the self-destruct icon is hidden.
        waitFor("gone here", () -> row(2).findViewById(R.id.iv_chat_message_audio_image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(2).findViewById(R.id.iv_self_distruct_icon).getVisibility());
    }

    @Test
    public void selfDestructingVideoKeptWhileThePlayerTurnsAndGoneOnceClosed() throws Exception {
        open();
        String media = upload("v.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, true);
        String url = JsonParser.parseString(media).getAsJsonObject().get("url").getAsString();
        say(p, 2, "Video", media);
        waitFor("received", () -> list(chat).getAdapter().getCount() == 2);
        row(1).findViewById(R.id.iv_chat_message_video_play_btn).performClick();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(a()).getNextStartedActivity()).setup();
        // A recreate, as on rotation, must not delete the video while it is playing.
        player.recreate();
        idle();
        // The stored message still has isSD 1 after the recreate.
        try (Cursor c = a().getContentResolver().query(RoomMessageTable.TABLE_URI, new String[] {"media"}, "roomId = ? AND msg = ?", new String[] {p[3], "Video"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, JsonParser.parseString(c.getString(0)).getAsJsonObject().get("isSD").getAsInt());
        }
        // Finishing and destroying the player is what lets the server copy be deleted.
        player.get().finish();
        player.pause().stop().destroy();
        waitFor("deleted on the server", () -> status(url) == 404);
    }
}
