/*
 * Runs the AE pre-capture step of a single photo. On entry it takes the pending snapshot request
 * from the context's snapshot info as the pre-capture result checker, then sends a one-time
 * request with the AE pre-capture trigger set to START. When the pre-capture done event arrives,
 * the request is queued again, the picture is taken and the state moves to photo capture. Closing
 * the camera cancels the prepared snapshot instead.
 */
package com.velnenor.photopro.device.state;

import android.hardware.camera2.CaptureRequest;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.SnapshotRequest;

/**
 * Device state that triggers the AE pre-capture sequence and waits for it to finish.
 * While waiting, further capture requests are ignored.
 * When the pre-capture is done, the picture is taken.
 */
public class DeviceStatePhotoCaptureWaitingForPreCaptureDone extends DeviceStatePhotoBase {

    /**
     * Constructor.
     */
    DeviceStatePhotoCaptureWaitingForPreCaptureDone() {
        super("StateCaptureWaitingForPreCaptureDone");
    }

    @Override
    public void entry(DeviceStateContext context) {
        context.setPreCaptureResultChecker(context.getSnapshotRequestInfo().pollSnapshotRequest());
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        // The trigger is set on a copied holder and sent through setOneTimeRequest, so START goes
        // out with this one request only.
        captureRequestHolder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        setOneTimeRequest(context, captureRequestHolder, null, 1);
    }


    /**
     * Capture requests that arrive during pre-capture are dropped, not queued, unlike in the
     * tracking wait state.
     */
    @Override
    public void handleCapture(DeviceStateContext context, Object... args) {
        // do nothing
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objs) {
        cancelPrepareSnapshot(context, true);
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleOnPreCaptureDone(DeviceStateContext context, Object... args) {
        // The arguments are positional: a SnapshotRequest, a CaptureStartPoint and a boxed int
        // repeat count. A shorter array or other types throw at these casts.
        SnapshotRequest snapshotRequest = (SnapshotRequest) args[0];
        CameraDeviceHandler.CaptureStartPoint startPoint =
                (CameraDeviceHandler.CaptureStartPoint) args[1];
        int repeatCount = (int) args[2];

        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        context.getCameraControllerCallback().onPreCaptureDone(
                sessionId, snapshotRequest, startPoint, repeatCount);

        // Queueing SnapshotRequest
        context.getSnapshotRequestInfo().addSnapshotRequest(snapshotRequest);

        // Photo Capture process
        doCapture(context);
        setNextState(new DeviceStatePhotoCapture());

        // Clears the checker set in entry, once the capture has started and the next state is
        // chosen.
        context.removePreCaptureResultChecker();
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

}
