/*
 * Waits for autofocus and auto-exposure to settle after a snapshot is requested, then reports the
 * outcome once through the prepare-snapshot callback. Partial and completed results both feed one
 * state machine in check. LOCK_REQUESTED waits for the request that starts the wait. LOCK_AF_AE
 * judges both states, and LOCK_AF or LOCK_AE then wait for whichever is still unsettled. Each
 * state drops results with frame numbers older than the last one acted on. On settling the state
 * becomes FINAL, and notifyOnPrepareSnapshotDone works out the flash need and duration and posts
 * the callback to the handler; FINAL has no case in the switch, so later results have no effect.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import com.velnenor.photopro.device.CameraDeviceHandler.CameraSessionId;
import com.velnenor.photopro.device.CameraDeviceHandler.CaptureStartPoint;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.PerfLog;

public class PrepareSnapshotChecker extends AutoFocusSuccessChecker {
    private enum State {
        IDLE,
        LOCK_REQUESTED,
        LOCK_AF_AE,
        LOCK_AF,
        LOCK_AE,
        FINAL
    }

    /**
     * The session id, callback and flash mode are handed back unchanged, or used directly, when
     * the result is posted.
     */
    private final CameraSessionId mSessionId;
    private final CaptureResultNotifier.PrepareSnapshotCallback mPrepareSnapshotCallback;
    /**
     * "on" and "display-on" force flash, "off" suppresses it, and any other value, null included,
     * lets the AE state decide.
     */
    private final String mFlashMode;
    /**
     * The availability flags gate each vendor key read. When a flag is false, a default is used
     * instead: INVALID start point, duration 0 or burst quality 1.
     */
    private final boolean mIsAvailableResZeroShutterLag;
    private final boolean mIsAvailableCaptureDuration;
    private final boolean mIsAvailableCaptureBurstQuality;
    private final boolean mIsAvailableReqSnapshotPrepare;
    private static final long DURATION_DEFAULT_VALUE = 0;
    /**
     * State starts at IDLE only so that the constructor's changeTo logs the move to
     * LOCK_REQUESTED.
     */
    private State mState = State.IDLE;
    /**
     * Frame number of the last result that was acted on. LOCK_AF_AE, LOCK_AF and LOCK_AE skip any
     * result with a lower number.
     */
    private long mFrameNum = 0;

    public PrepareSnapshotChecker(Handler handler,
            CameraSessionId sessionId,
            CaptureResultNotifier.PrepareSnapshotCallback prepareSnapshotCallback,
            String flashMode,
            boolean isAvailableResZeroShutterLag,
            boolean isAvailableCaptureDuration,
            boolean isAvailableCaptureBurstQuality,
            boolean isAvailableReqSnapshotPrepare,
            boolean disableAutoFocus) {
        super(handler, disableAutoFocus);
        mSessionId = sessionId;
        mPrepareSnapshotCallback = prepareSnapshotCallback;
        // changeTo reads only mState, so it is safe to call here before the remaining fields are
        // assigned.
        changeTo(State.LOCK_REQUESTED);
        mFlashMode = flashMode;
        mIsAvailableResZeroShutterLag = isAvailableResZeroShutterLag;
        mIsAvailableCaptureDuration = isAvailableCaptureDuration;
        mIsAvailableCaptureBurstQuality = isAvailableCaptureBurstQuality;
        mIsAvailableReqSnapshotPrepare = isAvailableReqSnapshotPrepare;
    }

    @Override
    public void checkOnPartial(CaptureRequest request, CaptureResult partialResult) {
        // The superclass sees each result before the state machine, so its AF-success tracking is
        // current whenever a callback is posted.
        super.checkOnPartial(request, partialResult);
        check(request, partialResult);
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder result) {
        super.checkOnCompleted(request, result);
        // A completed capture is judged on the holder's latest result, through the same path as
        // partial results.
        check(request, result.getLatest());
    }

    private CaptureStartPoint getCaptureStartPointWithVendorTag(CaptureResult result) {
        CaptureStartPoint retValue =  CaptureStartPoint.INVALID;
        if (mIsAvailableResZeroShutterLag) {
            // A true vendor value maps to ALREADY_DONE and false maps to ON_REQUEST. Without the
            // key the start point stays INVALID.
            boolean isOngoing = result.get(SomcCaptureResultKeys.SONYMOBILE_CONTROL_ZERO_SHUTTER_LAG_CAPTURE);
            retValue = isOngoing ? CaptureStartPoint.ALREADY_DONE : CaptureStartPoint.ON_REQUEST;
        }
        return retValue;
    }

    private long getDurationWithVendorTag(CaptureResult result) {
        if(!mIsAvailableCaptureDuration){
            return DURATION_DEFAULT_VALUE;
        }
        return result.get(SomcCaptureResultKeys.SONYMOBILE_CONTROL_CAPTURE_DURATION);
    }

    private int getBurstQualityWithVendorTag(CaptureResult result) {
        if(!mIsAvailableCaptureBurstQuality){
            return 1;
        }
        return result.get(SomcCaptureResultKeys.SONYMOBILE_CONTROL_BURST_QUALITY);
    }

    private void check(CaptureRequest request, CaptureResult result) {
        switch (mState) {
            case LOCK_REQUESTED:
                // With the snapshot-prepare request key available, only a request whose value is
                // 2, or whose AF trigger is START, begins the wait. Other requests leave the state
                // at LOCK_REQUESTED.
                if(mIsAvailableReqSnapshotPrepare){
                    Integer snapshotPrepare = request.get(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_SNAPSHOT_PREPARE);
                    Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
                    if((null != snapshotPrepare && 2 == snapshotPrepare)||
                            (null != afTrigger && CaptureRequest.CONTROL_AF_TRIGGER_START == afTrigger)) {
                        changeTo(State.LOCK_AF_AE);
                        mFrameNum = result.getFrameNumber();
                        // The same result is checked again under LOCK_AF_AE. Its frame number has
                        // just been stored, so the delay guard lets it through and a frame that
                        // has already settled is not lost.
                        check(request, result);
                    }
                }else{
                    // Without the request key, the first result of any kind begins the wait.
                    changeTo(State.LOCK_AF_AE);
                    mFrameNum = result.getFrameNumber();
                    check(request, result);
                }
                break;
            case LOCK_AF_AE:
                // For example, with mFrameNum at 10, a late result for frame 9 is ignored, while
                // frames 10 and 11 are judged.
                if(mFrameNum > result.getFrameNumber()){
                    //result delay case
                    break;
                }
                Integer afStateLockAfAe = result.get(CaptureResult.CONTROL_AF_STATE);
                Integer aeStateLockAfAe = result.get(CaptureResult.CONTROL_AE_STATE);
                CaptureStartPoint startPointLockAfAe = getCaptureStartPointWithVendorTag(result);
                long durationLockAfAe = getDurationWithVendorTag(result);
                int burstTypeLockAfAe = getBurstQualityWithVendorTag(result);

                // When neither state is present, nothing can be judged, and mFrameNum stays
                // unchanged.
                if (afStateLockAfAe == null && aeStateLockAfAe == null) {
                    break;
                }
                // The frame number advances before the decision, so results older than this one
                // are dropped from now on, even if no state changes.
                mFrameNum = result.getFrameNumber();
                if (checkAfState(afStateLockAfAe) && checkAeState(aeStateLockAfAe)) {
                    changeTo(State.FINAL);
                    PerfLog.RECIEVE_AF_AE_LOCK.transit();
                    notifyOnPrepareSnapshotDone(afStateLockAfAe, aeStateLockAfAe,
                                                startPointLockAfAe, durationLockAfAe, burstTypeLockAfAe);
                    break;
                }
                // Only one side settled, so the machine waits for the other. For example, AF
                // FOCUSED_LOCKED with AE SEARCHING moves to LOCK_AE. If neither settled, the state
                // stays at LOCK_AF_AE.
                if (checkAfState(afStateLockAfAe)) {
                    changeTo(State.LOCK_AE);
                } else if (checkAeState(aeStateLockAfAe)) {
                    changeTo(State.LOCK_AF);
                }
                break;
            case LOCK_AF:
                if(mFrameNum > result.getFrameNumber()){
                    //result delay case
                    break;
                }
                Integer afStateLockAf = result.get(CaptureResult.CONTROL_AF_STATE);
                Integer aeStateLockAf = result.get(CaptureResult.CONTROL_AE_STATE);
                CaptureStartPoint startPointLockAf = getCaptureStartPointWithVendorTag(result);
                long durationLockAf = getDurationWithVendorTag(result);
                int burstTypeLockAf = getBurstQualityWithVendorTag(result);

                // Only AF is still awaited here, since AE settled on an earlier frame. The AE
                // value passed on comes from this result, so a result without it is skipped.
                if (afStateLockAf == null || aeStateLockAf == null) {
                    break;
                }
                mFrameNum = result.getFrameNumber();
                if (checkAfState(afStateLockAf)) {
                    changeTo(State.FINAL);
                    PerfLog.RECIEVE_AF_AE_LOCK.transit();
                    notifyOnPrepareSnapshotDone(afStateLockAf, aeStateLockAf,
                            startPointLockAf, durationLockAf, burstTypeLockAf);
                }
                break;
            case LOCK_AE:
                if(mFrameNum > result.getFrameNumber()){
                    //result delay case
                    break;
                }
                Integer afStateLockAe = result.get(CaptureResult.CONTROL_AF_STATE);
                Integer aeStateLockAe = result.get(CaptureResult.CONTROL_AE_STATE);
                CaptureStartPoint startPointLockAe = getCaptureStartPointWithVendorTag(result);
                long durationLockAe = getDurationWithVendorTag(result);
                int burstTypeLockAe = getBurstQualityWithVendorTag(result);

                // Mirrors LOCK_AF with the roles swapped: AE is awaited, and AF is passed on from
                // this same result, so both must be present.
                if (aeStateLockAe == null || afStateLockAe == null) {
                    break;
                }
                mFrameNum = result.getFrameNumber();
                if (checkAeState(aeStateLockAe)) {
                    changeTo(State.FINAL);
                    PerfLog.RECIEVE_AF_AE_LOCK.transit();
                    notifyOnPrepareSnapshotDone(afStateLockAe, aeStateLockAe,
                            startPointLockAe, durationLockAe, burstTypeLockAe);
                }
                break;
        }
    }

    /**
     * AF counts as settled when locked, focused or not, or when it is 0 (INACTIVE). That way an AF
     * that never starts does not block the snapshot. A result without it has not settled.
     */
    private boolean checkAfState(Integer afState) {
        // A null value yields false before any comparison, which keeps the Integer comparisons
        // from unboxing null.
        return afState != null && ((CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) ||
                (afState == 0));
    }

    /**
     * FLASH_REQUIRED and 0 (INACTIVE) count as settled too. notifyOnPrepareSnapshotDone reads
     * FLASH_REQUIRED to decide on flash when the mode is neither on nor off. A result without it
     * has not settled.
     */
    private boolean checkAeState(Integer aeState) {
        return aeState != null && ((CaptureResult.CONTROL_AE_STATE_CONVERGED == aeState) ||
                (CaptureResult.CONTROL_AE_STATE_LOCKED == aeState) ||
                (aeState == 0) ||
                (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState));
    }

    private void notifyOnPrepareSnapshotDone(final int afState, final int aeState,
                                final CaptureStartPoint startPoint, long duration,int burstType) {
        final boolean flashRequired;
        // For example, mode "auto" with aeState FLASH_REQUIRED gives true, while mode "off" gives
        // false whatever AE reports.
        if ("on".equals(mFlashMode) || "display-on".equals(mFlashMode)) {
            flashRequired = true;
        } else if ("off".equals(mFlashMode)) {
            flashRequired = false;
        } else {
            flashRequired = (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState);
        }
        if (CamLog.DEBUG) {
            CamLog.d("afState[" + afState + " ], aeState[" + aeState + " ], startPoint[" + startPoint + " ], duration["  +
                     duration + " ], burstType[" + burstType + " ], afSuccess[" + isAfSuccess() + " ]");
        }

        // Convert ns to ms
        final int durationMillis =  (int)(duration / 1000000L);
        // The nanosecond duration is cut to whole milliseconds by integer division, so 33,333,333
        // ns becomes 33. The callback runs on the handler's thread, and isAfSuccess() is read
        // there when it runs, not when it is posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPrepareSnapshotCallback.onPrepareSnapshotDone(mSessionId, isAfSuccess(), flashRequired,
                                                               startPoint, durationMillis, burstType);
            }
        });
    }

    /**
     * Moving to the current state is a no-op and is not logged. Every transition in the class goes
     * through this method.
     */
    private void changeTo(State newState) {
        if (newState != mState) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke current:" + mState.name() + ", to:" + newState.name());
            }
            mState = newState;
        }
    }
}
