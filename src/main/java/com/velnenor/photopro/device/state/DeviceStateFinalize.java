package com.velnenor.photopro.device.state;

/**
 * Device state class for handling the state while finalizing the device handler.
 */
public class DeviceStateFinalize extends DeviceState {

    /**
     * Constructor of this class.
     */
    DeviceStateFinalize() {
        super("StateFinalize");
    }

    /**  @inheritDoc */
    @Override
    public void entry(DeviceStateContext ctx) {
        // Outstanding requests are cancelled before surfaces and session info are cleared. The
        // device thread is quit after that.
        ctx.cancelCaptureRequest();
        ctx.clearSurfaceInfo();
        ctx.stopDeferredSurfaceTimeout();
        ctx.clearCaptureSessionInfo();
        ctx.quitDeviceThread();
        ctx.getDeviceHandler().releaseCameraActionSound();
    }
}
