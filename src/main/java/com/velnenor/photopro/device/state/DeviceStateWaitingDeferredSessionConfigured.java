/*
 * Waits for the capture session configure result after the preview surface has already been
 * accepted; this is the state DeviceStateWaitingSessionConfiguring moves to when the surface
 * arrives first. On success it stores the session in the shared context and marks the device
 * ready. It then either re-creates the session from a request that arrived in the meantime, or
 * reports onConfigured and moves to the video or photo preview state. A null session reports a
 * configure failure and moves to DeviceStateError. Surface deliveries, lens changes and monitoring
 * requests update the context without changing state.
 */
package com.velnenor.photopro.device.state;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.util.CamLog;

public class DeviceStateWaitingDeferredSessionConfigured extends DeviceState {
    /**
     * Hold the latest handleCreateSession request until the configured event; a second request
     * before then replaces the first, and both fields are cleared once the session is re-created.
     */
    private CameraController.PreviewSessionRequest mSavingPreviewSessionRequest = null;
    private RecordingProfile mSavingRecordingProfile = null;

    DeviceStateWaitingDeferredSessionConfigured() {
        super("StateWaitingDeferredSessionConfigured");
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... args) {
        // args[0] must be a session id and args[1] a Surface; a rejected surface is only logged
        // and the state does not change.
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface surface = (Surface) args[1];

        if (!context.getSurfaceInfo().setPreviewSurface(sessionId, surface)
                && CamLog.DEBUG) {
            CamLog.d("not set surface. id=" + sessionId.toString());
        }
    }

    @Override
    public void handleCreateSession(DeviceStateContext context, Object... args) {
        // The request is not acted on now because a session is still configuring; a null profile
        // later selects a photo session and a non-null one selects a video session.
        mSavingPreviewSessionRequest = (CameraController.PreviewSessionRequest) args[0];
        mSavingRecordingProfile = (RecordingProfile) args[1];
    }

    @Override
    public void handleCaptureSessionConfigured(DeviceStateContext context, Object... args) {
        CameraCaptureSession captureSession = (CameraCaptureSession) args[0];
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();

        // A null session is the failure signal: the callback receives both an other-error notice
        // and a configure-failed notice. The error number is the enum ordinal, so reordering
        // ErrorCode changes the reported value.
        if (captureSession == null) {
            context.getCameraControllerCallback().onCameraOtherErrorDetected(
                    context.getCameraInfo().getSessionId(),
                    CameraDeviceHandler.ErrorCode.ERROR_ON_CONFIGURE_FAILED);
            context.getCameraControllerCallback().onConfigureFailed(
                    sessionId, captureSession);
            setNextState(new DeviceStateError("Failed to create capture session.",
                    CameraDeviceHandler.ErrorCode.ERROR_ON_CONFIGURE_FAILED.ordinal()));
            return;
        }
        // These steps run before either branch below, so even a session about to be re-created is
        // stored in the context and the device is marked STATUS_READY.
        context.setCropRegionChecker();
        context.createCaptureRequestDumper(captureSession);
        context.getCaptureSessionInfo().captureSession = captureSession;
        context.getController().setCameraDeviceStatus(
                CameraDeviceHandler.CameraDeviceStatus.STATUS_READY);

        // No transition is requested in this branch, so this state stays and handles the
        // configured event of the re-created session, buffering any further request the same way.
        if (mSavingPreviewSessionRequest != null) {
            if (CamLog.DEBUG) {
                CamLog.d("recreate session. request="
                        + mSavingPreviewSessionRequest.toString());
            }
            if (mSavingRecordingProfile == null) {
                createPhotoPreviewSession(context, mSavingPreviewSessionRequest);
            } else {
                createVideoPreviewSession(context, mSavingPreviewSessionRequest,
                        mSavingRecordingProfile);
            }
            // Clearing the fields means the next configured event takes the else branch, unless
            // another create request arrives first.
            mSavingPreviewSessionRequest = null;
            mSavingRecordingProfile = null;
        } else {
            // With surface info present, the session is announced and the preview result checker
            // is set before moving to preview; the preview states are always built with true from
            // here.
            if (context.getSurfaceInfo() != null) {
                context.getCameraControllerCallback().onConfigured(sessionId,
                        captureSession);
                context.setPreviewResultChecker();
                if (context.getDeviceHandler().isVideo()) {
                    setNextState(new DeviceStateVideoPreview(true));
                } else {
                    setNextState(new DeviceStatePhotoPreview(true));
                }
            } else {
                // Goes through this class's own handleError with a fixed message and -1, which
                // only requests DeviceStateError.
                handleError(context, "Failed to open camera.", -1);
            }
        }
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
        // args must be a String followed by an Integer; this handler makes no onError callback and
        // only requests the error state.
        String message = (String) args[0];
        int errnum = (int) args[1];

        setNextState(new DeviceStateError(message, errnum));
    }

    @Override
    public void handleChangeLens(DeviceStateContext context, Object... args) {
        // Only updates the camera id held by the context; no state change follows.
        CameraInfo.CameraId cameraId = (CameraInfo.CameraId) args[0];
        context.updateCameraId(cameraId);
    }

    /**
     * Empty overrides: these preview, face detection and object tracking requests are ignored
     * while configuring.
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
