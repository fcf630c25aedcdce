/*
 * Runs camera-device behaviour as a state machine. Callers pass a DeviceTransitterEvent and loose
 * Object parameters to sendEvent, which hands the work to the shared DeviceStateContext's
 * runOnDeviceThread. Each run first pushes the latest copied CaptureRequestHolder into the
 * context. It then hands the event and parameters to the matching handler of the current
 * DeviceState and asks that state for its next state. changeTo swaps states with an exit/entry
 * pair, so states see only the context while the machine decides which state is current, starting
 * from DeviceStateNone.
 */
package com.velnenor.photopro.device;

import android.content.Context;
import android.os.Handler;

import com.velnenor.photopro.device.state.DeviceState;
import com.velnenor.photopro.device.state.DeviceStateContext;
import com.velnenor.photopro.device.state.DeviceStateNone;
import com.velnenor.photopro.util.CamLog;

public class DeviceStateMachine {

    public static final int DEVICE_INTERNAL_ERROR_CODE = -1;

    /**
     * Built once in the constructor and passed to every handler, entry and exit call made by this
     * class; it also holds a reference back to this machine.
     */
    private DeviceStateContext mDeviceStateContext;
    /**
     * Starts as DeviceStateNone, so the first event goes to that state's handlers. It is read and
     * replaced only inside the runnable built by sendEvent and in changeTo, which only that
     * runnable calls, so state handling happens on whatever thread runOnDeviceThread uses. It is
     * not volatile, so reading it elsewhere would need care.
     */
    private DeviceState mCurrentState = new DeviceStateNone();
    /**
     * Written by updateCaptureRequestHolder from the caller's thread and read inside the event
     * runnable; volatile makes the newest reference visible to that run. It stays null until the
     * first update, and while null the context's existing holder is left untouched.
     */
    private volatile CaptureRequestHolder mCopiedCaptureRequestHolder = null;

    public DeviceStateMachine(Context context,
            CameraDeviceHandler.CameraDeviceHandlerInquirer deviceInquirer,
            Handler deviceHandler,
            Handler deviceThreadHandler,
            IDeviceStateMachineLifeCycle lifeCycleListener) {
        // The lifecycle listener is not kept in this class; only the context receives it, together
        // with a reference to this machine.
        mDeviceStateContext = new DeviceStateContext(context,
                deviceInquirer,
                deviceHandler,
                deviceThreadHandler,
                this,
                lifeCycleListener);
    }

    /**
     * Delegates to the context; the machine keeps no handler field of its own.
     */
    public Handler getDeviceThreadhandler() {
        return mDeviceStateContext.getDeviceThreadHandler();
    }

    /**
     * Both arguments are captured by the runnable as they are. A call with no extra arguments
     * gives handlers a zero-length array, not null. If the caller passes an explicit array and
     * changes it before the runnable executes, the handler sees the changed contents. What each
     * parameter means is decided by the individual handler, not here.
     */
    public void sendEvent(final DeviceTransitterEvent event, final Object... params) {
        mDeviceStateContext.runOnDeviceThread(new Runnable() {

            @Override
            public void run() {
                // The state name is read when the runnable executes, so it reflects the state at
                // handling time, which may differ from the state when sendEvent was called.
                CamLog.d("invoke EVENT:" + event + ", state:" + mCurrentState.getName());

                // Apply the latest copied CaptureRequestHolder before handling the event.
                if (mCopiedCaptureRequestHolder != null) {
                    // This happens before the switch, so it runs for every event, including those
                    // that later return early without a transition. The field is never reset, so
                    // the same object is set again on each run until a newer update arrives. If
                    // two updates land between runs, only the second reaches the context.
                    mDeviceStateContext.setCaptureRequestHolder(mCopiedCaptureRequestHolder);
                }

                // The switch is over the enum, so a null event throws NullPointerException inside
                // the runnable rather than in sendEvent. A case that ends in break falls through
                // to changeTo below. A case that ends in return skips getNextState entirely.
                switch (event) {
                    case EVENT_INITIALIZE:
                        mCurrentState.handleInitialize(mDeviceStateContext, params);
                        break;

                    case EVENT_OPEN_CAMERA:
                        mCurrentState.handleCameraOpen(mDeviceStateContext, params);
                        break;

                    case EVENT_CLOSE_CAMERA:
                        mCurrentState.handleCameraClose(mDeviceStateContext, params);
                        break;

                    case EVENT_FINALIZE:
                        mCurrentState.handleFinalize(mDeviceStateContext, params);
                        break;

                    case EVENT_ERROR:
                        mCurrentState.handleError(mDeviceStateContext, params);
                        break;

                    case EVENT_CHANGE_LENS:
                        mCurrentState.handleChangeLens(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_EVF_PREPARED:
                        mCurrentState.handleEvfPrepared(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_CAMERA_DEVICE_OPENED:
                        mCurrentState.handleCameraOpened(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_CAPTURE_SESSION_READY:
                        mCurrentState.handleCaptureSessionReady(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_CAPTURE_SESSION_CONFIGURED:
                        mCurrentState.handleCaptureSessionConfigured(mDeviceStateContext, params);
                        break;

                    case EVENT_CREATE_SESSION:
                        mCurrentState.handleCreateSession(mDeviceStateContext, params);
                        break;

                    case EVENT_STOP_PREVIEW:
                        mCurrentState.handleStopPreview(mDeviceStateContext, params);
                        break;

                    case EVENT_START_PREVIEW:
                        mCurrentState.handleStartPreview(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_EVF_PREPARE_TIMEOUT:
                        // The timeout is routed to the same handleError as EVENT_ERROR, so a state
                        // can tell the two apart only through the parameters it receives.
                        mCurrentState.handleError(mDeviceStateContext, params);
                        break;

                    case EVENT_REQUEST_PREPARE_SNAPSHOT:
                        mCurrentState.handleRequestPrepareSnapshot(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_PREPARE_SNAPSHOT_DONE:
                        mCurrentState.handleOnPrepareSnapshotDone(mDeviceStateContext, params);
                        break;

                    case EVENT_REQUEST_AUTO_FOCUS:
                        mCurrentState.handleRequestAutoFocus(mDeviceStateContext, params);
                        break;

                    case EVENT_CANCEL_AUTO_FOCUS:
                        mCurrentState.handleCancelAutoFocus(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_AUTO_FOCUS_REQUESTED:
                        mCurrentState.handleOnAutoFocusRequested(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_AUTO_FOCUS_DONE:
                        mCurrentState.handleOnAutoFocusDone(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_AUTO_FOCUS_CANCELED:
                        mCurrentState.handleOnAutoFocusCanceled(mDeviceStateContext, params);
                        break;

                    case EVENT_CAPTURE_AFTER_OBJECT_TRACKED:
                        mCurrentState.handleCaptureAfterObjectTracked(mDeviceStateContext, params);
                        break;

                    case EVENT_CAPTURE_BURST_AFTER_OBJECT_TRACKED:
                        mCurrentState.handleBurstCaptureAfterObjectTracked(mDeviceStateContext,
                                params);
                        break;

                    case EVENT_ON_OBJECT_TRACKING_LOST:
                        mCurrentState.handleOnObjectTrackingLost(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_OBJECT_TRACKED:
                        mCurrentState.handleOnObjectTracked(mDeviceStateContext, params);
                        break;

                    case EVENT_CAPTURE:
                        mCurrentState.handleCapture(mDeviceStateContext, params);
                        break;

                    case EVENT_CAPTURE_BURST:
                        mCurrentState.handleCaptureBurst(mDeviceStateContext, params);
                        break;

                    case EVENT_CANCEL_BURST:
                        mCurrentState.handleCancelBurst(mDeviceStateContext, params);
                        break;

                    case EVENT_FINISH_BURST:
                        mCurrentState.handleFinishBurst(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_EXPOSURE_DONE:
                        mCurrentState.handleOnExposureDone(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_TAKE_PICTURE_DONE:
                        mCurrentState.handleOnTakePictureDone(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_SHUTTER_PROCESS_FAIL:
                        mCurrentState.handleOnShutterProcessFail(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_PREPARE_BURST_DONE:
                        mCurrentState.handleOnPrepareBurstDone(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_BURST_CAPTURE_DONE:
                        mCurrentState.handleOnBurstCaptureDone(mDeviceStateContext, params);
                        break;

                    case EVENT_POSEROTATION_START:
                        mCurrentState.handleStartMonitorPoseRotation(mDeviceStateContext, params);
                        break;

                    case EVENT_POSEROTATION_STOP:
                        mCurrentState.handleStopMonitorPoseRotation(mDeviceStateContext, params);
                        break;

                    case EVENT_CANCEL_PREPARE_SNAPSHOT:
                        mCurrentState.handleCancelPrepareSnapshot(mDeviceStateContext, params);
                        break;

                    case EVENT_PREPARE_SNAPSHOT_CANCELED:
                        mCurrentState.handlePrepareSnapshotCanceled(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_PRE_CAPTURE_DONE:
                        mCurrentState.handleOnPreCaptureDone(mDeviceStateContext, params);
                        break;

                    case EVENT_CHANGE_SELECTED_FACE:
                        mCurrentState.handleChangeSelectedFace(mDeviceStateContext, params);
                        break;

                    case EVENT_START_OBJECT_TRACKING:
                        mCurrentState.handleStartObjectTracking(mDeviceStateContext, params);
                        break;

                    case EVENT_STOP_OBJECT_TRACKING:
                        mCurrentState.handleStopObjectTracking(mDeviceStateContext, params);
                        break;

                    case EVENT_START_FACE_DETECTION:
                        mCurrentState.handleStartFaceDetection(mDeviceStateContext, params);
                        break;

                    case EVENT_STOP_FACE_DETECTION:
                        mCurrentState.handleStopFaceDetection(mDeviceStateContext, params);
                        break;

                    case EVENT_START_SCENE_RECOGNITION:
                        mCurrentState.handleStartSceneRecognition(mDeviceStateContext, params);
                        break;

                    case EVENT_CHANGE_AMBER_BLUE_COLOR:
                        mCurrentState.handleOnAmberBlueColorChanged(mDeviceStateContext, params);
                        break;

                    case EVENT_CHANGE_GREEN_MAGENTA_COLOR:
                        mCurrentState.handleOnGreenMagentaColorChanged(mDeviceStateContext, params);
                        break;

                    case EVENT_STOP_SCENE_RECOGNITION:
                        mCurrentState.handleStopSceneRecognition(mDeviceStateContext, params);
                        break;

                    case EVENT_START_AUTO_FLASH_MONITORING:
                        mCurrentState.handleStartAutoFlashMonitoring(mDeviceStateContext, params);
                        break;

                    case EVENT_STOP_AUTO_FLASH_MONITORING:
                        mCurrentState.handleStopAutoFlashMonitoring(mDeviceStateContext, params);
                        break;

                    case EVENT_START_FUSION_MONITORING:
                        mCurrentState.handleStartFusionMonitoring(mDeviceStateContext, params);
                        break;

                    case EVENT_STOP_FUSION_MONITORING:
                        mCurrentState.handleStopFusionMonitoring(mDeviceStateContext, params);
                        break;

                    case EVENT_START_BOKEH_MONITORING:
                        mCurrentState.handleStartBokehMonitoring(mDeviceStateContext, params);
                        break;

                    case EVENT_STOP_BOKEH_MONITORING:
                        mCurrentState.handleStopBokehMonitoring(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_BOKEH_ENABLED:
                        mCurrentState.handleOnBokehEnable(mDeviceStateContext, params);
                        break;

                    case EVENT_ON_BOKEH_DISABLED:
                        mCurrentState.handleOnBokehDisable(mDeviceStateContext, params);
                        break;

                    // No state transition for these events.
                    case EVENT_ON_SEMIAUTO_ENABLED:
                        // Returning here skips changeTo, so the current state's getNextState is
                        // not consulted and the state cannot change. Only the capture request
                        // holder update above takes effect for these two events.
                        return;

                    case EVENT_ON_SEMIAUTO_DISABLED:
                        return;

                    case EVENT_REQUEST_PREVIEW_FRAME_PROVIDER:
                        mCurrentState.handleOnRequestPreviewFrameProvider(mDeviceStateContext,
                                params);
                        break;

                    case EVENT_SET_HISTOGRAM_ENABLED:
                        mCurrentState.handleSetHistogramEnabled(mDeviceStateContext, params);
                        break;

                    case EVENT_REQUEST_HISTOGRAM_PREVIEW_FRAME:
                        mCurrentState.handleOnRequestHistogramPreviewFrame(mDeviceStateContext,
                                params);
                        break;

                    case EVENT_START_WB_CUSTOM:
                        mCurrentState.handleStartWbCustom(mDeviceStateContext, params);
                        break;

                    case EVENT_STOP_WB_CUSTOM:
                        mCurrentState.handleStopWbCustom(mDeviceStateContext, params);
                        break;

                    // Recording events are not handled here and cause no state transition.
                    case EVENT_ON_VIDEO_RECORDING_DONE:
                        // This recording event, and the ones below except EVENT_RECORD_READY,
                        // return before changeTo. No state handler sees them, and no transition
                        // can follow.
                        return;

                    case EVENT_RECORD_READY:
                        // This is the only recording-related event that reaches a state handler
                        // and then goes through changeTo.
                        mCurrentState.handleRecordingReady(mDeviceStateContext, params);
                        break;

                    case EVENT_START_RECORDING:
                        return;

                    case EVENT_ON_RECORDING_STARTED:
                        return;

                    case EVENT_STOP_RECORDING:
                        return;

                    case EVENT_RESUME_RECORDING:
                        return;

                    case EVENT_PAUSE_RECORDING:
                        return;

                    case EVENT_TRIGGER_SLOW_MOTION:
                        return;

                    case EVENT_ON_RECORDING_ERROR:
                        return;

                    case EVENT_STOP_RECORDING_SLOW_MOTION_BUTTON_RELEASE:
                        return;

                    case EVENT_HIGH_FRAME_RATE_RECORDING_START:
                        return;

                    case EVENT_HIGH_FRAME_RATE_RECORDING_DONE:
                        return;

                    default:
                        // Reached by enum constants with no case above, for example
                        // EVENT_ON_CAMERA_DEVICE_CLOSED and
                        // EVENT_REQUEST_UPDATE_HIGH_SENSITIVITY_FUSION_MODE. These are logged as
                        // errors and dropped with no handler call and no transition.
                        CamLog.e("unknown event. [" + event + "]");
                        return;
                }

                // Runs after every case that ends in break. The handler just called is expected to
                // have set what getNextState returns, and the value is read from the same state
                // object that handled the event.
                changeTo(mCurrentState.getNextState());
            }
        });
    }

    /**
     * Applies a transition only when the proposed state differs from the current one by
     * equalsState and is not a DeviceStateNone. A state therefore signals "stay" either by
     * returning itself or an equal state, or by returning a DeviceStateNone. Because of that
     * check, once the machine has left its initial DeviceStateNone, changeTo can never put it back
     * into any DeviceStateNone.
     */
    private void changeTo(DeviceState nextState) {
        if (!mCurrentState.equalsState(nextState) && !(nextState instanceof DeviceStateNone)) {
            CamLog.d("changed state from:" + mCurrentState.getName() + ", to:" + nextState.getName());
            // Order matters here. The old state's exit runs while it is still current, then the
            // field is replaced, then the new state's entry runs. For example, going from state A
            // to state B calls A.exit, sets mCurrentState to B, then calls B.entry, all with the
            // same context.
            mCurrentState.exit(mDeviceStateContext);
            mCurrentState = nextState;
            mCurrentState.entry(mDeviceStateContext);
        }
    }

    /**
     * Stores whatever deepCopy() returns rather than the caller's object, so later changes the
     * caller makes to its own holder are not applied through this reference. A null argument
     * throws NullPointerException on the caller's thread. The stored holder reaches the context
     * only on the next event run, not immediately.
     */
    void updateCaptureRequestHolder(CaptureRequestHolder captureRequestHolder) {
        mCopiedCaptureRequestHolder = captureRequestHolder.deepCopy();
    }

    /**
     * Handed only to the DeviceStateContext; this class never calls onInvalid itself.
     * Implementations receive the CameraSessionId of the session in question.
     */
    public interface IDeviceStateMachineLifeCycle {
        void onInvalid(CameraDeviceHandler.CameraSessionId sessionId);
    }

    /**
     * Events are matched by name in sendEvent's switch, not by ordinal, so reordering constants
     * does not change dispatch. A new constant without a matching case falls to the default
     * branch, which logs it as unknown and drops it.
     */
    public enum DeviceTransitterEvent {
        EVENT_INITIALIZE,
        EVENT_OPEN_CAMERA,
        EVENT_CLOSE_CAMERA,
        EVENT_FINALIZE,
        EVENT_ERROR,
        EVENT_CHANGE_LENS,
        EVENT_ON_EVF_PREPARED,
        EVENT_ON_CAMERA_DEVICE_OPENED,
        EVENT_ON_CAMERA_DEVICE_CLOSED,
        EVENT_ON_CAPTURE_SESSION_READY,
        EVENT_ON_CAPTURE_SESSION_CONFIGURED,
        EVENT_CREATE_SESSION,
        EVENT_START_PREVIEW,
        EVENT_STOP_PREVIEW,
        EVENT_ON_EVF_PREPARE_TIMEOUT,
        EVENT_ON_PREPARE_SNAPSHOT_DONE,
        EVENT_ON_EXPOSURE_DONE,
        EVENT_CAPTURE_AFTER_OBJECT_TRACKED,
        EVENT_CAPTURE_BURST_AFTER_OBJECT_TRACKED,
        EVENT_ON_AUTO_FOCUS_REQUESTED,
        EVENT_ON_AUTO_FOCUS_DONE,
        EVENT_ON_AUTO_FOCUS_CANCELED,
        EVENT_ON_OBJECT_TRACKING_LOST,
        EVENT_ON_OBJECT_TRACKED,
        EVENT_REQUEST_AUTO_FOCUS,
        EVENT_CANCEL_AUTO_FOCUS,
        EVENT_REQUEST_PREPARE_SNAPSHOT,
        EVENT_CAPTURE,
        EVENT_CANCEL_PREPARE_SNAPSHOT,
        EVENT_PREPARE_SNAPSHOT_CANCELED,
        EVENT_ON_PRE_CAPTURE_DONE,
        EVENT_ON_PREPARE_BURST_DONE,
        EVENT_CAPTURE_BURST,
        EVENT_CANCEL_BURST,
        EVENT_FINISH_BURST,
        EVENT_ON_TAKE_PICTURE_DONE,
        EVENT_ON_SHUTTER_PROCESS_FAIL,
        EVENT_ON_BURST_CAPTURE_DONE,
        EVENT_POSEROTATION_START,
        EVENT_POSEROTATION_STOP,
        EVENT_START_WB_CUSTOM,
        EVENT_STOP_WB_CUSTOM,
        EVENT_ON_VIDEO_RECORDING_DONE,
        EVENT_RECORD_READY,
        EVENT_START_RECORDING,
        EVENT_ON_RECORDING_STARTED,
        EVENT_STOP_RECORDING,
        EVENT_RESUME_RECORDING,
        EVENT_PAUSE_RECORDING,
        EVENT_TRIGGER_SLOW_MOTION,
        EVENT_ON_RECORDING_ERROR,
        EVENT_STOP_RECORDING_SLOW_MOTION_BUTTON_RELEASE,
        EVENT_HIGH_FRAME_RATE_RECORDING_START,
        EVENT_HIGH_FRAME_RATE_RECORDING_DONE,
        EVENT_CHANGE_SELECTED_FACE,
        EVENT_CHANGE_AMBER_BLUE_COLOR,
        EVENT_CHANGE_GREEN_MAGENTA_COLOR,
        EVENT_START_FACE_DETECTION,
        EVENT_STOP_FACE_DETECTION,
        EVENT_START_SCENE_RECOGNITION,
        EVENT_STOP_SCENE_RECOGNITION,
        EVENT_START_OBJECT_TRACKING,
        EVENT_STOP_OBJECT_TRACKING,
        EVENT_START_FUSION_MONITORING,
        EVENT_STOP_FUSION_MONITORING,
        EVENT_START_BOKEH_MONITORING,
        EVENT_STOP_BOKEH_MONITORING,
        EVENT_START_AUTO_FLASH_MONITORING,
        EVENT_STOP_AUTO_FLASH_MONITORING,
        EVENT_ON_BOKEH_ENABLED,
        EVENT_ON_BOKEH_DISABLED,
        EVENT_ON_SEMIAUTO_ENABLED,
        EVENT_ON_SEMIAUTO_DISABLED,
        EVENT_REQUEST_UPDATE_HIGH_SENSITIVITY_FUSION_MODE,
        EVENT_REQUEST_PREVIEW_FRAME_PROVIDER,
        EVENT_SET_HISTOGRAM_ENABLED,
        EVENT_REQUEST_HISTOGRAM_PREVIEW_FRAME
    }

}
