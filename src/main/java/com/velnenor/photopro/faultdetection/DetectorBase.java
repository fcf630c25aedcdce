/*
 * Decides, per detector, whether fault detection may run, and feeds image tasks to a detector
 * created through DetectorManager. The state held in mState combines three inputs: the
 * FaultDetection setting (OFF, SNAPSHOT_ONLY or SNAPSHOT_AND_PREVIEW), whether the capturing mode
 * is I_AUTO or I_AUTO_FRONT, and pause/resume. Each state reacts to a change by installing its
 * successor and reports whether preview or snapshot detection is allowed. A DetectorTask supplies
 * bitmaps to detect(), gets results in onExecuted and passes them to postExecuteDetection on the
 * fault-detection handler's thread. initialize(handler) must run before any task completes,
 * because onExecuted reads that handler.
 */
package com.velnenor.photopro.faultdetection;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Size;

import com.velnenor.camera.faultdetector.DetectorInterface;
import com.velnenor.camera.faultdetector.DetectorManager;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.FaultDetection;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.util.CamLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

abstract class DetectorBase {
    /**
     * Receives detections and running-state changes; while it is null both are dropped, since
     * every notification checks it first.
     */
    protected Callback mCallback = null;
    private DetectorInterface mDetector;
    /**
     * Set to StateRestrictAll in the constructor, so pause, resume and the queries never meet
     * null; it is replaced only through changeState.
     */
    private DetectionState mState;
    /**
     * Becomes true when a task reports a SNAPSHOT trigger through notifyDetection; only an outside
     * call to setSnapshotDetection(false) clears it.
     */
    private boolean mSnapshotDetection = false;
    /**
     * Stored by initialize; DetectorTask.onExecuted posts results to it, so it must be set before
     * the first task finishes.
     */
    private Handler mFaultDetectionHandler;

    abstract int getDetectionFps();

    /**
     * A detector that works on the faces of the preview builds its tasks from them (the eye blink
     * detector); the others have none.
     */
    DetectorTask createDetectionTask(List<Face> faceList, int requestId) {
        return null;
    }

    /**
     * By default there is no shutter-time averaging step, and the null return means no task.
     */
    DetectorTask createCalcAvgTask(List<Face> facesOnShutter, FaceStore faceStore) {
        return null;
    }

    /**
     * Default of zero faces per frame, for detectors that do not work on faces.
     */
    int getMaxFaceNumPerFrame() {
        return 0;
    }

    /**
     * Each subclass stands for one combination of setting, mode and pause. RestrictAll means
     * setting OFF and mode unusable, and RestrictSetting means setting OFF only.
     * RestrictCapturingMode and SnapshotOnlyRestrictCapturingMode mean a setting is on but the
     * mode is unusable. Run and RunSnapshotOnly mean both allow detection, and each of these has a
     * Pause twin. An input that leaves the combination unchanged falls into a no-op case. Pause
     * and resume default to no-ops, so a paused state ignores pause and an active one ignores
     * resume.
     */
    private abstract class DetectionState {
        protected abstract void changeDetectableIfNeeded(FaultDetection detectable);

        protected abstract void changeDetectableIfNeeded(CapturingMode capturingMode);

        protected void pause() {

        }

        protected void resume() {

        }

        /**
         * Only I_AUTO and I_AUTO_FRONT return true; every other mode leaves result false and keeps
         * detection blocked.
         */
        protected boolean isDetectableCapturingMode(CapturingMode mode) {
            boolean result = false;
            switch (mode) {
                case I_AUTO:
                case I_AUTO_FRONT:
                    result = true;
                    break;
            }
            return result;
        }

        /**
         * Both checks default to false and only StateRun and StateRunSnapshotOnly override them,
         * so paused and restricted states never allow detection.
         */
        protected boolean canDetectInPreview() {
            return false;
        }

        protected boolean canDetectInSnapshot() {
            return false;
        }
    }

    /**
     * Start state. For example, SNAPSHOT_AND_PREVIEW moves here to StateRestrictCapturingMode, and
     * a later switch to I_AUTO then reaches StateRun.
     */
    private class StateRestrictAll extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case SNAPSHOT_ONLY:
                    changeState(new StateSnapshotOnlyRestrictCapturingMode());
                    break;
                case SNAPSHOT_AND_PREVIEW:
                    changeState(new StateRestrictCapturingMode());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            // A usable mode while the setting is OFF only records that the mode now allows
            // detection; nothing runs until the setting changes.
            if (isDetectableCapturingMode(capturingMode)) {
                changeState(new StateRestrictSetting());
            }
        }

        @Override
        protected void pause() {
            changeState(new StatePauseRestrictAll());
        }
    }

    /**
     * Mirrors StateRestrictAll but moves into paused states; resume returns to StateRestrictAll.
     */
    private class StatePauseRestrictAll extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case SNAPSHOT_ONLY:
                    changeState(new StatePauseSnapshotOnlyRestrictCapturingMode());
                    break;
                case SNAPSHOT_AND_PREVIEW:
                    changeState(new StatePauseRestrictCapturingMode());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (isDetectableCapturingMode(capturingMode)) {
                changeState(new StatePauseRestrictSetting());
            }
        }

        @Override
        protected void resume() {
            changeState(new StateRestrictAll());
        }
    }

    /**
     * The mode is usable and only the setting blocks detection, so either non-OFF setting leads
     * straight to a running state.
     */
    private class StateRestrictSetting extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case SNAPSHOT_ONLY:
                    changeState(new StateRunSnapshotOnly());
                    break;
                case SNAPSHOT_AND_PREVIEW:
                    changeState(new StateRun());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (!isDetectableCapturingMode(capturingMode)) {
                changeState(new StateRestrictAll());
            }
        }

        @Override
        protected void pause() {
            changeState(new StatePauseRestrictSetting());
        }
    }

    /**
     * A setting change here leads to a paused running state, which starts only on resume.
     */
    private class StatePauseRestrictSetting extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case SNAPSHOT_ONLY:
                    changeState(new StatePauseSnapshotOnly());
                    break;
                case SNAPSHOT_AND_PREVIEW:
                    changeState(new StatePause());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (!isDetectableCapturingMode(capturingMode)) {
                changeState(new StatePauseRestrictAll());
            }
        }

        @Override
        protected void resume() {
            changeState(new StateRestrictSetting());
        }
    }

    /**
     * The setting is SNAPSHOT_AND_PREVIEW but the mode blocks detection; a usable mode enters
     * StateRun, whose constructor announces running.
     */
    private class StateRestrictCapturingMode extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case SNAPSHOT_ONLY:
                    changeState(new StateSnapshotOnlyRestrictCapturingMode());
                    break;
                case OFF:
                    changeState(new StateRestrictAll());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (isDetectableCapturingMode(capturingMode)) {
                changeState(new StateRun());
            }
        }

        @Override
        protected void pause() {
            changeState(new StatePauseRestrictCapturingMode());
        }
    }

    /**
     * A usable mode leads to StatePause, so running is announced only when resume later builds
     * StateRun.
     */
    private class StatePauseRestrictCapturingMode extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case SNAPSHOT_ONLY:
                    changeState(new StatePauseSnapshotOnlyRestrictCapturingMode());
                    break;
                case OFF:
                    changeState(new StatePauseRestrictAll());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (isDetectableCapturingMode(capturingMode)) {
                changeState(new StatePause());
            }
        }

        @Override
        protected void resume() {
            changeState(new StateRestrictCapturingMode());
        }
    }

    /**
     * The setting is SNAPSHOT_ONLY with an unusable mode; a usable mode leads to
     * StateRunSnapshotOnly, which sends no running-state callback.
     */
    private class StateSnapshotOnlyRestrictCapturingMode extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case OFF:
                    changeState(new StateRestrictAll());
                    break;
                case SNAPSHOT_AND_PREVIEW:
                    changeState(new StateRestrictCapturingMode());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (isDetectableCapturingMode(capturingMode)) {
                changeState(new StateRunSnapshotOnly());
            }
        }

        @Override
        protected void pause() {
            changeState(new StatePauseSnapshotOnlyRestrictCapturingMode());
        }
    }

    /**
     * Paused twin of StateSnapshotOnlyRestrictCapturingMode; resume returns to it.
     */
    private class StatePauseSnapshotOnlyRestrictCapturingMode extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case OFF:
                    changeState(new StatePauseRestrictAll());
                    break;
                case SNAPSHOT_AND_PREVIEW:
                    changeState(new StatePauseRestrictCapturingMode());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (isDetectableCapturingMode(capturingMode)) {
                changeState(new StatePauseSnapshotOnly());
            }
        }

        @Override
        protected void resume() {
            changeState(new StateSnapshotOnlyRestrictCapturingMode());
        }
    }

    /**
     * Snapshot-only detection; entering or leaving this state fires no onRunningStateChanged,
     * because only StateRun sends that callback.
     */
    private class StateRunSnapshotOnly extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case OFF:
                    changeState(new StateRestrictSetting());
                    break;
                case SNAPSHOT_AND_PREVIEW:
                    changeState(new StateRun());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (!isDetectableCapturingMode(capturingMode)) {
                changeState(new StateSnapshotOnlyRestrictCapturingMode());
            }
        }

        @Override
        protected void pause() {
            changeState(new StatePauseSnapshotOnly());
        }

        @Override
        protected boolean canDetectInSnapshot() {
            return true;
        }

        @Override
        protected boolean canDetectInPreview() {
            // Preview detection stays on in snapshot-only mode just for the eye blink detector;
            // every other subclass gets false.
            return DetectorBase.this instanceof EyeBlinkDetector;
        }
    }

    private class StatePauseSnapshotOnly extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case OFF:
                    changeState(new StatePauseRestrictSetting());
                    break;
                case SNAPSHOT_AND_PREVIEW:
                    changeState(new StatePause());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (!isDetectableCapturingMode(capturingMode)) {
                changeState(new StatePauseSnapshotOnlyRestrictCapturingMode());
            }
        }

        @Override
        protected void resume() {
            changeState(new StateRunSnapshotOnly());
        }
    }

    private class StateRun extends DetectionState {
        /**
         * Running is announced on construction, once this state is installed, so every entry into
         * this state notifies true, including the one through resume.
         */
        public StateRun() {
            changeState(this);
            notifyRunningStateChanged(true);
        }

        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            // Each exit installs the next state before notifying false, so a listener that queries
            // this detector from the callback already sees the new state.
            switch (detectable) {
                case SNAPSHOT_ONLY:
                    changeState(new StateRunSnapshotOnly());
                    notifyRunningStateChanged(false);
                    break;
                case OFF:
                    changeState(new StateRestrictSetting());
                    notifyRunningStateChanged(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (!isDetectableCapturingMode(capturingMode)) {
                // Losing the mode keeps the SNAPSHOT_AND_PREVIEW setting recorded, so a later
                // usable mode goes back to StateRun and notifies true again.
                changeState(new StateRestrictCapturingMode());
                notifyRunningStateChanged(false);
            }
        }

        @Override
        protected void pause() {
            // Pausing reports not running; the later resume builds a new StateRun, whose
            // constructor reports true again.
            changeState(new StatePause());
            notifyRunningStateChanged(false);
        }

        private void notifyRunningStateChanged(boolean isRunning) {
            if (mCallback != null) {
                mCallback.onRunningStateChanged(isRunning, DetectorBase.this);
            }
        }

        @Override
        protected boolean canDetectInSnapshot() {
            return true;
        }

        @Override
        protected boolean canDetectInPreview() {
            return true;
        }
    }

    /**
     * Paused StateRun; its own transitions notify nothing, since false was already sent when it
     * was paused.
     */
    private class StatePause extends DetectionState {
        @Override
        protected void changeDetectableIfNeeded(FaultDetection detectable) {
            switch (detectable) {
                case SNAPSHOT_ONLY:
                    changeState(new StatePauseSnapshotOnly());
                    break;
                case OFF:
                    changeState(new StatePauseRestrictSetting());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void changeDetectableIfNeeded(CapturingMode capturingMode) {
            if (!isDetectableCapturingMode(capturingMode)) {
                changeState(new StatePauseRestrictCapturingMode());
            }
        }

        @Override
        protected void resume() {
            changeState(new StateRun());
        }
    }

    /**
     * The detector is created from the given type before any state exists; installing
     * StateRestrictAll here keeps mState non-null from then on.
     */
    protected DetectorBase(Application application, DetectorManager.DetectorType type) {
        mDetector = DetectorManager.create(application, type);
        changeState(new StateRestrictAll());
    }

    /**
     * The handler is stored even if the detector's own initialize then returns false.
     */
    protected boolean initialize(Handler handler) {
        mFaultDetectionHandler = handler;
        return mDetector.initialize();
    }

    protected void pause() {
        mState.pause();
    }

    protected void resume() {
        mState.resume();
    }

    /**
     * Counterpart of initialize; release below is a separate detector call.
     */
    protected void shutdown() {
        mDetector.deinitialize();
    }

    protected void release() {
        mDetector.release();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    protected Size getInputSize() {
        return mDetector.getInputSize();
    }

    /**
     * Builds a new ARGB_8888 bitmap at the detector's input size, at four bytes per pixel: a
     * 224x224 input gives 224*224*4 = 200704 bytes. getInputSize is called once for each
     * dimension.
     */
    protected Bitmap getDetectionImageSizeBitmap() {
        return Bitmap.createBitmap(getInputSize().getWidth(),
                getInputSize().getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * preExecuteDetection runs on the caller's thread to build the input bitmaps, and the task
     * itself is the callback that receives the results.
     */
    protected void detect(DetectorTask task) {
        mDetector.execute(task.preExecuteDetection(), task);
    }

    /**
     * Subclasses supply the input bitmaps and handle the results; the base class only routes
     * results back to the handler thread and relays detections to mCallback.
     */
    protected abstract class DetectorTask implements DetectorInterface.Callback {
        protected abstract List<Bitmap> preExecuteDetection();

        @Override
        public void onExecuted(final List<float[]> results) {
            // If the handler's looper thread has ended, a posted runnable would never run, so
            // postExecuteDetection runs at once on the calling thread with an empty list and the
            // results are dropped.
            if (!mFaultDetectionHandler.getLooper().getThread().isAlive()) {
                postExecuteDetection(Collections.<float[]>emptyList());
            } else {
                // Otherwise the real results are handed over to the handler's thread, and
                // postExecuteDetection runs there.
                mFaultDetectionHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        postExecuteDetection(results);
                    }
                });
            }
        }

        protected abstract void postExecuteDetection(List<float[]> results);

        /**
         * The varargs types are wrapped by Arrays.asList into a fixed-size list backed by the
         * array; passing no types still sends an empty list to the callback.
         */
        protected void notifyDetection(FaultDetectorImpl.DetectionTrigger trigger,
                int frameCount, DetectionType... types) {

            if (CamLog.VERBOSE) {
                CamLog.d("Detected:" + trigger + ", "
                        + Arrays.toString(types) + ", id:" + frameCount);
            }

            // Only a SNAPSHOT trigger sets the flag; other triggers leave it unchanged.
            if (trigger == FaultDetectorImpl.DetectionTrigger.SNAPSHOT) {
                setSnapshotDetection(true);
            }

            if (mCallback != null) {
                mCallback.onDetected(Arrays.asList(types), trigger, frameCount, DetectorBase.this);
            }
        }
    }

    void setSnapshotDetection(boolean detect) {
        mSnapshotDetection = detect;
    }

    boolean getSnapshotDetection() {
        return mSnapshotDetection;
    }

    /**
     * Only this method writes mState; the debug log shows "null" as the current state only on the
     * first call, from the constructor.
     */
    private void changeState(DetectionState state) {
        if (CamLog.DEBUG) {
            CamLog.d(getClass().getSimpleName() + " current:" +
                    (mState == null ? "null" : mState.getClass().getSimpleName()) +
                    ", to:" + state.getClass().getSimpleName());
        }
        mState = state;
    }

    void changeDetectableIfNeeded(FaultDetection detectable) {
        mState.changeDetectableIfNeeded(detectable);
    }

    /**
     * cameraId is ignored; only the capturing mode drives the transition.
     */
    void changeDetectableIfNeeded(CapturingMode capturingMode, CameraInfo.CameraId cameraId) {
        mState.changeDetectableIfNeeded(capturingMode);
    }

    /**
     * Both answers come from the current state, so they change as soon as a transition installs a
     * new state.
     */
    boolean canDetectInPreview() {
        return mState.canDetectInPreview();
    }

    boolean canDetectInSnapshot() {
        return mState.canDetectInSnapshot();
    }

    /**
     * Each method passes the reporting DetectorBase, so one listener can tell several detectors
     * apart.
     */
    interface Callback {
        void onDetected(List<DetectionType> detectionTypes, FaultDetectorImpl.DetectionTrigger trigger,
                int frameCount, DetectorBase detector);

        void onRunningStateChanged(boolean isRunning, DetectorBase detector);
    }
}
