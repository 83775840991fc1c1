package com.telvonia.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import kr.co.mfocus.lib.source.AudioPacket;
import kr.co.mfocus.lib.source.VideoPacket;

/** Common part of the encoders: a MediaCodec drained by a thread of its own into the muxer. */
public abstract class fshEncoder {

    protected static final long TIMEOUT_US = 10000;

    public interface fshEncoderListener {
        void onPrepared(fshEncoder encoder);
        void onStopped(fshEncoder encoder);
        void onAFrame(AudioPacket aPacket);
        void onVFrame(VideoPacket vPacket);
    }

    protected final fshMuxer mMuxer;
    protected final fshEncoderListener mListener;
    protected MediaCodec mCodec;
    // Guards mIsCapturing against input queued from another thread (the video frames).
    protected final Object mSync = new Object();
    protected volatile boolean mIsCapturing;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mTrackIndex = -1;
    private Thread mThread;

    public fshEncoder(fshMuxer muxer, fshEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    protected abstract MediaFormat createFormat();
    // One pass of the encoding thread while capturing.
    protected abstract void encodeStep();
    // An encoded buffer (a copy of its bytes) with its MediaCodec flags.
    protected abstract void onEncoded(byte[] data, int flags);

    void prepare() throws IOException {
        MediaFormat format = createFormat();
        mCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        mListener.onPrepared(this);
    }

    void startRecording() {
        mIsCapturing = true;
        mThread = new Thread(this::encodeLoop, getClass().getSimpleName());
        mThread.start();
    }

    // Ends the stream, waits for the encoding thread to finish, then reports onStopped.
    void stopRecording() {
        if (mThread == null) return;
        synchronized (mSync) {
            mIsCapturing = false;
        }
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        mListener.onStopped(this);
    }

    protected void release() {
        mCodec.stop();
        mCodec.release();
    }

    private void encodeLoop() {
        while (mIsCapturing) encodeStep();
        // End of stream: an empty input buffer with the flag, then drain up to its output.
        int index;
        while ((index = mCodec.dequeueInputBuffer(TIMEOUT_US)) < 0) drain(0);
        mCodec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        while (drain(TIMEOUT_US)) continue;
        release();
        mMuxer.encoderFinished();
    }

    // Takes all output ready within the timeout; false once the end of stream came out.
    protected boolean drain(long timeoutUs) {
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mBufferInfo, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return true;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mCodec.getOutputFormat());
            } else if (index >= 0) {
                int flags = mBufferInfo.flags;
                if (mBufferInfo.size > 0) {
                    ByteBuffer buf = mCodec.getOutputBuffer(index);
                    byte[] data = new byte[mBufferInfo.size];
                    buf.position(mBufferInfo.offset);
                    buf.get(data);
                    // The codec config (SPS/PPS, AAC config) is in the track format already.
                    if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        mMuxer.writeSampleData(mTrackIndex, buf, mBufferInfo);
                    }
                    onEncoded(data, flags);
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return false;
            }
        }
    }
}
