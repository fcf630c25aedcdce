/*
 * Runs a still capture inside the photo capture scheme. Capture events that arrive meanwhile are
 * queued in the snapshot request info. When an exposure finishes with status 1, the next queued
 * request is captured; with the queue empty, the state returns to preview after a cancel, keeping
 * the AF lock if asked, or otherwise to snapshot-prepared, and the controller gets onShutterDone.
 * The cancel flags set by handleCancelPrepareSnapshot steer both that choice and the error path,
 * which also cancels requests and resets the capture reader. exit clears the snapshot queue on
 * every state change.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.util.CamLog;

/**
 * Device state class for performing a capture in capture scheme.
 */
public class DeviceStatePhotoCapture extends DeviceStatePhotoBase {

    /**
     * Set when a prepare-snapshot cancel arrives and never reset within this instance.
     */
    private boolean mIsCancelRequested = false;
    /**
     * Matters only once mIsCancelRequested is set, where it picks the AF-locked preview.
     */
    private boolean mKeepFocusLocked = false;

    /**
     * Constructor of this class.
     */
    DeviceStatePhotoCapture() {
        super("StatePhotoCapture");
    }

    /**  @inheritDoc */
    @Override
    public void exit(DeviceStateContext ctx) {
        DeviceStateContext.SnapshotRequestInfo snapshotInfo = ctx.getSnapshotRequestInfo();
        // Requests still queued when the state changes are dropped, not carried into the next
        // state.
        snapshotInfo.clearSnapshotRequestQueue();
    }

    /**  @inheritDoc */
    @Override
    public void handleCameraClose(DeviceStateContext ctx, Object... args) {
        // Empty args use the closing state's default. Otherwise args[0] is the
        // long-capture-duration flag, which changes which pending counts the closing state waits
        // on.
        if (args.length == 0) {
            setNextState(new DeviceStateCameraClosing());
        } else {
            boolean isLongCaptureDuration = (boolean)args[0];
            setNextState(new DeviceStateCameraClosing(isLongCaptureDuration));
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleCapture(DeviceStateContext ctx, Object... args) {
        DeviceStateContext.SnapshotRequestInfo snapshotInfo = ctx.getSnapshotRequestInfo();
        SnapshotRequest request = (SnapshotRequest) args[0];
        // The request is queued rather than captured now; it is taken in handleOnExposureDone
        // after the current exposure.
        snapshotInfo.addSnapshotRequest(request);
    }

    /**  @inheritDoc */
    @Override
    public void handleOnExposureDone(DeviceStateContext ctx, Object... args) {
        // args: [0] is the request id, [1] the operation status, [2] the EXIF-only flag and [3]
        // the snapshot request.
        int requestId = (int) args[0];
        int operationStatus = (int) args[1];
        boolean isExifOnly = (boolean) args[2];
        SnapshotRequest request = (SnapshotRequest) args[3];
        // Only status 1 advances the queue or the state. For any other status the state stays and
        // no shutter-done is sent, but the snapshot checker is still removed below.
        if (operationStatus == 1) {
            DeviceStateContext.SnapshotRequestInfo snapshotInfo = ctx.getSnapshotRequestInfo();
            IDeviceStateMachineCallback callback = ctx.getCameraControllerCallback();

            if (snapshotInfo.hasSnapshotRequest()) {
                // Example: two requests queued during one exposure. The first done event captures
                // one, the second done event captures the other, and the third done event, finding
                // the queue empty, leaves the state.
                doCapture(ctx);
            }
            else if (mIsCancelRequested) {
                if (mKeepFocusLocked) {
                    setNextState(new DeviceStatePhotoPreviewWithAfLocked());
                }
                else {
                    setNextState(new DeviceStatePhotoPreview());
                }
            }
            else {
                setNextState(new DeviceStatePhotoSnapshotPrepared(false));
            }

            // Sent after the next state is chosen, once for each status-1 exposure.
            callback.onShutterDone(requestId, operationStatus, isExifOnly, request);
        }
        // Removed on every exposure-done event, whatever the status.
        ctx.removeSnapshotResultChecker();
    }

    /**  @inheritDoc */
    @Override
    public void handleCancelPrepareSnapshot(DeviceStateContext ctx, Object... args) {
        boolean keepFocusLocked = (boolean) args[0];
        // Keeping focus locked means pre-capture is not canceled. The stored flags take effect
        // only at the next done or error event.
        boolean shouldPreCaptureCanceled = !keepFocusLocked;
        cancelPrepareSnapshot(ctx, shouldPreCaptureCanceled);
        mIsCancelRequested = true;
        mKeepFocusLocked = keepFocusLocked;
    }

    /**  @inheritDoc */
    @Override
    public void handlePrepareSnapshotCanceled(DeviceStateContext ctx, Object... args) {
        // onPrepareSnapshotCanceled is forwarded only when a cancel checker was present and has
        // now been removed.
        boolean isChecked = ctx.removePrepareSnapshotCancelChecker();
        if (isChecked) {
            ctx.getCameraControllerCallback().onPrepareSnapshotCanceled();
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleOnObjectTracked(DeviceStateContext ctx, Object... args) {
    }

    /**  @inheritDoc */
    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext ctx, Object... args) {
    }

    /**  @inheritDoc */
    @Override
    public void handleError(DeviceStateContext ctx, Object... args) {
        String message = (String) args[0];
        int errorCode = (int) args[1];
        // args: [0] is the message and [1] is the error code.
        CamLog.e(message + " errorCode:" + errorCode);

        DeviceStateContext.CaptureSessionInfo captureSessionInfo = ctx.getCaptureSessionInfo();
        // Pending requests are canceled, and the capture reader's free buffers and listener are
        // reset, before the next state is chosen.
        ctx.cancelCaptureRequest();
        captureSessionInfo.discardFreeBuffersForCaptureReader();
        captureSessionInfo.resetCaptureImageAvailableListener();

        // Same choice as the exposure-done path, except that queued requests are not captured;
        // exit then drops them.
        if (mIsCancelRequested) {
            if (mKeepFocusLocked) {
                setNextState(new DeviceStatePhotoPreviewWithAfLocked());
            }
            else {
                setNextState(new DeviceStatePhotoPreview());
            }
        }
        else {
            setNextState(new DeviceStatePhotoSnapshotPrepared(false));
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleOnRequestPreviewFrameProvider(DeviceStateContext ctx, Object... args) {
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = ctx.getCaptureSessionInfo();
        // No grant is sent when the session has no preview frame provider.
        if (captureSessionInfo.previewFrameProvider != null) {
            ctx.getCameraControllerCallback().onRequestPreviewFrameGranted(captureSessionInfo.previewFrameProvider);
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleOnRequestHistogramPreviewFrame(DeviceStateContext ctx, Object... args) {
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = ctx.getCaptureSessionInfo();
        // Asks for one preview frame into the YUV reader, using a copy of the request holder and
        // the histogram listener.
        setOneTimePreviewFrameRequest(ctx, ctx.copyCaptureRequestHolder(),
                captureSessionInfo.yuvImageReader,
                captureSessionInfo.getHistogramImageAvailableListener());
    }
}
