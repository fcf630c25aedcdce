/*
 * Waits for the capture session configure result after a session has been requested, either right
 * after the camera opens or after a surface arrives ahead of the configure. On success it stores
 * the session and marks the device ready. It then either re-creates the session from a request
 * buffered while waiting, or announces the session and moves to the video or photo preview state.
 * A null session is reported as a configure failure and leads to DeviceStateError. Surface
 * deliveries and monitoring requests update the shared context without changing state.
 */
package com.velnenor.photopro.device.state;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.util.CamLog;

public class DeviceStateWaitingSessionConfigured extends DeviceState {
    /**
     * Latest create-session request received while waiting; a newer request overwrites an older
     * one, and both fields are reset after re-creation.
     */
    private CameraController.PreviewSessionRequest mSavingPreviewSessionRequest = null;
    private RecordingProfile mSavingRecordingProfile = null;

    DeviceStateWaitingSessionConfigured() {
        super("StateWaitingSessionConfigured");
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... args) {
        // args[0] must be a session id and args[1] a Surface; if the context rejects the surface
        // it is only logged.
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface surface = (Surface) args[1];

        if (!context.getSurfaceInfo().setPreviewSurface(sessionId, surface)
                && CamLog.DEBUG) {
            CamLog.d("not set surface. id=" + sessionId.toString());
        }
    }

    @Override
    public void handleCreateSession(DeviceStateContext context, Object... args) {
        // Buffered rather than run, since starting another session while one is configuring is
        // deferred to the configured event; a null profile means photo, a non-null one means
        // video.
        mSavingPreviewSessionRequest = (CameraController.PreviewSessionRequest) args[0];
        mSavingRecordingProfile = (RecordingProfile) args[1];
    }

    @Override
    public void handleCaptureSessionConfigured(DeviceStateContext context, Object... args) {
        CameraCaptureSession captureSession = (CameraCaptureSession) args[0];
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();

        // Both onCameraOtherErrorDetected and onConfigureFailed are called, the latter with the
        // null session; the error number is the ordinal of ERROR_ON_CONFIGURE_FAILED, which
        // depends on its declaration position.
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
        // Runs before the branch, so the stored session and STATUS_READY are set even when the
        // session is about to be re-created.
        context.setCropRegionChecker();
        context.createCaptureRequestDumper(captureSession);
        context.getCaptureSessionInfo().captureSession = captureSession;
        context.getController().setCameraDeviceStatus(
                CameraDeviceHandler.CameraDeviceStatus.STATUS_READY);

        // This branch requests no transition, so this state remains and receives the configured
        // event for the re-created session.
        if (mSavingPreviewSessionRequest != null) {
            if (CamLog.DEBUG) {
                CamLog.d("recreate session. request="
                        + mSavingPreviewSessionRequest.toString());
            }
            // Example: a buffered request with a null profile creates a photo session; the same
            // request with a profile creates a video session using that profile.
            if (mSavingRecordingProfile == null) {
                createPhotoPreviewSession(context, mSavingPreviewSessionRequest);
            } else {
                createVideoPreviewSession(context, mSavingPreviewSessionRequest,
                        mSavingRecordingProfile);
            }
            mSavingPreviewSessionRequest = null;
            mSavingRecordingProfile = null;
        } else {
            // The surface info check guards the preview transition; the preview result checker is
            // set before the preview state is requested, and the mode comes from the device
            // handler.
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
                // Uses this class's handleError with "Failed to open camera." and -1, which
                // requests DeviceStateError without a callback.
                handleError(context, "Failed to open camera.", -1);
            }
        }
    }

    @Override
    public void handleStartSceneRecognition(DeviceStateContext context, Object... args) {
        // A false return means the checker was not added; only a debug log follows.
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
        // args must be a String then an Integer; wrong types or too few elements throw before the
        // transition.
        String message = (String) args[0];
        int errnum = (int) args[1];

        setNextState(new DeviceStateError(message, errnum));
    }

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
