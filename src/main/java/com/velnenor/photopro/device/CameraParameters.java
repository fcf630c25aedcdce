/*
 * Immutable value object that bundles what one camera session is set up with: the camera choice,
 * the output sizes, the video options, and the flash and bokeh strings. The constructor stores
 * each argument as given, with no checks or defaults, and the getters hand the same references
 * back. A null passed in therefore comes back as null.
 */
package com.velnenor.photopro.device;

import android.graphics.Rect;
import android.util.Size;

import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.configuration.parameters.VideoStabilizer;

/**
 * The parameters one camera session runs with. Flash and bokeh modes are the strings of the
 * camera parameters ("off", "auto", "on", "torch", ... and "on"/"off").
 */
public class CameraParameters {
    private final CameraInfo.CameraId mCameraId;
    /**
     * Picture and preview sizes are held as Rect, not Size. Rect is mutable and is neither copied
     * on the way in nor on the way out, so a caller that changes a returned Rect changes what this
     * object holds.
     */
    private final Rect mPictureSize;
    private final Rect mPreviewSize;
    private final Size mSurfaceSize;
    private final VideoSize mVideoSize;
    private final VideoHdr mVideoHdr;
    private final VideoStabilizer mVideoStabilizer;
    private final SlowMotion mSlowMotion;
    private final String mFlashMode;
    private final String mBokehMode;

    /**
     * Several arguments share a type (two Rect, two String), so swapping them still compiles.
     */
    public CameraParameters(CameraInfo.CameraId cameraId, Rect pictureSize, Rect previewSize,
            Size surfaceSize, VideoSize videoSize, VideoHdr videoHdr,
            VideoStabilizer videoStabilizer, SlowMotion slowMotion, String flashMode,
            String bokehMode) {
        mCameraId = cameraId;
        mPictureSize = pictureSize;
        mPreviewSize = previewSize;
        mSurfaceSize = surfaceSize;
        mVideoSize = videoSize;
        mVideoHdr = videoHdr;
        mVideoStabilizer = videoStabilizer;
        mSlowMotion = slowMotion;
        mFlashMode = flashMode;
        mBokehMode = bokehMode;
    }

    public CameraInfo.CameraId getCameraId() {
        return mCameraId;
    }

    public Rect getPictureSize() {
        return mPictureSize;
    }

    public Rect getPreviewSize() {
        return mPreviewSize;
    }

    public Size getSurfaceSize() {
        return mSurfaceSize;
    }

    public VideoSize getVideoSize() {
        return mVideoSize;
    }

    public VideoHdr getVideoHdr() {
        return mVideoHdr;
    }

    public VideoStabilizer getVideoStabilizer() {
        return mVideoStabilizer;
    }

    public SlowMotion getSlowMotion() {
        return mSlowMotion;
    }

    public String getFlashMode() {
        return mFlashMode;
    }

    public String getBokehMode() {
        return mBokehMode;
    }

    /**
     * How steady the device is held, as the scene recognition reports it.
     */
    public enum DeviceStabilityCondition {
        MOTION,
        STABLE,
        WALK
    }
}
