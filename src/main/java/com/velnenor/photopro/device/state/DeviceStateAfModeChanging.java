/*
 * A transitional photo-preview state that runs while an autofocus lock or cancel is in flight. The
 * constructor flag sets, on entry, whether a lock result or a cancel is expected, and later
 * request or cancel calls switch that expectation. Snapshot and capture events that arrive
 * meanwhile are queued and reposted in order on exit, so the next state handles them. A focus-done
 * result counts only if its id matches the one recorded by handleOnAutoFocusRequested. A lock then
 * leads to the AF-locked preview, and a cancel leads to plain preview.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.DeviceStateMachine;
import com.velnenor.photopro.util.CamLog;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Handle camera state for wanting to change auto focus mode.
 */
public class DeviceStateAfModeChanging extends DeviceStatePhotoPreview {
    /**
     * Holds deferred events in FIFO order. It is created in entry and nulled in exit, so the
     * handlers that offer to it must only run between those two calls.
     */
    private Queue<PostEventAndParams> mPostEventQueue;
    /**
     * Holds the id of the latest autofocus request, recorded when the request is acknowledged, so
     * that late results from older requests can be told apart.
     */
    private int mRequestedId = -1;
    /**
     * Fixed per instance; entry turns it into the initial value of mIsCancelRequested.
     */
    private boolean mIsLockFocus;
    /**
     * Set when the pending operation is a cancel; while it is set, a matching done result reports
     * to the controller but does not change state.
     */
    private boolean mIsCancelRequested = false;

    DeviceStateAfModeChanging(boolean isLockFocus) {
        super("StateAfModeChanging", false);
        this.mIsLockFocus = isLockFocus;
    }

    @Override
    public void entry(DeviceStateContext context) {
        mPostEventQueue = new LinkedList<>();

        // A lock request expects a done result; anything else starts out expecting a cancel.
        if (mIsLockFocus) {
            mIsCancelRequested = false;
        } else {
            mIsCancelRequested = true;
        }
    }

    @Override
    public void exit(DeviceStateContext context) {
        // Events are reposted in the order they were offered, so a prepare-snapshot queued before
        // a capture reaches the next state first.
        if (!mPostEventQueue.isEmpty()) {
            while (!mPostEventQueue.isEmpty()) {
                PostEventAndParams eventAndParams = mPostEventQueue.poll();
                context.postDeviceEvent(eventAndParams.event, eventAndParams.params);
            }
        }
        // After exit, any further offer to the queue would fail, so deferral only works while this
        // state is current.
        mPostEventQueue = null;
    }

    @Override
    public void handleRequestAutoFocus(DeviceStateContext context, Object... params) {
        // A new lock request overrides an earlier cancel, so a later matching done result moves to
        // the AF-locked preview.
        requestAutoFocus(context);
        mIsCancelRequested = false;
    }

    @Override
    public void handleCancelAutoFocus(DeviceStateContext context, Object... params) {
        // Once this is set, the transition waits for handleOnAutoFocusCanceled even if a done
        // result still arrives.
        cancelAutoFocus(context);
        mIsCancelRequested = true;
    }

    @Override
    public void handleOnAutoFocusRequested(DeviceStateContext context, Object... params) {
        mRequestedId = (Integer)params[0];
    }

    @Override
    public void handleOnAutoFocusDone(DeviceStateContext context, Object... params) {
        int id = (Integer)params[0];
        boolean success = (Boolean)params[1];

        // Example: if the request id is 5 and a done result arrives with id 4, it is logged and
        // dropped, with no callback and no sound.
        if (mRequestedId != id) {
            CamLog.d("Invalid request id. current:" + id + ", expected:" + mRequestedId);
            return;
        }
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();

        if (!mIsCancelRequested) {
            // Action after auto focus request done.
            setNextState(new DeviceStatePhotoPreviewWithAfLocked());
        }

        IDeviceStateMachineCallback cameraControllerCallback = context.getCameraControllerCallback();
        cameraControllerCallback.onAutoFocusDone(sessionId, success);

        // The sound plays after the controller is notified, and only on success, whether or not a
        // cancel is pending.
        if (success) {
            context.getDeviceHandler().playFocusLockSound();
        }
    }

    @Override
    public void handleOnAutoFocusCanceled(DeviceStateContext context, Object... params) {
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();

        // Action after auto focus cancel request done.
        setNextState(new DeviceStatePhotoPreview());

        IDeviceStateMachineCallback cameraControllerCallback = context.getCameraControllerCallback();
        cameraControllerCallback.onAutoFocusCanceled(sessionId);

        // Both checkers are removed only on the cancel path; the done path leaves them in place.
        context.removeFocusRegionChecker();
        context.removeAutoFocusChecker();
    }

    @Override
    public void handleCreateSession(DeviceStateContext context, Object... params) {
        // Nothing to do.
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... params) {
        // Nothing to do.
    }

    @Override
    public void handleRequestPrepareSnapshot(DeviceStateContext context, Object... params) {
        // The same params array is reposted unchanged on exit; the other capture handlers below
        // defer in the same way.
        mPostEventQueue.offer(new PostEventAndParams(DeviceStateMachine.DeviceTransitterEvent.EVENT_REQUEST_PREPARE_SNAPSHOT, params));
    }

    @Override
    public void handleCapture(DeviceStateContext context, Object... params) {
        mPostEventQueue.offer(new PostEventAndParams(DeviceStateMachine.DeviceTransitterEvent.EVENT_CAPTURE, params));
    }

    @Override
    public void handleCaptureBurst(DeviceStateContext context, Object... params) {
        mPostEventQueue.offer(new PostEventAndParams(DeviceStateMachine.DeviceTransitterEvent.EVENT_CAPTURE_BURST, params));
    }

    @Override
    public void handleCaptureAfterObjectTracked(DeviceStateContext context, Object... params) {
        mPostEventQueue.offer(new PostEventAndParams(DeviceStateMachine.DeviceTransitterEvent.EVENT_CAPTURE_AFTER_OBJECT_TRACKED, params));
    }

    @Override
    public void handleBurstCaptureAfterObjectTracked(DeviceStateContext context, Object... params) {
        mPostEventQueue.offer(new PostEventAndParams(DeviceStateMachine.DeviceTransitterEvent.EVENT_CAPTURE_BURST_AFTER_OBJECT_TRACKED, params));
    }

    /**
     * Pairs a deferred event with its original arguments so that exit can post it exactly as
     * received.
     */
    private class PostEventAndParams {
        DeviceStateMachine.DeviceTransitterEvent event;
        Object[] params;
        private PostEventAndParams(DeviceStateMachine.DeviceTransitterEvent event, Object[] params) {
            this.event = event;
            this.params = params;
        }
    }
}
