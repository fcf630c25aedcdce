/*
 * Watches completed preview results and forwards shutter/ISO/EV hints, the AF failure reason and
 * illuminance to the preview callback, posting each through the handler. Whether each vendor key
 * exists is decided once per camera in the constructor. checkOnCompleted then reads the keys on
 * every frame, with AF failure and illuminance checked only when fault photo detection is
 * supported. The mLatest fields hold the last values sent and suppress repeats. Because they start
 * at zero, a first value equal to zero is never posted.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.capability.PlatformCapability;

public class PreviewResultChecker extends CaptureResultCheckerBase {
    private static final boolean TRACE = false;

    private final CaptureResultNotifier.PreviewResultCallback mPreviewResultCallback;

    /**
     * Last values posted to the callback. They are only read and written from checkOnCompleted's
     * path.
     */
    private int mLatestAfFailureReason;
    private float mLatestIluminanceValue;
    private long mLatestSsValue;
    private int mLatestIsoValue;
    private int mLatestEvValue;

    private final boolean mIsAfFailureReasonAvailable;
    private final boolean mIsIlluminanceAvailable;
    private final boolean mIsExposureTimeHintAvailable;
    private final boolean mIsSensitivityAvailable;

    public PreviewResultChecker(Handler handler,
            CaptureResultNotifier.PreviewResultCallback previewResultCallback,
            CameraInfo.CameraId cameraId) {
        super(handler);
        mPreviewResultCallback = previewResultCallback;

        // Key availability is fixed for this camera id, so each flag is read once here instead of
        // on every frame.
        mIsAfFailureReasonAvailable = PlatformCapability.isCaptureResultKeyAvailable(
                cameraId, SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_FAILURE_REASON);
        if (CamLog.VERBOSE) {
            CamLog.d("isAfFailureReasonAvailable:" + mIsAfFailureReasonAvailable);
        }

        mIsIlluminanceAvailable = PlatformCapability.isCaptureResultKeyAvailable(
                cameraId, SomcCaptureResultKeys.SONYMOBILE_SENSOR_ILLUMINANCE);
        if (CamLog.VERBOSE) {
            CamLog.d("isIlluminanceAvailable:" + mIsIlluminanceAvailable);
        }

        mIsExposureTimeHintAvailable = PlatformCapability.isCaptureResultKeyAvailable(
                cameraId, SomcCaptureResultKeys.SONYMOBILE_SENSOR_EXPOSURE_TIME_HINT);
        if (CamLog.VERBOSE) {
            CamLog.d("isExposureTimeHintAvailable:" + mIsExposureTimeHintAvailable);
        }

        mIsSensitivityAvailable = PlatformCapability.isCaptureResultKeyAvailable(
                cameraId, SomcCaptureResultKeys.SONYMOBILE_SENSOR_SENSITIVITY_HINT);
        if (CamLog.VERBOSE) {
            CamLog.d("isSensitivityAvailable:" + mIsSensitivityAvailable);
        }
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder result) {
        // SS/ISO/EV is reported even when fault photo detection is not supported.
        checkSsIsoEv(result);

        if (PlatformCapability.isFaultPhotoDetectionSupported()) {
            checkAfFailureReason(result);
            checkIlluminance(result);
        }
    }

    private void checkAfFailureReason(CaptureResultHolder result) {
        if (!mIsAfFailureReasonAvailable) {
            return;
        }

        Integer afState = result.getLatestValue(CaptureResult.CONTROL_AF_STATE);
        if (afState == null) {
            return;
        }

        // The locked AF states report 0 without reading the vendor key.
        Integer afFailureReason = 0;
        if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
            // do nothing (afFailureReason = 0)
        } else {
            afFailureReason = result.getLatestValue(
                    SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_FAILURE_REASON);
            // A missing vendor value returns early and leaves mLatestAfFailureReason as it was.
            if (afFailureReason == null) {
                return;
            }
            // A value of 3 is folded into 0. For example, last sent 2 and now 3 becomes 0, so 0 is
            // posted.
            if (afFailureReason == 3) {
                afFailureReason = 0;
            }
        }

        // second filtering
        if (afFailureReason != mLatestAfFailureReason) {
            mLatestAfFailureReason = afFailureReason;
            // The reason is copied to a final local so the Runnable can capture it.
            final Integer reason = afFailureReason;
            mHandler.post(new Runnable() {
                @Override public void run() {
                    mPreviewResultCallback.onAutoFocusFailureDetected(reason);
                }
            });
        }
    }

    private void checkIlluminance(CaptureResultHolder result) {
        if (!mIsIlluminanceAvailable) {
            return;
        }

        final Float illuminanceValue = result.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_SENSOR_ILLUMINANCE);
        if (illuminanceValue == null) {
            return;
        }

        // first filtering
        if (illuminanceValue != mLatestIluminanceValue) {
            mLatestIluminanceValue = illuminanceValue;
            mHandler.post(new Runnable() {
                @Override public void run() {
                    mPreviewResultCallback.onIlluminanceReceived(illuminanceValue);
                }
            });
        }
    }

    private void checkSsIsoEv(CaptureResultHolder result) {
        // Both vendor hint keys are required. EV uses a standard key and is not gated by a flag.
        if (!mIsExposureTimeHintAvailable || !mIsSensitivityAvailable) {
            return;
        }

        final Long ssValue = result.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_SENSOR_EXPOSURE_TIME_HINT);
        if (ssValue == null) {
            return;
        }

        final Integer isoValue = result.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_SENSOR_SENSITIVITY_HINT);
        if (isoValue == null) {
            return;
        }

        final Integer evValue = result.getLatestValue(
                CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (evValue == null) {
            return;
        }

        // first filtering
        if ((ssValue != mLatestSsValue)
                || (isoValue != mLatestIsoValue)
                || (evValue != mLatestEvValue)) {
            // All three values are stored together, so the next comparison is made against the set
            // that was last posted.
            mLatestSsValue = ssValue;
            mLatestIsoValue = isoValue;
            mLatestEvValue = evValue;
            mHandler.post(new Runnable() {
                @Override public void run() {
                    mPreviewResultCallback.onSsIsoEvReceived(ssValue, isoValue, evValue);
                }
            });
        }
    }

}
