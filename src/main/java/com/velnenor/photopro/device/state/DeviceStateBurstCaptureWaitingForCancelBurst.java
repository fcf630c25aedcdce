package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.util.CamLog;

/**
 * Handle camera state for waiting completion of cancel burst.
 */
public class DeviceStateBurstCaptureWaitingForCancelBurst extends DeviceStatePhotoBase {
    /**
     * True only when entered from the burst error handler. It selects the cleanup in the
     * burst-done handler.
     */
    private boolean mIsErrorOccurred;

    DeviceStateBurstCaptureWaitingForCancelBurst(boolean isErrorOccurred) {
        super("StateBurstCaptureWaitingForCancelBurst");
        this.mIsErrorOccurred = isErrorOccurred;
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... params) {
        context.cancelCaptureRequest();

        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleCancelPrepareSnapshot(DeviceStateContext context, Object... params) {
        boolean shouldKeepAfLocked = (Boolean) params[0];
        boolean isAutoFocusNecessary = !shouldKeepAfLocked;

        cancelPrepareSnapshot(context, isAutoFocusNecessary);
        if (shouldKeepAfLocked) {
            setNextState(new DeviceStatePhotoPreviewWithAfLocked());
        } else {
            setNextState(new DeviceStatePhotoPreview(true));
        }
    }

    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object... params) {
        // Nothing to do in wait state after burst capture.
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object... params) {
        // Nothing to do in wait state after burst capture.
    }

    /**
     * Further burst, cancel and finish events are dropped while the cancel is pending.
     */
    @Override
    public void handleCaptureBurst(DeviceStateContext context, Object... params) {
        // Nothing to do in wait state after burst capture.
    }

    @Override
    public void handleCancelBurst(DeviceStateContext context, Object... params) {
        // Nothing to do in wait state after burst capture.
    }

    @Override
    public void handleFinishBurst(DeviceStateContext context, Object... params) {
        // Nothing to do in wait state after burst capture.
    }

    @Override
    public void handleOnExposureDone(DeviceStateContext context, Object... params) {
        int afState = (int)params[0];
        int aeState = (int)params[1];
        boolean isExposed = (boolean)params[2];
        SnapshotRequest request = (SnapshotRequest)params[3];

        IDeviceStateMachineCallback callback = context.getCameraControllerCallback();
        // As in burst capture, the shutter callback fires once any frame was exposed (aeState is
        // the captured frame count), and the result checker is always removed.
        if (aeState > 0) {
            callback.onShutterDone(afState, aeState, isExposed, request);
        }

        context.removeSnapshotResultChecker();
    }

    @Override
    public void handleCaptureSessionReady(DeviceStateContext context, Object... params) {
        // The checker is always set with true here, whatever mIsErrorOccurred holds.
        context.setCancelBurstStateChecker(true);

        // Send cancel request to prepare burst.
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_PREPARE_BURST_TRIGGER, 2);
        setOneTimeRequest(context,
                captureRequestHolder,
                SomcCaptureRequestKeys.SONYMOBILE_CONTROL_PREPARE_BURST_TRIGGER,
                1);

        // The repeating request is restarted after the one-time trigger, because abortCaptures in
        // the burst state also clears any repeating request.
        repeatingRequest(context);
    }

    @Override
    public void handleOnBurstCaptureDone(DeviceStateContext context, Object... params) {
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();

        IDeviceStateMachineCallback cameraControllerCallback = context.getCameraControllerCallback();
        // Cleanup happens before the controller is notified, so the controller sees the done
        // callback only after queued images and free buffers are discarded.
        if (mIsErrorOccurred) {
            // Aborted burst capture. Clear ImageReader queue and capture buffer.
            CamLog.w("Aborted burst capture. clear queue and buffer. queue count="
                     + context.getDeviceHandler().getCapturingSchemeQueueCount());
            context.cancelCaptureRequest();
            captureSessionInfo.discardFreeBuffersForCaptureReader();
            captureSessionInfo.resetCaptureImageAvailableListener();
        }
        cameraControllerCallback.onBurstCaptureDone(sessionId);

        // Both checkers are removed, but no next state is set here.
        context.removePrepareBurstStateChecker();
        context.removeCancelBurstStateChecker();
    }
}
