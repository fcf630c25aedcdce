/*
 * Handles camera events while photo preview is running, as one state of a state machine driven
 * through DeviceStateContext. Each handler reads typed arguments from the args array by position,
 * acts on the shared context (request holder, surface info, capture session info, result checkers)
 * and may pick a successor with setNextState. Session creation either proceeds at once or, for one
 * video bit rate, is parked in two fields until handleEvfPrepared reports an accepted preview
 * surface. Monitoring features are switched by adding or removing result checkers on the context,
 * and touch-driven features send a one-time request built from copyCaptureRequestHolder.
 */
package com.velnenor.photopro.device.state;

import android.graphics.Rect;
import android.view.Surface;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.util.CamLog;

public class DeviceStatePhotoPreview extends DeviceStatePhotoBase {
    /**
     * When true, entry starts the repeating preview request itself; the no-argument constructor
     * passes false.
     */
    private boolean mNeedRepeatingRequestInEntry;

    /**
     * Set when a session is requested before a valid preview surface is available.
     */
    private CameraController.PreviewSessionRequest mSavingPreviewSessionRequest = null;
    /**
     * Profile saved with the pending session request; null means the saved request is for a photo
     * session, matching how handleCreateSession treats a null profile.
     */
    private RecordingProfile mSavingRecordingProfile = null;

    /**
     * Uses the default state name; subclasses pass their own name through the two-argument
     * constructor.
     */
    DeviceStatePhotoPreview(boolean needRepeatingRequestInEntry) {
        this("StatePhotoPreview", needRepeatingRequestInEntry);
    }

    DeviceStatePhotoPreview() {
        this(false);
    }

    DeviceStatePhotoPreview(String stateName, boolean needRepeatingRequestInEntry) {
        super(stateName);
        mNeedRepeatingRequestInEntry = needRepeatingRequestInEntry;
    }

    @Override
    public void entry(DeviceStateContext context) {
        // Preview is restarted here only if the creator asked for it; otherwise the repeating
        // request is left as it is.
        if (mNeedRepeatingRequestInEntry) {
            handleStartPreview(context);
        }
        // Drops snapshot request info stored by an earlier state; the capture handlers below set
        // it again before leaving this state.
        context.clearSnapshotRequestInfo();
        // With histogram on, one preview frame is requested at once into the YUV reader and handed
        // to the histogram listener.
        if (context.isHistogramEnabled()) {
            setOneTimePreviewFrameRequest(
                    context, context.copyCaptureRequestHolder(),
                    context.getCaptureSessionInfo().yuvImageReader,
                    context.getCaptureSessionInfo().getHistogramImageAvailableListener());
        }
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... args) {
        // args[0] is the session id and args[1] the surface; when setPreviewSurface returns false
        // nothing happens apart from a debug log.
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface surface = (Surface) args[1];

        boolean ret = context.getSurfaceInfo().setPreviewSurface(sessionId, surface);
        if (ret) {
            // A request parked by handleCreateSession is replayed now: a null saved profile builds
            // a photo session, otherwise a video session with the saved profile, and the state
            // moves to DeviceStateWaitingSessionConfigured rather than the deferred waiting state.
            if (mSavingPreviewSessionRequest != null) {
                RecordingProfile profile = mSavingRecordingProfile;
                if (profile == null) {
                    createPhotoPreviewSession(context,
                            mSavingPreviewSessionRequest);
                } else {
                    createVideoPreviewSession(context,
                            mSavingPreviewSessionRequest, profile);
                }
                setNextState(new DeviceStateWaitingSessionConfigured());
            }
        } else if (CamLog.DEBUG) {
            CamLog.d("not set surface. id=" + sessionId.toString());
        }
    }

    @Override
    public void handleCreateSession(DeviceStateContext context, Object... args) {
        // args[0] is the session request and args[1] the recording profile, null for photo.
        CameraController.PreviewSessionRequest request = (CameraController.PreviewSessionRequest) args[0];
        RecordingProfile profile = (RecordingProfile) args[1];

        // Photo sessions, and video sessions at any bit rate other than 50000000, are created
        // right away without checking the preview surface and move to the deferred-configuration
        // waiting state.
        if (profile == null) {
            // for Photo
            createPhotoPreviewSession(context, request);
            setNextState(new DeviceStateWaitingDeferredSessionConfigured());
            return;
        }

        if (profile.getVideoBitRate() != 50000000) {
            createVideoPreviewSession(context, request, profile);
            setNextState(new DeviceStateWaitingDeferredSessionConfigured());
            return;
        }

        // This bit rate needs a valid preview surface before the session is created.
        Surface surface = context.getSurfaceInfo().getPreviewSurface();
        // Example: bit rate 50000000 with no surface yet stores request and profile and stays in
        // this state, so the next accepted surface in handleEvfPrepared creates the session; with
        // a valid surface the session is created now.
        if (surface == null || !surface.isValid()) {
            // save request until the preview surface is prepared.
            mSavingPreviewSessionRequest = request;
            mSavingRecordingProfile = profile;
        } else {
            createVideoPreviewSession(context, request, profile);
            setNextState(new DeviceStateWaitingSessionConfigured());
        }
    }

    @Override
    public void handleStopPreview(DeviceStateContext context, Object... args) {
        // Removes the preview result checker before stopping the preview; the state itself does
        // not change.
        context.removePreviewResultChecker();
        stopPreview(context);
    }

    @Override
    public void handleStartPreview(DeviceStateContext context, Object... args) {
        repeatingRequest(context);
    }

    @Override
    public void handleRequestAutoFocus(DeviceStateContext context, Object... args) {
        // Starts autofocus and moves on with true; the AF-locked subclass cancels autofocus and
        // passes false instead.
        requestAutoFocus(context);
        setNextState(new DeviceStateAfModeChanging(true));
    }

    @Override
    public void handleCancelAutoFocus(DeviceStateContext context, Object... args) {
        // No action
    }

    @Override
    public void handleRequestPrepareSnapshot(DeviceStateContext context, Object... args) {
        String debugTag = (String) args[0];
        // The flags here, true to requestPrepareSnapshot and false to the next state, are the
        // reverse of those in DeviceStatePhotoPreviewWithAfLocked.
        requestPrepareSnapshot(context, debugTag, true);
        setNextState(new DeviceStatePhotoPrepareSnapshot(false));
    }

    @Override
    public void handlePrepareSnapshotCanceled(DeviceStateContext context, Object... args) {
        // The cancel callback fires only when a prepare-snapshot cancel checker was actually
        // removed, so a second cancel is not reported again.
        if (context.removePrepareSnapshotCancelChecker()) {
            context.getCameraControllerCallback().onPrepareSnapshotCanceled();
        }
    }

    @Override
    public void handleCaptureAfterObjectTracked(DeviceStateContext context, Object... args) {
        SnapshotRequest snapshotRequest = (SnapshotRequest) args[0];
        String debugTag = (String) args[1];
        Boolean isQuickCapture = (Boolean) args[2];
        // Snapshot request and quick-capture flag are stored on the context for the waiting state;
        // the false argument is true in the AF-locked subclass.
        context.setSnapshotRequestInfo(snapshotRequest, isQuickCapture);
        setNextState(new DeviceStatePhotoCaptureWaitingTrackedObject(debugTag, false));
    }

    @Override
    public void handleBurstCaptureAfterObjectTracked(DeviceStateContext context, Object... args) {
        SnapshotRequest snapshotRequest = (SnapshotRequest) args[0];
        String debugTag = (String) args[1];
        Boolean isQuickCapture = (Boolean) args[2];
        Boolean isAfLocked = (Boolean) args[3];
        // args[3] passes the caller's AF-lock flag through unchanged, while the last argument is
        // false here and true in the AF-locked subclass.
        context.setSnapshotRequestInfo(snapshotRequest, isQuickCapture);
        setNextState(new DeviceStateBurstWaitingTrackedObject(debugTag, isAfLocked, false));
    }

    @Override
    public void handleChangeSelectedFace(DeviceStateContext context, Object... args) {
        int touchX = (int) args[0];
        int touchY = (int) args[1];

        CameraInfo.CameraId cameraId = context.getCameraInfo().getCameraId();
        CaptureRequestHolder holder = context.copyCaptureRequestHolder();
        // Touch coordinates become a 1x1 rectangle on the current camera's active-array
        // coordinates, flattened to left, top, right, bottom for the face-select area key.
        Rect rect = get1x1RectOnActiveArrayCoordinate(cameraId, touchX, touchY);

        int [] faceRegion = new int [] {rect.left, rect.top, rect.right, rect.bottom};

        holder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER, 1);
        holder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER_AREA, faceRegion);
        // Sent as a one-time request with a null key argument, unlike the object-tracking
        // handlers, which pass the object-select trigger key.
        setOneTimeRequest(context, holder, null, 1);
    }

    @Override
    public void handleStartObjectTracking(DeviceStateContext context, Object... args) {
        int touchX = (int) args[0];
        int touchY = (int) args[1];
        CaptureResultNotifier.ObjectTrackingCallback callback =
                (CaptureResultNotifier.ObjectTrackingCallback)args[2];

        CameraInfo.CameraId cameraId = context.getCameraInfo().getCameraId();
        CaptureRequestHolder holder = context.copyCaptureRequestHolder();
        // The tracking callback is registered as a result checker before the trigger request is
        // sent.
        context.setObjectTrackingResultChecker(callback);

        Rect rect = get1x1RectOnActiveArrayCoordinate(cameraId, touchX, touchY);
        holder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER, 1);
        holder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER_AREA,
                new int [] {rect.left, rect.top, rect.right, rect.bottom});
        setOneTimeRequest(context, holder, SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER, 1);
    }

    @Override
    public void handleStopObjectTracking(DeviceStateContext context, Object... args) {
        // Stopping is skipped when no tracking checker was removed; otherwise the object-select
        // trigger is sent with 2, where starting sends 1.
        if (!context.removeObjectTrackingResultChecker()) {
            if (CamLog.DEBUG) {
                CamLog.d("ObjectTracking is already stopped.");
            }
            return;
        }

        CaptureRequestHolder holder = context.copyCaptureRequestHolder();
        holder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER, 2);
        setOneTimeRequest(context, holder, SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER, 1);
    }

    @Override
    public void handleStartFaceDetection(DeviceStateContext context, Object... args){
        // Face detection, pose rotation and scene recognition only toggle result checkers; a false
        // return just logs that the checker was already in that state.
        if(!context.setFaceDetectionResultChecker()){
            if (CamLog.DEBUG) {
                CamLog.d("FaceDetection is already running.");
            }
        }
    }

    @Override
    public void handleOnAmberBlueColorChanged(DeviceStateContext context, Object... args){
        // Both color-shift handlers only commit the controller's parameters for the current
        // session id.
        context.getController().commitParameters(context.getCameraInfo().getSessionId());
    }

    @Override
    public void handleOnGreenMagentaColorChanged(DeviceStateContext context, Object... args){
        context.getController().commitParameters(context.getCameraInfo().getSessionId());
    }

    @Override
    public void handleStopFaceDetection(DeviceStateContext context, Object... args){
        if(!context.removeFaceDetectionResultChecker()) {
            if (CamLog.DEBUG) {
                CamLog.d("FaceDetection is already stopped.");
            }
        }
    }

    @Override
    public void handleStartMonitorPoseRotation(DeviceStateContext context, Object ... args) {
        if (!context.setPoseRotationResultChecker()) {
            if (CamLog.DEBUG) {
                CamLog.d("PoseRotation is already running.");
            }
        }
    }

    @Override
    public void handleStopMonitorPoseRotation(DeviceStateContext context, Object ... args) {
        if (!context.removePoseRotationResultChecker()) {
            if (CamLog.DEBUG) {
                CamLog.d("PoseRotation is already stopped.");
            }
        }
    }

    @Override
    public void handleStartSceneRecognition(DeviceStateContext context, Object ... args) {
        if (!context.setSceneRecognitionResultChecker()){
            if (CamLog.DEBUG) {
                CamLog.d("SceneRecognition is already running.");
            }
        }
    }

    @Override
    public void handleStopSceneRecognition(DeviceStateContext context, Object ... args) {
        if (!context.removeSceneRecognitionResultChecker()){
            if (CamLog.DEBUG) {
                CamLog.d("SceneRecognition is already stopped.");
            }
        }
    }

    @Override
    public void handleStartAutoFlashMonitoring(DeviceStateContext context, Object ... args) {
        // Auto flash, fusion and bokeh monitoring add or remove their checkers without looking at
        // any result.
        context.setAutoFlashResultChecker();
    }

    @Override
    public void handleStopAutoFlashMonitoring(DeviceStateContext context, Object ... args) {
        context.removeAutoFlashResultChecker();
    }

    @Override
    public void handleStartFusionMonitoring(DeviceStateContext context, Object ... args) {
        context.setFusionResultChecker();
    }

    @Override
    public void handleStopFusionMonitoring(DeviceStateContext context, Object ... args) {
        context.removeFusionResultChecker();
    }

    @Override
    public void handleStartBokehMonitoring(DeviceStateContext context, Object ... args) {
        context.setBokehResultChecker();
    }

    @Override
    public void handleStopBokehMonitoring(DeviceStateContext context, Object ... args) {
        context.removeBokehResultChecker();
    }

    @Override
    public void handleOnBokehEnable(DeviceStateContext context, Object ... args) {
        DeviceStateContext.CaptureSessionInfo info = context.getCaptureSessionInfo();
        // Enabling and disabling bokeh both record the current capture session as the past one;
        // nothing else changes here.
        info.pastCaptureSession = info.captureSession;
    }

    @Override
    public void handleOnBokehDisable(DeviceStateContext context, Object ... args) {
        DeviceStateContext.CaptureSessionInfo info = context.getCaptureSessionInfo();
        info.pastCaptureSession = info.captureSession;
    }

    @Override
    public void handleOnRequestPreviewFrameProvider(DeviceStateContext context, Object ... args) {
        // The provider is granted only when the session info holds one; otherwise the request gets
        // no reply.
        if (context.getCaptureSessionInfo().previewFrameProvider != null) {
            context.getCameraControllerCallback().onRequestPreviewFrameGranted(
                context.getCaptureSessionInfo().previewFrameProvider);
        }
    }

    @Override
    public void handleOnRequestHistogramPreviewFrame(DeviceStateContext context, Object ... args) {
        setOneTimePreviewFrameRequest(
                context,
                context.copyCaptureRequestHolder(),
                context.getCaptureSessionInfo().yuvImageReader,
                context.getCaptureSessionInfo().getHistogramImageAvailableListener());
    }

    @Override
    public void handleStartWbCustom(DeviceStateContext context, Object ... args){
        CaptureRequestHolder holder = context.copyCaptureRequestHolder();
        // Custom white balance registers its checker before sending trigger 1, and stop removes it
        // before sending trigger 2, each as a one-time request with a null key.
        context.setCustomWbResultChecker();
        holder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER, 1);
        setOneTimeRequest(context, holder, null, 1);
    }

    @Override
    public void handleStopWbCustom(DeviceStateContext context, Object ... args) {
        CaptureRequestHolder holder = context.copyCaptureRequestHolder();
        context.removeCustomWbResultChecker();
        holder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER, 2);
        setOneTimeRequest(context, holder, null, 1);
    }

    @Override
    public void handleChangeLens(DeviceStateContext context, Object ... args){
        // Only the camera id in the context is updated; no session or state change follows here.
        context.updateCameraId((CameraInfo.CameraId) args[0]);
    }

    /**
     * Session-ready, autofocus-done and object tracking results are ignored while previewing.
     */
    @Override
    public void handleCaptureSessionReady(DeviceStateContext context, Object ... args) {
        // No action
    }

    @Override
    public void handleOnAutoFocusDone(DeviceStateContext context, Object ... args) {
        // No action
    }

    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object ... args) {
        // No action
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object ... args) {
        // No action
    }
}
