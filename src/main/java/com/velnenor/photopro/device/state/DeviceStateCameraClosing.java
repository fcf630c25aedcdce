/*
 * Tears down a camera session. On entry it drops the result checkers for this camera, publishes
 * slow motion as OFF and marks the session closed on the controller. It then either closes the
 * camera and reports onClosed at once, or, while captures are still pending, sets a wait flag and
 * defers the close. The deferred close runs in the take-picture-done or shutter-fail handler once
 * isWaitForTakePictureDone reports nothing pending. handleFinalize moves to the finalize state
 * only for the current session, and the stop-monitoring events just remove their result checkers.
 */
package com.velnenor.photopro.device.state;

import android.content.Context;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.status.EachCameraStatusPublisher;
import com.velnenor.photopro.status.eachcamera.SlowMotion;
import com.velnenor.photopro.util.CamLog;

/**
 * State indicates now finishing the capture session and closing the camera device.
 */
public class DeviceStateCameraClosing extends DeviceState {

    /**
     * Fixed at construction. It selects which pending-capture counts isWaitForTakePictureDone
     * inspects and is passed to closeCamera.
     */
    private boolean mIsLongCaptureDuration;
    /**
     * Set only when entry defers the close. The handlers close the camera only while it is true,
     * and they clear it just before closing, so one deferred close happens.
     */
    private boolean mIsWaitForClearCapturingQueue = false;

    /**
     * Constructor for the class. The capture duration flag is set to false.
     */
    DeviceStateCameraClosing() {
        // Without a duration hint, the short-capture checks are used: the capture process queue
        // and the capture request queue.
        this(false);
    }

    /**
     * Constructor for the class.
     * @param isLongCaptureDuration Whether or not it takes a long time from executing capture
     * request to receiving result.
     */
    DeviceStateCameraClosing(boolean isLongCaptureDuration) {
        super("StateCameraClosing");
        mIsLongCaptureDuration = isLongCaptureDuration;
    }

    /**  @inheritDoc */
    @Override
    public void entry(DeviceStateContext ctx) {
        Context context = ctx.getApplicationContext();
        CameraDeviceHandler.CameraSessionId sessionId = ctx.getCameraInfo().getSessionId();
        CameraInfo.CameraId cam = ctx.getCameraInfo().getCameraId();
        CameraController controller = ctx.getController();
        CameraDeviceHandler.CameraDeviceHandlerInquirer deviceHandler = ctx.getDeviceHandler();

        // Runs on every entry, whether or not the close is later deferred.
        ctx.clearResultCheckersForCameraClose();

        // Slow motion is reported OFF as soon as closing starts, even if the real close waits for
        // pending captures.
        new EachCameraStatusPublisher(context, cam)
                .put(new SlowMotion(SlowMotion.Value.OFF))
                .publish();

        // The controller learns of the close before the pending check, so this happens even when
        // closeCamera is deferred.
        controller.setPerformedToClosed(sessionId);
        CamLog.d("remain capture request count = " + deviceHandler.getCapturingSchemeQueueCount());

        // Example: in short-capture mode with an empty process queue and two entries in the
        // capture request queue, this returns true, the flag is set and closing waits for
        // take-picture-done events.
        if (isWaitForTakePictureDone(ctx)) {
            mIsWaitForClearCapturingQueue = true;
            return;
        }

        // Nothing is pending, so close first and then notify onClosed.
        closeCamera(ctx, mIsLongCaptureDuration);
        ctx.getCameraControllerCallback().onClosed(sessionId);
    }

    /**  @inheritDoc */
    @Override
    public void handleOnTakePictureDone(DeviceStateContext ctx, Object... args) {
        // When no close is deferred, take-picture-done events are ignored entirely, including the
        // base handling.
        if (!mIsWaitForClearCapturingQueue) {
            return;
        }

        // Base handling runs before the pending counts are checked again.
        super.handleOnTakePictureDone(ctx, args);
        // Only the event that finds no pending work closes the camera; earlier events leave the
        // flag set and keep waiting.
        if (!isWaitForTakePictureDone(ctx)) {
            mIsWaitForClearCapturingQueue = false;
            closeCamera(ctx, mIsLongCaptureDuration);
            ctx.getCameraControllerCallback().onClosed(ctx.getCameraInfo().getSessionId());
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleOnShutterProcessFail(DeviceStateContext ctx, Object... args) {
        // Unlike take-picture-done, the base handling runs on every shutter failure; only the
        // close itself depends on the wait flag.
        super.handleOnShutterProcessFail(ctx, args);

        if (mIsWaitForClearCapturingQueue && !isWaitForTakePictureDone(ctx)) {
            mIsWaitForClearCapturingQueue = false;
            closeCamera(ctx, mIsLongCaptureDuration);
            ctx.getCameraControllerCallback().onClosed(ctx.getCameraInfo().getSessionId());
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleFinalize(DeviceStateContext ctx, Object... args) {
        // args[0] is the session being finalized. It is compared by reference, so a finalize for
        // any other session is ignored.
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        CameraDeviceHandler.CameraSessionId currentSessionId = ctx.getCameraInfo().getSessionId();

        if (sessionId == currentSessionId) {
            setNextState(new DeviceStateFinalize());
        }
    }

    /**  @inheritDoc */
    @Override
    public void handleStopAutoFlashMonitoring(DeviceStateContext ctx, Object... args) {
        ctx.removeAutoFlashResultChecker();
    }

    /**  @inheritDoc */
    @Override
    public void handleStopFusionMonitoring(DeviceStateContext ctx, Object... args) {
        ctx.removeFusionResultChecker();
    }

    /**  @inheritDoc */
    @Override
    public void handleStopBokehMonitoring(DeviceStateContext ctx, Object... args) {
        ctx.removeBokehResultChecker();
    }

    /**
     * Checks whether it is waiting for take picture done.
     * @param ctx the context for this state machine.
     * @return returns true if it is waiting for take picture done; otherwise returns false.
     */
    private boolean isWaitForTakePictureDone(DeviceStateContext ctx) {
        // Long-capture mode checks only the requests between shutter done and snapshot done; the
        // two queues below are skipped.
        if (mIsLongCaptureDuration) {
            int captureCount = ctx.getDeviceHandler().getRequestCountBetweenShutterDoneAndSnapshotDone();
            if (captureCount > 0) {
                CamLog.d("await for finishing capture process. capturing count = " + captureCount);
                return true;
            }
            return false;
        }

        // Checks capture process queue count.
        int captureProcessCount = ctx.getCaptureProcessQueue().size();
        if (captureProcessCount > 0) {
            CamLog.d("await for finishing capture process. capture process count = " + captureProcessCount);
            return true;
        }
        // Checks capturing queue count.
        int captureCount = ctx.getDeviceHandler().getCaptureRequestQueueCount();
        if (captureCount > 0) {
            CamLog.d("await for finishing capture process. capturing count = " + captureCount);
            return true;
        }
        return false;
    }
}
