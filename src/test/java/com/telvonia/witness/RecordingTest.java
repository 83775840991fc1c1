/*
 * Drives the preview screen under Robolectric against a local RecordingServer. It checks four
 * things: recording streams video, audio and metadata to a channel; stopping leaves one MP4 and
 * frees the channel; a lost server is retried every 2 s until it is back; and an auto-recording
 * second launch can take the only channel. setUp registers a video encoder whose flags
 * KeyFrameCodec sets, a geocoder answer, and a server with saved site settings. Each test launches
 * the preview, waits on the UI and reads the files the server writes to its directory. stopServer
 * closes whichever server the field holds at the end, including one a test put there.
 */
package com.telvonia.witness;

import static com.telvonia.witness.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.location.Address;
import android.media.MediaCodec;
import android.os.Environment;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import recserver.RecordingServer;

/** Record, stream to the server replacement, stop, and survive a lost connection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RecordingTest.KeyFrameCodec.class, PreviewTest.AnswerGeocoder.class })
public class RecordingTest {
    // A 720x480 frame at 12 bits per pixel, 518400 bytes. Only inputs of exactly this size are
    // counted and flagged; an input of any other size passes through with its flags unchanged.
    private static final int FRAME = 720 * 480 * 3 / 2;
    private static final String ADDRESS = "1 Main Street Springfield ";

    /** The codec stand-in: the first video input comes out as the codec config, every 5th as a key frame. */
    @Implements(MediaCodec.class)
    public static class KeyFrameCodec extends ShadowMediaCodec {
        /**
         * Count of video-sized inputs queued so far. It is static, so it outlives a test, and
         * setUp sets it back to 0.
         */
        static int videoFrames;

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long ptsUs, int flags) {
            // The counter is read before it is raised, so it acts as the input's index. Input 0 is
            // flagged as codec config, inputs 1, 6, 11 and so on as key frames, and the rest get
            // no extra flag.
            if (size == FRAME) {
                if (videoFrames == 0) flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                else if (videoFrames % 5 == 1) flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                videoFrames++;
            }
            // The shadow's own queueing receives the widened flags, so they travel with the buffer
            // through the fake encoder.
            super.native_queueInputBuffer(index, offset, size, ptsUs, flags);
        }
    }

    private RecordingServer server;
    private File out;

    @Before
    public void setUp() throws Exception {
        KeyFrameCodec.videoFrames = 0;
        // Each non-empty input becomes a 4-byte output holding its length, and the input is marked
        // fully read. An empty input produces no output at all.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, 16, (in, o) -> {
            if (!in.hasRemaining()) return;
            o.putInt(in.remaining());
            in.position(in.limit());
        }));
        // The geocoder answers with this address for position 0,0, and ADDRESS is the text the
        // metadata line is expected to carry for it.
        Address addr = new Address(Locale.US);
        addr.setCountryCode("US");
        addr.setCountryName("United States");
        addr.setAddressLine(0, "1 Main Street, Springfield, United States");
        addr.setFeatureName("1");
        addr.setThoroughfare("Main Street");
        addr.setLocality("Springfield");
        PreviewTest.AnswerGeocoder.answerAt(addr, 0, 0);
        out = tempDir();
        // The server writes its channel files into out. saveSite stores its port with password pw,
        // so the preview connects as soon as it launches.
        server = startServer(2, out);
        saveSite(server.getPort(), "pw");
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts recording from the preview, once the channel list came. */
    private static void startRecording(Activity a) throws Exception {
        // The record button is enabled only once the channel list has come, so the click waits for
        // that first.
        waitFor("channel list", () -> a.findViewById(R.id.record_button).isEnabled());
        a.findViewById(R.id.record_button).performClick();
        waitFor("recording", () -> text(a, R.id.text_rec_status).equals("REC"));
    }

    /** Camera preview frames, 40 ms apart. */
    private static void feedFrames(Activity a, int count) {
        // The camera view is itself the preview callback. Each call hands it a blank 640x480
        // frame, and idle(40) advances the clock so frame-rate limiting sees real spacing between
        // frames.
        Camera.PreviewCallback camera = a.findViewById(R.id.cameraview);
        for (int i = 0; i < count; i++) {
            camera.onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
            idle(40);
        }
    }

    /** The frame types of the video packets the server stored for channel 0. */
    private static List<Integer> storedFrameTypes(File dir) {
        List<Integer> types = new ArrayList<>();
        // Each stored packet is five ints followed by data: the type, three fields that are
        // skipped, and a length, then that many bytes. Only the type is kept.
        File f = new File(dir, "ch0.video");
        // Returns empty rather than failing, so waitFor can poll before the server has created the
        // file.
        if (!f.exists()) return types;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            while (in.available() > 0) {
                types.add(in.readInt());
                in.readInt();
                in.readInt();
                in.readInt();
                in.skipBytes(in.readInt());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return types;
    }

    @Test
    public void recordStreamsVideoAudioAndMetadataAndStopClosesTheFileAndReleasesTheChannel() throws Exception {
        ActivityController<Activity> c = launchPreview();
        Activity a = c.get();
        // Audio recording and 5 fps are chosen on the preview before recording starts.
        a.findViewById(R.id.audio_rec).performClick();
        a.findViewById(R.id.fps_5).performClick();
        startRecording(a);
        // Channel index 0 is shown to the user as CH[1].
        assertEquals("CH[1]", text(a, R.id.title_ch));
        assertEquals("127.0.0.1", text(a, R.id.title_ip));
        assertNotNull(server.holderOf(0));

        // 5 fps: a frame at most every 100 ms reaches the encoder, the first as its config.
        feedFrames(a, 10);
        // For example, frames arrive at 0, 40, …, 360 ms; with 100 ms as the minimum gap, those at
        // 0, 120, 240 and 360 pass, which gives 4 inputs.
        assertEquals(4, KeyFrameCodec.videoFrames);
        waitFor("three video packets", () -> storedFrameTypes(out).size() == 3);
        // Four inputs give three stored packets because the config input is not stored. The first
        // stored packet comes from the key-flagged input.
        assertEquals(List.of(3, 1, 1), storedFrameTypes(out));
        waitFor("audio packets", () -> new File(out, "ch0.audio").length() > 0);
        String meta = new String(Files.readAllBytes(new File(out, "ch0.meta").toPath()), StandardCharsets.UTF_8);
        // The metadata line holds the channel, the UUID saved from the channel list, and the
        // address text, ending with a newline.
        assertEquals("0 " + prefs("pref").getString("UUID", "") + " " + ADDRESS + "\n", meta);

        // While recording is on, the instructions button leaves the preview fragment in place.
        a.findViewById(R.id.instruct_btn).performClick();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.container) instanceof Preview_Fragment);

        idle(1000);
        a.findViewById(R.id.record_button).performClick();
        // The status reads STOP right after the click, and the Movies directory already holds
        // exactly one non-empty MP4 file.
        assertEquals("STOP", text(a, R.id.text_rec_status));
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mp4") && files[0].length() > 0);
        // The server sees the channel released asynchronously, hence the wait.
        waitFor("channel released", () -> server.holderOf(0) == null);

        a.findViewById(R.id.instruct_btn).performClick();
        // Once recording has stopped, the same button switches to the Introduction; idle(10) lets
        // the fragment change run.
        idle(10);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.container) instanceof Introduction);
        close(c);
    }

    @Test
    public void serverLossWhileRecordingWarnsOnceAndReconnectsToTheChannel() throws Exception {
        // With no Wi-Fi, losing the server shows two toasts. The count is checked again after the
        // retries to prove none of them repeats.
        noWifi();
        ActivityController<Activity> c = launchPreview();
        Activity a = c.get();
        startRecording(a);
        // The port is kept so the new server can listen on the one the app saved.
        int port = server.getPort();
        server.close();
        // A disabled record button is the sign that the app noticed the loss.
        waitFor("connection lost", () -> !a.findViewById(R.id.record_button).isEnabled());
        assertEquals(2, shadowOf(app()).getShownToasts().size());

        // Three reconnects, 2 s apart, find no server: each closes its progress dialog and the next
        // one follows; the network toast is not shown again.
        for (int i = 0; i < 3; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            idle(2000);
            Dialog progress = ShadowDialog.getLatestDialog();
            // A different dialog in each round proves that a fresh connect attempt starts every 2
            // s.
            assertNotSame(before, progress);
            waitFor("reconnect failed", () -> !progress.isShowing());
        }
        assertEquals(2, shadowOf(app()).getShownToasts().size());

        File out2 = tempDir();
        // The new server takes the same port and account but writes to out2, so any file that
        // appears there was sent after the reconnect.
        server = new RecordingServer(port, 2, out2, Collections.singletonMap("cam", "pw"));
        server.start();
        // Advances the clock to the next retry, which now finds the server.
        idle(2000);
        waitFor("channel reopened", () -> server.holderOf(0) != null);
        waitFor("recording again", () -> a.findViewById(R.id.record_button).isEnabled());
        feedFrames(a, 5);
        waitFor("video after reconnect", () -> !storedFrameTypes(out2).isEmpty());
        waitFor("metadata after reconnect", () -> new File(out2, "ch0.meta").exists());

        // The reopened channel goes on with the same file; stopping ends every encoder.
        a.findViewById(R.id.record_button).performClick();
        // There is still one file, so the recording that resumed went on into the same MP4.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).list().length);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("fsh") && t.isAlive()));
        close(c);
    }

    @Test
    public void autoRecordStartsAfterTheChannelListAndARefusedChannelOpensSetup() throws Exception {
        server.close();
        // Port 0 lets the system pick a free port. The server offers one channel and accepts both
        // accounts, and the saved site is pointed at the new port.
        server = new RecordingServer(0, 1, out, java.util.Map.of("cam", "pw", "other", "pw"));
        server.start();
        saveSite(server.getPort(), "pw");
        ActivityController<Activity> first = launchPreview();
        // The first launch logs in as cam and gets the channel list, but does not record.
        waitFor("channel list", () -> first.get().findViewById(R.id.record_button).isEnabled());

        // The second launch logs in as other with auto-record on and starts recording without a
        // click, taking the only channel.
        prefs("pref").edit().putString("ID", "other").putBoolean("AUTO_REC", true).commit();
        ActivityController<Activity> second = launchPreview();
        waitFor("auto record", () -> text(second.get(), R.id.text_rec_status).equals("REC"));

        // The first launch asks for a channel that is already taken: it is refused, setup opens,
        // and the status stays STOP.
        first.get().findViewById(R.id.record_button).performClick();
        waitFor("setup popup", () -> shadowOf(app()).getLatestPopupWindow() != null);
        assertEquals("STOP", text(first.get(), R.id.text_rec_status));
        close(second);
        close(first);
    }
}
