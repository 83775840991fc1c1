/*
 * Camera preview view on the android.hardware.Camera API. startPreview opens the camera chosen by
 * mCameraId, applies the flash setting, records the preview size used for scaling, and registers
 * this view for preview frames. It attaches the surface only if the surface already exists;
 * otherwise surfaceCreated attaches it later by restarting the preview. onPreviewFrame drops
 * frames that come sooner than the capture interval and passes the rest, at preview size, to
 * whichever encoder is set at that moment. Camera id and flash changes take effect on the next
 * open, except that flash is also applied at once to an open camera.
 */
package com.telvonia.witness;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telvonia.encoder.fshVideoEncoder;

import java.util.List;

/**
 * Shows the preview of the camera set by setCameraId (0 back, 1 front) and hands its NV21 frames
 * to the attached video encoder, at most one per capture interval (ms). The camera is opened in
 * onResume and released in onPause; the preview does not wait for the surface.
 */
public class CamGLView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    private static final String TAG = "CamGLView";

    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Read only by startPreview. Changing it does not reopen the camera until reStartPreview or
     * onResume.
     */
    private int mCameraId = 0;
    /**
     * Kept across reopening, because startPreview applies it each time.
     */
    private boolean mbFlashOn = false;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * 33 ms caps forwarding at about 30 frames per second.
     */
    private int mCaptureInterval = 33;
    /**
     * Starts at 0, so the first frame passes once the clock is past the interval.
     */
    private long mLastFrameTime = 0;
    /**
     * volatile because it is set from outside and read in every preview callback.
     */
    private volatile fshVideoEncoder mVideoEncoder;

    public CamGLView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        getHolder().addCallback( this );
    }

    /** The encoder's frame size. */
    public void setVideoSize( int width, int height )
    {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public int getVideoWidth()
    {
        return mVideoWidth;
    }

    public int getVideoHeight()
    {
        return mVideoHeight;
    }

    public int getCameraId()
    {
        return mCameraId;
    }

    public void setCameraId( int id )
    {
        mCameraId = id;
    }

    public boolean getCamFlashStatus()
    {
        return mbFlashOn;
    }

    public void setCameraFlashOnOff( boolean on )
    {
        mbFlashOn = on;
        // With no camera open, only the flag is stored.
        if (mCamera != null) applyFlash();
    }

    public void setCaptureInterval( int interval )
    {
        mCaptureInterval = interval;
    }

    /** Frames go to encoder from now on; null stops handing them on. */
    public void setVideoEncoder( fshVideoEncoder encoder )
    {
        mVideoEncoder = encoder;
    }

    public void onResume()
    {
        startPreview();
    }

    public void onPause()
    {
        stopPreview();
    }

    /** Reopens the preview with the current camera, flash and the given capture interval. */
    public void reStartPreview( int width, int height, int interval )
    {
        setCaptureInterval( interval );
        // The camera is released before it is opened again, because the same id cannot be opened
        // twice.
        stopPreview();
        startPreview();
    }

    private void startPreview()
    {
        try {
            // A failure is only logged. mCamera then stays null, and the later null checks skip
            // it.
            mCamera = Camera.open( mCameraId );
            applyFlash();
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setPreviewCallback( this );
            // No surface yet: surfaceCreated attaches it when the surface appears.
            if (mHolder != null) mCamera.setPreviewDisplay( mHolder );
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e( TAG, "startPreview:", e );
        }
    }

    private void stopPreview()
    {
        if (mCamera != null) {
            // The callback is cleared before release so no frame arrives for a released camera.
            mCamera.setPreviewCallback( null );
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void applyFlash()
    {
        Camera.Parameters params = mCamera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // A camera without flash reports null or an empty list, and its parameters are left
        // unchanged.
        if (modes == null || modes.isEmpty()) return;
        params.setFlashMode( mbFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF );
        mCamera.setParameters( params );
    }

    @Override
    public void onPreviewFrame( byte[] data, Camera camera )
    {
        // The volatile field is read once, so the null check and the call use the same encoder.
        fshVideoEncoder encoder = mVideoEncoder;
        long now = SystemClock.elapsedRealtime();
        // Example: with interval 66 and the last frame at 1000 ms, a frame at 1050 is dropped and
        // one at 1070 passes.
        if (encoder == null || now - mLastFrameTime < mCaptureInterval) return;
        mLastFrameTime = now;
        // Passes the preview size, not the video size; the encoder scales to its own size.
        encoder.encodeFrame( data, mPreviewWidth, mPreviewHeight );
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder )
    {
        mHolder = holder;
        if (mCamera != null) {
            try {
                // The preview is stopped and restarted to attach the new display.
                mCamera.stopPreview();
                mCamera.setPreviewDisplay( holder );
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e( TAG, "surfaceCreated:", e );
            }
        }
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
    {
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder )
    {
        // The camera keeps running without a display, and the next startPreview will not attach
        // one.
        mHolder = null;
    }
}
