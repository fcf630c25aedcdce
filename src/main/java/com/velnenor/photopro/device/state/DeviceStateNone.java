/*
 * Starting state. It takes the initialize event, records the session and camera ids in the
 * context's camera info, stores the controller, and uses the pending-open flag to choose between
 * the pending-open state and the initialize state.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;

/**
 * Device state class for handling the state while it is owned by camera controller.
 */
public class DeviceStateNone extends DeviceState {

    /**
     * Constructor of this class.
     */
    public DeviceStateNone() {
        super("StateNone");
    }

    /**  @inheritDoc */
    @Override
    public void handleInitialize(DeviceStateContext ctx, Object... args) {
        // args: [0] is the session id, [1] the camera id, [2] the pending-open flag and [3] the
        // controller.
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId)args[0];
        CameraInfo.CameraId id = (CameraInfo.CameraId)args[1];
        boolean isPendingCameraOpen = (boolean)args[2];
        // Camera info is created before the transition, so the next states can read the session
        // and camera ids from the context.
        ctx.createCameraInfo(sessionId, id);
        CameraController controller = (CameraController) args[3];
        ctx.setController(controller);
        if (isPendingCameraOpen) {
            setNextState(new DeviceStatePendingCameraOpen());
        }
        else {
            setNextState(new DeviceStateInitialize());
        }
    }

}
