/*
 * Captures 16-bit mono PCM at 44.1 kHz from the microphone and encodes it to AAC-LC on the
 * encoding thread that fshEncoder starts. prepare opens the AudioRecord before the codec is
 * created, and startRecording starts capture and fixes the time origin before the thread begins
 * calling encodeStep. Each encodeStep reads one chunk, queues it into as many input buffers as it
 * needs, and stamps each buffer with a time derived from the count of samples queued so far. After
 * each chunk it drains output without waiting, then sleeps if the queued audio runs ahead of the
 * wall clock. drain writes the encoded frames to the muxer, and onEncoded hands the same frames to
 * the listener.
 */
package com.telvonia.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

import kr.co.mfocus.lib.source.AudioPacket;

/** AAC encoder of the microphone: its thread reads PCM, encodes it, and hands on each frame. */
public class fshAudioEncoder extends fshEncoder {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    /**
     * Used for the codec, for the AudioRecord and for every timestamp, so one sample lasts 1/44100
     * s.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    // One AAC frame of 16-bit mono samples.
    private static final int READ_BYTES = 1024 * 2;

    /**
     * Reused by every encodeStep. Only the encoding thread reads into it.
     */
    private final byte[] mPcm = new byte[READ_BYTES];
    private AudioRecord mAudioRecord;
    /**
     * Microsecond clock value taken when capture starts. It is the origin of every presentation
     * time and of the real-time check.
     */
    private long mStartUs;
    /**
     * Counts samples, not bytes: two bytes make one 16-bit mono sample.
     */
    private long mSampleCount;

    public fshAudioEncoder(fshMuxer muxer, fshEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    protected MediaFormat createFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        return format;
    }

    @Override
    void prepare() throws IOException {
        // One second of buffer, above the minimum of any device.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE * 2);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IOException("microphone not available");
        }
        // The codec is created and onPrepared is reported only after the microphone opened, so a
        // missing microphone fails before any codec exists.
        super.prepare();
    }

    @Override
    void startRecording() {
        // Capture is started and mStartUs is set before the thread exists, so the first read and
        // the first timestamp already use them.
        mAudioRecord.startRecording();
        mStartUs = System.nanoTime() / 1000;
        super.startRecording();
    }

    @Override
    protected void encodeStep() {
        // read returns the number of bytes read, or a negative error code. A result of zero or
        // less sleeps 10 ms so the loop does not spin.
        int size = mAudioRecord.read(mPcm, 0, READ_BYTES);
        if (size <= 0) {
            sleep(10);
            return;
        }
        int offset = 0;
        while (offset < size) {
            // If no input buffer frees up within TIMEOUT_US, the loop drains output and tries
            // again with the same offset.
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer buf = mCodec.getInputBuffer(index);
                // A chunk larger than the input buffer is split across several buffers.
                int length = Math.min(size - offset, buf.remaining());
                buf.put(mPcm, offset, length);
                // offset / 2 turns bytes into samples. Example: with mSampleCount 44100 and offset
                // 1024, the time is mStartUs + 44612 * 1000000 / 44100 = mStartUs + 1011609 µs.
                // Multiplying before dividing keeps the sub-second part.
                long ptsUs = mStartUs + (mSampleCount + offset / 2) * 1000000L / SAMPLE_RATE;
                mCodec.queueInputBuffer(index, 0, length, ptsUs, 0);
                offset += length;
            }
            // Timeout 0, so output is taken only if it is already ready.
            drain(0);
        }
        // Added only after the whole chunk is queued, so every piece of the chunk is timed from
        // the same base.
        mSampleCount += size / 2;
        // A real microphone blocks in read; a source that answers at once is held to real time.
        long aheadUs = mStartUs + mSampleCount * 1000000L / SAMPLE_RATE - System.nanoTime() / 1000;
        // Example: after 88200 samples (2 s of audio) with 1.5 s elapsed, aheadUs is 500000 and
        // the thread sleeps 500 ms.
        if (aheadUs > 0) sleep(aheadUs / 1000);
    }

    /**
     * An interrupt is swallowed and its flag cleared. The loop ends only when mIsCapturing turns
     * false.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    protected void onEncoded(byte[] data, int flags) {
        // Codec config buffers are not given to the listener, only audio frames.
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
        AudioPacket packet = new AudioPacket();
        packet.data = data;
        mListener.onAFrame(packet);
    }

    @Override
    protected void release() {
        // Runs on the encoding thread after end of stream. The codec is stopped first, then the
        // microphone.
        super.release();
        mAudioRecord.stop();
        mAudioRecord.release();
    }
}
