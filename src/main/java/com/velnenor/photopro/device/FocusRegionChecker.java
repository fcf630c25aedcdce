package com.velnenor.photopro.device;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;

import com.velnenor.photopro.util.CamLog;

/**
 * Focus region checker in capture result. It deals with about auto focus area information.
 */
public class FocusRegionChecker extends CaptureResultCheckerBase {

    /**
     * Control AF Rect in INVALID.
     */
    private static final Rect INVALID_RECT = new Rect(0, 0, 0, 0);

    /**
     * If true, we can use res.control.afDriveMode.
     */
    private final boolean mIsAvailableResAfDriveMode;

    /**
     * Callback to notify focus changed.
     */
    private final CaptureResultNotifier.FocusRegionChangedCallback mFocusRegionChangedCallback;

    /**
     * Constructor.
     * @param handler           Handler to dispatch from.
     * @param focusListener     Listener to notify focus change.
     * @param availableAfResMode Whether the AF drive mode is available in the capture result.
     */
    public FocusRegionChecker(Handler handler,
                              CaptureResultNotifier.FocusRegionChangedCallback focusListener,
                              boolean availableAfResMode) {
        super(handler);
        mFocusRegionChangedCallback = focusListener;
        mIsAvailableResAfDriveMode = availableAfResMode;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder captureResultHolder) {
        Integer afState = captureResultHolder.getLatest().get(CaptureResult.CONTROL_AF_STATE);
        Integer afDriveMode = getAfDriveMode(captureResultHolder.getLatest());
        Integer afRegionMode = captureResultHolder.getLatest().get(
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_REGION_MODE);
        Integer afFailureReason = captureResultHolder.getLatest().get(
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_FAILURE_REASON);
        // Nothing is notified unless every value is present. When the drive mode is unavailable it
        // is reported as 0 and is never null, so only the other three keys can block notification.
        if ((afState != null) && (afDriveMode != null) && (afRegionMode != null)
                && (afFailureReason != null)) {
        MeteringRectangle[] afRegion = captureResultHolder.getLatest().get(
                CaptureResult.CONTROL_AF_REGIONS);
        notifyOnFocusAreaUpdate(afState, afDriveMode, afRegionMode, afRegion, afFailureReason);
      }
    }

    private Integer getAfDriveMode(CaptureResult result) {
        // Without the drive mode key this is always 0. If the region mode is also 0, that selects
        // the continuous-mode rule in isFocusSucceeded.
        return mIsAvailableResAfDriveMode ? result.get(
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_DRIVE_MODE) : Integer.valueOf(0);
    }

    private boolean isFocusSucceeded(Integer afState, int afDriveMode, int afRegionMode,
            MeteringRectangle[] afRegions, int afFailureReason) {

        // When both modes are 0, only FOCUSED_LOCKED counts as success, and the failure reason and
        // regions are ignored.
        if ((afRegionMode == 0) && (afDriveMode == 0)) {
            // on continuous mode, af result depends on the focused locked state.
            return (CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED == afState);
        }
        if (afFailureReason != 0) {
            // not be able to do auto focus.
            return false;
        }
        if ((afRegions == null) || (afRegions.length == 0)) {
            // can't get auto focus regions.
            return false;
        }
        boolean containsValidFocusRect = false;
        // One region that differs from the all-zero rect is enough. For example, regions
        // [(0,0,0,0), (10,10,50,50)] count as success.
        for (MeteringRectangle region : afRegions) {
            if (!INVALID_RECT.equals(region.getRect())) {
                containsValidFocusRect = true;
                break;
            }
        }
        if (!containsValidFocusRect) {
            // can't get valid auto focus regions.
            return false;
        }
        return true;
    }

    /**
     * afMode receives the AF state passed from checkOnCompleted.
     */
    private void notifyOnFocusAreaUpdate(int afMode, int afDriveMode, int afRegionMode,
            MeteringRectangle[] afRegions, int afFailureReason) {
        // The same array is handed to the handler's thread. It is not copied.
        final MeteringRectangle[] fixedRegions = afRegions;
        final boolean isAfSuccess =
                isFocusSucceeded(afMode, afDriveMode, afRegionMode, afRegions, afFailureReason);
        if (CamLog.DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("afSuccess[").append(isAfSuccess).append(" ], ");
            sb.append("afRegions length[");
            if (afRegions != null)
                sb.append(afRegions.length);
            else
                sb.append(0);
            sb.append(" ]");
            CamLog.d(sb.toString());
        }

        // The result is computed on the calling thread, and the callback then runs on mHandler's
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFocusRegionChangedCallback.onFocusAreaUpdate(isAfSuccess, fixedRegions);
            }
        });
    }
}
