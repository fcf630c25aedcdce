/*
 * Waits for the preview surface, bounded by a deferred-surface timeout that starts on entry and
 * stops on exit. When a surface is accepted, the flag given at construction decides the next step.
 * If the session is already configured, the state goes straight to the video or photo preview
 * state; otherwise it moves on to DeviceStateWaitingSessionConfigured to wait for the configure
 * result. Close and error requests move to DeviceStateCameraClosing and DeviceStateError, and
 * monitoring requests adjust checkers on the shared context.
 */
package com.velnenor.photopro.device.state;

import android.view.Surface;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.util.CamLog;

public class DeviceStateWaitingEvfPrepared extends DeviceState {
    /**
     * Value handed to startDeferredSurfaceTimeout on entry; what happens when it expires is up to
     * the context.
     */
    private static final int WAITING_TIMEOUT = 7000;
    /**
     * True when the capture session was already configured before this state began, as
     * DeviceStateWaitingSessionConfiguring passes it, so the surface is the last thing missing
     * before preview.
     */
    private boolean mIsAlreadySessionConfigured;

    DeviceStateWaitingEvfPrepared(boolean isAlreadySessionConfigured) {
        super("StateWaitingEvfPrepared");
        mIsAlreadySessionConfigured = isAlreadySessionConfigured;
    }

    @Override
    public void entry(DeviceStateContext context) {
        // The matching stop in exit keeps this timer from outliving the state.
        context.startDeferredSurfaceTimeout(WAITING_TIMEOUT);
    }

    @Override
    public void exit(DeviceStateContext context) {
        context.stopDeferredSurfaceTimeout();
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... args) {
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface surface = (Surface) args[1];
        // Unlike the other waiting states, this handler reads a third argument, a Boolean choosing
        // video or photo, instead of asking the device handler, so callers must pass three values.
        boolean isVideo = (boolean) args[2];

        if (context.getSurfaceInfo().setPreviewSurface(sessionId, surface)) {
            // Example: if created with true, a surface for the current session sets the preview
            // result checker and moves to DeviceStateVideoPreview(true) when args[2] is true. If
            // created with false, it moves to DeviceStateWaitingSessionConfigured instead.
            if (mIsAlreadySessionConfigured) {
                context.setPreviewResultChecker();
                if (isVideo) {
                    setNextState(new DeviceStateVideoPreview(true));
                } else {
                    setNextState(new DeviceStatePhotoPreview(true));
                }
            } else {
                setNextState(new DeviceStateWaitingSessionConfigured());
            }
        } else {
            // A rejected surface leaves both the state and the timeout running, so a later
            // matching surface can still succeed.
            if (CamLog.DEBUG) {
                CamLog.d("not set surface. id=" + sessionId.toString());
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
        // args must be a String followed by an Integer; no callback is notified here, only the
        // error state is requested.
        String message = (String) args[0];
        int errnum = (int) args[1];

        setNextState(new DeviceStateError(message, errnum));
    }

    /**
     * Empty overrides: these requests are ignored while the surface is pending.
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
