/*
 * Sits between the device state machine and the camera listener. Outside callers use setters to
 * store the session, image readers, surfaces and capability flags; the setters for session objects
 * take the instance lock, while device status and repeating-request state are volatile fields.
 * Request settings start from fixed defaults in the constructor. commitParameters rebuilds them
 * from the flash mode and pushes the shared holder to CameraDeviceHandler. Events arrive through
 * ControllerCallback, which updates the handler first for some of them. Completed results are
 * merged into one CaptureResultHolder, which the registered checkers read under a lock the caller
 * supplies.
 */
package com.velnenor.photopro.device;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.velnenor.photopro.device.CameraDeviceHandler.CameraDeviceStatus;
import com.velnenor.photopro.device.CameraDeviceHandler.CameraSessionId;
import com.velnenor.photopro.device.CameraDeviceHandler.CaptureStartPoint;
import com.velnenor.photopro.device.CameraDeviceHandler.ErrorCode;
import com.velnenor.photopro.device.state.IDeviceStateMachineCallback;
import com.velnenor.photopro.util.CamLog;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;

/**
 * The controller side of one camera session. It holds what the device states hand over (capture
 * session, image readers, surfaces, device status), builds the request settings from the session's
 * CameraParameters, and receives every device callback: it runs the result checkers on each
 * completed result, keeps the capture counts of the CameraDeviceHandler up to date and passes the
 * callback on to the handler's listener.
 */
public class CameraController {
    private final CameraDeviceHandler mDeviceHandler;
    private final CameraDeviceHandler.CameraDeviceListener mListener;
    /**
     * One holder for the whole controller. The constructor, applyParameters and commitParameters
     * all write into this same object, and commitParameters passes it to the device handler.
     */
    private final CaptureRequestHolder mCaptureRequestHolder = new CaptureRequestHolder();
    private final CaptureResultHolder mCaptureResultHolder = new CaptureResultHolder();
    private final IDeviceStateMachineCallback mControllerCallback = new ControllerCallback();
    /**
     * Set from outside together with its lock. onCaptureCompleted iterates the set only while
     * holding that lock, so code that changes the set should hold the same lock or the iteration
     * may fail.
     */
    private HashSet<CaptureResultCheckerBase> mCaptureResultCheckerSet;
    private Object mCaptureResultCheckerLock;

    /**
     * These fields are read and written without the instance lock, so volatile makes each write
     * visible to other threads. The status stays STATUS_RELEASED until setCameraDeviceStatus is
     * called.
     */
    private volatile CameraDeviceStatus mCameraDeviceStatus = CameraDeviceStatus.STATUS_RELEASED;
    private volatile RepeatingRequestState mRepeatingRequestState = RepeatingRequestState.NONE;
    /**
     * Only setPerformedToClosed sets this flag, and nothing in this class sets it back to false,
     * so once set it silences notifyOnPreviewStarted for the life of the controller.
     */
    private volatile boolean mIsPerformedToClosed = false;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequestDumper mCaptureRequestDumper;
    private OutputConfiguration mPreviewOutputConfiguration;
    private ImageReader mStreamingImageReader;
    private ImageReader mVideoThumbnailImageReader;
    private ImageReader mJpegImageReader;
    private ImageReader mRawImageReader;
    private Surface mSurface;
    private Surface mRecordingSurface;
    private boolean mIsAvailableResIntelligentActiveState;
    private boolean mIsAvailableReqTargetBurstFps;
    private boolean mIsAvailableReqWbMode;

    CameraController(CameraDeviceHandler deviceHandler, CameraParameters parameters) {
        mDeviceHandler = deviceHandler;
        // The listener is read only once, here; every event forwarded later goes to this same
        // object.
        mListener = deviceHandler.getListener();
        // The fixed defaults go in before applyParameters, which then adds the AE and flash modes
        // derived from the flash mode. The parameters passed in are not kept; commitParameters
        // fetches them again from the handler.
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        mCaptureRequestHolder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
        mCaptureRequestHolder.set(CaptureRequest.JPEG_ORIENTATION, 0);
        mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_SCENE_DETECT_MODE, 0);
        mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER, 0);
        applyParameters(parameters);
    }

    /**
     * Returns the same callback object every time; the state machine reports all its events
     * through it.
     */
    public IDeviceStateMachineCallback getControllerCallback() {
        return mControllerCallback;
    }

    public CaptureRequestHolder getCaptureRequestHolder() {
        return mCaptureRequestHolder;
    }

    /**
     * A null set turns result checking off, and the lock is then never used. A non-null set needs
     * a non-null lock, because onCaptureCompleted synchronizes on it.
     */
    public void setCaptureResultCheckerSet(HashSet<CaptureResultCheckerBase> checkerSet, Object lock) {
        mCaptureResultCheckerLock = lock;
        mCaptureResultCheckerSet = checkerSet;
    }

    public void setAvailableResIntelligentActiveState(boolean isAvailable) {
        mIsAvailableResIntelligentActiveState = isAvailable;
    }

    public void setAvailableReqTargetBurstFps(boolean isAvailable) {
        mIsAvailableReqTargetBurstFps = isAvailable;
    }

    public void setAvailableRegWbModeAvailable(boolean isAvailable) {
        mIsAvailableReqWbMode = isAvailable;
    }

    /**
     * A new session (or none) also means no repeating request runs yet.
     */
    public synchronized void setCaptureSession(CameraCaptureSession session, CaptureRequestDumper dumper) {
        // The session and its dumper are replaced together under the instance lock, and the
        // repeating state goes back to NONE.
        mCaptureSession = session;
        mCaptureRequestDumper = dumper;
        mRepeatingRequestState = RepeatingRequestState.NONE;
    }

    public void setCameraDeviceStatus(CameraDeviceStatus status) {
        mCameraDeviceStatus = status;
    }

    public synchronized void setCaptureConfigAndImageReader(OutputConfiguration previewConfiguration,
            ImageReader streamingImageReader, ImageReader videoThumbnailImageReader,
            ImageReader jpegImageReader, ImageReader rawImageReader) {
        mPreviewOutputConfiguration = previewConfiguration;
        mStreamingImageReader = streamingImageReader;
        mVideoThumbnailImageReader = videoThumbnailImageReader;
        mJpegImageReader = jpegImageReader;
        mRawImageReader = rawImageReader;
    }

    public synchronized void setSurface(Surface surface) {
        mSurface = surface;
    }

    public synchronized void setRecordingSurface(Surface surface) {
        mRecordingSurface = surface;
    }

    public void setRepeatingRequestStateToPreview() {
        // Only setCaptureSession puts the state back to NONE, so PREVIEW lasts until the session
        // is replaced.
        mRepeatingRequestState = RepeatingRequestState.PREVIEW;
    }

    public boolean isRepeatingRequestPreview() {
        return mRepeatingRequestState == RepeatingRequestState.PREVIEW;
    }

    public boolean isRepeatingRequestRecording() {
        return mRepeatingRequestState == RepeatingRequestState.RECORDING;
    }

    public void clearCaptureResultHolder() {
        mCaptureResultHolder.clear();
    }

    /**
     * Called on the first completed result of a session's repeating request. Nothing is told once
     * the session is being closed.
     */
    public void notifyOnPreviewStarted(CameraSessionId sessionId) {
        if (mIsPerformedToClosed) {
            return;
        }
        mListener.onPreviewStarted(sessionId);
    }

    /**
     * Builds the request settings again from the session's parameters and hands them to its
     * device state machine, which applies them before its next event.
     */
    public void commitParameters(CameraSessionId sessionId) {
        // A null result means the handler has no parameters for this session id; then neither the
        // request settings nor the state machine are touched.
        CameraParameters parameters = mDeviceHandler.getParameters(sessionId);
        if (parameters == null) {
            return;
        }
        // This must run before the hand-over, so the holder given to the handler already carries
        // the new AE and flash modes.
        applyParameters(parameters);
        mDeviceHandler.updateCaptureRequestHolder(sessionId, mCaptureRequestHolder);
    }

    public void setPerformedToClosed(CameraSessionId sessionId) {
        mIsPerformedToClosed = true;
    }

    private void applyParameters(CameraParameters parameters) {
        // Both keys come from the one flash mode: the converter maps it to an AE mode and to a
        // FLASH_MODE value and overwrites whatever the holder had. The other constructor defaults
        // are left as they are.
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_AE_MODE,
                CameraParameterConverter.toAeMode(parameters.getFlashMode()));
        mCaptureRequestHolder.set(CaptureRequest.FLASH_MODE,
                CameraParameterConverter.toFlashMode(parameters.getFlashMode()));
    }

    private enum RepeatingRequestState {
        NONE,
        PREVIEW,
        RECORDING
    }

    /**
     * What the camera session needs to be built for the preview.
     */
    public static class PreviewSessionRequest {
        private final boolean mIsNeedCapturedFrame;
        private final boolean mIsVideoHdr;

        /**
         * @param isNeedCapturedFrame whether preview frames are read (a streaming image reader).
         * @param isVideoHdr whether the video preview is HDR.
         */
        public PreviewSessionRequest(boolean isNeedCapturedFrame, boolean isVideoHdr) {
            mIsNeedCapturedFrame = isNeedCapturedFrame;
            mIsVideoHdr = isVideoHdr;
        }

        public boolean isNeedCapturedFrame() {
            return mIsNeedCapturedFrame;
        }

        public boolean isVideoHdr() {
            return mIsVideoHdr;
        }

        @Override
        public String toString() {
            return "PreviewSessionRequest[needCapturedFrame=" + mIsNeedCapturedFrame
                    + ", videoHdr=" + mIsVideoHdr + "]";
        }
    }

    /**
     * One picture of a capture. A JPEG keeps its Image, which the receiver closes once the data
     * is read; a DNG has only its data.
     */
    public static class ImageDataInfo {
        public final Image image;
        public final ByteBuffer data;
        public final int format;

        public ImageDataInfo(Image image, ByteBuffer data, int format) {
            this.image = image;
            this.data = data;
            this.format = format;
        }
    }

    /**
     * Counts frames that came later than one and a half frame intervals after the previous one.
     */
    public static class FramedropProfiler {
        /**
         * -1 marks both "no previous frame" and "no interval yet". Any timestamp of 0 or more
         * counts as a previous frame.
         */
        private long mPreviousTimestamp = -1;
        private long mFrameInterval = -1;
        private int mDropCount = 0;

        public void add(Long timestamp) {
            if (timestamp == null) {
                return;
            }
            // The first frame only records its timestamp.
            if (mPreviousTimestamp >= 0) {
                long interval = timestamp - mPreviousTimestamp;
                // The reference interval is the shortest gap seen so far: a shorter gap replaces
                // it, and only gaps over 1.5 times that minimum count as drops. Gaps between the
                // minimum and 1.5 times it do neither.
                if (mFrameInterval < 0 || interval < mFrameInterval) {
                    mFrameInterval = interval;
                } else if (interval * 2 > mFrameInterval * 3) {
                    mDropCount++;
                    CamLog.w("Frame drop " + mDropCount + ": " + interval / 1000 + " us");
                }
            }
            // Every non-null frame is recorded, dropped or not, so each gap is measured from the
            // frame just before it.
            mPreviousTimestamp = timestamp;
        }
    }

    /**
     * Forwards every state-machine event to the listener. For the events that also touch
     * CameraDeviceHandler (delivered picture, errors, disconnects, exposure, shutter start,
     * submissions, capture failure, crop and faces), the handler is called before the listener, so
     * anything the listener asks of the handler already reflects the event.
     */
    private class ControllerCallback implements IDeviceStateMachineCallback {
        @Override
        public void onPreCaptureDone(CameraSessionId sessionId, SnapshotRequest request,
                CaptureStartPoint startPoint, int exposureIndex) {
            mListener.onPreCaptureDone(sessionId, request, startPoint, exposureIndex);
        }

        @Override
        public void onCaptureDone(List<ImageDataInfo> imageList, SnapshotRequest request,
                Handler gpsUpdateHandler) {
            // Tells the handler first that this request's picture was delivered, then passes the
            // images on; per ImageDataInfo, the receiver closes any JPEG Image.
            mDeviceHandler.onPictureDelivered(request);
            mListener.onCaptureDone(imageList, request, gpsUpdateHandler);
        }

        @Override
        public void onCameraOtherErrorDetected(CameraSessionId sessionId, ErrorCode errorCode) {
            // Other errors, disconnects and device errors all report the session to onErrorCaused
            // before the listener hears of them.
            mDeviceHandler.onErrorCaused(sessionId);
            mListener.onCameraOtherErrorDetected(sessionId, errorCode);
        }

        @Override
        public void onBokehResultChanged(CaptureResultNotifier.BokehResult result) {
            mListener.onBokehResultChanged(result);
        }

        @Override
        public void onShutterDone(int index, int captureMode, boolean isRequested,
                SnapshotRequest request) {
            // The handler gets only the capture mode and the request. The index and the
            // isRequested flag go only to the listener.
            mDeviceHandler.onExposureDone(captureMode, request);
            mListener.onShutterDone(index, captureMode, isRequested, request);
        }

        @Override
        public void onShutterProgress(int progress, int captureMode, boolean isRequested,
                SnapshotRequest request) {
            mListener.onShutterProgress(progress, captureMode, isRequested, request);
        }

        @Override
        public void onShutterBurstCancel(int progress, int burstIndex, int count,
                boolean isRecording, SnapshotRequest request) {
            mListener.onShutterBurstCancel(progress, burstIndex, count, isRecording, request);
        }

        @Override
        public void onShutterStart(SnapshotRequest snapshotRequest) {
            // The shutter start is what reaches the handler's onCaptureStarted; the per-frame
            // onCaptureStarted below is only forwarded.
            mDeviceHandler.onCaptureStarted(snapshotRequest);
            mListener.onShutterStart(snapshotRequest);
        }

        @Override
        public void onCaptureStarted(CameraSessionId sessionId, CameraCaptureSession session,
                CaptureRequest request, long timestamp, long frameNumber) {
            mListener.onCaptureStarted(sessionId, session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureCompleted(CameraSessionId sessionId, CameraCaptureSession session,
                CaptureRequest request, TotalCaptureResult result) {
            // Order: the result goes into the holder first, then the checkers run, then the
            // listener is told, so the checkers read a holder that already includes this result.
            mCaptureResultHolder.update(result);
            // The set reference is read outside the lock, and the lock is held only for the loop.
            if (mCaptureResultCheckerSet != null) {
                synchronized (mCaptureResultCheckerLock) {
                    for (CaptureResultCheckerBase checker : mCaptureResultCheckerSet) {
                        // Each checker runs synchronously while the lock is held, so a slow
                        // checker delays the listener's onCaptureCompleted for this frame and
                        // blocks anyone waiting on the lock.
                        checker.checkOnCompleted(request, mCaptureResultHolder);
                    }
                }
            }
            mListener.onCaptureCompleted(sessionId, session, request, result);
        }

        @Override
        public void onOpened(CameraSessionId sessionId, CameraDevice camera) {
            mListener.onOpened(sessionId, camera);
        }

        @Override
        public void onDisconnected(CameraSessionId sessionId) {
            // Like onError and onCameraOtherErrorDetected, a disconnect marks the session as
            // failed on the handler before the listener is told.
            mDeviceHandler.onErrorCaused(sessionId);
            mListener.onDisconnected(sessionId);
        }

        @Override
        public void onError(CameraSessionId sessionId, int error) {
            mDeviceHandler.onErrorCaused(sessionId);
            mListener.onError(sessionId, error);
        }

        @Override
        public void onClosed(CameraSessionId sessionId) {
            mListener.onClosed(sessionId);
        }

        @Override
        public void onCropRegionChanged(Rect crop) {
            // The handler sees the new crop region before the listener.
            mDeviceHandler.onCropRegionChanged(crop);
            mListener.onCropRegionChanged(crop);
        }

        @Override
        public void onCropRegionReady() {
            mListener.onCropRegionReady();
        }

        @Override
        public void onAutoFlashResultChanged(boolean enabled) {
            mListener.onAutoFlashResultChanged(enabled);
        }

        @Override
        public void onFocusAreaUpdated(boolean isAfRunning, MeteringRectangle[] areaRects) {
            mListener.onFocusAreaUpdated(isAfRunning, areaRects);
        }

        @Override
        public void onSsIsoEvReceived(long shutterSpeed, int iso, int ev) {
            mListener.onSsIsoEvReceived(shutterSpeed, iso, ev);
        }

        @Override
        public void onIlluminanceReceived(float illuminance) {
            mListener.onIlluminanceReceived(illuminance);
        }

        @Override
        public void onSnapshotRequestDone(int commandId, SnapshotRequest request) {
            // A finished snapshot request marks its SnapshotRequest as submitted on the handler
            // through onCaptureSubmitted.
            mDeviceHandler.onCaptureSubmitted(request);
            mListener.onSnapshotRequestDone(commandId, request);
        }

        @Override
        public void onSnapshotRequestSubmitted(int commandId) {
            // This event carries only the command id, which goes to the handler's own
            // onSnapshotRequestSubmitted and then to the listener.
            mDeviceHandler.onSnapshotRequestSubmitted(commandId);
            mListener.onSnapshotRequestSubmitted(commandId);
        }

        @Override
        public void onSnapshotRequestFailed() {
            mListener.onSnapshotRequestFailed();
        }

        @Override
        public void onAutoFocusDone(CameraSessionId sessionId, boolean isSuccess) {
            mListener.onAutoFocusDone(sessionId, isSuccess);
        }

        @Override
        public void onAutoFocusCanceled(CameraSessionId sessionId) {
            mListener.onAutoFocusCanceled(sessionId);
        }

        @Override
        public void onAutoFocusFailureDetected(int result) {
            mListener.onAutoFocusFailureDetected(result);
        }

        @Override
        public void onPreviewFrameUpdated(CameraSessionId sessionId, ByteBuffer displayBuffer,
                int frameNumber, Rect displayArea) {
            mListener.onPreviewFrameUpdated(sessionId, displayBuffer, frameNumber, displayArea);
        }

        @Override
        public void onPreviewStopped() {
            mListener.onPreviewStopped();
        }

        @Override
        public void onRequestPreviewFrameGranted(PreviewFrameProvider provider) {
            mListener.onRequestPreviewFrameGranted(provider);
        }

        @Override
        public <T> void onUpdatedCaptureRequestHolder(CaptureRequest.Key<T> key, T value) {
            mListener.onUpdatedCaptureRequestHolder(key, value);
        }

        @Override
        public void onPrepareSnapshotCanceled() {
            mListener.onPrepareSnapshotCanceled();
        }

        @Override
        public void onPrepareSnapshotDone(CameraSessionId sessionId, boolean isSuccess,
                boolean isCancelled, CaptureStartPoint startPoint, int exposureIndex,
                int frameCount) {
            mListener.onPrepareSnapshotDone(sessionId, isSuccess, isCancelled, startPoint,
                    exposureIndex, frameCount);
        }

        @Override
        public void onSceneModeChanged(CaptureResultNotifier.SceneRecognitionResult result) {
            mListener.onSceneModeChanged(result);
        }

        @Override
        public void onFaceDetectionStarted(FaceDetectionResultChecker checker) {
            mListener.onFaceDetectionStarted(checker);
        }

        @Override
        public void onPoseRotationRunning(boolean isEnable, PoseRotationResultChecker checker) {
            mListener.onPoseRotationRunning(isEnable, checker);
        }

        @Override
        public void onObjectTrackingRunning(boolean running) {
            mListener.onObjectTrackingRunning(running);
        }

        @Override
        public void onTemporaryThumbnailPrepared(int captureId, Bitmap thumbnail) {
            mListener.onTemporaryThumbnailPrepared(captureId, thumbnail);
        }

        @Override
        public void onPoseRotationResultChanged(CaptureResultNotifier.PoseRotationResult result) {
            mListener.onPoseRotationResultChanged(result);
        }

        @Override
        public void onFusionResultChanged(CaptureResultNotifier.FusionResult result) {
            mListener.onFusionResultChanged(result);
        }

        @Override
        public void onFaceDetected(CaptureResultNotifier.FaceDetectionResult result,
                boolean isMonitoring, boolean isPreCapture) {
            // The handler gets the face result first; isMonitoring and isPreCapture go only to the
            // listener.
            mDeviceHandler.onFaceDetected(result);
            mListener.onFaceDetected(result, isMonitoring, isPreCapture);
        }

        @Override
        public void onFaceDetectionStopped() {
            mListener.onFaceDetectionStopped();
        }

        @Override
        public void onWbStatusChanged(CaptureResultNotifier.WbCustomStatusResult result) {
            mListener.onWbStatusChanged(result);
        }

        @Override
        public void onHistogramUpdated(int[] histogram) {
            mListener.onHistogramUpdated(histogram);
        }

        @Override
        public void onPrepareBurstDone(CameraSessionId sessionId, boolean isSuccess) {
            mListener.onPrepareBurstDone(sessionId, isSuccess);
        }

        @Override
        public void onShutterProcessFail(SnapshotRequest request) {
            // The handler records the failed request before the listener is told.
            mDeviceHandler.onCaptureFailed(request);
            mListener.onShutterProcessFail(request);
        }

        @Override
        public void onConfigureFailed(CameraSessionId sessionId, CameraCaptureSession session) {
            mListener.onConfigureFailed(sessionId, session);
        }

        @Override
        public void onConfigured(CameraSessionId sessionId, CameraCaptureSession session) {
            mListener.onConfigured(sessionId, session);
        }

        @Override
        public void onBurstCaptureDone(CameraSessionId sessionId) {
            mListener.onBurstCaptureDone(sessionId);
        }

        @Override
        public void onBurstShutterDone() {
            mListener.onBurstShutterDone();
        }
    }
}
