/*
 * Encodes camera preview frames to H.264. The camera's callback thread pushes frames through
 * encodeFrame. encodeFrame scales each frame into mFrame as NV12 and queues it while holding
 * mSync, so stopRecording cannot clear mIsCapturing between the check and the queue. The encoding
 * thread only drains output, in encodeStep. onEncoded keeps the latest codec config buffer and
 * puts it in front of every key frame it hands to the listener.
 */
package com.telvonia.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import kr.co.mfocus.lib.source.VideoPacket;

/** H.264 encoder of camera preview frames (NV21) given to encodeFrame; its thread drains it. */
public class fshVideoEncoder extends fshEncoder {

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 15;
    private static final int I_FRAME_INTERVAL = 1;

    private final int mWidth;
    private final int mHeight;
    private final byte[] mFrame;
    private byte[] mConfig;

    public fshVideoEncoder(fshMuxer muxer, fshEncoderListener listener, int width, int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
        // NV12 takes width × height luma bytes plus half that for interleaved chroma: 320×240
        // gives 115200 bytes.
        mFrame = new byte[width * height * 3 / 2];
    }

    @Override
    protected MediaFormat createFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Three bits per pixel per second, for example 640×480 gives 921600 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 3);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // Asks for one key frame per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        return format;
    }

    // Queues one NV21 frame, scaled to the encoder size; dropped outside recording or when the
    // codec has no free input buffer.
    public void encodeFrame(byte[] nv21, int srcWidth, int srcHeight) {
        synchronized (mSync) {
            if (!mIsCapturing) return;
            // This can wait up to TIMEOUT_US while holding mSync. A frame that finds no free
            // buffer is dropped.
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) return;
            toNV12(nv21, srcWidth, srcHeight);
            ByteBuffer buf = mCodec.getInputBuffer(index);
            buf.put(mFrame);
            // Timed from System.nanoTime, the same clock the audio timestamps use.
            mCodec.queueInputBuffer(index, 0, mFrame.length, System.nanoTime() / 1000, 0);
        }
    }

    // Nearest neighbour scaling into mFrame (NV12), the chroma pairs turned from VU to UV.
    private void toNV12(byte[] nv21, int srcWidth, int srcHeight) {
        for (int y = 0; y < mHeight; y++) {
            // Source row by nearest neighbour, already multiplied by the row length. Example:
            // srcHeight 480, mHeight 240, y 10 gives row 20.
            int srcRow = y * srcHeight / mHeight * srcWidth;
            for (int x = 0; x < mWidth; x++) {
                mFrame[y * mWidth + x] = nv21[srcRow + x * srcWidth / mWidth];
            }
        }
        // Both chroma planes start right after their luma plane.
        int dstUV = mWidth * mHeight;
        int srcUV = srcWidth * srcHeight;
        for (int y = 0; y < mHeight / 2; y++) {
            // Chroma row y covers two luma rows. The same height ratio picks a source chroma row
            // below srcHeight / 2.
            int srcRow = srcUV + (y * srcHeight / mHeight) * srcWidth;
            for (int x = 0; x < mWidth / 2; x++) {
                // Chroma pairs take two bytes, so the pair index is doubled. Example: 4×4 into 2×2
                // at x 0, y 0 gives src 16 and dst 4.
                int src = srcRow + (x * srcWidth / mWidth) * 2;
                int dst = dstUV + y * mWidth + x * 2;
                // NV21 stores V before U, and NV12 stores U before V, so the two bytes swap.
                mFrame[dst] = nv21[src + 1];
                mFrame[dst + 1] = nv21[src];
            }
        }
    }

    @Override
    protected void encodeStep() {
        // Waits up to TIMEOUT_US for output, so the loop paces itself without a sleep.
        drain(TIMEOUT_US);
    }

    @Override
    protected void onEncoded(byte[] data, int flags) {
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Only the most recent config is kept. Config buffers are not sent on by themselves.
            mConfig = data;
            return;
        }
        boolean keyFrame = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        VideoPacket packet = new VideoPacket();
        // A key frame that comes before any config is sent alone.
        if (keyFrame && mConfig != null) {
            packet.data = new byte[mConfig.length + data.length];
            System.arraycopy(mConfig, 0, packet.data, 0, mConfig.length);
            System.arraycopy(data, 0, packet.data, mConfig.length, data.length);
        } else {
            packet.data = data;
        }
        // 1 marks a key frame, 0 any other frame.
        packet.frameType = keyFrame ? 0x01 : 0x00;
        mListener.onVFrame(packet);
    }
}
