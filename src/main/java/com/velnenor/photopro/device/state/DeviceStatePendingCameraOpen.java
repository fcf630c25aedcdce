/*
 * Holds an open request while opening is suspended. handleCameraOpen only records its arguments,
 * and early preview surfaces are stored in the surface info. The camera is opened in
 * handleFinalize when the finalize names a different session; a finalize for this session
 * finalizes instead. After a successful open, the state moves to waiting-camera-opened if a valid
 * preview surface is already stored, otherwise to camera opening. A close reports onClosed(null),
 * because no device was opened in this state, and then finalizes.
 */
package com.velnenor.photopro.device.state;

import android.hardware.camera2.CameraAccessException;
import android.view.Surface;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.CameraExtensionServiceUtil;

/**
 * Device state class for monitoring final state while opening camera is suspended
 */
public class DeviceStatePendingCameraOpen extends DeviceState {

    /**
     * These stay null if the finalize event arrives before handleCameraOpen, and the nulls are
     * then passed to the next state.
     */
    private CameraController.PreviewSessionRequest mPreviewRequest = null;
    private RecordingProfile mRecordingProfile = null;
    private boolean mIsUseDeferredSurface = false;

    /**
     * Construct default settings for the class.
     */
    DeviceStatePendingCameraOpen() {
        super("StatePendingCameraOpen");
    }

    /**  @inheritDoc */
    @Override
    public void handleCameraOpen(DeviceStateContext ctx, Object... args) {
        // A repeated open event overwrites the earlier arguments, so only the last one is used.
        mPreviewRequest = (CameraController.PreviewSessionRequest)args[0];
        mRecordingProfile = (RecordingProfile) args[1];
        mIsUseDeferredSurface = (boolean) args[2];
    }

    /**  @inheritDoc */
    @Override
    public void handleCameraClose(DeviceStateContext ctx, Object... args) {
        // No device exists here, so the close is reported with null and the state finalizes
        // without passing through the closing state.
        ctx.getCameraStateCallback().onClosed(null);
        setNextState(new DeviceStateFinalize());
    }

    /**  @inheritDoc */
    @Override
    public void handleFinalize(DeviceStateContext ctx, Object... args) {
        CameraDeviceHandler.CameraDeviceHandlerInquirer inquirer = ctx.getDeviceHandler();
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId)args[0];
        CameraDeviceHandler.CameraSessionId currentSessionId = ctx.getCameraInfo().getSessionId();

        // Compared by reference. Finalizing this session ends it, while a finalize for any other
        // session makes this state open its camera.
        if (currentSessionId == sessionId) {
            CamLog.d("current session is closed.");
            setNextState(new DeviceStateFinalize());
            return;
        }

        //Open camera
        DeviceStateContext.CameraStateCallback callback = ctx.getCameraStateCallback();
        CameraExtensionServiceUtil instance = CameraExtensionServiceUtil.getInstance();
        instance.bindService();
        CamLog.d("openCamera Process [IN]");
        try {
            // Same open sequence as the initialize state: the result arrives later through the
            // state callback, and a failure enters the error state with ERROR_ON_CAMERA_OPEN.
            ctx.getCameraManager().openCamera(
                    ctx.getCameraInfo().getCameraId().getCameraInfo().getOpenCameraId(), callback,
                    ctx.getCameraDeviceStatusThreadHandler());
        } catch (SecurityException|CameraAccessException|IllegalArgumentException e) {
            CamLog.e("Failed by CameraAccessException", e);
            ctx.getCameraControllerCallback().onCameraOtherErrorDetected(ctx.getCameraInfo().getSessionId(),
                                                                         CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN);
            String message = "Failed by CameraAccessException.";
            setNextState(new DeviceStateError(message, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN.ordinal()));
            return;
        }
        inquirer.createCameraActionSound();
        ctx.initializeCaptureResultChecker();
        ctx.checkVendorTagAvailable(ctx.getCameraInfo().getCameraId());
        CamLog.d("openCamera Process. [OUT]");
        // Example: if handleEvfPrepared already stored a valid surface, the controller is given it
        // and camera opening is skipped. A null or invalid surface goes through camera opening,
        // which waits for the surface.
        Surface previewSurface = ctx.getSurfaceInfo().getPreviewSurface();
        if (previewSurface != null && previewSurface.isValid()){
            ctx.getController().setSurface(previewSurface);
            setNextState(new DeviceStateWaitingCameraOpened(mPreviewRequest, mRecordingProfile));
        }
        else {
            setNextState(new DeviceStateCameraOpening(mPreviewRequest, mRecordingProfile, mIsUseDeferredSurface));
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleEvfPrepared(DeviceStateContext ctx, Object... args) {
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface surface = (Surface) args[1];
        DeviceStateContext.SurfaceInfo surfaceInfo = ctx.getSurfaceInfo();
        // The surface is stored without a state change; it is checked once the camera is opened in
        // handleFinalize.
        boolean res = surfaceInfo.setPreviewSurface(sessionId, surface);
        if (!res && CamLog.DEBUG) {
            CamLog.d("not set surface. id=" + sessionId.toString());
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleError(DeviceStateContext ctx, Object... args) {
        String message = (String) args[0];
        int errorCode = (int) args[1];
        // The controller's onError is called before the switch to the error state.
        ctx.getCameraControllerCallback().onError(ctx.getCameraInfo().getSessionId(), errorCode);

        setNextState(new DeviceStateError(message, errorCode));
    }
}
