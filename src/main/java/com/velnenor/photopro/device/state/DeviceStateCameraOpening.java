/*
 * Waits, after the open request, for the device-opened callback and the preview surface. When the
 * device opens, it publishes power-on and built-in camera id status, notifies the controller
 * callback, and builds a video or photo preview session depending on the device handler. It then
 * moves to session configuring for a deferred surface, or to session configured when a valid
 * preview surface is already stored; otherwise it enters the error state. If the surface arrives
 * first, handleEvfPrepared stores it and moves to waiting-camera-opened with the same request and
 * profile.
 */
package com.velnenor.photopro.device.state;

import android.content.Context;
import android.view.Surface;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.status.EachCameraStatusPublisher;
import com.velnenor.photopro.status.GlobalCameraStatusPublisher;
import com.velnenor.photopro.status.eachcamera.DeviceStatus;
import com.velnenor.photopro.status.global.BuiltInCameraIds;
import com.velnenor.photopro.util.CamLog;

/**
 * Device state class for handling the state while opening the camera.
 */
public class DeviceStateCameraOpening extends DeviceState {

    /**
     * Decides after opening whether to wait for a deferred surface instead of requiring a valid
     * preview surface now.
     */
    private final boolean mIsUseDeferredSurface;
    /**
     * Used to build the preview session on open, or handed to the waiting-camera-opened state if
     * the surface comes first.
     */
    private CameraController.PreviewSessionRequest mPreviewRequest;
    private RecordingProfile mRecordingProfile;

    /**
     * Constructor of this class.
     * @param request Request for preparing preview screen.
     * @param recordingProfile Recording profile used for the video preview session.
     * @param isUseDeferredSurface Whether or not using the deferred surface set method.
     */
    DeviceStateCameraOpening(CameraController.PreviewSessionRequest request,
                             RecordingProfile recordingProfile,
                             boolean isUseDeferredSurface) {
        super("StateCameraOpening");
        mPreviewRequest = request;
        mRecordingProfile = recordingProfile;
        mIsUseDeferredSurface = isUseDeferredSurface;
    }

    /**  @inheritDoc */
    @Override
    public void handleCameraClose(DeviceStateContext ctx, Object... args) {
        // Uses the closing state's default capture-duration flag.
        setNextState(new DeviceStateCameraClosing());
    }

    /**  @inheritDoc */
    @Override
    public void handleEvfPrepared(DeviceStateContext ctx, Object... args) {
        // args: [0] is the session id and [1] is the preview Surface.
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];

        Surface surface = (Surface) args[1];
        DeviceStateContext.SurfaceInfo surfaceInfo = ctx.getSurfaceInfo();
        boolean res = surfaceInfo.setPreviewSurface(sessionId, surface);
        // The state changes only if the surface was accepted for this session; a rejected surface
        // leaves this state waiting.
        if (res) {
            setNextState(new DeviceStateWaitingCameraOpened(mPreviewRequest, mRecordingProfile));
        } else if (CamLog.DEBUG) {
            CamLog.d("not set surface. id=" + sessionId.toString());
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleCameraOpened(DeviceStateContext ctx, Object... args) {
        Context context = ctx.getApplicationContext();
        CameraDeviceHandler.CameraSessionId sessionId = ctx.getCameraInfo().getSessionId();
        CameraInfo.CameraId cam = ctx.getCameraInfo().getCameraId();
        // Status is published before the callback and before session creation.
        new EachCameraStatusPublisher(context, cam)
                .put(new DeviceStatus(DeviceStatus.Value.POWER_ON))
                .publish();

        new GlobalCameraStatusPublisher(context)
                .put(new BuiltInCameraIds(cam))
                .publish();

        // The controller receives the opened device before any preview session is requested.
        ctx.getCameraControllerCallback().onOpened(sessionId, ctx.getCameraInfo().getCameraDevice());
        //create preview session
        if(ctx.getDeviceHandler().isVideo()) {
            createVideoPreviewSession(ctx, mPreviewRequest, mRecordingProfile);
        } else {
            createPhotoPreviewSession(ctx, mPreviewRequest);
        }
        // In deferred mode no surface is checked here; validity is left to the session-configuring
        // state.
        if (mIsUseDeferredSurface) {
            setNextState(new DeviceStateWaitingSessionConfiguring());
        } else {
            DeviceStateContext.SurfaceInfo surfaceInfo = ctx.getSurfaceInfo();
            // A null info, a null surface or an invalid surface all lead to the error branch with
            // code -1.
            if (surfaceInfo != null && surfaceInfo.getPreviewSurface() != null
                    && surfaceInfo.getPreviewSurface().isValid()) {
                setNextState(new DeviceStateWaitingSessionConfigured());
            } else {
                String message = "Not set surface.";
                // Goes through this class's own handleError, which reads the message and code from
                // args and enters the error state.
                handleError(ctx, message, -1);
            }
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleStartSceneRecognition(DeviceStateContext ctx, Object... args) {
        // false means a scene recognition checker is already set. The request is then only logged
        // in debug builds.
        boolean isSet = ctx.setSceneRecognitionResultChecker();
        if (!isSet) {
            if (CamLog.DEBUG) {
                CamLog.d("SceneRecognition is already running.");
            }
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleStartMonitorPoseRotation(DeviceStateContext ctx, Object... args) {
        // As with scene recognition, a second request is only logged when a checker is already
        // set.
        boolean isSet = ctx.setPoseRotationResultChecker();
        if (!isSet) {
            if (CamLog.DEBUG) {
                CamLog.d("PoseRotation is already running.");
            }
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleError(DeviceStateContext ctx, Object... args) {
        // args: [0] is the message and [1] is the error code. Unlike the initialize state, the
        // controller callback's onError is not called here.
        String message = (String) args[0];
        int errorCode = (int) args[1];
        setNextState(new DeviceStateError(message, errorCode));
    }
}
