/*
 * Handles camera events while the device is in video preview. It starts the repeating preview
 * request, creates photo or video preview sessions, sends one-shot trigger requests for tracking,
 * face selection, recording readiness and custom white balance, and toggles result checkers on the
 * shared DeviceStateContext. handleStartPreview does the main work: it finalizes any deferred
 * output configuration, sets a repeating burst and then publishes per-camera status through
 * updateCameraStatus. When a session request needs a valid preview surface that is not there yet,
 * handleCreateSession parks it in two fields and handleEvfPrepared replays it once the surface
 * arrives, so those two handlers must run in that order.
 */
package com.velnenor.photopro.device.state;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.view.Surface;

import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CameraParameters;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.status.EachCameraStatusPublisher;
import com.velnenor.photopro.status.eachcamera.Bokeh;
import com.velnenor.photopro.status.eachcamera.DeviceStatus;
import com.velnenor.photopro.status.eachcamera.FaceDetection;
import com.velnenor.photopro.status.eachcamera.FaceIdentification;
import com.velnenor.photopro.status.eachcamera.Hdr;
import com.velnenor.photopro.status.eachcamera.PhotoLight;
import com.velnenor.photopro.status.eachcamera.PictureResolution;
import com.velnenor.photopro.status.eachcamera.PreviewMaxFps;
import com.velnenor.photopro.status.eachcamera.PreviewResolution;
import com.velnenor.photopro.status.eachcamera.SceneRecognition;
import com.velnenor.photopro.status.eachcamera.VideoRecordingFps;
import com.velnenor.photopro.status.eachcamera.VideoResolution;
import com.velnenor.photopro.status.eachcamera.VideoStabilizerStatus;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.PerfLog;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceStateVideoPreview extends DeviceStateVideoBase {

    /**
     * When true, entry() starts the repeating preview at once instead of waiting for a
     * start-preview event.
     */
    private boolean mNeedRepeatingRequestInEntry = false;

    /**
     * Session request parked by handleCreateSession when the preview surface was missing or
     * invalid. handleEvfPrepared uses it, together with mSavingRecordingProfile, to create the
     * session later; null means nothing is pending.
     */
    private CameraController.PreviewSessionRequest mSavingPreviewSessionRequest = null;
    /**
     * Profile paired with the parked request. If it is null while a request is parked,
     * handleEvfPrepared builds a photo preview session instead of a video one. In the shown code
     * it is set only by handleCreateSession, with a non-null profile.
     */
    private RecordingProfile mSavingRecordingProfile = null;

    /**
     * constructor
     *
     * @param needRepeatingRequestInEntry true if this state requires repeating request in entry
     */
    DeviceStateVideoPreview(boolean needRepeatingRequestInEntry) {
        super("StateVideoPreview");
        mNeedRepeatingRequestInEntry = needRepeatingRequestInEntry;
    }

    /**
     * constructor
     */
    DeviceStateVideoPreview() {
        // Defaults to waiting for an explicit start-preview event.
        this(false);
    }

    /**
     * Calls handleStartPreview with no params only when the state was constructed with true.
     * handleStartPreview never reads its params, so calling it with none is fine.
     */
    @Override
    public void entry(DeviceStateContext context) {
        if (mNeedRepeatingRequestInEntry) {
            handleStartPreview(context);
        }
    }

    /**
     * Moves to DeviceStateCameraClosing unconditionally; params are ignored.
     */
    @Override
    public void handleCameraClose(DeviceStateContext context, Object... param) {
        setNextState(new DeviceStateCameraClosing());
    }

    /**
     * params are the session id and the new preview Surface. The surface is stored first. Only if
     * the store succeeds and a request was parked is that request built, as a photo session when
     * no profile was saved and a video session otherwise, followed by a move to
     * DeviceStateWaitingSessionConfigured. With nothing parked, the surface is just recorded and
     * the state stays.
     */
    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... param) {
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) param[0];
        Surface previewSurface = (Surface) param[1];
        boolean result = context.getSurfaceInfo().setPreviewSurface(sessionId, previewSurface);
        if (result) {
            if (mSavingPreviewSessionRequest != null) {
                if (mSavingRecordingProfile == null) {
                    createPhotoPreviewSession(context, mSavingPreviewSessionRequest);
                } else {
                    createVideoPreviewSession(context, mSavingPreviewSessionRequest, mSavingRecordingProfile);
                }
                setNextState(new DeviceStateWaitingSessionConfigured());
            }
        } else {
            // A false result leaves any parked request in place, so a later successful prepare can
            // still replay it.
            if (CamLog.DEBUG) CamLog.d("not set surface. id=" + sessionId.toString());
        }
    }

    /**
     * params are the PreviewSessionRequest and a RecordingProfile that may be null. Photo sessions
     * and most video sessions go to DeviceStateWaitingDeferredSessionConfigured without checking
     * the surface. Only one bit rate takes the path that needs the surface now.
     */
    @Override
    public void handleCreateSession(DeviceStateContext context, Object... param) {
        CameraController.PreviewSessionRequest previewSession = (CameraController.PreviewSessionRequest) param[0];
        RecordingProfile profile = (RecordingProfile) param[1];

        if (profile == null) {
            createPhotoPreviewSession(context, previewSession);
            setNextState(new DeviceStateWaitingDeferredSessionConfigured());
            return;
        } else {
            // The branch depends on exact bit rate equality. A profile at 50000000 falls through
            // to the surface check below. Any other value, for example 40000000, creates the video
            // session at once and waits for the deferred configuration.
            if (profile.getVideoBitRate() != 50000000) {
                createVideoPreviewSession(context, previewSession, profile);
                setNextState(new DeviceStateWaitingDeferredSessionConfigured());
                return;
            } else {
                // The session needs a valid preview surface; otherwise keep the request until it is prepared.
                Surface previewSurface = context.getSurfaceInfo().getPreviewSurface();
                if (previewSurface == null || previewSurface.isValid() == false) {
                    // Parking leaves the state unchanged; handleEvfPrepared picks the request up
                    // when a valid surface is set.
                    mSavingPreviewSessionRequest = previewSession;
                    mSavingRecordingProfile = profile;
                    return;
                } else {
                    createVideoPreviewSession(context, previewSession, profile);
                    // With the surface already valid, the session is created directly and the next
                    // state waits for ordinary, not deferred, session configuration.
                    setNextState(new DeviceStateWaitingSessionConfigured());
                }
            }
        }
    }

    /**
     * The preview result checker is removed before stopPreview runs.
     */
    @Override
    public void handleStopPreview(DeviceStateContext context, Object... param) {
        context.removePreviewResultChecker();
        stopPreview(context);
    }

    /**
     * Refuses early, without throwing, when the preview surface is missing, the surface is invalid
     * or no capture session exists; an invalid surface also resets the controller's device status
     * to STATUS_OPENED. Otherwise it finalizes a pending OutputConfiguration and sends a
     * single-entry repeating burst. That entry is the preview request, or in slow motion the first
     * request of a high-speed list. Camera status is then published.
     */
    @Override
    public void handleStartPreview(DeviceStateContext context, Object... param) {

        if (CamLog.DEBUG) CamLog.d("repeatingRequest process [IN]");

        Surface previewSurface = context.getSurfaceInfo().getPreviewSurface();
        if (previewSurface == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Preview surface is not created, so the request is refused.");
            }
            return;
        }
        if (previewSurface.isValid() == false) {
            context.getController().setCameraDeviceStatus(CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
            if (CamLog.DEBUG) {
                CamLog.d("Preview surface is not valid, so the request is refused.");
            }
            return;
        }

        CameraCaptureSession session = context.getCaptureSessionInfo().captureSession;
        if (session == null) {
            CamLog.d("CaptureSession is not set. need to create capture session.");
            return;
        }

        CameraDeviceHandler.CameraSessionId cameraSessionId = context.getCameraInfo().getSessionId();
        CameraParameters cameraParameters = context.getDeviceHandler().getParameters(cameraSessionId);
        // A non-null configuration means the session still holds an output that must be finalized
        // before a request can target the preview surface.
        OutputConfiguration preOutputConfiguration = context.getCaptureSessionInfo().outputConfiguration;
        if (preOutputConfiguration != null) {
            // In standard slow motion the preview surface is not added to the configuration; in
            // every other mode it is attached here before finalizing.
            if (cameraParameters.getSlowMotion() != SlowMotion.STANDARD_SLOW_MOTION) {
                try {
                    preOutputConfiguration.addSurface(previewSurface);
                } catch (IllegalArgumentException e) {
                    if (previewSurface.isValid() == false) {
                        CamLog.w("Preview surface is not valid, so the request is refused.");
                        return;
                    }
                    throw e;
                }
            }
            // The controller's repeating-request state is set to preview before the session is
            // finalized or any request is sent.
            context.getController().setRepeatingRequestStateToPreview();
            try {
                session.finalizeOutputConfigurations(Arrays.asList(preOutputConfiguration));
            } catch (CameraAccessException e) {
                CamLog.e("finalizeOutputConfigurations failed.");
                // An access failure is reported as a camera error through the controller callback,
                // and the preview is not started.
                context.getCameraControllerCallback().onCameraOtherErrorDetected(cameraSessionId, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
                return;
            } catch (IllegalArgumentException e) {
                if (previewSurface.isValid() == false) {
                    CamLog.w("Preview surface is not valid, so the request is refused.");
                    return;
                }
                throw e;
            }
            // Clearing the field means a later call skips this finalize block. Because it is
            // cleared first, the controller is handed null as the configuration, together with the
            // session's current image readers.
            context.getCaptureSessionInfo().outputConfiguration = null;
            context.getController().setCaptureConfigAndImageReader(context.getCaptureSessionInfo().outputConfiguration, context.getCaptureSessionInfo().streamingImageReader, context.getCaptureSessionInfo().videoThumbnailImageReader, context.getCaptureSessionInfo().jpegCaptureImageReader, context.getCaptureSessionInfo().rawCaptureImageReader);
        }
        List<CaptureRequest> requestList = new ArrayList<>();
        // Built from the preview template with the preview surface as its target; a null result
        // aborts without sending anything.
        CaptureRequest previewRequest = context.createCaptureRequestHolder(CameraDevice.TEMPLATE_PREVIEW, previewSurface);
        if (previewRequest == null) {
            CamLog.e("SetRepeatingRequestTask : CaptureRequest cannot be created. mCaptureSurface is null.");
            return;
        }
        // The cast assumes the session is a constrained high-speed session, and only the first
        // request of the generated list is used, so the burst has one entry in both branches. If
        // creating the list fails, requestList stays empty.
        if (cameraParameters.getSlowMotion() == SlowMotion.STANDARD_SLOW_MOTION) {
            try {
                CameraConstrainedHighSpeedCaptureSession highSpeedCaptureSession = (CameraConstrainedHighSpeedCaptureSession) session;
                List<CaptureRequest> highSpeedBurst = highSpeedCaptureSession.createHighSpeedRequestList(previewRequest);
                requestList.add(highSpeedBurst.get(0));
            } catch (CameraAccessException e) {
                CamLog.e("SetRepeatingRequestTask : Failed to create high speed Request list.", e);
            } catch (IllegalArgumentException e) {
                if (previewSurface.isValid() == false) {
                    CamLog.w("SetRepeatingRequestTask : Preview surface is not valid, so the request is refused.");
                } else {
                    throw e;
                }
            }
        } else {
            requestList.add(previewRequest);
        }
        // The surface is checked again because it may have become invalid while the requests were
        // built. This also covers the case where the high-speed list failed on an invalid surface
        // and left requestList empty.
        if (previewSurface.isValid() == false) {
            context.getController().setCameraDeviceStatus(CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
            if (CamLog.DEBUG) {
                CamLog.d("Preview surface is not valid, so the request is refused.");
            }
            return;
        }

        try {
            PerfLog.START_PREVIEW.begin();
            if (CamLog.DEBUG) CamLog.d("setRepeatingBurst() requestNum:" + requestList.size());
            // Callbacks run on the context's capture session executor. Once the burst is accepted,
            // the current request holder is validated, and in debug builds only, the first request
            // is dumped.
            session.setRepeatingBurstRequests(requestList, context.getCaptureSessionCallbackExecutor(), context.getCaptureSessionCallback());
            context.validateParameter(context.getCaptureRequestHolder());

            if (CamLog.DEBUG) {
                CaptureRequest previewCaptureRequest = requestList.get(0);
                context.updateCaptureRequestDumper(previewCaptureRequest);
            }
            // Status is published only after setRepeatingBurstRequests returns without throwing.
            updateCameraStatus(context, cameraParameters);
        } catch (CameraAccessException e) {
            // When camera errors are not thrown, or an error is already recorded for this
            // session, the failure is only logged. Otherwise an invalid surface resets the status,
            // CAMERA_ERROR is reported through the callback, and any other reason ends in a
            // RuntimeException.
            if (context.getDeviceHandler().isThrowCameraError() == false
                    || context.getDeviceHandler().isErrorCaused(cameraSessionId)) {
                CamLog.w("Failed in setRepeatingRequest", e);
            } else if (previewSurface.isValid() == false) {
                context.getController().setCameraDeviceStatus(CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);
                CamLog.d("setRepeatingRequest : mPreviewSurface is invalid.(after performing set repeating request)");
            } else {
                int reason = e.getReason();
                if (reason == CameraAccessException.CAMERA_ERROR) {
                    CamLog.d("Failed in setRepeatingRequest  by CameraAccessException. Reason:" + e.getReason());
                    context.getCameraControllerCallback().onCameraOtherErrorDetected(cameraSessionId, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
                } else {
                    throw new RuntimeException("Failed in setRepeatingRequest by CameraAccessException. Reason:" + e.getReason());
                }
            }
        } catch (IllegalArgumentException e) {
            CamLog.w("Failed in setRepeatingRequest.", e);
        }

        if (CamLog.DEBUG) CamLog.d("repeatingRequest process [OUT]");
    }

    /**
     * param[0] is an Integer ready value. It is written into the intelligent-active trigger key on
     * a copy of the current request holder, and that copy is sent as a one-time request.
     */
    @Override
    public void handleRecordingReady(DeviceStateContext context, Object... param) {
        int ready = (Integer) param[0];
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_INTELLIGENT_ACTIVE_TRIGGER, ready);
        setOneTimeRequest(context, captureRequestHolder, null);
    }

    /**
     * Session-ready events are ignored in this state.
     */
    @Override
    public void handleCaptureSessionReady(DeviceStateContext context, Object... param) {
    }

    /**
     * params are the SnapshotRequest, whether a still capture is in progress, and the repeat
     * count. The request info is stored on the context before doCapture is called with the count.
     */
    @Override
    public void handleCapture(DeviceStateContext context, Object... param) {
        SnapshotRequest snapshotRequest = (SnapshotRequest) param[0];
        boolean isStillCapturing = (Boolean) param[1];
        int repeatCount = (Integer) param[2];
        context.setSnapshotRequestInfo(snapshotRequest, isStillCapturing);
        doCapture(context, repeatCount);
    }

    /**
     * params are the touch x, y and a result callback, which is registered before the request is
     * sent. The point becomes a 1x1 rectangle whose left, top, right and bottom fill the selection
     * area next to trigger value 1. The trigger key is passed to setOneTimeRequest, unlike the
     * face-selection and white balance requests, which pass null.
     */
    @Override
    public void handleStartObjectTracking(DeviceStateContext context, Object... param) {
        int x = (Integer) param[0];
        int y = (Integer) param[1];
        CaptureResultNotifier.ObjectTrackingCallback objectTrackingResultChecker = (CaptureResultNotifier.ObjectTrackingCallback) param[2];

        CameraInfo.CameraId cameraId = context.getCameraInfo().getCameraId();
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        context.setObjectTrackingResultChecker(objectTrackingResultChecker);
        Rect rect = get1x1RectOnActiveArrayCoordinate(cameraId, x, y);
        int[] values = {rect.left, rect.top, rect.right, rect.bottom};
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER, 1);
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER_AREA, values);
        setOneTimeRequest(context, captureRequestHolder, SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER);
    }

    /**
     * When removing the checker reports false, nothing is sent. Otherwise trigger value 2 goes out
     * with the trigger key, mirroring the start path's value 1.
     */
    @Override
    public void handleStopObjectTracking(DeviceStateContext context, Object... param) {
        if (context.removeObjectTrackingResultChecker() == false) {
            if (CamLog.DEBUG) {
                CamLog.d("ObjectTracking is already stopped.");
            }
            return;
        }
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER, 2);
        setOneTimeRequest(context, captureRequestHolder, SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER);
    }

    /**
     * Only the face detection result checker is toggled; no capture request is sent. A false
     * return from the context is logged as already running.
     */
    @Override
    public void handleStartFaceDetection(DeviceStateContext context, Object... param) {
        boolean skipped = !context.setFaceDetectionResultChecker();
        if (skipped && CamLog.DEBUG) {
            CamLog.d("FaceDetection is already running.");
        }
    }

    /**
     * Mirrors the start handler: a false return means no checker was removed, and only that is
     * logged.
     */
    @Override
    public void handleStopFaceDetection(DeviceStateContext context, Object... param) {
        boolean skipped = !context.removeFaceDetectionResultChecker();
        if (skipped && CamLog.DEBUG) {
            CamLog.d("FaceDetection is already stopped.");
        }
    }

    /**
     * Exposure-done events are ignored in this state.
     */
    @Override
    public void handleOnExposureDone(DeviceStateContext context, Object... param) {
    }

    /**
     * Both color-shift handlers only commit the current session's parameters; the param values are
     * not read here.
     */
    @Override
    public void handleOnAmberBlueColorChanged(final DeviceStateContext context, Object... param) {
        context.getController().commitParameters(context.getCameraInfo().getSessionId());
    }

    @Override
    public void handleOnGreenMagentaColorChanged(DeviceStateContext context, Object... param) {
        context.getController().commitParameters(context.getCameraInfo().getSessionId());
    }

    /**
     * Like face detection, scene recognition only registers or removes a result checker and sends
     * no request.
     */
    @Override
    public void handleStartSceneRecognition(DeviceStateContext context, Object... params) {
        boolean skipped = !context.setSceneRecognitionResultChecker();
        if (skipped && CamLog.DEBUG) {
            CamLog.d("SceneRecognition is already running.");
        }
    }

    @Override
    public void handleStopSceneRecognition(DeviceStateContext context, Object... params) {
        boolean skipped = !context.removeSceneRecognitionResultChecker();
        if (skipped && CamLog.DEBUG) {
            CamLog.d("SceneRecognition is already stopped.");
        }
    }

    /**
     * Uses the same point-to-rectangle conversion as object tracking, but with the face-select
     * keys, trigger value 1, and null as the key argument to setOneTimeRequest.
     */
    @Override
    public void handleChangeSelectedFace(DeviceStateContext context, Object... param) {
        int x = (Integer) param[0];
        int y = (Integer) param[1];
        CameraInfo.CameraId cameraId = context.getCameraInfo().getCameraId();
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();

        Rect rect = get1x1RectOnActiveArrayCoordinate(cameraId, x, y);
        int[] values = {rect.left, rect.top, rect.right, rect.bottom};
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER, 1);
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER_AREA, values);
        setOneTimeRequest(context, captureRequestHolder, null);
    }

    /**
     * The auto flash, fusion and bokeh monitors below only add or remove their result checkers;
     * their return values are not checked.
     */
    @Override
    public void handleStartAutoFlashMonitoring(DeviceStateContext context, Object... param) {
        context.setAutoFlashResultChecker();
    }

    @Override
    public void handleStopAutoFlashMonitoring(DeviceStateContext context, Object... param) {
        context.removeAutoFlashResultChecker();
    }

    @Override
    public void handleStartFusionMonitoring(DeviceStateContext context, Object... param) {
        context.setFusionResultChecker();
    }

    @Override
    public void handleStopFusionMonitoring(DeviceStateContext context, Object... param) {
        context.removeFusionResultChecker();
    }

    @Override
    public void handleStartBokehMonitoring(DeviceStateContext context, Object... param) {
        context.setBokehResultChecker();
    }

    @Override
    public void handleStopBokehMonitoring(DeviceStateContext context, Object... param) {
        context.removeBokehResultChecker();
    }

    /**
     * The white balance checker is registered before trigger value 1 is sent; the stop handler
     * removes it and sends value 2 in the same way.
     */
    @Override
    public void handleStartWbCustom(DeviceStateContext context, Object... param) {
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        context.setCustomWbResultChecker();
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER, 1);
        setOneTimeRequest(context, captureRequestHolder, null);
    }

    @Override
    public void handleStopWbCustom(DeviceStateContext context, Object... param) {
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        context.removeCustomWbResultChecker();
        captureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER, 2);
        setOneTimeRequest(context, captureRequestHolder, null);
    }

    /**
     * Builds one status publisher for the camera id and puts every entry into it before a single
     * publish call at the end. A null parameters object publishes nothing.
     */
    private void updateCameraStatus(DeviceStateContext context, CameraParameters parameters) {
        if (parameters == null) {
            return;
        }
        // Recording or preview is taken from the controller's repeating-request state.
        DeviceStatus.Value deviceStatus = context.getController().isRepeatingRequestRecording()
                ? DeviceStatus.Value.VIDEO_RECORDING
                : DeviceStatus.Value.VIDEO_PREVIEW;
        CameraInfo.CameraId cameraId = parameters.getCameraId();
        EachCameraStatusPublisher publisher = new EachCameraStatusPublisher(context.getApplicationContext(), cameraId);
        publisher.put(new DeviceStatus(deviceStatus));
        publisher.put(new PreviewResolution(parameters.getPreviewSize()));
        // Max preview fps comes from PlatformCapability for this camera id, and picture resolution
        // is always the default value here.
        publisher.put(new PreviewMaxFps(PlatformCapability.getMaxPreviewFps(parameters.getCameraId())));
        publisher.put(new PictureResolution(PictureResolution.DEFAULT_VALUE));

        // The light is ON only for torch flash mode; any other mode, including auto or on, reports
        // OFF.
        PhotoLight.Value photoLightStatus = parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)
                ? PhotoLight.Value.ON
                : PhotoLight.Value.OFF;
        publisher.put(new PhotoLight(photoLightStatus));

        // Only a scene detect mode of exactly 1 counts as ON; every other value reports OFF.
        int sceneRecognitionStatus = context.getCaptureRequestHolder().get(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_SCENE_DETECT_MODE);
        SceneRecognition.Value value = sceneRecognitionStatus == 1
                ? SceneRecognition.Value.ON
                : SceneRecognition.Value.OFF;
        publisher.put(new SceneRecognition(value));

        // Face detection is ON only for mode 1, the SIMPLE constant of this request key, so FULL
        // mode (2) reports OFF. Face identification is always published as OFF.
        int faceDetectionStatus = context.getCaptureRequestHolder().get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
        publisher.put(new FaceIdentification(FaceIdentification.Value.OFF))
                .put(new FaceDetection(faceDetectionStatus == 1
                        ? FaceDetection.Value.ON
                        : FaceDetection.Value.OFF));

        // Bokeh is ON only when the mode string equals "on" exactly; the comparison is
        // case-sensitive.
        Bokeh.Value bokehStatus = parameters.getBokehMode().equals("on")
                ? Bokeh.Value.ON
                : Bokeh.Value.OFF;
        publisher.put(new Bokeh(bokehStatus));

        // Standard slow motion publishes the fixed slow-motion video size and its frame rate with
        // HDR off, ignoring the configured size and HDR. Every other mode uses the configured
        // video size and HDR. Both branches report the slow-motion status entry as OFF.
        switch (parameters.getSlowMotion()) {
            case STANDARD_SLOW_MOTION:
                publisher.put(new VideoResolution(SlowMotion.STANDARD_SLOW_MOTION.getVideoSize().getVideoRect()))
                        .put(new VideoRecordingFps(RecordingProfile.getVideoFrameRate(SlowMotion.STANDARD_SLOW_MOTION.getVideoSize(), VideoHdr.HDR_OFF)))
                        .put(VideoStabilizerStatus.fromCameraParameter(parameters.getVideoStabilizer()))
                        .put(new com.velnenor.photopro.status.eachcamera.SlowMotion(com.velnenor.photopro.status.eachcamera.SlowMotion.Value.OFF))
                        .put(new Hdr(Hdr.fromCameraParameter(VideoHdr.HDR_OFF)));
                break;
            default:
                publisher.put(new VideoResolution(parameters.getVideoSize().getVideoRect()))
                        .put(new VideoRecordingFps(RecordingProfile.getVideoFrameRate(parameters.getVideoSize(), parameters.getVideoHdr())))
                        .put(VideoStabilizerStatus.fromCameraParameter(parameters.getVideoStabilizer()))
                        .put(new com.velnenor.photopro.status.eachcamera.SlowMotion(com.velnenor.photopro.status.eachcamera.SlowMotion.Value.OFF))
                        .put(new Hdr(Hdr.fromCameraParameter(parameters.getVideoHdr())));
                break;
        }
        publisher.publish();
    }
}
