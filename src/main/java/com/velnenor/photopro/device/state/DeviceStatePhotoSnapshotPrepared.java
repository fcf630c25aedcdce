/*
 * Holds the camera after a snapshot has been prepared and decides how the next capture proceeds.
 * The flash flag, burst type and AF-lock flag are fixed at construction and steer each capture
 * handler: flash-required captures move to a state that waits for pre-capture, others call
 * doCapture at once. Burst requests may be turned into a single capture, and cancelling returns to
 * one of the two preview states depending on whether AF lock is kept.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.SnapshotRequest;

public class DeviceStatePhotoSnapshotPrepared extends DeviceStatePhotoBase {
    private final boolean mIsFlashRequired;
    /**
     * Default to 0 and false when the matching constructor argument is not given.
     */
    private int mBurstType;
    private boolean mIsAfLocked;

    DeviceStatePhotoSnapshotPrepared(boolean isFlashRequired) {
        super("StatePhotoSnapshotPrepared");
        this.mIsFlashRequired = isFlashRequired;
    }

    DeviceStatePhotoSnapshotPrepared(boolean isFlashRequired, int burstType) {
        this(isFlashRequired);
        mBurstType = burstType;
    }

    DeviceStatePhotoSnapshotPrepared(boolean isFlashRequired, boolean isAfLocked) {
        this(isFlashRequired);
        mIsAfLocked = isAfLocked;
    }

    DeviceStatePhotoSnapshotPrepared(boolean isFlashRequired, int burstType, boolean isAfLocked) {
        this(isFlashRequired, burstType);
        mIsAfLocked = isAfLocked;
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        // Prepare-snapshot is cancelled with true before closing, the same argument used when AF
        // lock is not kept.
        cancelPrepareSnapshot(context, true);
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleStartPreview(DeviceStateContext context, Object... args) {
        repeatingRequest(context);
    }

    @Override
    public void handleCaptureBurst(DeviceStateContext context, Object... args) {
        SnapshotRequest snapshotRequest = (SnapshotRequest) args[0];
        Boolean isQuickCapture = (Boolean) args[1];
        Boolean isIndicationRequired = (Boolean) args[2];
        boolean burstCapture = false;

        // Burst type 0 bursts only when indication is required, type 1 always bursts, and any
        // other value leaves burstCapture false; example: type 0 with isIndicationRequired false
        // gives a single capture.
        switch(mBurstType){
            case 0:
                burstCapture = isIndicationRequired;
                break;
            case 1:
                burstCapture = true;
                break;
        }

        if (burstCapture) {
            context.setSnapshotRequestInfo(snapshotRequest, isQuickCapture);
            // The flash and AF-lock flags are handed on to the burst preparation state.
            setNextState(new DeviceStateBurstCaptureWaitingForPrepareBurst(mIsFlashRequired, mIsAfLocked));
        } else {
            // The burst request is turned into a single-capture request before it is stored, then
            // follows the same flash rule as handleCapture.
            snapshotRequest = snapshotRequest.convertToSingleCaptureRequest();
            context.setSnapshotRequestInfo(snapshotRequest, isQuickCapture);
            if (mIsFlashRequired) {
                setNextState(new DeviceStatePhotoCaptureWaitingForPreCaptureDone());
            } else {
                doCapture(context);
                setNextState(new DeviceStatePhotoCapture());
            }
        }
    }

    @Override
    public void handleCapture(DeviceStateContext context, Object... args) {
        SnapshotRequest snapshotRequest = (SnapshotRequest) args[0];
        Boolean isQuickCapture = (Boolean) args[1];
        context.setSnapshotRequestInfo(snapshotRequest, isQuickCapture);
        // With flash the capture is left to the pre-capture waiting state; without it doCapture
        // runs here before moving to DeviceStatePhotoCapture.
        if (mIsFlashRequired) {
            setNextState(new DeviceStatePhotoCaptureWaitingForPreCaptureDone());
        } else {
            doCapture(context);
            setNextState(new DeviceStatePhotoCapture());
        }
    }

    @Override
    public void handleCancelPrepareSnapshot(DeviceStateContext context, Object... args) {
        Boolean keepAfLock = (Boolean) args[0];
        // Keeping AF lock cancels with false and returns to the AF-locked preview; otherwise true
        // and plain preview, whose entry does not restart the repeating request.
        if (keepAfLock) {
            cancelPrepareSnapshot(context, false);
            setNextState(new DeviceStatePhotoPreviewWithAfLocked());
        } else {
            cancelPrepareSnapshot(context, true);
            setNextState(new DeviceStatePhotoPreview());
        }
    }

    @Override
    public void handleOnRequestPreviewFrameProvider(DeviceStateContext context, Object ... args) {
        // The provider is granted only when the session info holds one; otherwise the request gets
        // no reply.
        if (context.getCaptureSessionInfo().previewFrameProvider != null) {
            context.getCameraControllerCallback().onRequestPreviewFrameGranted(
                context.getCaptureSessionInfo().previewFrameProvider);
        }
    }

    @Override
    public void handleOnRequestHistogramPreviewFrame(DeviceStateContext context, Object ... args) {
        setOneTimePreviewFrameRequest(
                context,
                context.copyCaptureRequestHolder(),
                context.getCaptureSessionInfo().yuvImageReader,
                context.getCaptureSessionInfo().getHistogramImageAvailableListener());
    }

    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object ... args) {
        // No action
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object ... args) {
        // No action
    }
}
