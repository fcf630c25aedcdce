/*
 * The state for an active burst. Further burst requests are appended to the shared snapshot
 * request info and captured immediately. A user cancel or an error aborts the session's captures,
 * shuts down the head of the capture process queue, and moves to the cancel-burst wait state; the
 * flag passed along marks which path was taken. Finishing arms the cancel-burst checker and sends
 * the prepare-burst trigger with value 2 as a one-time request. Burst-done reports to the
 * controller and removes both burst checkers.
 */
package com.velnenor.photopro.device.state;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.util.CamLog;

import java.util.Deque;

/**
 * Handle camera state for burst capturing image.
 */
public class DeviceStateBurstCapture extends DeviceStatePhotoBase {
    DeviceStateBurstCapture() {
        super("StateBurstCapture");
    }

    @Override
    public void exit(DeviceStateContext context) {
        // Runs on every way out of this state, so a following state starts with no leftover
        // snapshot requests.
        context.clearSnapshotRequestInfo();
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... params) {
        // Pending capture requests are cancelled before moving to the closing state.
        context.cancelCaptureRequest();

        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object... params) {
        // Nothing to do in burst capture.
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object... params) {
        // Nothing to do in burst capture.
    }

    @Override
    public void handleCaptureBurst(DeviceStateContext context, Object... params) {
        // params[0] must be a SnapshotRequest, and snapshot request info must exist, because
        // addSnapshotRequest is called on it directly.
        SnapshotRequest snapshotRequest = (SnapshotRequest)params[0];

        DeviceStateContext.SnapshotRequestInfo info = context.getSnapshotRequestInfo();
        info.addSnapshotRequest(snapshotRequest);

        // Each added request is captured at once rather than batched.
        doCapture(context);
    }

    @Override
    public void handleCancelBurst(DeviceStateContext context, Object... params) {
        cancelBurst(context);

        // false marks a user cancel, so the wait state skips clearing the capture queue and reader
        // buffers when burst-done arrives.
        setNextState(new DeviceStateBurstCaptureWaitingForCancelBurst(false));
    }

    @Override
    public void handleCancelPrepareSnapshot(DeviceStateContext context, Object... params) {
        boolean shouldKeepAfLocked = (Boolean) params[0];
        // Keeping AF locked means no new autofocus is needed after the cancel.
        boolean isAutoFocusNecessary = !shouldKeepAfLocked;

        // Example: params[0] is false, so cancelPrepareSnapshot(context, true) runs and the next
        // state is DeviceStatePhotoPreview(true).
        cancelPrepareSnapshot(context, isAutoFocusNecessary);
        if (shouldKeepAfLocked) {
            setNextState(new DeviceStatePhotoPreviewWithAfLocked());
        } else {
            setNextState(new DeviceStatePhotoPreview(true));
        }
    }

    @Override
    public void handleFinishBurst(DeviceStateContext context, Object... params) {
        // params[0] is true when the burst ended by error. The checker takes whether the burst
        // prepare succeeded, which an error undoes. No state change happens here.
        boolean isErrorOccurred = (boolean) params[0];
        context.setCancelBurstStateChecker(!isErrorOccurred);

        // Send cancel request to prepare burst.
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_PREPARE_BURST_TRIGGER, 2);
        setOneTimeRequest(context,
                          captureRequestHolder,
                          SomcCaptureRequestKeys.SONYMOBILE_CONTROL_PREPARE_BURST_TRIGGER,
                          1);
    }

    @Override
    public void handleOnExposureDone(DeviceStateContext context, Object... params) {
        int afState = (int)params[0];
        int aeState = (int)params[1];
        boolean isExposed = (boolean)params[2];
        SnapshotRequest request = (SnapshotRequest)params[3];

        IDeviceStateMachineCallback callback = context.getCameraControllerCallback();
        // aeState arrives as the number of frames the burst captured, so the shutter callback
        // fires once any frame was exposed. The snapshot result checker is removed for every
        // exposure result.
        if (aeState > 0) {
            callback.onShutterDone(afState, aeState, isExposed, request);
        }

        context.removeSnapshotResultChecker();
    }

    @Override
    public void handleOnBurstCaptureDone(DeviceStateContext context, Object... params) {
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();

        IDeviceStateMachineCallback cameraControllerCallback = context.getCameraControllerCallback();
        // The controller is notified, but no transition happens here; the state is left through
        // cancel, error, close or cancel-prepare.
        cameraControllerCallback.onBurstCaptureDone(sessionId);

        context.removePrepareBurstStateChecker();
        context.removeCancelBurstStateChecker();
    }

    @Override
    public void handleError(DeviceStateContext context, Object... params) {
        // params[0] is a log tag and params[1] a boxed error code; both are only logged.
        String tag = (String)params[0];
        int errorCode = (Integer)params[1];
        CamLog.e(tag + " errorCode:" + errorCode);

        cancelBurst(context);

        // true makes the wait state cancel capture requests and discard reader buffers when
        // burst-done arrives.
        setNextState(new DeviceStateBurstCaptureWaitingForCancelBurst(true));
    }

    /**
     * Shared by the cancel and error paths. A failed abort is only logged, and the capture queue
     * head is shut down either way. The queue must be non-empty, because Deque.getFirst throws on
     * an empty deque.
     */
    private void cancelBurst(DeviceStateContext context) {
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();
        CameraCaptureSession captureSession = captureSessionInfo.captureSession;
        Deque<DeviceStateContext.CaptureProcessAdapter> captureQueue = context.getCaptureProcessQueue();
        try {
            captureSession.abortCaptures();
        } catch (CameraAccessException e) {
            CamLog.e("AbortCaptureTask: Failed to abort.", e);
        }
        captureQueue.getFirst().shutdown();
    }

}
