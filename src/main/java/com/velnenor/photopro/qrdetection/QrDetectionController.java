package com.velnenor.photopro.qrdetection;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.Result;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.device.PreviewFrameProvider;

/**
 * The QrDetectionController controls a {@link QrDetector}.
 */
public class QrDetectionController {
    private boolean mIsQRDetectionOn = false;
    private boolean mIsOneShot = false;
    private CapturingMode mCapturingMode = CapturingMode.UNKNOWN;
    private PreviewFrameProvider mPreviewFrameProvider = null;
    private CameraNotificationManager.QrResultListener mQrResultListener;
    private boolean mIsPreviewing = false;
    /**
     * Main-looper handler given to each QrDetector created here.
     */
    private Handler mUiScheduler = new Handler(Looper.getMainLooper());
    private QrDetector mQrDetector = null;


    /**
     * QrDetectResultListener is used to notify detection results to interested listeners
     */
    public interface QrDetectResultListener {
        /**
         * Called by a {@link QrDetector}* when the result is available
         *
         * @param result the result delivered by a {@link QrDetector}
         */
        public void onDetectResult(Result result);
    }

    /**
     * QrDetectResultListener is used to register in the application
     * and delivered by {@link QrDetector}
     */
    private QrDetectResultListener mQrDetectResultListener = new QrDetectResultListener() {
        @Override
        public void onDetectResult(Result result) {
            // Clears the previewing flag before forwarding, but the detector itself keeps running
            // until a stop call.
            mIsPreviewing = false;
            mQrResultListener.onDetectResult(getMassagedText(result));
        }
    };

    /**
     * QrDetectionController constructor
     *
     */
    public QrDetectionController(CameraNotificationManager.QrResultListener resultListener) {
        mQrResultListener = resultListener;
    }

    /**
     * Controls preview
     *
     * @param capturingMode the current capturing mode
     * @param isConsecutiveCapture if the current capturing mode is a consecutive one
     * @param isDetectionSuppressed if the detection is suppressed for some other reason
     * @param previewFrameProvider
     */
    public void handlePreviewStarted(CapturingMode capturingMode,
                                     boolean isConsecutiveCapture,
                                     boolean isDetectionSuppressed,
                                     PreviewFrameProvider previewFrameProvider) {
        // Keeps the provider so that the two-argument overload can restart detection later.
        mPreviewFrameProvider = previewFrameProvider;
        mCapturingMode = capturingMode;
        // A consecutive capture makes isOperableMode() false, so detection stops.
        mIsOneShot = isConsecutiveCapture;

        // Suppression is checked only in this overload; the two-argument one ignores it.
        if (shouldPerformDetection() && !isDetectionSuppressed) {
            mIsPreviewing = true;
            // The detector is created lazily and reused while detection stays enabled.
            if (mQrDetector == null) {
                mQrDetector = new QrDetector(mQrDetectResultListener, mUiScheduler);
            }
            mQrDetector.startDetect(previewFrameProvider);
        } else {
            // Full teardown: stop, release and drop the detector, so the next start builds a new
            // one.
            if (mQrDetector != null) {
                mQrDetector.stopDetect();
                mQrDetector.release();
                mQrDetector = null;
            }
        }
    }

    /**
     * Starts preview and the detection function
     *
     * @param capturingMode the current capturing mode
     * @param isConsecutiveCapture if the current capturing is consecutive
     */
    public void handlePreviewStarted(CapturingMode capturingMode, boolean isConsecutiveCapture) {
        // Does nothing until the four-argument overload has stored a provider, or after release()
        // cleared it.
        if (mPreviewFrameProvider == null) {
            return;
        }
        mCapturingMode = capturingMode;
        mIsOneShot = isConsecutiveCapture;

        if (shouldPerformDetection()) {
            mIsPreviewing = true;
            if (mQrDetector == null) {
                mQrDetector = new QrDetector(mQrDetectResultListener, mUiScheduler);
            }
            mQrDetector.startDetect(mPreviewFrameProvider);
        } else {
            if (mQrDetector != null) {
                mQrDetector.stopDetect();
                mQrDetector.release();
                mQrDetector = null;
            }
        }
    }

    /**
     * Handle preview is stopped
     */
    public void handlePreviewStopped() {
        mIsPreviewing = false;
        if (mQrDetector != null) {
            mQrDetector.stopDetect();
            mQrDetector.release();
            mQrDetector = null;
        }
    }


    /**
     * Handle settings changed
     *
     * @param isQRDetectionOn if the QR detection is on
     */
    public void handleSettingsChanged(boolean isQRDetectionOn) {
        // Only records the setting; it takes effect at the next handlePreviewStarted call.
        mIsQRDetectionOn = isQRDetectionOn;
    }

    /**
     * Receive the QR code detection result
     *
     * @param detectResult the original result from {@link QrDetector}
     * @return the final result after processing
     */
    private String getMassagedText(Result detectResult) {
        String text = detectResult.getText();
        // Drops a leading byte order mark so the prefix checks in CameraNotificationManager see
        // the real first character.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        return text;
    }

    /**
     * Is the detection now on preview
     *
     * @return true for yes, false for no
     */
    public boolean isPreviewing() {
        return mIsPreviewing;
    }

    /**
     * Decide if the QR detection is supported
     *
     * @return true for yes, false for no
     */
    private boolean isOperableMode() {
        // Detection runs only in I_AUTO mode and never during consecutive capture.
        return mCapturingMode == CapturingMode.I_AUTO && !mIsOneShot;
    }

    /**
     * Decide if the detection should be performed
     *
     * @return true for yes, false for no
     */
    private boolean shouldPerformDetection() {
        return mIsQRDetectionOn && isOperableMode();
    }

    /**
     * Release the resource
     */
    public void release() {
        // Clearing the provider makes the two-argument handlePreviewStarted do nothing until the
        // four-argument overload runs again.
        mPreviewFrameProvider = null;
        if (mQrDetector != null) {
            mQrDetector.stopDetect();
            mQrDetector.release();
            mQrDetector = null;
        }
    }

}
