/*
 * Holds a photo capture until subject tracking reports a usable result. It then either starts the
 * prepare snapshot sequence with the stored focus mode or, when no snapshot request is queued,
 * returns to preview with the earlier AF lock state kept. Capture requests that arrive meanwhile
 * are only queued. A tracking-lost event leads to the same two outcomes, and a cancel sends the
 * state straight back to preview.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.device.SnapshotRequest;

/**
 * Device state that waits for a valid subject tracking result before
 * preparing the snapshot, or goes back to preview if no capture is queued.
 */
public class DeviceStatePhotoCaptureWaitingTrackedObject extends DeviceStatePhotoBase {

    /**
     * The first tracking callback is ignored, whatever its result.
     */
    private boolean mIsFirstCallback = true;
    private String mFocusMode;
    private boolean mIsLockAlreadyRequested;

    /**
     * Constructor.
     * @param focusMode: focus mode to apply in case a subject tracking result is found
     * @param isLockAlreadyRequested: previous lock state to apply when going back to preview
     */
    DeviceStatePhotoCaptureWaitingTrackedObject(String focusMode, boolean isLockAlreadyRequested) {
        super("StatePhotoCaptureWaitingTrackedObject");
        mFocusMode = focusMode;
        mIsLockAlreadyRequested = isLockAlreadyRequested;
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        cancelPrepareSnapshot(context, true);
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object... args) {
        CaptureResultNotifier.ObjectTrackingResult trackedResult =
                (CaptureResultNotifier.ObjectTrackingResult) args[0];

        // Example: the first callback is skipped whether or not it is lost. A later result with
        // mIsLost set also falls to the else branch and is ignored. The next result that is not
        // lost proceeds.
        if (!mIsFirstCallback && !trackedResult.mIsLost) {
            // No queued snapshot request, we should go back to preview
            if (context.getSnapshotRequestInfo() == null) {
                if (mIsLockAlreadyRequested) {
                    setNextState(new DeviceStatePhotoPreviewWithAfLocked());
                } else {
                    setNextState(new DeviceStatePhotoPreview());
                }
            } else {
                // The prepare request gets the inverse of the lock flag. The next state receives
                // the flag itself, and it plays the focus lock sound only if the flag was false
                // and the done event reports a lock.
                requestPrepareSnapshot(context, mFocusMode, !mIsLockAlreadyRequested);
                setNextState(new DeviceStatePhotoCaptureWaitingForPrepareSnapshotDone(
                        mIsLockAlreadyRequested));
            }
        } else {
            // the first callback is skipped
            mIsFirstCallback = false;
        }
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object... args) {
        // This gives the same outcome as a valid tracked result, but it is taken at once, with no
        // first event skipped.
        if (context.getSnapshotRequestInfo() == null) {
            if (mIsLockAlreadyRequested) {
                setNextState(new DeviceStatePhotoPreviewWithAfLocked());
            } else {
                setNextState(new DeviceStatePhotoPreview());
            }
        } else {
            requestPrepareSnapshot(context, mFocusMode, !mIsLockAlreadyRequested);
            setNextState(new DeviceStatePhotoCaptureWaitingForPrepareSnapshotDone(
                    mIsLockAlreadyRequested));
        }
    }

    @Override
    public void handleStartPreview(DeviceStateContext context, Object... args) {
        // Keeps the repeating preview request running while the tracking result is awaited.
        repeatingRequest(context);
    }

    @Override
    public void handleCancelPrepareSnapshot(DeviceStateContext context, Object... args) {
        boolean lock = (boolean) args[0];

        // The flag passed on is the inverse of lock. With lock true the cancel gets false and the
        // state moves to the AF-locked preview. With lock false the cancel gets true and the state
        // moves to plain preview.
        if (lock) {
            // need to keep focus locked
            cancelPrepareSnapshot(context, false);
            setNextState(new DeviceStatePhotoPreviewWithAfLocked());
        } else {
            // request cancel snapshot
            cancelPrepareSnapshot(context, true);
            setNextState(new DeviceStatePhotoPreview());
        }
    }

    @Override
    public void handleCapture(DeviceStateContext context, Object... args) {
        // Only queues the request. The request is taken up once tracking settles and the prepare
        // snapshot sequence runs.
        SnapshotRequest request = (SnapshotRequest) args[0];

        // Queueing SnapshotRequest
        context.getSnapshotRequestInfo().addSnapshotRequest(request);
    }

    @Override
    public void handleOnRequestHistogramPreviewFrame(DeviceStateContext context,
                                                     Object... args) {
        // Histogram frames still go out as one-time requests on the YUV reader while the state
        // waits.
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();

        setOneTimePreviewFrameRequest(context,
                captureRequestHolder,
                context.getCaptureSessionInfo().yuvImageReader,
                context.getCaptureSessionInfo().getHistogramImageAvailableListener());
    }
}
