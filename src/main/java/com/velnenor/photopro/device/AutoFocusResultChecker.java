/*
 * Follows one autofocus lock cycle through capture results and posts each step to the callback on
 * the handler. The constructor starts in LOCK_REQUESTED. Partial and completed results both feed
 * check(), which first waits for a request carrying AF_TRIGGER_START. From that frame on it
 * watches the AF state until a locked state appears, and then watches for an AF cancel trigger.
 * States only move forward, from LOCK_REQUESTED through LOCK_AF and LOCKED to FINAL, so each of
 * the three callbacks is posted at most once per checker.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import com.velnenor.photopro.util.CamLog;

/**
 * Check the autofocus result from {@link CaptureResult}.
 */
public class AutoFocusResultChecker extends AutoFocusSuccessChecker {

    private final CameraDeviceHandler.CameraSessionId mSessionId;

    private final CaptureResultNotifier.AutoFocusResultCallback mAutoFocusResultCallback;

    /**
     * IDLE is held only until the constructor moves to LOCK_REQUESTED; check() has no case for
     * IDLE or FINAL, so results arriving in those states are ignored.
     */
    private State mState = State.IDLE;

    /**
     * Frame number of the result for the trigger request, later advanced to the newest result that
     * carried an AF state; results with a lower frame number are skipped in LOCK_AF.
     */
    private long mFrameNum = 0;

    public AutoFocusResultChecker(Handler handler, CameraDeviceHandler.CameraSessionId sessionId,
                                  CaptureResultNotifier.AutoFocusResultCallback autoFocusResultCallback,
                                  boolean onFrameAvailable) {
        super(handler, onFrameAvailable);
        mSessionId = sessionId;
        mAutoFocusResultCallback = autoFocusResultCallback;
        changeTo(State.LOCK_REQUESTED);
    }

    @Override
    public void checkOnPartial(final CaptureRequest request, final CaptureResult result) {
        super.checkOnPartial(request, result);
        // Partial results are checked too, so a locked AF state can be seen before the full result
        // for that frame arrives.
        this.check(request, result);
    }

    @Override
    public void checkOnCompleted(final CaptureRequest request, final CaptureResultHolder holder) {
        super.checkOnCompleted(request, holder);
        // Only the newest result in the holder is examined.
        this.check(request, holder.getLatest());
    }

    private void check(final CaptureRequest request, final CaptureResult result) {
        switch (mState) {
            case LOCK_REQUESTED: {
                final Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
                if (afTrigger != null && CaptureRequest.CONTROL_AF_TRIGGER_START == afTrigger) {
                    notifyAutoFocusLockRequested();
                    changeTo(State.LOCK_AF);
                    // Remembers the trigger frame; for example, if the trigger result is frame
                    // 120, any late result for frame 119 is skipped from now on.
                    mFrameNum = result.getFrameNumber();
                    // Re-runs at once in LOCK_AF, so if this same result already reports a locked
                    // state, done is posted without waiting for another frame.
                    check(request, result);
                }
                break;
            }
            case LOCK_AF: {
                if(mFrameNum > result.getFrameNumber()) {
                    // Not able to judge AF done since result of new request doesn't come yet.
                    break;
                }
                final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                if (afState != null) {
                    // Advancing the frame number keeps older results, arriving out of order, from
                    // being judged after a newer one.
                    mFrameNum = result.getFrameNumber();
                    // Both focused-locked and not-focused-locked end the lock; whether focus
                    // succeeded is reported separately through isAfSuccess().
                    if (checkAfState(afState)) {
                        notifyAutoFocusDone();
                        changeTo(State.LOCKED);
                    }
                }
                break;
            }
            case LOCKED: {
                // Reads the trigger echoed in the result, not the one in the request passed in.
                final Integer trigger = result.get(CaptureResult.CONTROL_AF_TRIGGER);
                if (trigger != null && CaptureRequest.CONTROL_AF_TRIGGER_CANCEL == trigger) {
                    // In case of prepared snapshot, the triggerCancel occurs, so discard it immediately.
                    Object requestTag = result.getRequest().getTag();
                    // Returns while still LOCKED, so a later cancel without this tag still ends
                    // the cycle.
                    if (requestTag != null && requestTag.equals(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_SNAPSHOT_PREPARE)) {
                        CamLog.w("Ignore AF cancelled because of tag of prepare snapshot is contained.");
                        return;
                    }

                    notifyAutoFocusCanceled();
                    changeTo(State.FINAL);
                }
                break;
            }
        }
    }

    private boolean checkAfState(final Integer afState) {
        // The Integer is unboxed for these comparisons; check() only calls this after a null test.
        return CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState;
    }

    /**
     * auto focus lock is requested.
     */
    private void notifyAutoFocusLockRequested() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Passes the callback's own hashCode along with the session.
                mAutoFocusResultCallback.onAutoFocusLockRequested(mSessionId, mAutoFocusResultCallback.hashCode());
            }
        });
    }

    /**
     * AF done.
     */
    private void notifyAutoFocusDone() {
        // Success is read here, before posting, so the runnable reports the value at the moment
        // the lock was seen.
        final boolean isAfSuccess = isAfSuccess();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAutoFocusResultCallback.onAutoFocusDone(mSessionId, mAutoFocusResultCallback.hashCode(), isAfSuccess);
            }
        });
    }

    private void notifyAutoFocusCanceled() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAutoFocusResultCallback.onAutoFocusCanceled(mSessionId);
            }
        });
    }

    private void changeTo(State newState) {
        if (newState != mState) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke current:" + mState.name() + ", to:" + newState.name());
            }
            mState = newState;
        }
    }

    private enum State {
        IDLE,           // initial state
        LOCK_REQUESTED, // The lock was requested using AF_TRIGGER_START.
        LOCK_AF,        // During the locking operation.
        LOCKED,         // AF lock is obtained.
        FINAL,          // Callbacks are once called, no need anymore.
    }
}
