package com.velnenor.photopro.device;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.velnenor.photopro.debug.DebugParameterUtils;
import com.velnenor.photopro.device.DeviceStateMachine.DeviceTransitterEvent;
import com.velnenor.photopro.device.state.IDeviceStateMachineCallback;
import com.velnenor.photopro.faultdetection.FaultDetector;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.util.CamLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry point to the camera device. Each opened camera is a session with its own device state
 * machine and CameraController; the commands below send the device events to a session, and
 * everything the sessions report goes to the CameraDeviceListener. A session opened while another
 * is still listed waits until that one is closed and finalized.
 */
public class CameraDeviceHandler {
    private static final long SNAPSHOT_WAIT_TIMEOUT_MILLIS = 3000;

    private final Context mContext;
    private final CameraDeviceListener mListener;
    private final DeviceStateMachineManager mDeviceStateMachineManager;
    private final Map<CameraSessionId, Session> mSessions = new ConcurrentHashMap<>();
    private final Set<CameraSessionId> mErrorCausedSessions = ConcurrentHashMap.newKeySet();
    private final Inquirer mInquirer = new Inquirer();
    private final SurfaceCropper mSurfaceCropper = new SurfaceCropper();
    private CameraActionSound mCameraActionSound;
    private volatile boolean mIsVideo = false;
    private volatile boolean mIsFocusSoundEnabled = true;
    private RecordingProfile mRecordingProfile;

    // Capture bookkeeping, guarded by mCaptureLock. A capture is queued from its submission to
    // the camera until all its pictures are delivered or it fails; it is a capturing scheme from
    // its shutter start.
    private final Object mCaptureLock = new Object();
    private int mInFlightSnapshotCount = 0;
    private final Map<SnapshotRequest, CaptureProgress> mCaptures = new HashMap<>();

    public CameraDeviceHandler(Context context, CameraDeviceListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mDeviceStateMachineManager = new DeviceStateMachineManager(mContext, mInquirer,
                new DeviceStateMachine.IDeviceStateMachineLifeCycle() {
                    @Override
                    public void onInvalid(CameraSessionId sessionId) {
                        finalizeSession(sessionId);
                    }
                });
    }

    /**
     * Opens the camera and builds its preview session with a deferred preview surface: the
     * preview starts once setPreviewSurface has given the surface, before or after the camera
     * opens (the device states wait 7 s for it). A recording profile makes it a video session.
     */
    public CameraSessionId openCamera(CameraInfo.CameraId cameraId, CameraParameters parameters,
            CameraController.PreviewSessionRequest request, RecordingProfile recordingProfile) {
        CameraSessionId sessionId = new CameraSessionId();
        mIsVideo = recordingProfile != null;
        if (recordingProfile != null) {
            mRecordingProfile = recordingProfile;
        }
        CameraController controller = new CameraController(this, parameters);
        Session session = new Session(controller, parameters);
        // The device state machine manager makes a session wait while others are listed. The
        // machine is made and told to open under the lock finalizeSession takes, so a session that
        // waits hears of the one it waits for going away, after its open request.
        synchronized (mSessions) {
            session.isPendingOpen = !mSessions.isEmpty();
            mSessions.put(sessionId, session);
            session.machine = mDeviceStateMachineManager.createDeviceStateMachine(
                    sessionId, cameraId, controller);
            session.machine.sendEvent(DeviceTransitterEvent.EVENT_OPEN_CAMERA,
                    request, recordingProfile, true);
        }
        return sessionId;
    }

    public void setPreviewSurface(CameraSessionId sessionId, Surface surface) {
        CameraParameters parameters = getParameters(sessionId);
        if (parameters != null) {
            mSurfaceCropper.setCameraId(parameters.getCameraId());
            mSurfaceCropper.setIsFront(parameters.getCameraId().isFront());
            mSurfaceCropper.setPreviewSurface(surface, parameters.getSurfaceSize());
        }
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_ON_EVF_PREPARED, sessionId, surface, mIsVideo);
    }

    public void requestAutoFocus(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_REQUEST_AUTO_FOCUS);
    }

    public void cancelAutoFocus(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_CANCEL_AUTO_FOCUS);
    }

    /**
     * Locks AF and AE for a capture; the flash mode of the session decides whether the capture
     * fires the flash.
     */
    public void requestPrepareSnapshot(CameraSessionId sessionId) {
        Session session = mSessions.get(sessionId);
        if (session != null) {
            sendEvent(sessionId, DeviceTransitterEvent.EVENT_REQUEST_PREPARE_SNAPSHOT,
                    session.parameters.getFlashMode());
        }
    }

    public void cancelPrepareSnapshot(CameraSessionId sessionId, boolean keepAfLock) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_CANCEL_PREPARE_SNAPSHOT, keepAfLock);
    }

    /**
     * Takes the picture of a prepared snapshot. The JPEG orientation and location of the request
     * go into the request settings first.
     */
    public void capture(CameraSessionId sessionId, SnapshotRequest request, boolean isManualFocus) {
        setSnapshotSettings(sessionId, request);
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_CAPTURE, request, isManualFocus);
    }

    /**
     * Starts a burst of the prepared snapshot. When the camera offers only a low quality burst,
     * the burst is taken only if allowed; otherwise one picture is.
     */
    public void captureBurst(CameraSessionId sessionId, SnapshotRequest request,
            boolean isManualFocus, boolean isLowQualityBurstAllowed) {
        setSnapshotSettings(sessionId, request);
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_CAPTURE_BURST, request, isManualFocus,
                isLowQualityBurstAllowed);
    }

    /**
     * Stops a burst in the middle: the frames not taken yet are dropped.
     */
    public void cancelBurst(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_CANCEL_BURST);
    }

    /**
     * Ends the burst once its frames are taken; the camera leaves burst mode.
     */
    public void finishBurst(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_FINISH_BURST, false);
    }

    public void startPreview(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_START_PREVIEW);
    }

    public void stopPreview(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_STOP_PREVIEW);
    }

    public void closeCamera(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_CLOSE_CAMERA);
    }

    public void startFaceDetection(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_START_FACE_DETECTION);
    }

    public void stopFaceDetection(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_STOP_FACE_DETECTION);
    }

    /**
     * Selects the face at the point, in active array coordinates.
     */
    public void changeSelectedFace(CameraSessionId sessionId, int x, int y) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_CHANGE_SELECTED_FACE, x, y);
    }

    /**
     * Tracks the object at the point, in active array coordinates; the callback gets each result.
     */
    public void startObjectTracking(CameraSessionId sessionId, int x, int y,
            CaptureResultNotifier.ObjectTrackingCallback callback) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_START_OBJECT_TRACKING, x, y, callback);
    }

    public void stopObjectTracking(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_STOP_OBJECT_TRACKING);
    }

    /**
     * While on, the bokeh status of each result goes to onBokehResultChanged.
     */
    public void setBokehMonitoring(CameraSessionId sessionId, boolean isOn) {
        sendEvent(sessionId, isOn ? DeviceTransitterEvent.EVENT_START_BOKEH_MONITORING
                : DeviceTransitterEvent.EVENT_STOP_BOKEH_MONITORING);
    }

    public void startWbCustom(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_START_WB_CUSTOM);
    }

    public void stopWbCustom(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_STOP_WB_CUSTOM);
    }

    /**
     * The preview frames of the session go to onRequestPreviewFrameGranted's provider.
     */
    public void requestPreviewFrameProvider(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_REQUEST_PREVIEW_FRAME_PROVIDER);
    }

    public void setHistogramEnabled(CameraSessionId sessionId, boolean isEnabled) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_SET_HISTOGRAM_ENABLED, isEnabled);
        if (isEnabled) {
            // Each frame asks for the next one; this asks for the first.
            sendEvent(sessionId, DeviceTransitterEvent.EVENT_REQUEST_HISTOGRAM_PREVIEW_FRAME);
        }
    }

    public void startPoseRotation(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_POSEROTATION_START);
    }

    public void stopPoseRotation(CameraSessionId sessionId) {
        sendEvent(sessionId, DeviceTransitterEvent.EVENT_POSEROTATION_STOP);
    }

    /**
     * Whether a successful AF lock plays the focus sound.
     */
    public void setFocusSoundEnabled(boolean isEnabled) {
        mIsFocusSoundEnabled = isEnabled;
    }

    /**
     * Replaces the parameters of the session and applies them to its requests.
     */
    public void setParameters(CameraSessionId sessionId, CameraParameters parameters) {
        Session session = mSessions.get(sessionId);
        if (session != null) {
            session.parameters = parameters;
            session.controller.commitParameters(sessionId);
        }
    }

    /**
     * The request settings of the session; edit them and pass them to updateCaptureRequestHolder.
     */
    public CaptureRequestHolder getCaptureRequestHolder(CameraSessionId sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? null : session.controller.getCaptureRequestHolder();
    }

    /**
     * The session applies a copy of the settings before its next event, so they reach its next
     * request and the repeating preview request.
     */
    public void updateCaptureRequestHolder(CameraSessionId sessionId, CaptureRequestHolder holder) {
        Session session = mSessions.get(sessionId);
        if (session != null && session.machine != null) {
            session.machine.updateCaptureRequestHolder(holder);
        }
    }

    /**
     * Copies the part of the preview the crop info asks for (the preview, or the detected faces)
     * and hands it to the listener on the handler.
     */
    public void requestCrop(FaultDetector.CropInfo cropInfo, int deviceOrientation,
            SurfaceCropper.OnCropListener listener, Handler handler) {
        mSurfaceCropper.request(cropInfo, deviceOrientation, listener, handler);
    }

    public Rect convertActiveArrayRectToTargetSize(Size targetSize, Rect activeArrayRect) {
        return mSurfaceCropper.convertActiveArrayRectToTargetSize(targetSize, activeArrayRect);
    }

    public Rect calculateExtendedFaceRect(Rect rect, boolean isLandscape) {
        return mSurfaceCropper.calculateExtendedFaceRect(rect, isLandscape);
    }

    void onCropRegionChanged(Rect cropRegion) {
        mSurfaceCropper.setCropRegion(cropRegion);
    }

    void onFaceDetected(CaptureResultNotifier.FaceDetectionResult result) {
        mSurfaceCropper.setFaces(result.extFaceList);
    }

    CameraDeviceListener getListener() {
        return mListener;
    }

    CameraParameters getParameters(CameraSessionId sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? null : session.parameters;
    }

    private void sendEvent(CameraSessionId sessionId, DeviceTransitterEvent event, Object... args) {
        Session session = mSessions.get(sessionId);
        if (session == null) {
            CamLog.w("No session " + sessionId + " for " + event);
            return;
        }
        session.machine.sendEvent(event, args);
    }

    private void setSnapshotSettings(CameraSessionId sessionId, SnapshotRequest request) {
        CaptureRequestHolder holder = getCaptureRequestHolder(sessionId);
        if (holder != null) {
            holder.set(CaptureRequest.JPEG_ORIENTATION, request.orientation);
            holder.set(CaptureRequest.JPEG_GPS_LOCATION, request.location);
            updateCaptureRequestHolder(sessionId, holder);
        }
    }

    /**
     * A closed session is finalized; sessions waiting for it to go away open their camera.
     */
    private void finalizeSession(final CameraSessionId sessionId) {
        synchronized (mSessions) {
            final Session closed = mSessions.remove(sessionId);
            if (closed != null) {
                // Posted, so the finalize runs after the close that reported this, not inside it.
                closed.machine.getDeviceThreadhandler().post(new Runnable() {
                    @Override
                    public void run() {
                        closed.machine.sendEvent(DeviceTransitterEvent.EVENT_FINALIZE, sessionId);
                    }
                });
            }
            for (Session session : mSessions.values()) {
                if (session.isPendingOpen && session.machine != null) {
                    session.isPendingOpen = false;
                    session.machine.sendEvent(DeviceTransitterEvent.EVENT_FINALIZE, sessionId);
                }
            }
        }
    }

    void onErrorCaused(CameraSessionId sessionId) {
        mErrorCausedSessions.add(sessionId);
    }

    void onSnapshotRequestSubmitted(int count) {
        synchronized (mCaptureLock) {
            mInFlightSnapshotCount += count;
        }
    }

    void onCaptureSubmitted(SnapshotRequest request) {
        synchronized (mCaptureLock) {
            mCaptures.put(request, new CaptureProgress());
        }
    }

    void onCaptureStarted(SnapshotRequest request) {
        synchronized (mCaptureLock) {
            CaptureProgress progress = mCaptures.get(request);
            if (progress != null) {
                progress.isShutterStarted = true;
            }
        }
    }

    /**
     * actualCount is the number of frames the capture exposed, so the number of pictures to wait
     * for.
     */
    void onExposureDone(int actualCount, SnapshotRequest request) {
        synchronized (mCaptureLock) {
            CaptureProgress progress = mCaptures.get(request);
            if (progress != null) {
                progress.expected = actualCount;
                checkCaptureDone(request, progress);
            }
        }
    }

    void onPictureDelivered(SnapshotRequest request) {
        synchronized (mCaptureLock) {
            mInFlightSnapshotCount = Math.max(0, mInFlightSnapshotCount - 1);
            CaptureProgress progress = mCaptures.get(request);
            if (progress != null) {
                progress.delivered++;
                checkCaptureDone(request, progress);
            }
        }
    }

    void onCaptureFailed(SnapshotRequest request) {
        synchronized (mCaptureLock) {
            mCaptures.remove(request);
            mCaptureLock.notifyAll();
        }
    }

    private void checkCaptureDone(SnapshotRequest request, CaptureProgress progress) {
        if (progress.expected >= 0 && progress.delivered >= progress.expected) {
            mCaptures.remove(request);
            mCaptureLock.notifyAll();
        }
    }

    private int countCaptures(boolean isShutterDone) {
        int count = 0;
        for (CaptureProgress progress : mCaptures.values()) {
            if (isShutterDone ? progress.expected >= 0 : progress.isShutterStarted) {
                count++;
            }
        }
        return count;
    }

    private static class CaptureProgress {
        boolean isShutterStarted = false;
        int expected = -1;
        int delivered = 0;
    }

    private static class Session {
        final CameraController controller;
        CameraParameters parameters;
        DeviceStateMachine machine;
        boolean isPendingOpen;

        Session(CameraController controller, CameraParameters parameters) {
            this.controller = controller;
            this.parameters = parameters;
        }
    }

    private class Inquirer implements CameraDeviceHandlerInquirer {
        @Override
        public void awaitAllSnapshot(boolean waitShutterDone) {
            awaitAllSnapshot(waitShutterDone, false);
        }

        /**
         * Waits, at most SNAPSHOT_WAIT_TIMEOUT_MILLIS, until the pictures of the exposed captures
         * are delivered, and with waitUnlock until no capture is queued at all.
         */
        @Override
        public void awaitAllSnapshot(boolean waitShutterDone, boolean waitUnlock) {
            long deadline = System.currentTimeMillis() + SNAPSHOT_WAIT_TIMEOUT_MILLIS;
            synchronized (mCaptureLock) {
                while ((waitShutterDone && countCaptures(true) > 0)
                        || (waitUnlock && !mCaptures.isEmpty())) {
                    long rest = deadline - System.currentTimeMillis();
                    if (rest <= 0) {
                        CamLog.w("Snapshots are not done in time.");
                        return;
                    }
                    try {
                        mCaptureLock.wait(rest);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        @Override
        public void clearCaptureRequest() {
            synchronized (mCaptureLock) {
                mCaptures.clear();
                mInFlightSnapshotCount = 0;
                mCaptureLock.notifyAll();
            }
        }

        @Override
        public synchronized void createCameraActionSound() {
            if (mCameraActionSound == null) {
                mCameraActionSound = new CameraActionSound(mContext);
            }
        }

        @Override
        public synchronized void releaseCameraActionSound() {
            if (mCameraActionSound != null && mSessions.isEmpty()) {
                mCameraActionSound.release();
                mCameraActionSound = null;
            }
        }

        @Override
        public synchronized void playFocusLockSound() {
            if (mCameraActionSound != null && mIsFocusSoundEnabled) {
                mCameraActionSound.play(CameraActionSound.Type.FOCUS, false);
            }
        }

        @Override
        public int getCaptureRequestQueueCount() {
            synchronized (mCaptureLock) {
                return mCaptures.size();
            }
        }

        @Override
        public int getCapturingSchemeQueueCount() {
            synchronized (mCaptureLock) {
                return countCaptures(false);
            }
        }

        @Override
        public int getInFlightSnapshotRequestCount() {
            synchronized (mCaptureLock) {
                return mInFlightSnapshotCount;
            }
        }

        @Override
        public int getRequestCountBetweenShutterDoneAndSnapshotDone() {
            synchronized (mCaptureLock) {
                return countCaptures(true);
            }
        }

        @Override
        public CameraParameters getParameters(CameraSessionId sessionId) {
            return CameraDeviceHandler.this.getParameters(sessionId);
        }

        @Override
        public boolean isErrorCaused(CameraSessionId sessionId) {
            return mErrorCausedSessions.contains(sessionId);
        }

        /**
         * With the debug restriction on, a camera error nothing has reported is a fault to be
         * thrown rather than logged.
         */
        @Override
        public boolean isThrowCameraError() {
            return DebugParameterUtils.INSTANCE.isDeviceStateTransitionRestrictEnabled(mContext);
        }

        @Override
        public boolean isVideo() {
            return mIsVideo;
        }

        @Override
        public void releaseRecorderOnCameraClosed() {
            RecordingProfile profile = mRecordingProfile;
            if (profile != null) {
                profile.releaseRecordingSurface();
            }
        }

        @Override
        public void removeOpenCloseStatusInfo(CameraSessionId sessionId) {
            mErrorCausedSessions.remove(sessionId);
        }
    }

    /**
     * Receives what the sessions report, and when a session's preview has started.
     */
    public interface CameraDeviceListener extends IDeviceStateMachineCallback {
        void onPreviewStarted(CameraSessionId sessionId);
    }

    /**
     * What the device states ask of the handler.
     */
    public interface CameraDeviceHandlerInquirer {
        void awaitAllSnapshot(boolean waitShutterDone);

        void awaitAllSnapshot(boolean waitShutterDone, boolean waitUnlock);

        void clearCaptureRequest();

        void createCameraActionSound();

        void releaseCameraActionSound();

        void playFocusLockSound();

        int getCaptureRequestQueueCount();

        int getCapturingSchemeQueueCount();

        int getInFlightSnapshotRequestCount();

        int getRequestCountBetweenShutterDoneAndSnapshotDone();

        CameraParameters getParameters(CameraSessionId sessionId);

        boolean isErrorCaused(CameraSessionId sessionId);

        boolean isThrowCameraError();

        boolean isVideo();

        void releaseRecorderOnCameraClosed();

        void removeOpenCloseStatusInfo(CameraSessionId sessionId);
    }

    /**
     * Identifies one opening of a camera. Two ids are equal only if they are the same object.
     */
    public static final class CameraSessionId {
        private static final AtomicInteger sNextId = new AtomicInteger(1);
        private final int mId = sNextId.getAndIncrement();

        @Override
        public String toString() {
            return "CameraSession#" + mId;
        }
    }

    /**
     * Where the capture of a prepared snapshot starts: unknown, at a zero shutter lag frame
     * already taken, or with the capture request.
     */
    public enum CaptureStartPoint {
        INVALID,
        ALREADY_DONE,
        ON_REQUEST
    }

    public enum CameraDeviceStatus {
        STATUS_OPENED,
        STATUS_READY,
        STATUS_RELEASED
    }

    /**
     * The ordinal is sent as the error code of the device error event, so the order is part of
     * the protocol: 0 is a failed open.
     */
    public enum ErrorCode {
        ERROR_ON_CAMERA_OPEN,
        ERROR_ON_CONFIGURE_FAILED,
        ERROR_ON_CAMERA_ERROR
    }

    public enum ErrorReason {
        ERROR_CAMERA_DEVICES,
        ERROR_CAMERA_DISABLED,
        ERROR_CAMERA_IN_USE,
        ERROR_CAMERA_SERVICE,
        ERROR_MAX_CAMERAS_IN_USE,
        ERROR_UNKNOWN
    }
}
