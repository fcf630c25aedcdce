/*
 * Waits for the camera to finish preparing a burst. Entry arms the prepare-burst checker and sends
 * the prepare-burst trigger with value 1 as a one-time request. When the result arrives, success
 * starts the burst capture. Failure rewrites the pending snapshot request as a single capture,
 * going through pre-capture when flash is required and capturing directly otherwise. On both paths
 * the controller is told the result and both burst checkers are removed.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;

/**
 * Handle camera state for waiting completion of preparing burst capture.
 */
public class DeviceStateBurstCaptureWaitingForPrepareBurst extends DeviceStatePhotoBase {
    /**
     * Used only when preparation fails, to choose between the pre-capture wait and an immediate
     * single capture.
     */
    private final boolean mIsFlashRequired;
    private boolean mIsAfLocked;

    DeviceStateBurstCaptureWaitingForPrepareBurst(boolean isFlashRequired, boolean isAfLocked) {
        super("StateBurstCaptureWaitingForPrepareBurst");
        mIsFlashRequired = isFlashRequired;
        mIsAfLocked = isAfLocked;
    }

    @Override
    public void entry(DeviceStateContext context) {
        // Set the checker of prepare burst state.
        context.setPrepareBurstStateChecker();

        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_PREPARE_BURST_TRIGGER, 1);
        setOneTimeRequest(context,
                          captureRequestHolder,
                          SomcCaptureRequestKeys.SONYMOBILE_CONTROL_PREPARE_BURST_TRIGGER,
                          1);
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... params) {
        // true asks for autofocus to run again after the cancel, before the camera closes.
        cancelPrepareSnapshot(context, true);

        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleOnPrepareBurstDone(DeviceStateContext context, Object... params) {
        boolean result = (boolean)params[0];

        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        DeviceStateContext.SnapshotRequestInfo snapshotRequestInfo = context.getSnapshotRequestInfo();

        IDeviceStateMachineCallback cameraControllerCallback = context.getCameraControllerCallback();
        // params[0] is the prepare result; on success the capture starts before the state changes
        // to burst capture.
        if (result) {
            // Next request is burst capture.
            doCapture(context);

            setNextState(new DeviceStateBurstCapture());
        } else {
            // Next request is single capture.
            SnapshotRequest request = snapshotRequestInfo.pollSnapshotRequest().convertToSingleCaptureRequest();
            snapshotRequestInfo.addSnapshotRequest(request);

            if (mIsFlashRequired) {
                setNextState(new DeviceStatePhotoCaptureWaitingForPreCaptureDone());
            } else {
                doCapture(context);
                setNextState(new DeviceStatePhotoCapture());
            }
        }

        // The controller hears the raw result after the next state is chosen, and before the
        // checkers are removed.
        cameraControllerCallback.onPrepareBurstDone(sessionId, result);
        context.removePrepareBurstStateChecker();
        context.removeCancelBurstStateChecker();
    }
}
