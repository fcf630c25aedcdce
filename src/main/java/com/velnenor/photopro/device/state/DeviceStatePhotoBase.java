/*
 * Drives a Camera2 capture session for photo-mode device states. It starts the repeating preview,
 * sends one-time control requests for focus and snapshot preparation, and issues single or burst
 * still captures. Each entry method copies or fetches a CaptureRequestHolder from the
 * DeviceStateContext and passes it to one of the private submit paths, which build the request and
 * hand it to the session's capture calls. A pending deferred OutputConfiguration in the context's
 * CaptureSessionInfo is shared by these paths: whichever runs first attaches the preview surface,
 * finalizes it and sets the field to null, so later calls skip that step. The only instance field
 * carries the burst fps restriction from one burst call to the next.
 */
package com.velnenor.photopro.device.state;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.Surface;

import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CameraParameters;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.status.EachCameraStatusPublisher;
import com.velnenor.photopro.status.eachcamera.Bokeh;
import com.velnenor.photopro.status.eachcamera.DeviceStatus;
import com.velnenor.photopro.status.eachcamera.FaceDetection;
import com.velnenor.photopro.status.eachcamera.FaceIdentification;
import com.velnenor.photopro.status.eachcamera.Hdr;
import com.velnenor.photopro.status.eachcamera.ObjectTracking;
import com.velnenor.photopro.status.eachcamera.PhotoLight;
import com.velnenor.photopro.status.eachcamera.PictureResolution;
import com.velnenor.photopro.status.eachcamera.PreviewMaxFps;
import com.velnenor.photopro.status.eachcamera.PreviewResolution;
import com.velnenor.photopro.status.eachcamera.SceneRecognition;
import com.velnenor.photopro.status.eachcamera.SlowMotion;
import com.velnenor.photopro.status.eachcamera.VideoRecordingFps;
import com.velnenor.photopro.status.eachcamera.VideoResolution;
import com.velnenor.photopro.status.eachcamera.VideoStabilizerStatus;
import com.velnenor.photopro.storage.SavingTaskManager;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.PerfLog;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Device state for operating base photo mode.
 */
public abstract class DeviceStatePhotoBase extends DeviceState {
    /**
     * Set in setOneShotRequest once more than 50 snapshot requests are in flight during a burst.
     * From then on, each burst call halves captureFps without checking the count again. It is
     * reset to false only when a burst call with more than one request creates a fresh adapter.
     * Example: captureFps 30 with 51 in flight gives 15, and the flag is set; the next
     * single-request burst call also gets 15.
     */
    private boolean mIsBurstFpsRestricted;

    DeviceStatePhotoBase(String stateName) {
        super(stateName);
    }

    /**
     * Takes the next queued SnapshotRequest and collects the JPEG, RAW and optional YUV readers
     * plus a copied request holder. It hands them to setOneShotRequest, then publishes
     * PICTURE_TAKING, or PICTURE_TAKING_DURING_VIDEO_RECORDING for PHOTO_DURING_REC. The status is
     * published after setOneShotRequest returns, whether or not a capture was submitted.
     */
    protected void doCapture(DeviceStateContext context) {
        Context appContext = context.getApplicationContext();
        CameraInfo.CameraId cameraId = context.getCameraInfo().getCameraId();
        // A snapshot request must be queued before this call, because its fileType is read right
        // away without a null check.
        SnapshotRequest snapshotRequest = context.getSnapshotRequestInfo()
                .pollSnapshotRequest();
        boolean isManualFocus = context.getSnapshotRequestInfo().isManualFocus;
        ImageReader jpegImageReader = context.getCaptureSessionInfo().jpegCaptureImageReader;
        ImageReader rawImageReader = context.getCaptureSessionInfo().rawCaptureImageReader;
        CaptureRequestHolder captureRequestHolder
                = context.copyCaptureRequestHolder();
        // Flags for the still capture request and for the preview-only requests.
        int highSpeedCaptureFlag;
        int defaultCaptureFlag;
        // BURST uses 4 for both the still request and the preview-only filler requests. Other file
        // types use 1024 for the still request and 2 for fillers. Fillers are only built for
        // BURST, because displayRequestNum stays 0 for every other file type.
        if (snapshotRequest.fileType == SavingTaskManager.SavedFileType.BURST) {
            highSpeedCaptureFlag = 4;
            defaultCaptureFlag = 4;
        } else {
            highSpeedCaptureFlag = 1024;
            defaultCaptureFlag = 2;
        }

        ImageReader yuvImageReader = null;
        // The YUV reader is used only for a PHOTO with a thumbRequestId other than -1. Its surface
        // then becomes an extra capture target, and setOneShotRequest registers a thumbnail
        // listener for that id.
        if (snapshotRequest.fileType == SavingTaskManager.SavedFileType.PHOTO
                && snapshotRequest.thumbRequestId != -1) {
            yuvImageReader = context.getCaptureSessionInfo().yuvImageReader;
        }
        PerfLog.CAPTURE_REQUEST.transit();
        setOneShotRequest(context, captureRequestHolder,
                snapshotRequest, highSpeedCaptureFlag, defaultCaptureFlag,
                jpegImageReader, rawImageReader, yuvImageReader, isManualFocus);
        new EachCameraStatusPublisher(appContext, cameraId).
                put(new DeviceStatus((snapshotRequest.fileType == SavingTaskManager.SavedFileType.PHOTO_DURING_REC) ?
                        DeviceStatus.Value.PICTURE_TAKING_DURING_VIDEO_RECORDING
                        : DeviceStatus.Value.PICTURE_TAKING))
                .publish();
    }

    /**
     * Registers the auto-focus and focus-region checkers on the context before the request is
     * submitted. It then sends a one-time request with no extra key and flag 16 through
     * setOneTimeRequest.
     */
    protected void requestAutoFocus(DeviceStateContext context) {
        context.setAutoFocusChecker();
        context.setFocusRegionChecker();
        CaptureRequestHolder captureRequestHolder
                = context.copyCaptureRequestHolder();
        setOneTimeRequest(context, captureRequestHolder, null, 16);
    }

    /**
     * Takes the same path as requestAutoFocus with flag 32. It removes none of the checkers that
     * requestAutoFocus registered.
     */
    protected void cancelAutoFocus(DeviceStateContext context) {
        CaptureRequestHolder captureRequestHolder
                = context.copyCaptureRequestHolder();
        setOneTimeRequest(context, captureRequestHolder, null, 32);
    }

    /**
     * Registers the prepare-snapshot checker with the given ISO value. The focus-region checker is
     * added only when auto focus is also requested. The flag then selects the request: 256 with
     * auto focus, 64 without.
     */
    protected void requestPrepareSnapshot(DeviceStateContext context, String isoSpeedValue,
            boolean isRequestAutoFocus) {
        context.setPrepareSnapshotChecker(isoSpeedValue);
        if (isRequestAutoFocus) {
            context.setFocusRegionChecker();
        }
        CaptureRequestHolder captureRequestHolder
                = context.copyCaptureRequestHolder();

        if (isRequestAutoFocus) {
            setOneTimeRequest(context, captureRequestHolder, null, 256);
        } else {
            setOneTimeRequest(context, captureRequestHolder, null, 64);
        }
    }

    /**
     * Removes the prepare-snapshot and pre-capture checkers, and also the focus-region and
     * auto-focus checkers when isAfReleaseRequest is true. It then registers a cancel checker for
     * SONYMOBILE_CONTROL_SNAPSHOT_PREPARE. Of the control methods here, this is the only one that
     * passes a non-null key to setOneTimeRequest, using flag 512 when releasing focus and 128
     * otherwise.
     */
    protected void cancelPrepareSnapshot(DeviceStateContext context, boolean isAfReleaseRequest) {
        context.removePrepareSnapshotChecker();
        context.removePreCaptureResultChecker();
        if (isAfReleaseRequest) {
            context.removeFocusRegionChecker();
            context.removeAutoFocusChecker();
        }
        context.setPrepareSnapshotCancelChecker(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_SNAPSHOT_PREPARE);

        CaptureRequestHolder captureRequestHolder
                = context.copyCaptureRequestHolder();
        if (isAfReleaseRequest) {
            setOneTimeRequest(context, captureRequestHolder,
                    SomcCaptureRequestKeys.SONYMOBILE_CONTROL_SNAPSHOT_PREPARE, 512);
        } else {
            setOneTimeRequest(context, captureRequestHolder,
                    SomcCaptureRequestKeys.SONYMOBILE_CONTROL_SNAPSHOT_PREPARE, 128);
        }
    }

    /**
     * Starts or restarts preview by submitting a one-element repeating burst aimed at the preview
     * surface, plus the streaming reader's surface when it exists. On success it validates the
     * holder and publishes STILL_PREVIEW status. If a deferred output configuration is pending, it
     * first gets the preview surface, and the controller is given the reader set together with the
     * now-cleared configuration.
     */
    protected void repeatingRequest(DeviceStateContext context) {
        if (CamLog.DEBUG) {
            CamLog.d("repeatingRequest process [IN]");
        }
        Surface previewSurface = context.getSurfaceInfo().getPreviewSurface();
        Surface videoSurface = null;
        // The streaming reader's surface becomes a second target of the repeating request whenever
        // that reader exists.
        if (context.getCaptureSessionInfo().streamingImageReader != null) {
            videoSurface = context.getCaptureSessionInfo().streamingImageReader.getSurface();
        }

        if (previewSurface == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Preview surface is not created, so the request is refused.");
            }
            return;
        }

        // When the preview surface has been destroyed, the device status falls back to
        // STATUS_OPENED so preview is not treated as running.
        if (!previewSurface.isValid()) {
            context.getController().setCameraDeviceStatus(
                    CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
            if (CamLog.DEBUG) {
                CamLog.d("Preview surface is not valid, so the request is refused.");
            }
            return;
        }

        // Without a session nothing is submitted, and this message is logged even when DEBUG is
        // off.
        CameraCaptureSession captureSession = context.getCaptureSessionInfo().captureSession;
        if (captureSession == null) {
            CamLog.d("CaptureSession is not set. need to create capture session.");
            return;
        }

        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        // params may be null; updateCameraStatus then returns without publishing anything.
        CameraParameters params = context.getDeviceHandler().getParameters(sessionId);
        OutputConfiguration outputConfiguration = context.getCaptureSessionInfo().outputConfiguration;
        if (outputConfiguration != null) {
            try {
                outputConfiguration.addSurface(previewSurface);
            } catch (IllegalArgumentException e) {
                if (previewSurface.isValid()) {
                    throw e;
                }
                // Preview surface became invalid during processing.
                CamLog.w("Preview surface is not valid, so the request is refused.");
                return;
            }
            // The controller is switched to the preview repeating state before finalizing, so it
            // is already set even if finalization then fails and returns.
            context.getController().setRepeatingRequestStateToPreview();
            try {
                captureSession.finalizeOutputConfigurations(
                        Arrays.asList(outputConfiguration));
            } catch (CameraAccessException e) {
                CamLog.e("finalizeOutputConfigurations failed.");
                context.getCameraControllerCallback().onCameraOtherErrorDetected(
                        sessionId, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
                return;
            } catch (IllegalArgumentException e) {
                if (previewSurface.isValid()) {
                    throw e;
                }
                // Preview surface became invalid during processing.
                CamLog.w("Preview surface is not valid, so the request is refused.");
                return;
            }
            // Clearing the field makes later calls here, in setOneTimeRequest and in
            // setOneShotRequest skip the add-surface and finalize step for this configuration. The
            // controller then receives the null configuration along with the current readers.
            context.getCaptureSessionInfo().outputConfiguration = null;
            context.getController().setCaptureConfigAndImageReader(
                    context.getCaptureSessionInfo().outputConfiguration,
                    context.getCaptureSessionInfo().streamingImageReader,
                    context.getCaptureSessionInfo().videoThumbnailImageReader,
                    context.getCaptureSessionInfo().jpegCaptureImageReader,
                    context.getCaptureSessionInfo().rawCaptureImageReader);
        }

        List<CaptureRequest> requestList = new ArrayList<>();
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(previewSurface);
        if (videoSurface != null) {
            surfaces.add(videoSurface);
        }
        // Builds the repeating request from the context's configured holder with flag 1. It
        // returns null when no request can be made, in which case nothing is submitted.
        CaptureRequest request = context.createCaptureRequestHolder(
                1, surfaces.toArray(new Surface[0]));
        if (request == null) {
            CamLog.e("SetRepeatingRequestTask : CaptureRequest cannot be created."
                    + " mCaptureSurface is null.");
            return;
        }
        // After the request is built, the context's configured holder is prepared with the camera
        // device and the snapshot-prepare availability.
        CaptureRequestHolder configuredCaptureRequestHolder = context.getCaptureRequestHolder();
        configuredCaptureRequestHolder.preparedCaptureRequestBuilder(
                context.getCameraInfo().getCameraDevice(),
                context.isAvailableReqSnapshotPrepare());
        requestList.add(request);
        // The surface is checked again because it can be destroyed while the request is being
        // built; the same STATUS_OPENED fallback applies.
        if (!previewSurface.isValid()) {
            context.getController().setCameraDeviceStatus(
                    CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
            if (CamLog.DEBUG) {
                CamLog.d("Preview surface is not valid, so the request is refused.");
            }
            return;
        }

        try {
            PerfLog.START_PREVIEW.begin();
            if (CamLog.DEBUG) {
                CamLog.d("setRepeatingBurst() requestNum:" + requestList.size());
            }
            // validateParameter, the debug dump and status publishing run only if
            // setRepeatingBurstRequests did not throw.
            captureSession.setRepeatingBurstRequests(requestList,
                    context.getCaptureSessionCallbackExecutor(),
                    context.getCaptureSessionCallback());
            context.validateParameter(context.getCaptureRequestHolder());
            if (CamLog.DEBUG) {
                context.updateCaptureRequestDumper(requestList.get(0));
            }
            updateCameraStatus(context, params);

        } catch (CameraAccessException e) {
            // DeviceHandler came not to ignore camera error either,
            // or camera error to the session was detected.
            if (context.getDeviceHandler().isThrowCameraError()
                    && !context.getDeviceHandler().isErrorCaused(sessionId)) {
                if (!previewSurface.isValid()) {
                    context.getController().setCameraDeviceStatus(
                            CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
                    CamLog.d("mPreviewSurface is invalid.(after performing set repeating request)");
                } else if (e.getReason() != CameraAccessException.CAMERA_ERROR) {
                    throw new RuntimeException("Failed in setRepeatingRequest"
                            + " by CameraAccessException. Reason:" + e.getReason());
                } else {
                    // Camera error: report it to the controller callback.
                    CamLog.d("Failed in setRepeatingRequest "
                            + " by CameraAccessException. Reason:" + e.getReason());
                    context.getCameraControllerCallback().onCameraOtherErrorDetected(
                            sessionId, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
                }
            } else {
                CamLog.w("Failed in setRepeatingRequest", e);
            }
        } catch (IllegalArgumentException e) {
            // Preview surface becomes invalid during processing.
            CamLog.w("Failed in setRepeatingRequest.", e);
        }
        if (CamLog.DEBUG) {
            CamLog.d("repeatingRequest process [OUT]");
        }
    }

    /**
     * Publishes one batch of per-camera status values for still preview. The values come from
     * CameraParameters and from the context's configured request holder. FaceIdentification and
     * SlowMotion are always published as OFF.
     */
    private void updateCameraStatus(DeviceStateContext context, CameraParameters params) {
        if (params == null) {
            return;
        }
        final DeviceStatus.Value deviceStatus = DeviceStatus.Value.STILL_PREVIEW;
        CameraInfo.CameraId cameraId = params.getCameraId();
        EachCameraStatusPublisher publisher = new EachCameraStatusPublisher(
                context.getApplicationContext(), cameraId);
        publisher.put(new DeviceStatus(deviceStatus));
        publisher.put(new PreviewResolution(params.getPreviewSize()));
        publisher.put(new PreviewMaxFps(PlatformCapability.getMaxPreviewFps(params.getCameraId())));
        publisher.put(new PictureResolution(params.getPictureSize()));
        // PhotoLight is ON only when the flash mode string equals "torch"; every other mode
        // publishes OFF.
        publisher.put(new PhotoLight(
                (params.getFlashMode().equals("torch"))
                        ? PhotoLight.Value.ON : PhotoLight.Value.OFF));

        SceneRecognition.Value sceneRecognitionMode = SceneRecognition.Value.OFF;
        // Scene recognition is ON only when the scene-detect mode in the holder is 1. Any other
        // value, such as 0 or 2, publishes OFF.
        if (context.getCaptureRequestHolder().get(
                SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_SCENE_DETECT_MODE).intValue() == 1) {
            sceneRecognitionMode = SceneRecognition.Value.ON;
        }
        publisher.put(new SceneRecognition(sceneRecognitionMode));

        int faceDetectMode = context.getCaptureRequestHolder()
                .get(CaptureRequest.STATISTICS_FACE_DETECT_MODE).intValue();
        publisher.put(new FaceIdentification(FaceIdentification.Value.OFF));
        // Only STATISTICS_FACE_DETECT_MODE_SIMPLE counts as ON, so both OFF and FULL publish OFF.
        publisher.put(new FaceDetection(faceDetectMode == CaptureResult.STATISTICS_FACE_DETECT_MODE_SIMPLE ?
                FaceDetection.Value.ON : FaceDetection.Value.OFF));
        publisher.put(new Bokeh(params.getBokehMode().equals("on")
                ? Bokeh.Value.ON : Bokeh.Value.OFF));

        publisher.put(new VideoResolution(params.getVideoSize().getVideoRect()));
        // The published recording fps is derived from the video size and the video HDR setting
        // together.
        publisher.put(new VideoRecordingFps(
                RecordingProfile.getVideoFrameRate(params.getVideoSize(), params.getVideoHdr())));
        publisher.put(VideoStabilizerStatus.fromCameraParameter(params.getVideoStabilizer()));
        publisher.put(new SlowMotion(SlowMotion.Value.OFF));
        publisher.put(new Hdr(Hdr.fromCameraParameter(params.getVideoHdr())));
        publisher.publish();
    }

    /**
     * Submits one non-repeating request aimed only at the preview surface. It passes the optional
     * key and the flag to createCaptureRequest. It checks the surface before and after building
     * the request and falls back to STATUS_OPENED when the surface is invalid.
     */
    protected void setOneTimeRequest(DeviceStateContext context, CaptureRequestHolder captureRequestHolder,
                                         Object reqKey, int flag) {
        CamLog.d("setOneTimeRequest Process [IN]");
        Context appContext = context.getApplicationContext();
        CameraDevice cameraDevice = context.getCameraInfo().getCameraDevice();
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        CameraInfo.CameraId cameraId = context.getCameraInfo().getCameraId();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();
        Surface mPreviewSurface = context.getSurfaceInfo().getPreviewSurface();
        CameraDeviceHandler.CameraDeviceHandlerInquirer deviceHandler = context.getDeviceHandler();
        CameraController controller = context.getController();

        if (mPreviewSurface == null) {
            CamLog.d("SetOneTimeRequestTask : mPreviewSurface is null.");
            return;
        }
        if (!mPreviewSurface.isValid()) {
            controller.setCameraDeviceStatus(
                    CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
            CamLog.d("SetOneTimeRequestTask : mPreviewSurface is invalid.(before creating capture request)");
            return;
        }

        // Nothing happens when no configuration is pending or it already has a surface. Otherwise
        // the preview surface is attached and finalized, and the field is cleared so later calls
        // skip this step.
        if (captureSessionInfo.outputConfiguration == null
                || captureSessionInfo.outputConfiguration.getSurface() != null) {
            // do nothing
        } else {
            captureSessionInfo.outputConfiguration.addSurface(mPreviewSurface);
            try {
                captureSessionInfo.captureSession.finalizeOutputConfigurations(
                        Arrays.asList(captureSessionInfo.outputConfiguration));
            } catch (CameraAccessException e) {
                CamLog.e("SetOneTimeRequestTask: finalizeOutputConfigurations failed.");
                context.getCameraControllerCallback().onCameraOtherErrorDetected(
                        sessionId, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
                return;
            }
            captureSessionInfo.outputConfiguration = null;
        }

        CaptureRequest request = captureRequestHolder.createCaptureRequest(
                cameraDevice, reqKey, flag, mPreviewSurface);
        if (request == null) {
            CamLog.e("SetOneTimeRequestTask : CaptureRequest cannot be created.");
            return;
        }
        // The surface is checked again because it can be invalidated while the request is being
        // created.
        if (!mPreviewSurface.isValid()) {
            controller.setCameraDeviceStatus(
                    CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
            CamLog.d("SetOneTimeRequestTask : mPreviewSurface is invalid.(before performing capture)");
            return;
        }

        try {
            if (CamLog.VERBOSE) {
                CamLog.d("T3 capture() uptimeMillis:" +
                        SystemClock.uptimeMillis());
            }
            PerfLog.AF_REQUEST.transit();
            captureSessionInfo.captureSession.captureSingleRequest(request,
                    context.getCaptureSessionCallbackExecutor(),
                    context.getCaptureSessionCallback());
            context.validateParameter(captureRequestHolder);
            if (CamLog.DEBUG) {
                context.updateCaptureRequestDumper(request);
            }
            // After a successful submission with the object-select trigger key, ObjectTracking is
            // published from the holder's trigger value. A value of 1 gives ON; any other value,
            // such as 0 or 2, gives OFF.
            if (SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER.equals(reqKey)) {
                ObjectTracking.Value objectTrackingStatus = ObjectTracking.Value.OFF;
                if (1 == captureRequestHolder.
                        get(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER).intValue()) {
                    objectTrackingStatus = ObjectTracking.Value.ON;
                }
                new EachCameraStatusPublisher(appContext, cameraId).put(
                        new ObjectTracking(objectTrackingStatus)).publish();
            }
        } catch (CameraAccessException e) {
            // DeviceHandler came not to ignore camera error either,
            // or camera error to the session was detected.
            if (deviceHandler.isThrowCameraError()
                    && !deviceHandler.isErrorCaused(sessionId)) {
                if (mPreviewSurface.isValid()) {
                    throw new RuntimeException("Failed in SetOneTimeRequestTask"
                            + " by CameraAccessException. Reason:" + e.getReason());
                }
                context.getController().setCameraDeviceStatus(
                        CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
                CamLog.d("SetOneTimeRequestTask : mPreviewSurface is invalid.(after performing capture)");
            } else {
                CamLog.w("Failed in SetOneTimeRequestTask", e);
            }
        } catch (IllegalArgumentException e) {
            // Preview surface becomes invalid during processing.
            CamLog.w("Failed in SetOneTimeRequestTask.", e);
        }
        CamLog.d("setOneTimeRequest Process [OUT]");
    }

    /**
     * Sends one request to both the preview surface and the given reader's surface, passing the
     * listener and flag 1 to createCaptureRequest. Nothing is sent if the preview surface, the
     * reader or the reader's surface is missing or invalid. Only the invalid-preview case changes
     * the device status.
     */
    protected void setOneTimePreviewFrameRequest(DeviceStateContext context,
            CaptureRequestHolder captureRequestHolder,
            ImageReader previewFrameImageReader,
            ImageReader.OnImageAvailableListener onImageAvailableListener) {
        CamLog.d("Process [IN]");
        Surface mPreviewSurface = context.getSurfaceInfo().getPreviewSurface();
        if (mPreviewSurface == null) {
            CamLog.d("Preview surface is not created, so the request is refused.");
            return;
        }

        if (!mPreviewSurface.isValid()) {
            context.getController().setCameraDeviceStatus(
                    CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
            CamLog.d("Preview surface is not valid, so the request is refused.");
            return;
        }

        if (previewFrameImageReader == null) {
            CamLog.d("ImageReader is null.");
            return;
        }
        Surface frameSurface = previewFrameImageReader.getSurface();
        if (frameSurface == null || !frameSurface.isValid()) {
            CamLog.d("surface is null or not valid");
            return;
        }
        Surface[] targets = new Surface[]{mPreviewSurface, frameSurface};

        CaptureRequest request = captureRequestHolder.createCaptureRequest(
                context.getCameraInfo().getCameraDevice(),
                onImageAvailableListener, 1, targets);
        if (request == null) {
            CamLog.e("CaptureRequest cannot be created.");
            return;
        }

        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();
        CameraDeviceHandler.CameraDeviceHandlerInquirer deviceHandler = context.getDeviceHandler();
        try {
            captureSessionInfo.captureSession.captureSingleRequest(request,
                    context.getCaptureSessionCallbackExecutor(),
                    context.getCaptureSessionCallback());
            context.validateParameter(captureRequestHolder);
            // The listener is registered as a YUV image-available listener only when
            // captureSingleRequest did not throw.
            context.getCaptureSessionInfo().addYuvImageAvailableListener(
                    onImageAvailableListener);
            if (CamLog.DEBUG) {
                context.updateCaptureRequestDumper(request);
            }
        } catch (CameraAccessException e) {
            // DeviceHandler came not to ignore camera error either,
            // or camera error to the session was detected.
            if (deviceHandler.isThrowCameraError()
                    && !deviceHandler.isErrorCaused(context.getCameraInfo().getSessionId())) {
                // An escalated CameraAccessException always throws here, whatever the surface
                // state. A non-escalated one, or an IllegalArgumentException, is only logged at
                // debug level.
                throw new RuntimeException("Failed: "
                        + " by CameraAccessException. Reason:" + e.getReason());
            } else {
                CamLog.d("Failed: ", e);
            }
        } catch (IllegalArgumentException e) {
            // Preview surface becomes invalid during processing.
            CamLog.d("Failed: ", e);
        }

        CamLog.d("Process [OUT]");
    }

    /**
     * Builds and submits a still capture. The targets are the preview surface, surfaces chosen by
     * photo format, and the optional YUV surface. For each of requestNum captures, one still
     * request is followed by displayRequestNum preview-only filler requests. A list of one is sent
     * with captureSingleRequest, a longer list with captureBurstRequests, and the result is
     * reported to onCaptureProcessStart.
     */
    private void setOneShotRequest(DeviceStateContext context, CaptureRequestHolder captureRequestHolder, SnapshotRequest snapshotRequest,
            int highSpeedCaptureFlag, int defaultCaptureFlag, ImageReader jpegImageReader, ImageReader rawImageReader, ImageReader yuvImageReader, boolean isManualFocus) {
        CamLog.d("setOneShotRequest Process [IN]");
        context.getApplicationContext();
        CameraDevice cameraDevice = context.getCameraInfo().getCameraDevice();
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        context.getCameraInfo().getCameraId();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();
        Surface mPreviewSurface = context.getSurfaceInfo().getPreviewSurface();
        // The JPEG reader must be non-null even for RAW captures, because its surface is read
        // unconditionally.
        Surface jpegSurface = jpegImageReader.getSurface();
        Surface rawSurface = null;
        if (rawImageReader != null) {
            rawSurface = rawImageReader.getSurface();
        }
        CameraDeviceHandler.CameraDeviceHandlerInquirer deviceHandler = context.getDeviceHandler();
        Deque<DeviceStateContext.CaptureProcessAdapter> captureProcessQueue = context.getCaptureProcessQueue();

        // Unlike setOneTimeRequest, this path does not check whether the pending configuration
        // already has a surface. Any non-null configuration gets the preview surface and is
        // finalized.
        if (captureSessionInfo.outputConfiguration != null) {
            captureSessionInfo.outputConfiguration.addSurface(mPreviewSurface);

            try {
                captureSessionInfo.captureSession.finalizeOutputConfigurations(
                        Arrays.asList(captureSessionInfo.outputConfiguration));
            } catch (CameraAccessException e) {
                CamLog.e("OneShotCaptureTask: finalizeOutputConfigurations failed.");
                context.getCameraControllerCallback().onCameraOtherErrorDetected(
                        sessionId, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
                return;
            }
            captureSessionInfo.outputConfiguration = null;
        }
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(mPreviewSurface);
        Surface[] targets;
        // The format decides the extra targets. RAW_JPEG adds JPEG and RAW, RAW adds only RAW, and
        // every other format adds JPEG after the preview surface.
        switch (snapshotRequest.photoFormat) {
            case RAW_JPEG:
                surfaces.add(jpegSurface);
                surfaces.add(rawSurface);
                break;
            case RAW:
                surfaces.add(rawSurface);
                break;
            default:
                surfaces.add(jpegSurface);
                break;
        }
        if (yuvImageReader != null) {
            surfaces.add(yuvImageReader.getSurface());
        }
        targets = surfaces.toArray(new Surface[0]);
        // Without a snapshot request, a single still request is built and no fillers are added.
        int requestNum = 1;
        int displayRequestNum = 0;
        DeviceStateContext.CaptureProcessAdapter adapter = null;
        if (snapshotRequest != null) {
            // A positive partialRequestNum overrides captureNum. For example, captureNum 30 with
            // partialRequestNum 5 builds 5 still requests in this call.
            if (snapshotRequest.partialRequestNum > 0) {
                requestNum = snapshotRequest.partialRequestNum;
            } else {
                requestNum = snapshotRequest.captureNum;
            }
            // A multi-request burst starts a new adapter and clears the fps restriction. A
            // single-request burst call reuses the head of the capture process queue, and getFirst
            // throws NoSuchElementException if that queue is empty.
            if (snapshotRequest.fileType == SavingTaskManager.SavedFileType.BURST) {
                if (1 < requestNum) {
                    adapter = context.createCaptureProcessAdapter(
                            snapshotRequest, isManualFocus);
                    mIsBurstFpsRestricted = false;
                } else {
                    adapter = captureProcessQueue.getFirst();
                }

                // Halve the burst fps once too many snapshot requests are in flight.
                int captureFps = 0;
                // The in-flight count is only consulted while unrestricted. Example: captureFps 10
                // with 40 in flight stays 10, while 60 in flight gives 5 and sets the restriction.
                if (!mIsBurstFpsRestricted) {
                    if (deviceHandler.getInFlightSnapshotRequestCount() <= 50) {
                        captureFps = snapshotRequest.captureFps;
                    } else {
                        captureFps = snapshotRequest.captureFps / 2;
                        mIsBurstFpsRestricted = true;
                    }
                } else {
                    captureFps = snapshotRequest.captureFps / 2;
                }
                // The filler count is the preview fps divided by the capture fps, minus 1. A
                // non-WIDE camera at 10 fps gives 30/10-1 = 2 fillers, and WIDE gives 20/10-1 = 1.
                // captureFps must be nonzero, since integer division by zero throws. A capture fps
                // above the preview fps gives -1, so no fillers are built.
                displayRequestNum = (getPreviewFpsDuringBurst(context.getCameraInfo().getCameraId()) / captureFps) - 1;
            } else {
                adapter = context.createCaptureProcessAdapter(
                        snapshotRequest, isManualFocus);
            }
        }
        ArrayList<CaptureRequest> requestList = new ArrayList<>();
        // Requests are interleaved as still, fillers, still, fillers. Example: requestNum 3 and
        // displayRequestNum 2 gives 9 requests. A still request that comes back null also drops
        // its fillers.
        for (int i = 0; i < requestNum; i++) {
            CaptureRequest request = captureRequestHolder.createCaptureRequest(
                    cameraDevice, adapter, highSpeedCaptureFlag, targets);
            if (request != null) {
                requestList.add(request);
                for (int j = 0; j < displayRequestNum; j++) {
                    request = captureRequestHolder.createCaptureRequest(
                            cameraDevice, null, defaultCaptureFlag,
                            mPreviewSurface);
                    if (request != null) {
                        requestList.add(request);
                    }
                }
            }
        }
        // When no request could be built at all, nothing is submitted and no capture process is
        // started.
        if (requestList.isEmpty()) {
            CamLog.i("OneShotCaptureTask : CaptureRequest cannot be created.");
            return;
        }

        try {
            if (CamLog.DEBUG) {
                CamLog.d("capture()");
            }
            // With an adapter, the thumbnail listener is registered before submission, keyed by
            // thumbRequestId and the JPEG orientation from the holder. onCaptureProcessStart
            // receives the id returned by the capture call, the adapter, and requestNum rather
            // than the list size.
            if (adapter != null) {
                if (yuvImageReader != null) {
                    context.getCaptureSessionInfo().addThumbnailListener(
                            snapshotRequest.thumbRequestId, captureRequestHolder
                                    .get(CaptureRequest.JPEG_ORIENTATION).intValue());
                }
                context.onCaptureProcessStart((requestList.size() == 1) ?
                                captureSessionInfo.captureSession.captureSingleRequest(
                                    requestList.get(0),
                                    context.getCaptureSessionCallbackExecutor(),
                                    context.getCaptureSessionCallback()) :
                                captureSessionInfo.captureSession.captureBurstRequests(
                                    requestList,
                                    context.getCaptureSessionCallbackExecutor(),
                                    context.getCaptureSessionCallback()),
                        adapter, requestNum);
            } else {
                // Without an adapter, only the first request in the list is submitted.
                captureSessionInfo.captureSession.captureSingleRequest(
                        requestList.get(0),
                        context.getCaptureSessionCallbackExecutor(),
                        context.getCaptureSessionCallback());
            }
            context.validateParameter(captureRequestHolder);
            if (CamLog.DEBUG) {
                context.updateCaptureRequestDumper(requestList.get(0));
            }
        } catch (CameraAccessException e) {
            // DeviceHandler came not to ignore camera error either,
            // or camera error to the session was detected.
            if (deviceHandler.isThrowCameraError()
                    && !deviceHandler.isErrorCaused(sessionId)) {
                // An escalated CameraAccessException throws RuntimeException whatever its reason;
                // otherwise the failure is only logged as a warning.
                throw new RuntimeException("Failed in OneShotCaptureTask"
                        + " by CameraAccessException. Reason:" + e.getReason());
            } else {
                CamLog.w("Failed in OneShotCaptureTask", e);
            }
        } catch (IllegalArgumentException e) {
            // Preview surface becomes invalid during processing.
            CamLog.w("Failed in OneShotCaptureTask.", e);
        }
        CamLog.d("setOneShotRequest Process [OUT]");
    }

    /**
     * The preview fps assumed during a burst is 20 for the WIDE camera and 30 for every other
     * camera id. It is used as the numerator of the filler count in setOneShotRequest.
     */
    private int getPreviewFpsDuringBurst(CameraInfo.CameraId cameraId) {
        return cameraId == CameraInfo.CameraId.WIDE ? 20 : 30;
    }
}
