/*
 * Forms the base state of a camera device state machine. Most handlers declared by IDeviceState
 * report an invalid call by default, so a concrete state overrides only the events it accepts; the
 * picture-done, shutter-fail, histogram and error handlers act in any state instead. Handlers work
 * through a DeviceStateContext holding the camera device, CaptureSessionInfo, surfaces, controller
 * and device handler, and request a transition with setNextState, whose value getNextState
 * returns. Shared helpers build photo and video sessions, stop preview and close the camera, all
 * mutating the same CaptureSessionInfo. Stopping turns the current session into
 * pastCaptureSession, which is aborted and then closed when the next session is requested or the
 * camera closes.
 */
package com.velnenor.photopro.device.state;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.debug.DebugParameterUtils;
import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CameraParameters;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.status.EachCameraStatusPublisher;
import com.velnenor.photopro.status.GlobalCameraStatusPublisher;
import com.velnenor.photopro.status.eachcamera.Bokeh;
import com.velnenor.photopro.status.eachcamera.FaceDetection;
import com.velnenor.photopro.status.eachcamera.FaceIdentification;
import com.velnenor.photopro.status.eachcamera.SceneRecognition;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.CameraExtensionServiceUtil;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  This is the abstract class for the State.
 *  In this class, you should describe the basic action for the inheriting class.
 */
public abstract class DeviceState implements IDeviceState {

    /**
     * Identifies the state in log messages and is the only thing equalsState compares, so two
     * distinct instances with the same name count as equal.
     */
    private String mStateName;
    /**
     * Transition requested by a handler; null means none was requested, which getNextState turns
     * into a self transition.
     */
    private DeviceState mNextState = null;

    /**
     * The constructor is package-private, so concrete states must live in this package; the name
     * given here is what getName returns.
     */
    DeviceState(String stateName) {
        mStateName = stateName;
    }

    /**
     * Called by each handler the current state does not accept. When the debug transition-restrict
     * parameter is on, the call throws IllegalStateException and the log line is never reached;
     * otherwise the invalid call is only logged at error level and the handler returns with no
     * effect.
     */
    protected void outputLogOfInvalidState(DeviceStateContext context) {
        final String message = "This handle is invalid !!! Current State:[" + getName() + "]";
        if ( DebugParameterUtils.INSTANCE.isDeviceStateTransitionRestrictEnabled(context.getApplicationContext()) ) {
            throw new IllegalStateException(message);
        }
        CamLog.e(message);
    }

    /**
     * A later call within the same handling replaces an earlier one; handleError uses this to move
     * to DeviceStateError.
     */
    protected void setNextState(DeviceState nextState) {
        mNextState = nextState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entry(DeviceStateContext context) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exit(DeviceStateContext context) {

    }

    /**
     * A missing transition resolves to this state and is stored, so after one call with nothing
     * set the state keeps reporting itself until setNextState is called again.
     */
    public DeviceState getNextState() {
        if (null == mNextState) {
            CamLog.d("Next state is not set.");
            mNextState = this;
        }
        return mNextState;
    }

    public String getName() {
        return mStateName;
    }

    /**
     * Compares by name only; passing null throws NullPointerException.
     */
    public boolean equalsState(DeviceState state) {
        return getName().equals(state.getName());
    }

    /**
     * Builds a regular, non high-speed capture session for still photography. It waits for pending
     * snapshots, re-prepares the image readers at the current parameter sizes, gathers their
     * surfaces plus the preview output into a SessionConfiguration, and asks the CameraDevice for
     * the session. The configured session arrives asynchronously through the context's config
     * state callback, not as a return value.
     */
    protected void createPhotoPreviewSession(
            DeviceStateContext context, CameraController.PreviewSessionRequest previewRequest) {
        if (CamLog.DEBUG) {
            CamLog.d("createCaptureSession process [IN]");
        }

        if (CamLog.DEBUG) {
            CamLog.d("executed request:" + previewRequest);
        }

        CameraDevice cameraDevice = context.getCameraInfo().getCameraDevice();
        CameraDeviceHandler.CameraSessionId cameraSessionId = context.getCameraInfo().getSessionId();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();
        CameraDeviceHandler.CameraDeviceHandlerInquirer inquirer = context.getDeviceHandler();
        CameraController controller = context.getController();

        // Snapshots still in flight could otherwise deliver into readers that are released and
        // recreated below.
        inquirer.awaitAllSnapshot(true);

        CameraParameters parameters = inquirer.getParameters(cameraSessionId);
        // Without parameters no sizes are known, so the method returns before touching readers or
        // the old session; no session is requested and the config callback is never reached.
        if ( null == parameters ) {
            CamLog.w("CameraParameter is null.");
            return;
        }

        // A fresh CaptureSessionInfo starts empty; an existing one has its thumbnail, JPEG, RAW
        // and YUV readers released so they are rebuilt at the current sizes instead of reused from
        // the previous session.
        if (null == captureSessionInfo) {
            context.createCaptureSessionInfo();
            captureSessionInfo = context.getCaptureSessionInfo();
        }
        else {
            captureSessionInfo.releaseVideoThumbnailImageReader();
            captureSessionInfo.releaseJpegCaptureImageReader();
            captureSessionInfo.releaseRawCaptureImageReader();
            captureSessionInfo.releaseYuvImageReader();
        }

        // Properly set the JPEG capture image reader.
        captureSessionInfo.prepareCaptureImageReader(
                parameters.getPictureSize().width(),
                parameters.getPictureSize().height());

        //  Properly set the streaming image reader.
        if (previewRequest.isNeedCapturedFrame()) {
            // The streaming reader is sized from the preview size and exists only when the request
            // asks for captured frames; otherwise one left from an earlier session is released so
            // it is not added to the outputs below.
            captureSessionInfo.prepareStreamingImageReader(
                    parameters.getPreviewSize().width(),
                    parameters.getPreviewSize().height());
        } else {
            captureSessionInfo.releaseStreamingImageReader();
        }

        // Drops cached capture requests that were built against the previous session's outputs.
        context.clearCaptureRequestDumper();
        previewRequest.isVideoHdr();
        // The surface size, not the preview size, sizes both the YUV reader and the preview output
        // configuration, so those two streams share dimensions.
        Size previewSize = parameters.getSurfaceSize();

        // Properly set YUV image reader
        captureSessionInfo.prepareYuvImageReader(previewSize.getWidth(), previewSize.getHeight());

        // Outputs are added in the order streaming, JPEG, RAW, YUV, then the preview
        // configuration, and each reader only if it is non-null after the prepare and release
        // steps above.
        List<OutputConfiguration> outputs = new ArrayList<>();
        captureSessionInfo.createOutputConfiguration(previewSize);

        if (captureSessionInfo.streamingImageReader != null) {
            outputs.add(new OutputConfiguration(captureSessionInfo.streamingImageReader.getSurface()));
        }

        if (captureSessionInfo.jpegCaptureImageReader != null) {
            outputs.add(new OutputConfiguration(captureSessionInfo.jpegCaptureImageReader.getSurface()));
        }

        if (captureSessionInfo.rawCaptureImageReader != null) {
            OutputConfiguration rawConfig = new OutputConfiguration(captureSessionInfo.rawCaptureImageReader.getSurface());
            // On the TELE camera the RAW stream is bound to the physical lens camera id, so RAW
            // frames come from that lens; any other camera id leaves RAW on the logical camera.
            if ( CameraInfo.CameraId.TELE == context.getCameraInfo().getCameraId() ) {
                rawConfig.setPhysicalCameraId(context.getCameraInfo().getCameraId().getCameraInfo().getLensCameraId());
            }
            outputs.add(rawConfig);
        }

        if (captureSessionInfo.yuvImageReader != null) {
            outputs.add(new OutputConfiguration(captureSessionInfo.yuvImageReader.getSurface()));
        }

        outputs.add(captureSessionInfo.outputConfiguration);
        // A photo session carries no recording output, so a recording surface left from an earlier
        // video session is cleared for this session id.
        context.getSurfaceInfo().setRecordingSurface(cameraSessionId, null);

        // Update the CameraController
        controller.setCaptureConfigAndImageReader(captureSessionInfo.outputConfiguration,
                captureSessionInfo.streamingImageReader,
                captureSessionInfo.videoThumbnailImageReader,
                captureSessionInfo.jpegCaptureImageReader,
                captureSessionInfo.rawCaptureImageReader
        );

        // Pending captures on the previous session are aborted before the new session is
        // requested; the previous session itself stays open until createCaptureSession returns.
        if (captureSessionInfo.pastCaptureSession != null) {
            try {
                captureSessionInfo.pastCaptureSession.abortCaptures();
            } catch (CameraAccessException e) {
                CamLog.e("CreateCaptureSessionTask() : Failed by CameraAccessException", e);
                // With throw-camera-error enabled the abort failure becomes a RuntimeException and
                // no session is requested; otherwise it is logged and creation continues.
                if (inquirer.isThrowCameraError()) {
                    throw new RuntimeException("Failed in abortCaptures by CameraAccessException. Reason:", e.getCause());
                }
                else {
                    CamLog.w("Failed in abortCaptures", e.getCause());
                }
            }
        }

        int sessionType = SessionConfiguration.SESSION_REGULAR;

        try {
            SessionConfiguration sessionConfig = new SessionConfiguration(sessionType, outputs, context.getCaptureSessionCallbackExecutor(), context.getConfigStateCallback());
            // Session parameters come from a request holder built on the preview template, so the
            // device configures its streams for the settings the repeating preview will use.
            sessionConfig.setSessionParameters(context.createCaptureRequestHolder(CameraDevice.TEMPLATE_PREVIEW));
            cameraDevice.createCaptureSession(sessionConfig);

            // The old session is closed only when createCaptureSession returns without throwing;
            // on failure pastCaptureSession is kept for the next creation or for closeCamera to
            // abort and close.
            if (null != captureSessionInfo.pastCaptureSession) {
                captureSessionInfo.pastCaptureSession.close();
                captureSessionInfo.pastCaptureSession = null;
            }

            // The context's current request holder is validated once the new session has been
            // requested.
            context.validateParameter(context.getCaptureRequestHolder());
        } catch (CameraAccessException e) {
            CamLog.e("CreateCaptureSessionTask() : Failed by CameraAccessException", e);
            // Rethrown only when throw-camera-error is enabled and the device handler has not
            // already recorded an error for this session id; an access failure that follows a
            // known device error is just logged.
            if (inquirer.isThrowCameraError() &&
                    !inquirer.isErrorCaused(cameraSessionId)) {
                throw new RuntimeException("Failed in createCaptureSession by CameraAccessException. Reason:", e.getCause());
            } else {
                CamLog.w("Failed in createCaptureSession", e.getCause());
            }
        } catch (IllegalArgumentException e) {
            // An invalid output set or configuration is always rethrown, whereas an
            // IllegalStateException is only logged and the method returns normally.
            throw new RuntimeException("Failed in createCaptureSession by IllegalArgumentException. Reason:", e.getCause());
        } catch (IllegalStateException e) {
            CamLog.w("Failed in createCaptureSession", e.getCause());
        }
        if (CamLog.DEBUG) {
            CamLog.d("createCaptureSession process [OUT]");
        }
    }

    /**
     * Builds the session for video preview and recording. Readers for capturing stills during
     * video are prepared only when HDR video and slow motion are both off, the recording surface
     * from the given profile is always added, and STANDARD_SLOW_MOTION switches to a constrained
     * high-speed session holding only preview and recording outputs. As in the photo variant, the
     * session arrives through the config state callback.
     */
    protected void createVideoPreviewSession(
            DeviceStateContext context, CameraController.PreviewSessionRequest previewRequest, RecordingProfile recordingProfile) {

        if (CamLog.DEBUG) {
            CamLog.d("createCaptureSession process [IN]");
        }

        if (CamLog.DEBUG) {
            CamLog.d("executed request:" + previewRequest);
        }

        CameraDevice cameraDevice = context.getCameraInfo().getCameraDevice();
        CameraDeviceHandler.CameraSessionId cameraSessionId = context.getCameraInfo().getSessionId();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();
        // Read up front because the high-speed branch builds its preview output from this surface
        // and the exception handlers check whether it is still valid.
        Surface previewSurface = context.getSurfaceInfo().getPreviewSurface();
        CameraDeviceHandler.CameraDeviceHandlerInquirer inquirer = context.getDeviceHandler();
        CameraController controller = context.getController();

        inquirer.awaitAllSnapshot(true);

        CameraParameters parameters = inquirer.getParameters(cameraSessionId);
        if ( null == parameters ) {
            CamLog.w("CameraParameter is null.");
            return;
        }

        // Unlike the photo path, an existing CaptureSessionInfo keeps its readers here unless the
        // HDR or slow-motion branch below releases them.
        if (null == captureSessionInfo) {
            context.createCaptureSessionInfo();
            captureSessionInfo = context.getCaptureSessionInfo();
        }

        // With HDR video or any slow-motion mode other than OFF, the thumbnail, JPEG, RAW and YUV
        // readers are released. A slow-motion value that is neither OFF nor STANDARD_SLOW_MOTION
        // therefore still gets a regular session, but one carrying only preview and recording
        // outputs.
        if (previewRequest.isVideoHdr() || parameters.getSlowMotion() != SlowMotion.OFF) {
            captureSessionInfo.releaseVideoThumbnailImageReader();
            captureSessionInfo.releaseJpegCaptureImageReader();
            captureSessionInfo.releaseRawCaptureImageReader();
            captureSessionInfo.releaseYuvImageReader();
        } else {
            // Properly set the VIDEO capture image reader.
            captureSessionInfo.prepareCaptureImageReader(
                    parameters.getVideoSize().getVideoRect().width(),
                    parameters.getVideoSize().getVideoRect().height());

            // Set the thumbnail image reader.
            captureSessionInfo.prepareVideoThumbnailImageReader(
                    parameters.getPreviewSize().width(),
                    parameters.getPreviewSize().height());

            // Properly set YUV image reader
            previewRequest.isVideoHdr();
            // The capture reader follows the video rectangle and the thumbnail the preview size,
            // while YUV takes the surface size that the regular branch also uses for the preview
            // output.
            Size previewSize = parameters.getSurfaceSize();
            captureSessionInfo.prepareYuvImageReader(previewSize.getWidth(),  previewSize.getHeight());
        }

        // Release the streaming image reader.
        captureSessionInfo.releaseStreamingImageReader();

        // Clear cached capture requests.
        context.clearCaptureRequestDumper();

        // Properly set the capture session type.
        // If the slow motion is on, set the constrained high speed session.
        boolean isConstrainedHighSpeedCaptureSession =
                parameters.getSlowMotion() == SlowMotion.STANDARD_SLOW_MOTION;

        // Sizes the preview output configuration in the regular branch; the high-speed branch
        // ignores it and uses the preview surface instead.
        Size previewSize = parameters.getSurfaceSize();

        List<OutputConfiguration> outputs = new ArrayList<>();
        // The high-speed branch adds no reader outputs, because camera2 constrained high-speed
        // sessions accept only preview and recording surfaces.
        if (isConstrainedHighSpeedCaptureSession) {
            captureSessionInfo.createOutputConfiguration(previewSurface);
        } else {
            // Readers are added only when non-null; unlike the photo path, the RAW output is never
            // bound to a physical lens id here.
            captureSessionInfo.createOutputConfiguration(previewSize);
            if (captureSessionInfo.streamingImageReader != null) {
                outputs.add(new OutputConfiguration(captureSessionInfo.streamingImageReader.getSurface()));
            }

            if (captureSessionInfo.videoThumbnailImageReader != null) {
                outputs.add(new OutputConfiguration(captureSessionInfo.videoThumbnailImageReader.getSurface()));
            }

            if (captureSessionInfo.jpegCaptureImageReader != null) {
                outputs.add(new OutputConfiguration(captureSessionInfo.jpegCaptureImageReader.getSurface()));
            }

            if (captureSessionInfo.rawCaptureImageReader != null) {
                outputs.add(new OutputConfiguration(captureSessionInfo.rawCaptureImageReader.getSurface()));
            }

            if (captureSessionInfo.yuvImageReader != null) {
                outputs.add(new OutputConfiguration(captureSessionInfo.yuvImageReader.getSurface()));
            }
        }

        outputs.add(captureSessionInfo.outputConfiguration);

        // Update the CameraController
        controller.setCaptureConfigAndImageReader(captureSessionInfo.outputConfiguration,
                captureSessionInfo.streamingImageReader,
                captureSessionInfo.videoThumbnailImageReader,
                captureSessionInfo.jpegCaptureImageReader,
                captureSessionInfo.rawCaptureImageReader
        );

        // Set the recording surface during preview
        context.getSurfaceInfo().setRecordingSurface(cameraSessionId, RecordingProfile.setupRecordingSurface(recordingProfile));
        // Reading the stored surface back confirms that the profile produced one; a video session
        // cannot be built without it, so a null result throws before the old session is aborted.
        Surface recordingSurface = context.getSurfaceInfo().getRecordingSurface();
        if (recordingSurface == null) {
            throw new RuntimeException("RecorderController does not create.");
        }
        // The recording output always comes last, after the preview configuration.
        outputs.add(new OutputConfiguration(recordingSurface));

        if (captureSessionInfo.pastCaptureSession != null) {
            try {
                captureSessionInfo.pastCaptureSession.abortCaptures();
            } catch (CameraAccessException e) {
                CamLog.e("CreateCaptureSessionTask() : Failed by CameraAccessException", e);
                if (inquirer.isThrowCameraError()) {
                    throw new RuntimeException("Failed in abortCaptures by CameraAccessException. Reason:", e.getCause());
                } else {
                    CamLog.w("Failed in abortCaptures", e.getCause());
                }
            }
        }

        // STANDARD_SLOW_MOTION gives SESSION_HIGH_SPEED; every other slow-motion value, OFF
        // included, gives SESSION_REGULAR.
        int sessionType = isConstrainedHighSpeedCaptureSession ? SessionConfiguration.SESSION_HIGH_SPEED :
                SessionConfiguration.SESSION_REGULAR;

        try {
            SessionConfiguration sessionConfig = new SessionConfiguration(sessionType, outputs, context.getCaptureSessionCallbackExecutor(), context.getConfigStateCallback());
            sessionConfig.setSessionParameters(context.createCaptureRequestHolder(CameraDevice.TEMPLATE_PREVIEW));
            cameraDevice.createCaptureSession(sessionConfig);
            // As in the photo path, the previous session is closed only after the request for the
            // new one returns without throwing.
            if (null != context.getCaptureSessionInfo().pastCaptureSession) {
                context.getCaptureSessionInfo().pastCaptureSession.close();
                context.getCaptureSessionInfo().pastCaptureSession = null;
            }
            context.validateParameter(context.getCaptureRequestHolder());
        } catch (CameraAccessException e) {
            CamLog.e("CreateCaptureSessionTask() : Failed by CameraAccessException", e);
            // Same rule as the photo path: rethrown only with throw-camera-error on and no error
            // already recorded for this session id.
            if (inquirer.isThrowCameraError() &&
                    !inquirer.isErrorCaused(cameraSessionId)) {
                throw new RuntimeException("Failed in createCaptureSession by CameraAccessException. Reason:", e.getCause());
            } else {
                CamLog.w("Failed in createCaptureSession", e.getCause());
            }
        } catch (IllegalArgumentException e) {
            // Tolerated only in a high speed session whose preview surface has become invalid.
            if (previewSurface == null || previewSurface.isValid() || !isConstrainedHighSpeedCaptureSession) {
                // For example, a regular session with a valid preview surface lands here and
                // throws, while a high-speed session whose preview surface stopped being valid
                // meanwhile takes the else branch and is only logged.
                throw new RuntimeException("Failed in createCaptureSession by IllegalArgumentException. Reason:", e.getCause());
            } else {
                CamLog.w("Failed in createCaptureSession, " + e.getMessage(), e.getCause());
            }
        } catch (IllegalStateException e) {
            // Tolerated only in a high speed session whose preview surface has become invalid.
            if (previewSurface == null || previewSurface.isValid() || !isConstrainedHighSpeedCaptureSession) {
                throw new RuntimeException("Failed in createCaptureSession by IllegalStateException. Reason:", e.getCause());
            } else {
                CamLog.w("Failed in createCaptureSession, " + e.getMessage(), e.getCause());
            }
        }

        if (CamLog.DEBUG) {
            CamLog.d("createCaptureSession process [OUT]");
        }
    }

    /**
     * Tears down the camera and its session state. It waits for snapshots, optionally also for
     * unlock, cancels capture requests, releases the recorder and clears capture results, then
     * closes the device along one of three paths depending on whether a device and session info
     * exist. Afterwards it marks the device released, drops its open/close bookkeeping, publishes
     * default per-camera and global status, and unbinds the camera extension service.
     */
    protected void closeCamera(DeviceStateContext context, boolean doWaitingForUnlock) {

        CamLog.d("closeCamera Process [IN]");

        Context applicationContext = context.getApplicationContext();
        CameraDevice cameraDevice = context.getCameraInfo().getCameraDevice();
        CameraDeviceHandler.CameraSessionId cameraSessionId = context.getCameraInfo().getSessionId();
        CameraInfo.CameraId mCameraId = context.getCameraInfo().getCameraId();
        CameraController controller = context.getController();
        CameraDeviceHandler.CameraDeviceHandlerInquirer deviceHandler = context.getDeviceHandler();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();

        deviceHandler.awaitAllSnapshot(true, doWaitingForUnlock);

        context.cancelCaptureRequest();
        deviceHandler.releaseRecorderOnCameraClosed();
        controller.clearCaptureResultHolder();

        // With no device there is nothing to close, so the state callback's onClosed is invoked
        // directly with a null device.
        if (null == cameraDevice) {
            context.getCameraStateCallback().onClosed(null);
        } else if ( null == captureSessionInfo ) {
            cameraDevice.close();
            context.getCameraInfo().clearCameraDevice();
        } else {
            try {
                if ( null != captureSessionInfo.captureSession ) {
                    if (CamLog.DEBUG) {
                        CamLog.d("captureSession.stopPreview() in closing");
                    }
                    // Stopping the repeating request halts preview first; the session is kept as
                    // pastCaptureSession so its captures can be aborted before the device closes
                    // and the session itself closed after.
                    captureSessionInfo.captureSession.stopRepeating();
                    captureSessionInfo.pastCaptureSession = captureSessionInfo.captureSession;
                }
            } catch (CameraAccessException e) {
                CamLog.e("CloseCameraTask() : Failed by CameraAccessException", e);
            } catch (IllegalStateException e) {
                CamLog.e("CloseCameraTask() : Failed by IllegalStateException", e);
            } finally {
                // Runs even when stopRepeating failed, so the current session reference is always
                // dropped; the controller keeps the JPEG and RAW readers but loses the preview
                // configuration, the streaming and thumbnail readers, and both surfaces.
                captureSessionInfo.captureSession = null;
                context.clearCaptureRequestDumper();

                controller.setCaptureConfigAndImageReader(
                        null,
                        null,
                        null,
                        captureSessionInfo.jpegCaptureImageReader,
                        captureSessionInfo.rawCaptureImageReader
                );

                // Clear the preview surface
                controller.setSurface(null);

                // Clear the recording surface
                controller.setRecordingSurface(null);
            }

            captureSessionInfo.releaseStreamingImageReader();
            captureSessionInfo.releaseVideoThumbnailImageReader();

            // JPEG and RAW readers are released only when no capturing scheme is queued; otherwise
            // they stay allocated and remain registered with the controller.
            if (deviceHandler.getCapturingSchemeQueueCount() == 0) {
                captureSessionInfo.releaseJpegCaptureImageReader();
                captureSessionInfo.releaseRawCaptureImageReader();
                controller.setCaptureConfigAndImageReader(
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }

            // Unlike JPEG and RAW, the YUV reader is released regardless of queued captures.
            captureSessionInfo.releaseYuvImageReader();

            // Order is abort captures on the past session, close the device, then close the past
            // session and clear it; abort failures are only logged so the device close still
            // happens.
            if (null != captureSessionInfo.pastCaptureSession) {
                try {
                    captureSessionInfo.pastCaptureSession.abortCaptures();
                } catch (CameraAccessException e) {
                    CamLog.e("abortCaptures() : Failed to access camera", e);
                } catch (IllegalStateException e) {
                    CamLog.e("abortCaptures() : Camera is already closed", e);
                }
            }
            cameraDevice.close();

            if (null != captureSessionInfo.pastCaptureSession) {
                captureSessionInfo.pastCaptureSession.close();
                captureSessionInfo.pastCaptureSession = null;
            }
            context.getCameraInfo().clearCameraDevice();
        }

        // These steps run after every branch above, including the one with no device.
        controller.setCameraDeviceStatus(CameraDeviceHandler.CameraDeviceStatus.STATUS_RELEASED);
        deviceHandler.removeOpenCloseStatusInfo(cameraSessionId);

        // Per-camera status for the closing camera id is reset to defaults and published, then
        // global status is reset the same way.
        EachCameraStatusPublisher eachCameraPublisher = new EachCameraStatusPublisher(applicationContext, mCameraId);
        eachCameraPublisher.putDefaultAll().publish();

        GlobalCameraStatusPublisher globalCameraPublisher = new GlobalCameraStatusPublisher(applicationContext);
        globalCameraPublisher.putDefaultAll().publish();

        CameraExtensionServiceUtil manager = CameraExtensionServiceUtil.getInstance();
        manager.unBindService();

        CamLog.d("closeCamera Process [OUT]");
    }

    /**
     * Stops the repeating preview while keeping the device open. The status goes back to OPENED
     * first, the current session becomes pastCaptureSession without being closed, and the preview
     * surface and output configuration are cleared. The controller callback then hears that
     * preview stopped, and bokeh, face identification, face detection and scene recognition are
     * published as OFF, even when no session info exists.
     */
    protected void stopPreview(DeviceStateContext context) {

        CamLog.d("stopPreview Process [IN]");

        Context applicationContext = context.getApplicationContext();
        CameraDeviceHandler.CameraSessionId cameraSessionId = context.getCameraInfo().getSessionId();
        CameraInfo.CameraId mCameraId = context.getCameraInfo().getCameraId();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = context.getCaptureSessionInfo();
        CameraController controller = context.getController();

        controller.setCameraDeviceStatus(CameraDeviceHandler.CameraDeviceStatus.STATUS_OPENED);

        try {
            if (null != captureSessionInfo &&
                    null != captureSessionInfo.captureSession) {
                if (CamLog.DEBUG) {
                    CamLog.d("mCaptureSession.stopRepeating() in stopPreview");
                }
                captureSessionInfo.captureSession.stopRepeating();
                // The stopped session is not closed here; it is aborted and closed when the next
                // session is requested or the camera closes.
                captureSessionInfo.pastCaptureSession = captureSessionInfo.captureSession;
            }
        } catch (CameraAccessException | IllegalStateException e) {
            CamLog.e("StopPreviewTask: Close session failed: ", e);
        } finally {
            if (null != captureSessionInfo) {
                // The output configuration is nulled before being handed to the controller, so the
                // controller receives a null preview configuration while keeping all four readers.
                captureSessionInfo.captureSession = null;
                captureSessionInfo.outputConfiguration = null;

                context.clearCaptureRequestDumper();

                controller.setCaptureConfigAndImageReader(
                        captureSessionInfo.outputConfiguration,
                        captureSessionInfo.streamingImageReader,
                        captureSessionInfo.videoThumbnailImageReader,
                        captureSessionInfo.jpegCaptureImageReader,
                        captureSessionInfo.rawCaptureImageReader);
                // Clear the preview surface
                context.getSurfaceInfo().setPreviewSurface(cameraSessionId, null);
                controller.clearCaptureResultHolder();
            }
        }
        // Called whether or not session info existed or stopRepeating succeeded.
        context.getCameraControllerCallback().onPreviewStopped();

        EachCameraStatusPublisher eachCameraPublisher = new EachCameraStatusPublisher(applicationContext, mCameraId);
        eachCameraPublisher.put(new Bokeh(Bokeh.Value.OFF));
        eachCameraPublisher.put(new FaceIdentification(FaceIdentification.Value.OFF))
                .put(new FaceDetection(FaceDetection.Value.OFF));
        eachCameraPublisher.put(new SceneRecognition(SceneRecognition.Value.OFF));
        eachCameraPublisher.publish();

        CamLog.d("stopPreview Process [OUT]");
    }

    /**
     * Returns a 1x1 rectangle at (x, y) in the active array coordinates of the given camera. If
     * the point one pixel down-right is inside, the rectangle starts at (x, y); else if (x, y)
     * itself is inside, on the last column or row, the rectangle ends there; otherwise the array
     * centre is used. With an active array of (0, 0, 4000, 3000): (100, 100) gives (100, 100, 101,
     * 101), (3999, 2999) gives (3998, 2998, 3999, 2999), and (5000, 10) gives (2000, 1500, 2001,
     * 1501).
     */
    protected Rect get1x1RectOnActiveArrayCoordinate(CameraInfo.CameraId id, int x, int y) {
        Rect activeRect = PlatformCapability.getActiveArraySize(id);
        if (activeRect.contains(x + 1, y + 1)) {
            return new Rect(x, y, x + 1, y + 1);
        }
        if (activeRect.contains(x, y)) {
            return new Rect(x - 1, y - 1, x, y);
        }
        return new Rect(
                activeRect.centerX(), activeRect.centerY(),
                activeRect.centerX() + 1, activeRect.centerY() + 1
        );
    }

    /**
     * The value is written to the holder before the controller callback is told, so listeners only
     * ever see values already applied.
     */
    protected void sendNotifyCaptureRequestHolderUpdated(DeviceStateContext context, CaptureRequestHolder holder, CaptureRequest.Key key, Object value) {
        holder.set(key, value);
        context.getCameraControllerCallback().onUpdatedCaptureRequestHolder(key, value);
    }

    /**
     * Each entry goes through the single-key overload in the map's iteration order; an empty map
     * does nothing, and a key mapped to null passes null to both the holder and the callback.
     */
    protected void sendNotifyCaptureRequestHolderUpdated(DeviceStateContext context, CaptureRequestHolder holder, Map<CaptureRequest.Key, Object> applySetting) {
        Iterator<CaptureRequest.Key> iterator = applySetting.keySet().iterator();
        while (iterator.hasNext()) {
            CaptureRequest.Key key = iterator.next();
            Object value = applySetting.get(key);
            sendNotifyCaptureRequestHolderUpdated(context, holder, key, value);
        }
    }

    /**
     * Default for an event this state does not accept: it is reported through
     * outputLogOfInvalidState and nothing else changes. Most handlers below share this body, and
     * concrete states override the ones they handle.
     */
    @Override
    public void handleInitialize(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCameraOpen(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleFinalize(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCameraOpened(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCaptureSessionReady(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCaptureSessionConfigured(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCreateSession(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStartPreview(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStopPreview(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleRequestPrepareSnapshot(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleRequestAutoFocus(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCancelAutoFocus(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnPrepareSnapshotDone(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnAutoFocusRequested(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnAutoFocusDone(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnAutoFocusCanceled(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCapture(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCaptureBurst(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCancelBurst(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleFinishBurst(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCancelPrepareSnapshot(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handlePrepareSnapshotCanceled(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnPreCaptureDone(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnExposureDone(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    /**
     * Accepted in every state unless overridden: args[0] to args[2] must be the image List, the
     * SnapshotRequest and the callback Handler, forwarded unchanged to onCaptureDone; fewer
     * arguments or other types throw at runtime.
     */
    @Override
    public void handleOnTakePictureDone(DeviceStateContext context, Object... args) {
        final List imageList = (List) args[0];
        final SnapshotRequest request = (SnapshotRequest) args[1];
        final Handler callbackHandler = (Handler) args[2];
        context.getCameraControllerCallback().onCaptureDone(imageList, request, callbackHandler);
    }

    /**
     * Also accepted in every state; args[0] must be the SnapshotRequest whose shutter process
     * failed.
     */
    @Override
    public void handleOnShutterProcessFail(DeviceStateContext context, Object... args) {
        final SnapshotRequest request = (SnapshotRequest) args[0];
        context.getCameraControllerCallback().onShutterProcessFail(request);
    }

    @Override
    public void handleOnBurstCaptureDone(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnPrepareBurstDone(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleCaptureAfterObjectTracked(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleBurstCaptureAfterObjectTracked(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleChangeSelectedFace(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStartObjectTracking(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStopObjectTracking(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStartFaceDetection(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStopFaceDetection(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStartMonitorPoseRotation(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStopMonitorPoseRotation(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStartSceneRecognition(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    /**
     * Colour-shift notifications follow the same invalid-by-default rule as the other monitoring
     * events.
     */
    @Override
    public void handleOnAmberBlueColorChanged(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);

    }

    @Override
    public void handleOnGreenMagentaColorChanged(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

        @Override
    public void handleStopSceneRecognition(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStartAutoFlashMonitoring(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStopAutoFlashMonitoring(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStartFusionMonitoring(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStopFusionMonitoring(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStartBokehMonitoring(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStopBokehMonitoring(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnBokehEnable(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnBokehDisable(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleOnRequestPreviewFrameProvider(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    /**
     * Histogram enablement is stored on the context in any state; args[0] must be a Boolean.
     */
    @Override
    public void handleSetHistogramEnabled(DeviceStateContext context, Object... args) {
        final Boolean enable = (Boolean) args[0];
        context.setHistogramEnabled(enable);
    }

    @Override
    public void handleOnRequestHistogramPreviewFrame(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleRecordingReady(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    /**
     * Any state can move to the error state: args[0] is the message and args[1] the code, which is
     * unboxed to int, so a null code throws NullPointerException. No invalid-state report is made,
     * and the transition takes effect through getNextState.
     */
    @Override
    public void handleError(DeviceStateContext context, Object... args) {
        String errorMsg = (String) args[0];
        int mErrorCode = (int) args[1];
        setNextState(new DeviceStateError(errorMsg, mErrorCode));
    }

    @Override
    public void handleStartWbCustom(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    @Override
    public void handleStopWbCustom(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }

    /**
     * Lens changes, like custom white balance above, are reported as invalid unless a concrete
     * state overrides them.
     */
    @Override
    public void handleChangeLens(DeviceStateContext context, Object... args) {
        outputLogOfInvalidState(context);
    }
}
