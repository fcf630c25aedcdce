/*
 * Waits while a capture session is being configured and no preview surface is set yet, and
 * branches on which of the two events arrives first. If the surface is accepted first, it moves to
 * DeviceStateWaitingDeferredSessionConfigured to await the configure result. If the session
 * configures first, it stores the session, marks the device ready, reports onConfigured and moves
 * to DeviceStateWaitingEvfPrepared(true) to await the surface. A null session reports an
 * other-error and moves to DeviceStateError, and an error request notifies onError before doing
 * the same.
 */
package com.velnenor.photopro.device.state;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.util.CamLog;

public class DeviceStateWaitingSessionConfiguring extends DeviceState {

    DeviceStateWaitingSessionConfiguring() {
        super("StateWaitingSessionConfiguring");
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... args) {
        // args[0] must be a session id and args[1] a Surface.
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface surface = (Surface) args[1];

        // Example: if the surface comes first it leads to
        // DeviceStateWaitingDeferredSessionConfigured, which later reports onConfigured itself; a
        // rejected surface is only logged and this state keeps waiting.
        if (context.getSurfaceInfo().setPreviewSurface(sessionId, surface)) {
            setNextState(new DeviceStateWaitingDeferredSessionConfigured());
        } else {
            if (CamLog.DEBUG) {
                CamLog.d("not set surface. id=" + sessionId.toString());
            }
        }
    }

    @Override
    public void handleCaptureSessionConfigured(DeviceStateContext context, Object... args) {
        CameraCaptureSession captureSession = (CameraCaptureSession) args[0];

        // Here only onCameraOtherErrorDetected is called, with no onConfigureFailed, and the error
        // number is the ordinal of ERROR_ON_CONFIGURE_FAILED in its enum.
        if (captureSession == null) {
            context.getCameraControllerCallback().onCameraOtherErrorDetected(
                    context.getCameraInfo().getSessionId(),
                    CameraDeviceHandler.ErrorCode.ERROR_ON_CONFIGURE_FAILED);
            setNextState(new DeviceStateError("Failed to create capture session.",
                    CameraDeviceHandler.ErrorCode.ERROR_ON_CONFIGURE_FAILED.ordinal()));
            return;
        }
        // The session is stored and the device marked STATUS_READY before onConfigured, so both
        // are in place by the time that callback is called.
        context.setCropRegionChecker();
        context.createCaptureRequestDumper(captureSession);
        context.getCaptureSessionInfo().captureSession = captureSession;
        context.getController().setCameraDeviceStatus(
                CameraDeviceHandler.CameraDeviceStatus.STATUS_READY);
        context.getCameraControllerCallback().onConfigured(
                context.getCameraInfo().getSessionId(), captureSession);
        // Passing true tells the next state the session is configured, so an accepted surface
        // there goes straight to preview.
        setNextState(new DeviceStateWaitingEvfPrepared(true));
    }

    @Override
    public void handleStartSceneRecognition(DeviceStateContext context, Object... args) {
        if (!context.setSceneRecognitionResultChecker()) {
            if (CamLog.DEBUG) {
                CamLog.d("SceneRecognition is already running.");
            }
        }
    }

    @Override
    public void handleStopSceneRecognition(DeviceStateContext context, Object... args) {
        if (!context.removeSceneRecognitionResultChecker()) {
            if (CamLog.DEBUG) {
                CamLog.d("SceneRecognition is already stopped.");
            }
        }
    }

    @Override
    public void handleStartAutoFlashMonitoring(DeviceStateContext context, Object... args) {
        context.setAutoFlashResultChecker();
    }

    @Override
    public void handleStopAutoFlashMonitoring(DeviceStateContext context, Object... args) {
        context.removeAutoFlashResultChecker();
    }

    @Override
    public void handleStartFusionMonitoring(DeviceStateContext context, Object... args) {
        context.setFusionResultChecker();
    }

    @Override
    public void handleStopFusionMonitoring(DeviceStateContext context, Object... args) {
        context.removeFusionResultChecker();
    }

    @Override
    public void handleStartBokehMonitoring(DeviceStateContext context, Object... args) {
        context.setBokehResultChecker();
    }

    @Override
    public void handleStopBokehMonitoring(DeviceStateContext context, Object... args) {
        context.removeBokehResultChecker();
    }

    @Override
    public void handleError(DeviceStateContext context, Object... args) {
        String message = (String) args[0];
        int errnum = (int) args[1];

        // The callback hears the error before the transition; args must be a String message
        // followed by an Integer code.
        context.getCameraControllerCallback().onError(
                context.getCameraInfo().getSessionId(), errnum);
        setNextState(new DeviceStateError(message, errnum));
    }

    /**
     * Empty overrides: these requests are ignored while neither the surface nor the session is
     * ready.
     */
    @Override
    public void handleStartPreview(DeviceStateContext context, Object... args) {
    }

    @Override
    public void handleStopFaceDetection(DeviceStateContext context, Object... args) {
    }

    @Override
    public void handleStopObjectTracking(DeviceStateContext context, Object... args) {
    }

    @Override
    public void handleStopPreview(DeviceStateContext context, Object... args) {
    }
}
