/*
 * Sends single, non-repeating camera2 capture requests while a video-oriented device state is
 * active: still snapshots to a full-size JPEG or a small thumbnail reader, autofocus start and
 * cancel triggers, and other one-off parameter changes. Each entry method takes the holder from
 * context.copyCaptureRequestHolder, edits it, and passes it to setOneTimeRequest or
 * setOneShotRequest. setOneTimeRequest targets the preview, or preview plus recording.
 * setOneShotRequest adds an ImageReader surface and may build a burst. Both helpers first finalize
 * any pending deferred OutputConfiguration with the preview surface and then clear that field. All
 * camera, surface, session and callback objects come from the DeviceStateContext, and the class
 * keeps no fields of its own.
 */
package com.velnenor.photopro.device.state;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.Surface;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.FpsProvider;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.status.EachCameraStatusPublisher;
import com.velnenor.photopro.status.eachcamera.DeviceStatus;
import com.velnenor.photopro.status.eachcamera.ObjectTracking;
import com.velnenor.photopro.storage.SavingTaskManager;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;

/**
 * Holds no state; the name is only passed up to DeviceState.
 */
public abstract class DeviceStateVideoBase extends DeviceState {
    DeviceStateVideoBase(String name) {
        super(name);
    }

    /**
     * Chooses by template. A video-snapshot template captures to the full-size JPEG reader using
     * the polled snapshot request. A preview template captures one frame to the thumbnail reader
     * with a null snapshot request, so no capture process adapter is created. Any other template
     * is only logged.
     */
    protected void doCapture(DeviceStateContext context, int template) {
        Context applicationContext = context.getApplicationContext();
        CameraInfo.CameraId id = context.getCameraInfo().getCameraId();
        // Polled on every call, before the template is examined, but only the video-snapshot
        // branch uses it.
        SnapshotRequest pollSnapshotRequest = context.getSnapshotRequestInfo().pollSnapshotRequest();
        boolean isManualFocus = context.getSnapshotRequestInfo().isManualFocus;
        ImageReader maxJpegImageReader = context.getCaptureSessionInfo().jpegCaptureImageReader;
        ImageReader minJpegImageReader = context.getCaptureSessionInfo().videoThumbnailImageReader;
        CaptureRequestHolder requestHolder = context.copyCaptureRequestHolder();
        switch (template) {
            case CameraDevice.TEMPLATE_VIDEO_SNAPSHOT:
                setOneShotRequest(context, requestHolder, pollSnapshotRequest, template, maxJpegImageReader, isManualFocus);
                EachCameraStatusPublisher publisher;
                // Status is published after setOneShotRequest returns, including when that method
                // returned early without submitting anything. A photo taken during recording
                // reports a different status from an ordinary picture.
                if (pollSnapshotRequest.fileType == SavingTaskManager.SavedFileType.PHOTO_DURING_REC) {
                    publisher = new EachCameraStatusPublisher(applicationContext, id);
                    publisher.put(new DeviceStatus(DeviceStatus.Value.PICTURE_TAKING_DURING_VIDEO_RECORDING)).publish();
                } else {
                    publisher = new EachCameraStatusPublisher(applicationContext, id);
                    publisher.put(new DeviceStatus(DeviceStatus.Value.PICTURE_TAKING)).publish();
                }
                break;
            case CameraDevice.TEMPLATE_PREVIEW:
                setOneShotRequest(context, requestHolder, null, template, minJpegImageReader, isManualFocus);
                break;
            default:
                CamLog.w("Invalid request param. snapshot template:" + template);
                break;
        }
    }

    
    /**
     * Registers the prepare-snapshot checker, keyed by tag, and the focus-region checker before
     * the trigger request is submitted. It then sends one request carrying an AF start trigger.
     */
    protected void startAutoFocus(DeviceStateContext context, String tag) {
        context.setPrepareSnapshotChecker(tag);
        context.setFocusRegionChecker();

        CaptureRequestHolder requestHolder = context.copyCaptureRequestHolder();
        requestHolder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        if (context.isAvailableReqSnapshotPrepare()) {
            // The snapshot-prepare key is set to 2 here and to 1 in cancelAutoFocus, and only when
            // the context reports it available.
            requestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_SNAPSHOT_PREPARE, 2);
        }
        // A null tag means the object-tracking status branch in setOneTimeRequest never runs for
        // this request.
        setOneTimeRequest(context, requestHolder, null);
    }

    /**
     * Removes all four result checkers before the cancel request goes out. It then cancels both AF
     * and AE precapture in the same single request.
     */
    protected void cancelAutoFocus(DeviceStateContext context) {
        context.removePrepareSnapshotChecker();
        context.removePreCaptureResultChecker();
        context.removeFocusRegionChecker();
        context.removeAutoFocusChecker();
        
        CaptureRequestHolder requestHolder = context.copyCaptureRequestHolder();
        requestHolder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        if (context.isAvailableReqSnapshotPrepare()) {
            requestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_SNAPSHOT_PREPARE, 1);
        }
        requestHolder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
        setOneTimeRequest(context, requestHolder, null);
    }

    /**
     * Submits one capture built from the edited holder. When the controller reports a repeating
     * preview, the request uses the preview template, targets only the preview surface and carries
     * the caller's tag. Otherwise it uses the record template over the preview and recording
     * surfaces, with no tag. The method returns without capturing if the preview surface is
     * missing or invalid, or if the request cannot be built.
     */
    protected void setOneTimeRequest(DeviceStateContext context, CaptureRequestHolder requestHolder, Object tag) {
        CamLog.d("setOneTimeRequest Process [IN]");


        Context applicationContext = context.getApplicationContext();
        CameraDevice cameraDevice = context.getCameraInfo().getCameraDevice();
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        CameraInfo.CameraId cameraId  = context.getCameraInfo().getCameraId();

        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();
        Surface mPreviewSurface = context.getSurfaceInfo().getPreviewSurface();
        Surface mRecordingSurface = context.getSurfaceInfo().getRecordingSurface();
        CameraDeviceHandler.CameraDeviceHandlerInquirer mDeviceHandler = context.getDeviceHandler();
        CameraController mController = context.getController();
        if (mPreviewSurface == null) {
            CamLog.d("SetOneTimeRequestTask : mPreviewSurface is null.");
            return;
        }
        // When the surface is invalid, the controller's device status is set back to opened and
        // nothing is submitted.
        if (!mPreviewSurface.isValid()) {
            mController.setCameraDeviceStatus(CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
            CamLog.d("SetOneTimeRequestTask : " +
                    "mPreviewSurface is invalid.(before creating capture request)");
            return;
        }

        // Add preview surface into OutputConfiguration if needed
        if (captureSessionInfo.outputConfiguration != null
                && captureSessionInfo.outputConfiguration.getSurface() == null) {
            // The preview surface is attached and finalized only while the deferred configuration
            // still has no surface. The field is then cleared so later calls skip this step. A
            // finalize failure is reported as a camera error, and no capture follows.
            captureSessionInfo.outputConfiguration.addSurface(mPreviewSurface);
            try {
                captureSessionInfo.captureSession.finalizeOutputConfigurations(
                        Arrays.asList(captureSessionInfo.outputConfiguration));
            } catch (CameraAccessException e) {
                CamLog.e("SetOneTimeRequestTask: finalizeOutputConfigurations failed.");
                context.getCameraControllerCallback().onCameraOtherErrorDetected(sessionId,
                        CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
                return;
            }
            captureSessionInfo.outputConfiguration = null;
        }

        CaptureRequest request;
        if (mController.isRepeatingRequestPreview()) {
            request = requestHolder.createCaptureRequest(
                    cameraDevice, tag, CameraDevice.TEMPLATE_PREVIEW, mPreviewSurface);
        } else {
            request = requestHolder.createCaptureRequest(
                    cameraDevice, null, CameraDevice.TEMPLATE_RECORD, mPreviewSurface,
                    mRecordingSurface);
        }
        if (request == null) {
            CamLog.e("SetOneTimeRequestTask : CaptureRequest cannot be created.");
            return;
        }

        // Checked again because the surface can become invalid while the request is being built.
        // It is handled the same way as the first check.
        if (!mPreviewSurface.isValid()) {
            mController.setCameraDeviceStatus(CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
            CamLog.d("SetOneTimeRequestTask : " +
                    "mPreviewSurface is invalid.(before performing capture)");
            return;
        }

        try {
            if (CamLog.VERBOSE) CamLog.d("T3 capture() uptimeMillis:" + SystemClock.uptimeMillis());

            captureSessionInfo.captureSession.captureSingleRequest(
                    request, context.getCaptureSessionCallbackExecutor(), context.getCaptureSessionCallback());

            // Parameter validation and the debug dump run only after the capture call returns
            // without throwing.
            context.validateParameter(requestHolder);
            if (CamLog.DEBUG) {
                context.updateCaptureRequestDumper(request);
            }

            // Runs only when the caller passed the object-select trigger key itself as the tag.
            // Tracking is published ON when the holder's trigger value is 1 and OFF for any other
            // value.
            if (SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER.equals(tag)) {
                ObjectTracking.Value trackingStatus = ObjectTracking.Value.OFF;
                if (requestHolder.get(SomcCaptureRequestKeys.
                        SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER).intValue() == 1) {
                    trackingStatus = ObjectTracking.Value.ON;
                }
                EachCameraStatusPublisher publisher = new EachCameraStatusPublisher(
                        applicationContext, cameraId);
                publisher.put(new ObjectTracking(trackingStatus)).publish();
            }
        } catch (CameraAccessException exception) {
            // Becomes a RuntimeException only when the handler is set to throw, no error is
            // recorded yet for this session, and the preview surface is still valid. If the
            // surface has gone invalid, the status is reset to opened, as in the earlier checks.
            // In every other case the failure is only logged.
            if (mDeviceHandler.isThrowCameraError()
                    && !mDeviceHandler.isErrorCaused(sessionId)) {
                if (mPreviewSurface.isValid()) {
                    throw new RuntimeException("Failed in SetOneTimeRequestTask by " +
                                    "CameraAccessException. Reason:" + exception.getReason());

                }
                context.getController().setCameraDeviceStatus(
                        CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
                CamLog.d("SetOneTimeRequestTask : " +
                        "mPreviewSurface is invalid.(after performing capture)");
            } else {
                CamLog.w("Failed in SetOneTimeRequestTask", exception);
            }
        } catch (IllegalArgumentException exception) {
            CamLog.w("Failed in SetOneTimeRequestTask.", exception);
        }
        CamLog.d("setOneTimeRequest Process [OUT]");
    }

    /**
     * Builds the still-capture request list and submits it. Outputs are the preview surface and
     * the given reader's surface, with the recording surface placed between them when one exists.
     * With no snapshot request, exactly one request is built and sent without an adapter.
     */
    private void setOneShotRequest(DeviceStateContext context, CaptureRequestHolder requestHolder,
            SnapshotRequest snapshotRequest, int template, ImageReader mImageReader, boolean isManualFocus) {
        CamLog.d("setOneShotRequest Process [IN]");
       

        Context applicationContext = context.getApplicationContext();
        CameraDevice cameraDevice  = context.getCameraInfo().getCameraDevice();
        CameraDeviceHandler.CameraSessionId sessionId  = context.getCameraInfo().getSessionId();
        CameraInfo.CameraId cameraId          = context.getCameraInfo().getCameraId();

        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();
        Surface mPreviewSurface       = context.getSurfaceInfo().getPreviewSurface();
        Surface mRecordingSurface     = context.getSurfaceInfo().getRecordingSurface();
        Surface mStillCaptureSurface  = mImageReader.getSurface();
        CameraDeviceHandler.CameraDeviceHandlerInquirer mDeviceHandler = context.getDeviceHandler();
        Deque<DeviceStateContext.CaptureProcessAdapter> mCaptureProcessQueue = context.getCaptureProcessQueue();


        // Add preview surface into OutputConfiguration if needed
        if (captureSessionInfo.outputConfiguration != null) {
            // Unlike setOneTimeRequest, this adds the preview surface whenever a deferred
            // configuration is pending, without checking whether it already holds a surface.
            captureSessionInfo.outputConfiguration.addSurface(mPreviewSurface);
            try {
                captureSessionInfo.captureSession.finalizeOutputConfigurations(
                        Arrays.asList(captureSessionInfo.outputConfiguration));
            } catch (CameraAccessException e) {
                CamLog.e("OneShotCaptureTask: finalizeOutputConfigurations failed.");
                context.getCameraControllerCallback().onCameraOtherErrorDetected(sessionId,
                        CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
                return;
            }
            captureSessionInfo.outputConfiguration = null;
        }

        Surface[] outputSurfaces = null;
        if (mRecordingSurface != null) {
            outputSurfaces = new Surface[] {
                    mPreviewSurface, mRecordingSurface, mStillCaptureSurface
            };
        } else {
            outputSurfaces = new Surface[] {
                    mPreviewSurface, mStillCaptureSurface,
            };
        }

        // The count comes from partialRequestNum when it is positive, otherwise from captureNum.
        // With no snapshot request it stays 1.
        int captureRequestNum = 1;
        DeviceStateContext.CaptureProcessAdapter captureProcessAdapter = null;
        int emptyRequestIntervalCount = 0;
        if (snapshotRequest != null) {
            if (snapshotRequest.partialRequestNum > 0) {
                captureRequestNum = snapshotRequest.partialRequestNum;
            } else {
                captureRequestNum = snapshotRequest.captureNum;
            }
            // A burst of more than one request gets a new adapter. A single-request burst reuses
            // the first adapter already in the capture process queue.
            if (SavingTaskManager.SavedFileType.BURST == snapshotRequest.fileType) {
                if (captureRequestNum > 1) {
                    captureProcessAdapter = context.createCaptureProcessAdapter(
                            snapshotRequest, isManualFocus);
                } else {
                    captureProcessAdapter = mCaptureProcessQueue.getFirst();
                }

                int[] stillPreviewFpsRange = FpsProvider.getFpsRangeForStillPreview(
                        PlatformCapability.getSupportedPreviewFpsRange(cameraId));
                // Takes the upper bound of the still-preview fps range. The filler count on the
                // next line uses integer division. With a 30 fps preview and captureFps 10,
                // (30/10)-1 gives 2 preview-only requests after each capture. With captureFps 20,
                // 30/20 is 1, so there are no fillers.
                int previewFps = stillPreviewFpsRange[1];

                // Preview-only requests inserted between captures to reach the burst frame rate
                emptyRequestIntervalCount = (previewFps / snapshotRequest.captureFps) - 1;
            } else {
                captureProcessAdapter = context.createCaptureProcessAdapter(
                        snapshotRequest, isManualFocus);
            }
        }

        ArrayList<CaptureRequest> requests = new ArrayList<CaptureRequest>();
        // Each pass adds one capture request followed by the preview-only filler requests. For
        // example, captureRequestNum 3 with 2 fillers gives 9 requests. A capture that fails to
        // build is skipped together with its fillers, so the list can be shorter.
        for (int i = 0; i < captureRequestNum; i++) {
            CaptureRequest request = null;
            request = requestHolder.createCaptureRequest(cameraDevice,
                        captureProcessAdapter, template,
                        outputSurfaces);
            if (request != null) {
                requests.add(request);
            } else {
                continue;
            }

            for (int j = 0; j < emptyRequestIntervalCount; j++) {
                request = requestHolder.createCaptureRequest(cameraDevice,
                            null, template, mPreviewSurface);
                if (request != null) {
                    requests.add(request);
                }
            }
        }
        // Nothing is submitted when every capture request failed to build.
        if (requests.isEmpty()) {
            CamLog.i("OneShotCaptureTask : CaptureRequest cannot be created.");
            return;
        }

        try {
            if (snapshotRequest != null
                    && snapshotRequest.fileType == SavingTaskManager.SavedFileType.PHOTO_DURING_REC) {
                EachCameraStatusPublisher publisher = new EachCameraStatusPublisher(applicationContext, cameraId);
                publisher.put(new DeviceStatus(DeviceStatus.Value.PICTURE_TAKING_DURING_VIDEO_RECORDING)).publish();
            }

            if (CamLog.DEBUG) {
                CamLog.d("capture()");
            }
            // With an adapter, a list of one request goes out as a single capture and a longer
            // list as a burst. The returned sequence id and captureRequestNum are then passed to
            // onCaptureProcessStart; captureRequestNum counts captures only, while the list size
            // also counts fillers. Without an adapter, only the first request is sent.
            if (captureProcessAdapter != null) {
                int sequenceId = -1;
                if (requests.size() == 1) {
                    sequenceId = captureSessionInfo.captureSession.
                    captureSingleRequest(requests.get(0), context.getCaptureSessionCallbackExecutor(),
                            context.getCaptureSessionCallback());

                } else {
                    sequenceId = captureSessionInfo.captureSession.
                    captureBurstRequests(requests, context.getCaptureSessionCallbackExecutor(),
                            context.getCaptureSessionCallback());
                }
                context.onCaptureProcessStart(sequenceId, captureProcessAdapter, captureRequestNum);
            } else {
                captureSessionInfo.captureSession.captureSingleRequest(requests.get(0),
                        context.getCaptureSessionCallbackExecutor(),
                        context.getCaptureSessionCallback());
            }
            // Validation and the debug dump of the first request happen only after submission
            // succeeds.
            context.validateParameter(requestHolder);
            if (CamLog.DEBUG) {
                context.updateCaptureRequestDumper(requests.get(0));
            }
        } catch (CameraAccessException exception) {
            // Unlike setOneTimeRequest, there is no surface check here. When the handler is set to
            // throw and no error is recorded for this session, the failure always becomes a
            // RuntimeException; otherwise it is only logged.
            if (mDeviceHandler.isThrowCameraError()
                    && !mDeviceHandler.isErrorCaused(sessionId)) {
                throw new RuntimeException("Failed in OneShotCaptureTask by " +
                        "CameraAccessException. Reason:" + exception.getReason());
            } else {
                CamLog.w("Failed in OneShotCaptureTask", exception);
            }
        } catch (IllegalArgumentException exception) {
            // Argument errors raised by the session are only logged, and no status or callback is
            // touched.
            CamLog.w("Failed in OneShotCaptureTask.", exception);
        }
        CamLog.d("setOneShotRequest Process [OUT]");
    }
}
