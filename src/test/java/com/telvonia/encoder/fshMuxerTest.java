/*
 * Robolectric tests that drive fshMuxer with one video and one audio encoder over shadow codecs.
 * The first test checks that both prepared callbacks have arrived when prepare returns, and both
 * stopped callbacks when stopRecording returns, and that the file has bytes. The second test
 * pushes one 4×4 NV21 frame through a pass-through codec and checks the 2×2 NV12 bytes that reach
 * onVFrame.
 */
package com.telvonia.encoder;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.mfocus.lib.source.AudioPacket;
import kr.co.mfocus.lib.source.VideoPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** The muxer's promises to Preview_Fragment: callbacks before prepare() and stopRecording() return. */
@RunWith(RobolectricTestRunner.class)
public class fshMuxerTest {
    /**
     * Records the callbacks in the order they arrive.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Locked because onVFrame runs on the encoding thread.
     */
    private final List<VideoPacket> frames = new ArrayList<>();

    private final fshEncoder.fshEncoderListener listener = new fshEncoder.fshEncoderListener() {
        @Override
        public void onPrepared(fshEncoder encoder) {
            calls.add("prepared " + encoder.getClass().getSimpleName());
        }

        @Override
        public void onStopped(fshEncoder encoder) {
            calls.add("stopped " + encoder.getClass().getSimpleName());
        }

        @Override
        public void onAFrame(AudioPacket aPacket) {
        }

        @Override
        public void onVFrame(VideoPacket vPacket) {
            synchronized (frames) {
                frames.add(vPacket);
            }
        }
    };

    @Test
    public void everyEncoderReportsBeforeTheMuxerCallReturnsAndTheFileIsWritten() throws Exception {
        // A fake AVC codec with input buffers the size of one 320×240 NV12 frame. For each input
        // it writes only the input's length, as one int.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(320 * 240 * 3 / 2, 16, (in, out) -> {
            // An empty input, such as the end-of-stream buffer, produces no output.
            if (!in.hasRemaining()) return;
            out.putInt(in.remaining());
            in.position(in.limit());
        }));
        fshMuxer muxer = new fshMuxer(".mp4");
        fshVideoEncoder video = new fshVideoEncoder(muxer, listener, 320, 240);
        // Registered second, so it is prepared and stopped second. The muxer holds the only
        // reference.
        new fshAudioEncoder(muxer, listener);
        muxer.prepare();
        assertEquals(List.of("prepared fshVideoEncoder", "prepared fshAudioEncoder"), calls);
        muxer.startRecording();
        for (int i = 0; i < 5; i++) {
            // Each 640×480 frame is scaled down to 320×240. The sleeps give the encoding thread
            // time to drain.
            video.encodeFrame(new byte[640 * 480 * 3 / 2], 640, 480);
            Thread.sleep(30);
        }
        // Each encoder's thread is joined before its onStopped, so both are recorded by the time
        // this returns.
        muxer.stopRecording();
        assertEquals(List.of("prepared fshVideoEncoder", "prepared fshAudioEncoder",
                "stopped fshVideoEncoder", "stopped fshAudioEncoder"), calls);
        assertTrue(new File(muxer.getOutputPath()).length() > 0);
    }

    @Test
    public void aPreviewFrameIsScaledToTheEncoderSizeWithItsChromaTurnedFromNv21ToNv12() throws Exception {
        // A pass-through codec: the output equals the 6-byte input, 2 × 2 × 3 / 2.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(6, 6, (in, out) -> out.put(in)));
        fshMuxer muxer = new fshMuxer(".mp4");
        fshVideoEncoder video = new fshVideoEncoder(muxer, listener, 2, 2);
        new fshAudioEncoder(muxer, listener);
        muxer.prepare();
        muxer.startRecording();
        byte[] nv21 = new byte[4 * 4 * 3 / 2];
        // Each luma byte equals its index in a 4-wide, row-major plane.
        for (int i = 0; i < 16; i++) nv21[i] = (byte) i;
        nv21[16] = 1; // V
        nv21[17] = 2; // U
        video.encodeFrame(nv21, 4, 4);
        muxer.stopRecording();
        // Luma takes source pixels (0,0), (2,0), (0,2) and (2,2), which are 0, 2, 8 and 10. Then U
        // 2 comes before V 1.
        assertArrayEquals(new byte[] { 0, 2, 8, 10, 2, 1 }, frames.get(0).data);
    }
}
