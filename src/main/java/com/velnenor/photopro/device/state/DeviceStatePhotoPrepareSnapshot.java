/*
 * Runs the prepare snapshot sequence before any capture is requested. A capture or burst request
 * that arrives meanwhile is stored in the context and moves the state to the matching wait state.
 * A cancel only sets flags; the real cancel is issued when the done event arrives. On that event
 * the state goes to a snapshot-prepared state or back to preview. In both cases the controller
 * callback is told and the focus lock sound may play.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.util.CamLog;

/**
 * Device state that waits for the prepare snapshot sequence to finish
 * before any capture was requested.
 */
public class DeviceStatePhotoPrepareSnapshot extends DeviceStatePhotoBase {

    /**
     * Set by handleCancelPrepareSnapshot. Once it is true, later captures are dropped and the done
     * event cancels instead of moving on.
     */
    private boolean mIsCancelRequested = false;
    /**
     * Lock flag saved from the cancel request and read only when the done event arrives.
     */
    private boolean mKeepFocusLocked = false;
    /**
     * AF lock state on entry. It is compared with the reported lock so the sound plays only on a
     * new lock, and it is passed on to the next state.
     */
    private boolean mIsAfLocked;

    /**
     * Constructor.
     * @param isAfLocked keep lock status
     */
    DeviceStatePhotoPrepareSnapshot(boolean isAfLocked) {
        super("StatePhotoPrepareSnapshot");
        mIsAfLocked = isAfLocked;
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objs) {
        cancelPrepareSnapshot(context, true);
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handlePrepareSnapshotCanceled(DeviceStateContext context, Object... args) {
        // The controller hears about the cancel only if a cancel checker was still registered.
        if (context.removePrepareSnapshotCancelChecker()) {
            context.getCameraControllerCallback().onPrepareSnapshotCanceled();
        }
    }

    @Override
    public void handleOnPrepareSnapshotDone(DeviceStateContext context, Object... args) {
        boolean isAfLocked = (boolean) args[0];
        boolean isPreCaptureNeeded = (boolean) args[1];
        CameraDeviceHandler.CaptureStartPoint startPoint =
                (CameraDeviceHandler.CaptureStartPoint) args[2];
        int afStopId = (int) args[3];
        int repeatCount = (int) args[4];

        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        // Example: a cancel with lock true followed by the done event calls
        // cancelPrepareSnapshot(false) and moves to the AF-locked preview. With no cancel, the
        // state moves to the prepared state with the reported pre-capture need and repeat count.
        if (mIsCancelRequested) {
            if (mKeepFocusLocked) {
                cancelPrepareSnapshot(context, false);
                setNextState(new DeviceStatePhotoPreviewWithAfLocked());
            } else {
                cancelPrepareSnapshot(context, true);
                setNextState(new DeviceStatePhotoPreview());
            }
        } else {
            setNextState(new DeviceStatePhotoSnapshotPrepared(isPreCaptureNeeded, repeatCount,
                    mIsAfLocked));
        }

        // The done callback and the sound check run whether or not the sequence was canceled.
        context.getCameraControllerCallback().onPrepareSnapshotDone(
                sessionId, isAfLocked, isPreCaptureNeeded, startPoint, afStopId, repeatCount);

        // Example: entering unlocked (false) with a reported lock (true) plays the sound. Entering
        // already locked never plays it again.
        if (!mIsAfLocked && isAfLocked) {
            context.getDeviceHandler().playFocusLockSound();
        }

        context.removePrepareSnapshotChecker();
    }

    @Override
    public void handleStartPreview(DeviceStateContext context, Object... args) {
        repeatingRequest(context);
    }

    @Override
    public void handleRequestPrepareSnapshot(DeviceStateContext context, Object... args) {
        // Nothing to do, prepare snapshot is already running in this state.
    }

    @Override
    public void handleCapture(DeviceStateContext context, Object... args) {
        SnapshotRequest request = (SnapshotRequest) args[0];
        boolean isStockEnable = (boolean) args[1];

        if (mIsCancelRequested) { // Do nothing, the capture request has been cancelled
        } else if (request != null) {
            context.setSnapshotRequestInfo(request, isStockEnable);
            setNextState(new DeviceStatePhotoCaptureWaitingForPrepareSnapshotDone(mIsAfLocked));
        } else {
            // Reached only when no cancel is pending and the request is null; the state does not
            // change.
            CamLog.w("Capture request is nothing. Can not take picture.");
        }
    }

    @Override
    public void handleCaptureBurst(DeviceStateContext context, Object... args) {
        SnapshotRequest request = (SnapshotRequest) args[0];
        boolean isStockEnable = (boolean) args[1];
        boolean isCaptureBurst = (boolean) args[2];

        if (mIsCancelRequested) { // Do nothing, the capture request has been cancelled
        } else if (request != null) {
            context.setSnapshotRequestInfo(request, isStockEnable);
            // A burst capture goes to the burst wait state and keeps the AF lock state from entry.
            setNextState(new DeviceStateBurstCaptureWaitingForPrepareSnapshotDone(isCaptureBurst,
                    mIsAfLocked));
        } else {
            CamLog.w("Capture request is nothing. Can not take picture.");
        }
    }

    @Override
    public void handleOnRequestHistogramPreviewFrame(DeviceStateContext context,
                                                     Object... args) {
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();

        setOneTimePreviewFrameRequest(context,
                captureRequestHolder,
                context.getCaptureSessionInfo().yuvImageReader,
                context.getCaptureSessionInfo().getHistogramImageAvailableListener());
    }

    @Override
    public void handleCancelPrepareSnapshot(DeviceStateContext context, Object... args) {
        boolean lock = (boolean) args[0];

        // Only records the request; the done event acts on it.
        mIsCancelRequested = true;
        mKeepFocusLocked = lock;
    }
}
