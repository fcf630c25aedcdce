package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.util.CamLog;

/**
 * Device state class for handling the state on error.
 */
public class DeviceStateError extends DeviceState {

    /**
     * The message and code are only logged and used when deciding how to close.
     */
    private String mMessage = null;
    private int mErrorCode;

    /**
     * Constructor of this class.
     * @param message Arriving message.
     * @param errorCode Error code for error occurred previous state.
     */
    DeviceStateError(String message, int errorCode) {
        super("StateError");
        mMessage = message;
        mErrorCode = errorCode;
    }

    /**  @inheritDoc */
    @Override
    public void entry(DeviceStateContext ctx) {
        CamLog.e("Error occurred.");
        CamLog.e("Error Message :" + mMessage
                + " Error Code :" + mErrorCode);
    }

    /**  @inheritDoc */
    @Override
    public void handleCameraClose(DeviceStateContext ctx, Object... args) {
        // The stored code is compared with an ErrorCode ordinal, so callers must pass ordinal()
        // for this match to work. When the open itself failed, no device exists, so onClosed(null)
        // is reported directly and the state stays Error.
        if (CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN.ordinal() == mErrorCode) {
            // The camera device was never opened, so notify the callback of its closing directly.
            if (CamLog.DEBUG) {
                CamLog.d("Camera device is not opened.");
            }
            ctx.getCameraStateCallback().onClosed(null);
        } else {
            setNextState(new DeviceStateCameraClosing());
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleFinalize(DeviceStateContext ctx, Object... args) {
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        CameraDeviceHandler.CameraSessionId currentSessionId = ctx.getCameraInfo().getSessionId();

        // Only a finalize for the current session moves on; others are ignored.
        if (sessionId == currentSessionId) {
            setNextState(new DeviceStateFinalize());
        }
    }
}
