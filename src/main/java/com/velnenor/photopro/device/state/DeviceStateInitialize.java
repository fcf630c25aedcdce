/*
 * Handles the first open request for a camera. It binds the extension service and asks the camera
 * manager to open the device, with the state callback on the device status thread. On success it
 * creates the action sound, initializes the capture result checkers and checks vendor tags, then
 * moves to camera opening with the request, recording profile and deferred-surface flag. An open
 * failure reports ERROR_ON_CAMERA_OPEN and enters the error state with that ordinal; the error
 * state then answers a close with onClosed(null) instead of closing a device. Early preview
 * surfaces are stored without a state change.
 */
package com.velnenor.photopro.device.state;

import android.hardware.camera2.CameraAccessException;
import android.view.Surface;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.CameraExtensionServiceUtil;

/**
 * Device state class for handling the state while initializing the device handler.
 */
public class DeviceStateInitialize extends DeviceState {

    /**
     * Constructor of this class.
     */
    DeviceStateInitialize() {
        super("StateInitialize");
    }

    /**  @inheritDoc */
    @Override
    public void handleCameraOpen(DeviceStateContext ctx, Object... args) {
        CameraDeviceHandler.CameraDeviceHandlerInquirer inquirer = ctx.getDeviceHandler();
        // args: [0] is the preview request, [1] the recording profile and [2] the deferred-surface
        // flag. All three are only carried forward to the opening state.
        CameraController.PreviewSessionRequest request = (CameraController.PreviewSessionRequest)args[0];
        RecordingProfile recordingProfile = (RecordingProfile) args[1];
        boolean isUseDeferredSurface = (boolean) args[2];
        CameraInfo.CameraId cam = ctx.getCameraInfo().getCameraId();
        DeviceStateContext.CameraStateCallback callback = ctx.getCameraStateCallback();
        CameraExtensionServiceUtil instance = CameraExtensionServiceUtil.getInstance();
        // Bound before openCamera, so the service stays bound even if the open then fails.
        instance.bindService();
        CamLog.d("openCamera Process [IN]");
        try {
            // openCamera returns before the device is open. The result arrives through the state
            // callback on the device status thread handler, which is why the next state waits for
            // handleCameraOpened.
            ctx.getCameraManager().openCamera(cam.getCameraInfo().getOpenCameraId(), callback,
                    ctx.getCameraDeviceStatusThreadHandler());
        } catch (SecurityException | CameraAccessException | IllegalArgumentException e) {
            CamLog.e("OpenCameraTask() : Failed by CameraAccessException", e);
            // The controller is told first; the error state entered below uses the same error
            // code's ordinal.
            ctx.getCameraControllerCallback().onCameraOtherErrorDetected(ctx.getCameraInfo().getSessionId(), CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN);
            String message = "Failed by CameraAccessException.";
            setNextState(new DeviceStateError(message, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN.ordinal()));
            return;
        }
        // These setup steps run only when the open request itself did not throw.
        inquirer.createCameraActionSound();
        ctx.initializeCaptureResultChecker();
        ctx.checkVendorTagAvailable(cam);
        CamLog.d("openCamera Process. [OUT]");
        setNextState(new DeviceStateCameraOpening(request, recordingProfile, isUseDeferredSurface));
    }

    /**  @inheritDoc */
    @Override
    public void handleCameraClose(DeviceStateContext ctx, Object... args) {
        setNextState(new DeviceStateCameraClosing());
    }

    /**  @inheritDoc */
    @Override
    public void handleEvfPrepared(DeviceStateContext ctx, Object... args) {
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface surface = (Surface) args[1];
        DeviceStateContext.SurfaceInfo surfaceInfo = ctx.getSurfaceInfo();
        // The surface is stored for later states. A rejected surface is only logged in debug
        // builds, and the state stays put.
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
        // The controller callback hears of the error before the switch to the error state.
        ctx.getCameraControllerCallback().onError(ctx.getCameraInfo().getSessionId(), errorCode);

        setNextState(new DeviceStateError(message, errorCode));
    }
}
