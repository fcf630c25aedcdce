/*
 * Keeps one listener of each kind and passes camera results to it. Each setter replaces the stored
 * listener, and a null turns off delivery, because every notify method checks for null before
 * calling. Scene, face and auto flash results are also recorded in the IddPhotoEvent environment
 * before that check, so they are stored even when no listener is set. Some results are reshaped on
 * the way. Scene and face results are wrapped in DetectedScene and DetectedFace, bokeh results are
 * split into status and quality, and pose rotation results carry the lens camera id looked up from
 * the given camera id.
 */
package com.velnenor.photopro;

import android.graphics.Rect;

import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.idd.event.IddPhotoEvent;

/**
 * For sending the results to the listeners.
 */
public class CameraStatusNotifierImpl implements CameraStatusNotifier {

    /**
     * Only one listener per kind is kept, so a second registration replaces the first.
     */
    private DetectSceneListener mDetectSceneListener;

    private FaceDetectListener mFaceDetectListener;

    private BokehResultListener mBokehResultListener;

    private DeviceListener mDeviceListener;

    private SsIsoEvDetectListener mSsIsoEvDetectListener;

    private HistogramUpdateListener mHistogramUpdateListener;

    private AutoFlashListener mAutoFlashListener;

    private CropRegionListener mCropRegionListener;

    private PoseRotationResultListener mPoseRotationResultListener;

    /**
     * No listeners are set at creation, so notifications are dropped until the matching setter is
     * called.
     */
    CameraStatusNotifierImpl() {
        // do nothing.
    }

    public void setDetectSceneListener(DetectSceneListener listener) {
        mDetectSceneListener = listener;
    }

    public void setFaceDetectListener(FaceDetectListener listener) {
        mFaceDetectListener = listener;
    }

    public void setBokehResultListener(BokehResultListener listener) {
        mBokehResultListener = listener;
    }

    public void setDeviceListener(DeviceListener listener) {
        mDeviceListener = listener;
    }

    public void setSsIsoEvDetectListener(SsIsoEvDetectListener listener) {
        mSsIsoEvDetectListener = listener;
    }

    public void setHistogramUpdateListener(HistogramUpdateListener listener) {
        mHistogramUpdateListener = listener;
    }

    public void setAutoFlashListener(AutoFlashListener listener) {
        mAutoFlashListener = listener;
    }

    public void setCropRegionListener(CropRegionListener listener) {
        mCropRegionListener = listener;
    }

    public void setPoseRotationResultListener(PoseRotationResultListener listener) {
        mPoseRotationResultListener = listener;
    }

    public void notifyDetectedScene(CaptureResultNotifier.SceneRecognitionResult result) {
        // Recorded before the listener check, so the environment holds the latest scene even when
        // no listener is set.
        IddPhotoEvent.Context.getEnv().setRecognizedScene(result);
        if (mDetectSceneListener != null) {
            DetectedScene detectedScene = new DetectedScene(result);
            mDetectSceneListener.onDetectedSceneChanged(detectedScene);
        }
    }

    public void notifyDetectedFace(CaptureResultNotifier.FaceDetectionResult faceLocations,
            boolean isPhotoQualityAdjustmentSupported) {
        IddPhotoEvent.Context.getEnv().setDetectedFace(faceLocations);
        if (mFaceDetectListener != null) {
            // The wrapper is built only when a listener exists; isPhotoQualityAdjustmentSupported
            // is passed alongside it unchanged.
            DetectedFace faces = new DetectedFace(faceLocations);
            mFaceDetectListener.onFaceDetected(faces, isPhotoQualityAdjustmentSupported);
        }
    }

    public void notifyStoppedFaceDetection() {
        if (mFaceDetectListener != null) {
            mFaceDetectListener.onFaceDetectStopped();
        }
    }

    public void notifyStartedFaceDetection() {
        if (mFaceDetectListener != null) {
            mFaceDetectListener.onFaceDetectStarted();
        }
    }

    public void notifyBokehResult(CaptureResultNotifier.BokehResult result) {
        if (mBokehResultListener != null) {
            // The listener receives only the status and quality taken from the result, not the
            // result object itself.
            mBokehResultListener.onBokehResultChanged(result.getStatus(), result.getQuality());
        }
    }

    public void notifyDeviceError() {
        if (mDeviceListener != null) {
            mDeviceListener.onDeviceError();
        }
    }

    /**
     * The three values reach the listener unchanged and in the same order.
     */
    public void notifySsIsoEv(long shutterSpeed, int isoSensitivity, int aeCompensationScale) {
        if (mSsIsoEvDetectListener != null) {
            mSsIsoEvDetectListener
                    .onSsIsoEvDetected(shutterSpeed, isoSensitivity, aeCompensationScale);
        }
    }

    /**
     * This method makes no copy of the array, so the caller and the listener share the same array.
     */
    public void notifyHistogram(int[] histogram) {
        if (mHistogramUpdateListener != null) {
            mHistogramUpdateListener.onHistogramUpdated(histogram);
        }
    }

    public void notifyAutoFlash(boolean isAutoFlash) {
        // Like scene and face results, the flash state is recorded whether or not a listener is
        // set.
        IddPhotoEvent.Context.getEnv().setFlashIndicate(isAutoFlash);
        if (mAutoFlashListener != null) {
            mAutoFlashListener.onAutoFlashChanged(isAutoFlash);
        }
    }

    public void notifyCropRegionChanged(Rect cropRegion) {
        if (mCropRegionListener != null) {
            mCropRegionListener.onCropRegionChanged(cropRegion);
        }
    }

    public void notifyPoseRotationResult(CaptureResultNotifier.PoseRotationResult result,
            CameraInfo.CameraId cameraId) {
        if (mPoseRotationResultListener != null) {
            // The camera id is turned into its lens camera id here, and cameraId is only
            // dereferenced when a listener is set.
            mPoseRotationResultListener.onPoseRotationResultChanged(result,
                    cameraId.getCameraInfo().getLensCameraId());
        }
    }

}
