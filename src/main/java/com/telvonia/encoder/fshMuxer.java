/*
 * Writes one MP4 file for all encoders that register themselves from their constructors. prepare,
 * startRecording and stopRecording call each encoder in registration order. The MediaMuxer starts
 * only when addTrack has been called as many times as there are registered encoders. Until then,
 * writeSampleData drops samples. Once encoderFinished has been counted for every encoder, the
 * muxer is stopped if it was started and is then released. addTrack, writeSampleData and
 * encoderFinished are synchronized because each encoder calls them from its own thread.
 */
package com.telvonia.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** One recording: an MP4 in Movies, started once every encoder added its track. */
public class fshMuxer {

    private static final String TAG = "fshMuxer";

    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    /**
     * Its size is the count that addTrack and encoderFinished compare against, so every encoder
     * must be constructed before prepare.
     */
    private final ArrayList<fshEncoder> mEncoders = new ArrayList<>();
    private int mTrackCount;
    private int mFinishedCount;
    private boolean mIsStarted;

    public fshMuxer(String ext) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        // The name is the local time to the second followed by ext, for example ".mp4".
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        mOutputPath = new File(dir, name + ext).getAbsolutePath();
        mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public void prepare() throws IOException {
        for (fshEncoder encoder : mEncoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (fshEncoder encoder : mEncoders) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (fshEncoder encoder : mEncoders) {
            encoder.stopRecording();
        }
    }

    void addEncoder(fshEncoder encoder) {
        mEncoders.add(encoder);
    }

    synchronized int addTrack(MediaFormat format) {
        int track = mMediaMuxer.addTrack(format);
        // With two encoders, the first addTrack only returns its index. The second returns its
        // index and starts the muxer.
        if (++mTrackCount == mEncoders.size()) {
            mMediaMuxer.start();
            mIsStarted = true;
        }
        return track;
    }

    // Samples that come before every track is added are left out of the file.
    synchronized void writeSampleData(int track, ByteBuffer buf, MediaCodec.BufferInfo info) {
        if (mIsStarted) mMediaMuxer.writeSampleData(track, buf, info);
    }

    synchronized void encoderFinished() {
        // Earlier finishers return here, so only the last one to call stops and releases the
        // muxer.
        if (++mFinishedCount < mEncoders.size()) return;
        try {
            // A muxer whose tracks were never all added was never started and is not stopped.
            if (mIsStarted) mMediaMuxer.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop:", e); // a real muxer refuses to stop a file without samples
        }
        // Released even when stop threw, so the file handle is always given back.
        mMediaMuxer.release();
    }
}
