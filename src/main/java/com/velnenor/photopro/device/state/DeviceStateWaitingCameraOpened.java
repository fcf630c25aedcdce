/*
 * Handles device events while the camera device is being opened, before any capture session
 * exists. When the open completes, it publishes a power-on status for this camera and the built-in
 * camera id globally, and hands the opened device to the controller callback. It then starts a
 * video or photo preview session from the request and profile captured at construction, and moves
 * to DeviceStateWaitingSessionConfigured. A close request moves to DeviceStateCameraClosing, and
 * an error notifies the callback before moving to DeviceStateError. Monitoring start and stop
 * requests register or remove result checkers on the shared DeviceStateContext without changing
 * state.
 */
package com.velnenor.photopro.device.state;

import android.content.Context;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.status.EachCameraStatusPublisher;
import com.velnenor.photopro.status.GlobalCameraStatusPublisher;
import com.velnenor.photopro.status.eachcamera.DeviceStatus;
import com.velnenor.photopro.status.global.BuiltInCameraIds;
import com.velnenor.photopro.util.CamLog;

public class DeviceStateWaitingCameraOpened extends DeviceState {
    /**
     * Preview request and recording profile kept from construction and used only once the open
     * completes; the profile is passed on only when a video session is created.
     */
    private CameraController.PreviewSessionRequest mPreviewRequest;
    private RecordingProfile mRecordingProfile;

    DeviceStateWaitingCameraOpened(
            CameraController.PreviewSessionRequest previewRequest, RecordingProfile recordingProfile) {
        super("StateWaitingCameraOpened");
        mPreviewRequest = previewRequest;
        mRecordingProfile = recordingProfile;
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleCameraOpened(DeviceStateContext context, Object... args) {
        Context cxt = context.getApplicationContext();
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        CameraInfo.CameraId cameraId = context.getCameraInfo().getCameraId();

        // Status publishing comes first, then the callback, then session creation, so the session
        // is started only after the callback has been given the device.
        new EachCameraStatusPublisher(cxt, cameraId)
                .put(new DeviceStatus(DeviceStatus.Value.POWER_ON))
                .publish();
        new GlobalCameraStatusPublisher(cxt)
                .put(new BuiltInCameraIds(cameraId)).publish();

        context.getCameraControllerCallback().onOpened(sessionId,
                context.getCameraInfo().getCameraDevice());

        // The branch is chosen by the device handler, not by the stored profile, so a null profile
        // with a video handler still takes the video branch and passes that null on.
        if (context.getDeviceHandler().isVideo()) {
            createVideoPreviewSession(context, mPreviewRequest, mRecordingProfile);
        } else {
            createPhotoPreviewSession(context, mPreviewRequest);
        }
        // The transition is requested after session creation has been started; the configure
        // result is then handled by DeviceStateWaitingSessionConfigured.
        setNextState(new DeviceStateWaitingSessionConfigured());
    }

    @Override
    public void handleStartSceneRecognition(DeviceStateContext context, Object... args) {
        // A false return means no checker was added; that case is only logged, so a repeated start
        // is not treated as an error.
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
        // args must hold a String message followed by an Integer error number; a wrong type or a
        // shorter array throws before any callback or transition happens.
        String message = (String) args[0];
        int errnum = (int) args[1];

        // The callback is told, with the current session id, before the error state is requested.
        context.getCameraControllerCallback().onError(context.getCameraInfo().getSessionId(),
                errnum);
        setNextState(new DeviceStateError(message, errnum));
    }

    /**
     * Empty overrides: preview start and stop, face detection stop and object tracking stop
     * requests are ignored while the camera is still opening.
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
