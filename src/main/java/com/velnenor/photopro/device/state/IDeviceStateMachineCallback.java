package com.velnenor.photopro.device.state;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.device.FaceDetectionResultChecker;
import com.velnenor.photopro.device.PoseRotationResultChecker;
import com.velnenor.photopro.device.PreviewFrameProvider;
import com.velnenor.photopro.device.SnapshotRequest;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Callback for results and events coming from the camera device side. Methods that carry a
 * CameraSessionId tie the event to one session. Those without it give the receiver no way to tell
 * which session sent the event.
 */
public interface IDeviceStateMachineCallback {

    /**
     * Notify the device state pre-capture is done.
     */
    void onPreCaptureDone(CameraDeviceHandler.CameraSessionId sessionId,
            SnapshotRequest request,
            CameraDeviceHandler.CaptureStartPoint startPoint,
            int exposureIndex);

    /**
     * Notify the device state picture is taken.
     */
    void onCaptureDone(
            List<CameraController.ImageDataInfo> imageList,
            SnapshotRequest request,
            Handler gpsUpdateHandler);

    /**
     * Notify the device state unexpected error happens.
     */
    void onCameraOtherErrorDetected(
            CameraDeviceHandler.CameraSessionId sessionId,
            CameraDeviceHandler.ErrorCode errorCode);

    /**
     * Set bokeh monitoring result.
     */
    void onBokehResultChanged(CaptureResultNotifier.BokehResult result);

    /**
     * Notify the device state exposure has be done.
     */
    void onShutterDone(int index, int captureMode,
            boolean isRequested, SnapshotRequest request);

    /**
     * Notify the device state exposure progress.
     */
    void onShutterProgress(int progress, int captureMode,
            boolean isRequested, SnapshotRequest request);

    /**
     * Notify the device state burst shutter is canceled.
     */
    void onShutterBurstCancel(int progress, int burstIndex, int count,
            boolean isRecording, SnapshotRequest request);

    /**
     * Notify the device state shutter has started.
     */
    void onShutterStart(SnapshotRequest snapshotRequest);

    /**
     * These parameters match camera2's CaptureCallback.onCaptureStarted, plus the session id.
     * timestamp and frameNumber are longs, as camera2 reports them.
     */
    void onCaptureStarted(CameraDeviceHandler.CameraSessionId sessionId,
            CameraCaptureSession session,
            CaptureRequest request,
            long timestamp,
            long frameNumber);

    /**
     * Notify capture is completed.
     */
    void onCaptureCompleted(CameraDeviceHandler.CameraSessionId sessionId,
            CameraCaptureSession session,
            CaptureRequest request,
            TotalCaptureResult result);

    /**
     * Notify opened camera.
     */
    void onOpened(CameraDeviceHandler.CameraSessionId sessionId,
            CameraDevice camera);

    /**
     * Notify disconnected camera.
     */
    void onDisconnected(CameraDeviceHandler.CameraSessionId sessionId);

    /**
     * Notify error camera. (device error)
     */
    void onError(CameraDeviceHandler.CameraSessionId sessionId, int error);

    /**
     * Notify closed camera.
     */
    void onClosed(CameraDeviceHandler.CameraSessionId sessionId);

    /**
     * Notify the crop region is changed.
     */
    void onCropRegionChanged(Rect crop);

    /**
     * Notify the crop region is ready.
     */
    void onCropRegionReady();

    /**
     * Notify to handle the status of auto flash monitoring.
     */
    void onAutoFlashResultChanged(boolean enabled);

    /**
     * Notify that the auto focusing result is obtained.
     */
    void onFocusAreaUpdated(boolean isAfRunning, MeteringRectangle[] areaRects);

    /**
     * Notify that shutter speed, ISO and EV have be done.
     */
    void onSsIsoEvReceived(long shutterSpeed, int iso, int ev);

    /**
     * Notify the device state illuminance has be done.
     */
    void onIlluminanceReceived(float illuminance);

    /**
     * commandId pairs this call with the id given earlier to onSnapshotRequestSubmitted for the
     * same request.
     */
    void onSnapshotRequestDone(int commandId, SnapshotRequest request);

    void onSnapshotRequestSubmitted(int commandId);

    /**
     * No command id or request is passed. From this call alone the receiver cannot tell which
     * submitted request failed.
     */
    void onSnapshotRequestFailed();

    /**
     * Notify if auto focus has succeeded or failed.
     */
    void onAutoFocusDone(CameraDeviceHandler.CameraSessionId sessionId, boolean
            isSuccess);

    /**
     * Notify to handle cancel auto focus.
     */
    void onAutoFocusCanceled(CameraDeviceHandler.CameraSessionId sessionId);

    /**
     * Notify to handle auto focus failure.
     */
    void onAutoFocusFailureDetected(int result);

    /**
     * Notify to handle the preview frame.
     */
    void onPreviewFrameUpdated(CameraDeviceHandler.CameraSessionId sessionId,
            ByteBuffer displayBuffer,
            int frameNumber,
            Rect displayArea);

    /**
     * Notify to handle the preview is stopped.
     */
    void onPreviewStopped();

    /**
     * Notify that the preview frame request is granted.
     */
    void onRequestPreviewFrameGranted(PreviewFrameProvider provider);

    /**
     * Notify to update capture request holder.
     */
    <T> void onUpdatedCaptureRequestHolder(CaptureRequest.Key<T> key, T value);

    /**
     * Notify preparing snapshot cancel.
     */
    void onPrepareSnapshotCanceled();

    /**
     * Notify preparing snapshot is done.
     */
    void onPrepareSnapshotDone(
            CameraDeviceHandler.CameraSessionId sessionId,
            boolean isSuccess,
            boolean isCancelled,
            CameraDeviceHandler.CaptureStartPoint startPoint,
            int exposureIndex,
            int frameCount);

    void onSceneModeChanged(CaptureResultNotifier.SceneRecognitionResult result);

    void onFaceDetectionStarted(FaceDetectionResultChecker checker);

    /**
     * isEnable tells whether pose rotation monitoring is running. The checker is passed along with
     * it.
     */
    void onPoseRotationRunning(boolean isEnable, PoseRotationResultChecker checker);

    void onObjectTrackingRunning(boolean running);

    /**
     * captureId lets the receiver match this thumbnail to the capture it belongs to.
     */
    void onTemporaryThumbnailPrepared(int captureId, Bitmap thumbnail);

    void onPoseRotationResultChanged(CaptureResultNotifier.PoseRotationResult result);

    void onFusionResultChanged(CaptureResultNotifier.FusionResult result);

    /**
     * The two flags tell whether this result came while monitoring and whether it came during
     * pre-capture. One result type serves both paths.
     */
    void onFaceDetected(CaptureResultNotifier.FaceDetectionResult result, boolean isMonitoring,
            boolean isPreCapture);

    void onFaceDetectionStopped();

    void onWbStatusChanged(CaptureResultNotifier.WbCustomStatusResult result);

    /**
     * The histogram is a plain int array. Its length and bin layout are set by the sender.
     */
    void onHistogramUpdated(int[] histogram);

    /**
     * Notify preparing burst snapshot is done.
     */
    void onPrepareBurstDone(CameraDeviceHandler.CameraSessionId sessionId, boolean isSuccess);

    void onShutterProcessFail(SnapshotRequest request);

    /**
     * Notify configuring session is failed.
     */
    void onConfigureFailed(CameraDeviceHandler.CameraSessionId sessionId,
        CameraCaptureSession session);

    /**
     * Notify configuring session is successfully done.
     */
    void onConfigured(CameraDeviceHandler.CameraSessionId sessionId,
        CameraCaptureSession session);

    /**
     * Only this burst callback carries a session id. onBurstShutterDone carries nothing.
     */
    void onBurstCaptureDone(CameraDeviceHandler.CameraSessionId sessionId);

    void onBurstShutterDone();
}
