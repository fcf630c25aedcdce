/*
 * Follows the camera callbacks of one snapshot sequence and reports shutter events to a
 * ShutterStateCallback, which arrives as the tag of the snapshot request. A small state machine
 * drives it. The constructor enters CAPTURE_REQUESTED, the first start moves it to
 * FIRST_FRAME_CAPTURING, and the first tagged completion moves it to CAPTURING and records the
 * callback and sequence id. Each frame judged complete is reported and counts down the remaining
 * count; at zero, finish is reported and the state becomes FINAL. Every notification is posted to
 * mHandler, so the callback runs on that handler's thread in posting order.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;

import com.velnenor.photopro.util.CamLog;

public class SnapshotResultChecker extends CaptureResultCheckerBase {

    private enum State {
        IDLE,
        CAPTURE_REQUESTED,
        FIRST_FRAME_CAPTURING,
        CAPTURING,
        FINAL,
    }

    private final boolean mIsManualFocus;
    private final boolean mIsBurstCapture;
    private final boolean mShouldCheckFrameCaptureProgress;
    /**
     * Sequence id of the first tagged completed result, passed with every later processing and
     * finish notification.
     */
    private int mCaptureId;

    private TotalCaptureResult mSnapshotCaptureResult;
    /**
     * Frames still expected; lowered by countDown and shutdown, and finish fires once it drops to
     * zero or below.
     */
    private int mCount;
    private int mSuccessCount = 0;
    private State mState = State.IDLE;
    /**
     * Set when a frame is reported; in burst mode the next untagged completion uses it to fire
     * onBurstShutterDone once, then clears it.
     */
    private boolean mIsExposureCompleted = false;
    /**
     * Callback taken from the first tagged result. Frames completed later through untagged results
     * are reported to it.
     */
    private CaptureResultNotifier.ShutterStateCallback mCallback;

    public SnapshotResultChecker(Handler handler, int count, boolean shouldCheckFrameCaptureProgress,
                                 boolean isManualFocus, boolean isBurstCapture) {
        super(handler);
        mCount = count;
        mShouldCheckFrameCaptureProgress = shouldCheckFrameCaptureProgress;
        mIsManualFocus = isManualFocus;
        mIsBurstCapture = isBurstCapture;
        changeTo(State.CAPTURE_REQUESTED);
    }

    @Override
    public void checkOnStarted(CaptureRequest request) {
        // Only the first start after construction reports the start; later starts find a different
        // state and are ignored.
        if (mState != State.CAPTURE_REQUESTED) {
            return;
        }
        CaptureResultNotifier.ShutterStateCallback callback = getCallback(request);
        if (callback == null) {
            return;
        }
        notifyShutterProcessStart(callback);
        changeTo(State.FIRST_FRAME_CAPTURING);
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        CaptureResultNotifier.ShutterStateCallback callback = getCallback(request);
        boolean readyCompleteCheck = false;
        boolean isAFSuccess = false;

        // A burst's follow-up frames carry no tag, so an untagged result after a reported frame
        // signals that the burst shutter is done.
        if (mIsBurstCapture && callback == null) {
            if (mIsExposureCompleted && mCallback != null) {
                notifyBurstShutterDone(mCallback);
                mIsExposureCompleted = false;
            }
        }

        if (callback != null) {
            // the first frame has arrived
            if (mState == State.FIRST_FRAME_CAPTURING) {
                changeTo(State.CAPTURING);

                mCaptureId = resultHolder.getLatest().getSequenceId();
                mCallback = callback;
            }
        } else if (!mShouldCheckFrameCaptureProgress) {
            // ignore not-snapshot request
            return;
        } // else the frame capture progress is checked below

        // Nothing is counted before the first tagged frame has arrived or after FINAL.
        if (mState != State.CAPTURING) {
            return;
        }

        if (mShouldCheckFrameCaptureProgress) {
            // Only a still-capture result is kept. Otherwise the field keeps an earlier result, or
            // stays null because it is cleared after each report.
            if (resultHolder.getLatest().get(CaptureResult.CONTROL_CAPTURE_INTENT) == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
                mSnapshotCaptureResult = (TotalCaptureResult) resultHolder.getLatest();
            }

            int nums[] = resultHolder.getLatest()
                    .get(SomcCaptureResultKeys.SONYMOBILE_CONTROL_FRAME_CAPTURE_PROGRESS);
            if (CamLog.DEBUG && nums != null) {
                CamLog.d("FrameCaptureProgress [" + nums[0] + " / " + nums[1] + " ]");
            }

            // The pair reads as done over total: [3, 3] marks the frame complete, while [2, 3]
            // waits for a later result.
            if ((nums != null) && (nums[0] == nums[1])) {
                readyCompleteCheck = true;
            }

        } else {
            // the latest result is taken as the snapshot result
            mSnapshotCaptureResult = (TotalCaptureResult) resultHolder.getLatest();
            readyCompleteCheck = true;
        }

        if (readyCompleteCheck) {
            // The AF check runs only under auto focus and while more than one frame remains. With
            // mCount at 1, isAFSuccess stays false. Any AF region with a nonzero width and height
            // counts as success.
            if (!mIsManualFocus && 1 < mCount) {
                MeteringRectangle[] rectangles = resultHolder.getLatest().get(CaptureResult.CONTROL_AF_REGIONS);

                if ((rectangles != null)) {
                    for (MeteringRectangle rectangle : rectangles) {
                        if (rectangle.getWidth() != 0 && rectangle.getHeight() != 0) {
                            isAFSuccess = true;
                            break;
                        }
                    }
                }
            }
            mSuccessCount++;
            mIsExposureCompleted = true;
            // The index is zero-based: the first reported frame gets 0, the second gets 1.
            notifyShutterProcessing(mCallback, mCaptureId, (mSuccessCount - 1), isAFSuccess, mSnapshotCaptureResult);

            countDown();
            // Cleared so a later progress-complete frame with no still-capture result does not
            // resend this result.
            mSnapshotCaptureResult = null;
        }
    }

    @Override
    public void checkOnFailed(CaptureRequest request, CaptureFailure failure) {
        CaptureResultNotifier.ShutterStateCallback callback = getCallback(request);
        if (callback == null) {
            return;
        }
        if (mState != State.FIRST_FRAME_CAPTURING && mState != State.CAPTURING) {
            return;
        }
        // Failure is reported only if no frame has succeeded yet. After any success, a failed
        // frame just uses up one of the remaining count.
        if (mSuccessCount == 0) {
            notifyShutterProcessFail(callback, failure.getSequenceId());
            changeTo(State.FINAL);
        } else {
            countDown();
        }
    }

    /**
     * Shutdown capture process while capturing.
     * @param count - Requested count
     */
    public void shutdown(int count) {
        // Lowers the remaining count. Finish is reported when a later countDown reaches zero or
        // below.
        mCount -= count;
    }

    /**
     * Example: with a count of 3, the third call leaves mCount at 0 and finishes with
     * mSuccessCount. A shutdown(1) beforehand would finish after the second call.
     */
    private void countDown() {
        mCount--;

        if (mCount <= 0) {
            notifyShutterProcessFinish(mCallback, mCaptureId, mSuccessCount);
            changeTo(State.FINAL);
        }
    }

    /**
     * Requests whose tag is not a ShutterStateCallback, including untagged ones, yield null and
     * are treated as non-snapshot frames by the callers.
     */
    private CaptureResultNotifier.ShutterStateCallback getCallback(CaptureRequest request) {
        Object tag = request.getTag();
        if (!(tag instanceof CaptureResultNotifier.ShutterStateCallback)) {
            return null;
        }
        return (CaptureResultNotifier.ShutterStateCallback) tag;
    }

    /**
     * The callback is captured as a final local, so the runnable keeps that callback even if
     * mCallback is reassigned later.
     */
    private void notifyShutterProcessStart(final CaptureResultNotifier.ShutterStateCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onShutterProcessStart();
            }
        });
    }

    private void notifyShutterProcessing(final CaptureResultNotifier.ShutterStateCallback callback,
                                         final int captureId,
                                         final int index,
                                         final boolean isAFSucceed,
                                         final TotalCaptureResult captureResult) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onShutterProcessing(captureId, index, isAFSucceed, captureResult);
            }
        });
    }

    private void notifyBurstShutterDone(final CaptureResultNotifier.ShutterStateCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBurstShutterDone();
            }
        });
    }

    private void notifyShutterProcessFail(final CaptureResultNotifier.ShutterStateCallback callback,
                                          final int captureId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onShutterProcessFail(captureId);
            }
        });
    }

    private void notifyShutterProcessFinish(final CaptureResultNotifier.ShutterStateCallback callback,
                                            final int captureId,
                                            final int captureNum) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onShutterProcessFinish(captureId, captureNum);
            }
        });
    }

    /**
     * Assigning the same state again is a no-op, so the log shows only real transitions.
     */
    private void changeTo(SnapshotResultChecker.State to) {
        if (to != mState) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke current:" + mState.name() + ", to:" + to.name());
            }
            mState = to;
        }
    }

}
