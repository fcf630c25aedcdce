/*
 * Public methods and device reports are both posted to one handler thread, so session fields
 * change in order on a single thread, while a main-looper handler carries results out. A session
 * opens once the camera is wanted, settings are known, and a surface exists or opening without one
 * is allowed. Closing the session resets the state to CLOSED and drops per-session flags. The
 * State value decides which events act: touch and AF events need a running preview, captures need
 * PREVIEW or CAPTURE_READY, and burst cancel needs a running burst. Each capture is a CaptureJob
 * keyed by its SnapshotRequest; shutter, picture and failure reports look it up to play sounds,
 * deliver a thumbnail and queue saves. A pending-save count lets a mode switch hear when saving
 * has ended.
 */
package com.velnenor.photopro.controller;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.velnenor.photopro.CameraAccessor.AutoFocusCallback;
import com.velnenor.photopro.CameraAccessor.CaptureCallback;
import com.velnenor.photopro.CameraAccessor.ModeAndCameraSwitchCallback;
import com.velnenor.photopro.CameraAccessor.ObjectTrackingCallback;
import com.velnenor.photopro.CameraAccessor.PrepareCaptureCallback;
import com.velnenor.photopro.CameraAccessor.PreviewCallback;
import com.velnenor.photopro.CameraAccessor.RecordingCallback;
import com.velnenor.photopro.CameraAccessor.RequestCaptureParam;
import com.velnenor.photopro.CameraAccessor.SurfaceSwitchCallback;
import com.velnenor.photopro.CameraAccessor.WbCustomStateChangedCallback;
import com.velnenor.photopro.CameraStatusNotifierImpl;
import com.velnenor.photopro.configuration.parameters.AutoExposureLock;
import com.velnenor.photopro.configuration.parameters.Bokeh;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.FaultDetection;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.Iso;
import com.velnenor.photopro.configuration.parameters.Metering;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.ShutterSpeed;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.WhiteBalance;
import com.velnenor.photopro.device.CameraActionSound;
import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraDeviceHandler.CameraSessionId;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CameraParameterConverter;
import com.velnenor.photopro.device.CameraParameters;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.device.FaceDetectionResultChecker;
import com.velnenor.photopro.device.PlatformDependencyResolver;
import com.velnenor.photopro.device.PoseRotationResultChecker;
import com.velnenor.photopro.device.PreviewFrameProvider;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.faultdetection.DetectionType;
import com.velnenor.photopro.faultdetection.FaultDetector;
import com.velnenor.photopro.faultdetection.FaultDetectorImpl;
import com.velnenor.photopro.idd.event.IddErrorEvent;
import com.velnenor.photopro.idd.value.IddErrorReason;
import com.velnenor.photopro.idd.value.IddErrorType;
import com.velnenor.photopro.mediasaving.StoreDataResult;
import com.velnenor.photopro.mediasaving.location.GeotagManager;
import com.velnenor.photopro.qrdetection.QrDetectionController;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.sound.SoundPlayer;
import com.velnenor.photopro.storage.PhotoSavingRequest;
import com.velnenor.photopro.storage.RequestFactory;
import com.velnenor.photopro.storage.SavingTaskManager;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.systemmonitor.StorageStateMonitor;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.PositionConverter;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.feedback.ShutterFeedback;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The camera controller behind CameraAccessorImpl. Requests are handled one at a time, in order,
 * on the "StateMachine" thread, where they become commands of the CameraDeviceHandler and settings
 * of the session's capture requests. What the camera reports comes back to the same thread and
 * goes on to the UI thread as CameraAccessor callbacks and CameraStatusNotifierImpl notifications.
 * Captured pictures are handed to the SavingTaskManager.
 */
public class StateMachine {
    /**
     * Frame count put into every burst SnapshotRequest, as both its count and its total.
     */
    private static final int MAX_BURST_COUNT = 100;
    /**
     * 1/30 s in nanoseconds: the exposure used with a manual ISO before the camera has reported
     * any AE exposure.
     */
    private static final long DEFAULT_EXPOSURE_TIME_NS = 33_333_333L;
    /**
     * Sensitivity used with a manual shutter speed until AE reports one.
     */
    private static final int DEFAULT_SENSITIVITY = 100;
    /**
     * Target short side of decoded thumbnails; the decode sample size is the picture's short side
     * divided by this.
     */
    private static final int THUMBNAIL_SIZE = 96;
    /**
     * Every metering region, touched or derived, uses the platform's top weight.
     */
    private static final int METERING_WEIGHT = MeteringRectangle.METERING_WEIGHT_MAX;

    /**
     * Requests accepted by sendEvent. Each case in handleEvent reads its own positions of the args
     * array with casts, so a sender must pass them in that order and of those types.
     */
    public enum TransitterEvent {
        EVENT_ON_SURFACE_PREPARED,
        EVENT_REQUEST_STOP_PREVIEW,
        EVENT_REQUEST_SWITCH_MODE_AND_CAMERA,
        EVENT_SET_TOUCHED_POSITION,
        EVENT_CLEAR_FOCUS,
        EVENT_CHANGE_SELECTED_FACE,
        EVENT_DESELECT_OBJECT_POSITION,
        EVENT_START_AF_AFTER_OBJECT_TRACKED,
        EVENT_REQUEST_AF_LOCK,
        EVENT_REQUEST_AF_UNLOCK,
        EVENT_CAPTURE_READY,
        EVENT_CANCEL_PREPARE_CAPTURE,
        EVENT_CAPTURE,
        EVENT_CAPTURE_BURST,
        EVENT_CAPTURE_CANCEL,
        EVENT_START_RECORDING,
        EVENT_SET_SELECTED_OBJECT_POSITION,
        EVENT_START_MONITOR_POSEROTATION,
        EVENT_STOP_MONITOR_POSEROTATION,
        EVENT_START_WB_CUSTOM_TRIGGER,
        EVENT_STOP_WB_CUSTOM_TRIGGER,
        EVENT_REQUEST_HISTOGRAM_PREVIEW_FRAME,
        EVENT_PREPARE_SURFACE_SWITCH
    }

    /**
     * OPENING lasts until the device reports this session's preview, then PREVIEW. CAPTURE_READY
     * holds while a prepare runs, and CAPTURING or the burst states cover a shot.
     * PREPARE_CANCELING waits for the camera to confirm the release, which alone returns to
     * PREVIEW.
     */
    private enum State {
        CLOSED,
        OPENING,
        PREVIEW,
        CAPTURE_READY,
        CAPTURING,
        BURST_CAPTURING,
        BURST_STOPPING,
        PREPARE_CANCELING
    }

    private final Context mContext;
    private final CameraStatusNotifierImpl mNotifier;
    private final GeotagManager mGeotagManager;
    private final SoundPlayer mSoundPlayer;
    private final SavingTaskManager mSavingTaskManager;
    private final CameraDeviceHandler mDeviceHandler;
    private final Handler mHandler;
    /**
     * Every callback and notification leaves through ui(), which posts here.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Enabled while a session is open; it feeds mDeviceOrientation for picture orientation.
     */
    private final OrientationEventListener mOrientationListener;
    /**
     * Written by the orientation callback and read on the StateMachine thread, hence volatile; it
     * is always 0, 90, 180 or 270.
     */
    private volatile int mDeviceOrientation = 0;

    // Everything below is used on the StateMachine thread only.
    private State mState = State.CLOSED;
    /**
     * Null until the first switch or setting change. updateSession does nothing until then.
     */
    private CameraSettingsHolder mSettings;
    private CameraParameters mParameters;
    /**
     * Null means no session. Reports that carry another id are ignored where the handlers compare
     * ids.
     */
    private CameraSessionId mSessionId;
    /**
     * Set by a mode and camera switch, cleared by closeCamera and release. Surface arrivals and
     * setting changes reopen the camera only while it is set.
     */
    private boolean mIsCameraWanted;
    /**
     * The surface the UI last offered, with its size below.
     */
    private Surface mSurface;
    private Size mSurfaceSize;
    /**
     * The surface the open session was given. When this and mSurface differ in object or size,
     * updateSession rebuilds the session.
     */
    private Surface mSentSurface;
    private Size mSentSurfaceSize;
    /**
     * Told of the preview of the session a switch opened, then dropped, so later sessions do not
     * report to it.
     */
    private ModeAndCameraSwitchCallback mSwitchCallback;
    /**
     * Answered once the pending save count returns to zero.
     */
    private ModeAndCameraSwitchCallback mSavingWaitCallback;
    private PreviewCallback mPreviewCallback;
    private AutoFocusCallback mAutoFocusCallback;
    /**
     * True from an AF request until a cancel or close. setTouchedPosition reads it to decide
     * whether to cancel before focusing again.
     */
    private boolean mIsAfLocked;
    /**
     * Receives focus reports while a prepare runs (CAPTURE_READY), in place of mAutoFocusCallback.
     */
    private AutoFocusCallback mPrepareAfCallback;
    private PrepareCaptureCallback mPrepareCaptureCallback;
    /**
     * Job of the latest capture. The finishing reports and the prepare-cancel report go to it, and
     * it is cleared on close and once the prepare is released.
     */
    private CaptureJob mCurrentCapture;
    /**
     * Keyed by the SnapshotRequest object the device hands back in its reports, so lookups depend
     * on that same instance being returned.
     */
    private final Map<SnapshotRequest, CaptureJob> mCaptureJobs = new HashMap<>();
    /**
     * Saves handed to SavingTaskManager and not yet reported back.
     */
    private int mPendingSaveCount;
    private boolean mIsFaceDetectionRequested;
    private boolean mIsPoseRotationRequested;
    private boolean mIsHistogramRequested;
    private WbCustomStateChangedCallback mWbCustomCallback;
    private boolean mIsShutterSoundEnabled = true;
    private boolean mIsTorchOn;
    /**
     * The last AE exposure and sensitivity reported while AE ran. When only one of ISO and shutter
     * speed is manual, the other uses these.
     */
    private long mLatestExposureTime = DEFAULT_EXPOSURE_TIME_NS;
    private int mLatestSensitivity = DEFAULT_SENSITIVITY;
    /**
     * Set in commitSettings. While it is true, reported exposure values are not kept.
     */
    private boolean mIsAeOff;
    /**
     * Set when a touch arrives while AF is locked, so the cancel report starts a new AF instead of
     * telling the callback.
     */
    private boolean mIsAfRestartPending;
    private RecordingCallback mRecordingCallback;
    private RecordingProfile mRecordingProfile;
    private volatile QrDetectionController mQrDetectionController;
    private StorageStateMonitor mStorageStateMonitor;
    private FaultDetectorImpl mFaultDetector;
    private volatile FaultDetector.FaultPhotoDetectionListener mFaultDetectionListener;
    /**
     * Read only when the detector is created.
     */
    private boolean mIsOneShot;
    /**
     * Tracks whether startDetection is in effect, so start and stop are sent only on a change.
     */
    private boolean mIsFaultDetectionStarted;

    public StateMachine(Context context, Storage storage, CameraStatusNotifierImpl notifier,
            GeotagManager geotagManager, SoundPlayer soundPlayer) {
        // The application context, so the held context is not tied to an activity.
        mContext = context.getApplicationContext();
        mNotifier = notifier;
        mGeotagManager = geotagManager;
        mSoundPlayer = soundPlayer;
        mSavingTaskManager = new SavingTaskManager(mContext, storage);
        mDeviceHandler = new CameraDeviceHandler(mContext, new DeviceListener());
        // One looper thread orders all state changes; it runs until release quits it.
        HandlerThread thread = new HandlerThread("StateMachine");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mOrientationListener = new OrientationEventListener(mContext) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    // Rounds to the nearest quarter turn: 44 gives 89/90*90 = 0, 46 gives 90, and
                    // 350 gives 360 % 360 = 0.
                    mDeviceOrientation = (orientation + 45) / 90 * 90 % 360;
                }
            }
        };
    }

    /**
     * Args are passed on unchanged; handleEvent casts them per event.
     */
    public void sendEvent(final TransitterEvent event, final Object... args) {
        mHandler.post(() -> handleEvent(event, args));
    }

    public void applyChangedSetting(final List<String> forceApplyKeys,
            final CameraSettingsHolder settings, final PreviewCallback callback) {
        mHandler.post(() -> {
            CameraSettingsHolder old = mSettings;
            mSettings = settings;
            // needsNewSession compares camera, mode, resolution, aspect, video size, HDR, slow
            // motion and photo format. First settings (old is null) or no open session also take
            // this path.
            if (mSessionId == null || needsNewSession(old, settings)) {
                // The new sizes or camera need a new session; the callback waits for its preview.
                closeSession();
                // Only a wanted camera reopens; otherwise the callback gets no call here.
                if (mIsCameraWanted) {
                    mPreviewCallback = callback;
                    updateSession(true);
                }
                return;
            }
            // Flash mode belongs to CameraParameters, so a flash change is sent as new parameters
            // before the request settings. Other differences need only commitSettings.
            if (!settings.getFlash().getValue().equals(mParameters.getFlashMode())) {
                mParameters = createParameters(settings);
                mDeviceHandler.setParameters(mSessionId, mParameters);
            }
            commitSettings();
            updateFaultDetection();
            updateBokehMonitoring();
            if (callback != null) {
                // The preview never stopped, so the callback is answered at once.
                ui(callback::onPreviewStarted);
            }
        });
    }

    /**
     * @param isShutterSoundEnabled whether the shutter click is played
     * @param isFocusSoundEnabled whether the focus lock sound is played
     */
    public void setShutterSoundSetting(final boolean isShutterSoundEnabled,
            final boolean isFocusSoundEnabled) {
        mHandler.post(() -> {
            mIsShutterSoundEnabled = isShutterSoundEnabled;
            mDeviceHandler.setFocusSoundEnabled(isFocusSoundEnabled);
        });
    }

    /**
     * QR codes are looked for in the photo preview frames; the storage is checked after each save.
     */
    public void setQrDetectionAndStorageMonitor(QrDetectionController qrDetectionController,
            final StorageStateMonitor storageStateMonitor) {
        // The QR controller field is volatile and read off this thread in onPreviewStopped, so it
        // is set at once. The storage monitor is used only on this thread, so its assignment is
        // posted.
        mQrDetectionController = qrDetectionController;
        mHandler.post(() -> mStorageStateMonitor = storageStateMonitor);
    }

    /**
     * Fault photo detection runs while the preview runs and on each picture, where the device has
     * it and the mode and setting ask for it; its results go to the listener.
     */
    public void setFaultDetectionListener(final FaultDetector.FaultPhotoDetectionListener listener,
            final boolean isOneShot) {
        mHandler.post(() -> {
            // Also read off this thread in onIlluminanceReceived, hence the volatile field.
            mFaultDetectionListener = listener;
            mIsOneShot = isOneShot;
            // A detector that already exists gets the new listener; one created later receives it
            // in updateFaultDetection.
            if (mFaultDetector != null) {
                mFaultDetector.setDetectionListener(listener);
            }
        });
    }

    public void registerRecordingCallback(final RecordingCallback callback) {
        mHandler.post(() -> mRecordingCallback = callback);
    }

    public void setRecordingProfile(final RecordingProfile profile) {
        mHandler.post(() -> mRecordingProfile = profile);
    }

    public void startFaceDetection() {
        mHandler.post(() -> {
            mIsFaceDetectionRequested = true;
            // Before the preview runs, only the wish is kept; onPreviewStarted starts detection
            // then.
            if (isPreviewing()) {
                // Puts the new face detect mode into the requests before detection starts.
                commitSettings();
                mDeviceHandler.startFaceDetection(mSessionId);
            }
        });
    }

    public void stopFaceDetection() {
        mHandler.post(() -> {
            mIsFaceDetectionRequested = false;
            if (isPreviewing()) {
                commitSettings();
                mDeviceHandler.stopFaceDetection(mSessionId);
            }
        });
    }

    public void setTorchAndCommit(final boolean isOn) {
        mHandler.post(() -> {
            // In commitSettings the torch overrides the flash mode.
            mIsTorchOn = isOn;
            commitSettings();
        });
    }

    public void closeCamera() {
        mHandler.post(() -> {
            // Cleared so that a later surface or setting change does not reopen the camera.
            mIsCameraWanted = false;
            closeSession();
        });
    }

    public void release() {
        mHandler.post(() -> {
            mIsCameraWanted = false;
            closeSession();
            // The detector outlives sessions and is released only here.
            if (mFaultDetector != null) {
                mFaultDetector.release();
            }
            // quitSafely still runs the messages already due; later posts are not run.
            mHandler.getLooper().quitSafely();
        });
    }

    private void handleEvent(TransitterEvent event, Object[] args) {
        CamLog.d("handleEvent " + event + " in " + mState);
        switch (event) {
            case EVENT_ON_SURFACE_PREPARED:
                // args: the Surface, then its Size.
                mSurface = (Surface) args[0];
                mSurfaceSize = (Size) args[1];
                // With a surface present, this opens a wanted camera, hands the surface to a
                // session waiting for one, or rebuilds a session that was drawing elsewhere.
                updateSession(false);
                break;
            case EVENT_REQUEST_STOP_PREVIEW:
                // The surface is gone, so is the preview of the session that draws into it.
                if (mSurface != null && mSurface == mSentSurface) {
                    // Only the session given this very surface is closed; a session still waiting
                    // for a surface stays open.
                    closeSession();
                }
                // The wanted flag stays set, so the next prepared surface reopens the camera.
                mSurface = null;
                break;
            case EVENT_REQUEST_SWITCH_MODE_AND_CAMERA:
                switchModeAndCamera((CameraSettingsHolder) args[0],
                        (ModeAndCameraSwitchCallback) args[1]);
                break;
            // args 0 to 3 are the finder rect, the AF flag, the touch-AE flag and the metering;
            // the callback is at index 5.
            case EVENT_SET_TOUCHED_POSITION:
                // The touched area comes on the finder, the camera takes it on the sensor.
                setTouchedPosition(PositionConverter.getInstance().convertFromViewToActiveArray(
                        (Rect) args[0]), (Boolean) args[1], (Boolean) args[2],
                        (Metering) args[3], (AutoFocusCallback) args[5]);
                break;
            case EVENT_CLEAR_FOCUS:
                clearFocus();
                break;
            case EVENT_CHANGE_SELECTED_FACE:
                if (isPreviewing()) {
                    Point point = (Point) args[0];
                    // The point's coordinates are passed on without conversion.
                    mDeviceHandler.changeSelectedFace(mSessionId, point.x, point.y);
                }
                break;
            case EVENT_DESELECT_OBJECT_POSITION:
                if (isPreviewing()) {
                    mDeviceHandler.stopObjectTracking(mSessionId);
                }
                break;
            case EVENT_START_AF_AFTER_OBJECT_TRACKED:
                // The tracked rect at args[1] is used as given, with AF on, no touch AE and the
                // metering from the settings.
                setTouchedPosition((Rect) args[1], true, false, mSettings.getMetering(),
                        (AutoFocusCallback) args[2]);
                break;
            case EVENT_REQUEST_AF_LOCK:
                if (isPreviewing()) {
                    mAutoFocusCallback = (AutoFocusCallback) args[0];
                    // Marked locked when requested, so an unlock or a touch can cancel before the
                    // AF report arrives.
                    mIsAfLocked = true;
                    mDeviceHandler.requestAutoFocus(mSessionId);
                }
                break;
            case EVENT_REQUEST_AF_UNLOCK:
                // An unlock with no lock held sends nothing.
                if (mIsAfLocked && isPreviewing()) {
                    mIsAfLocked = false;
                    mDeviceHandler.cancelAutoFocus(mSessionId);
                }
                break;
            case EVENT_CAPTURE_READY:
                // Only from PREVIEW; a second prepare, or one during a capture, is dropped.
                if (mState == State.PREVIEW) {
                    mPrepareAfCallback = (AutoFocusCallback) args[0];
                    mPrepareCaptureCallback = (PrepareCaptureCallback) args[1];
                    mState = State.CAPTURE_READY;
                    // From here, focus progress goes to mPrepareAfCallback (see
                    // onFocusAreaUpdated).
                    mDeviceHandler.requestPrepareSnapshot(mSessionId);
                }
                break;
            case EVENT_CANCEL_PREPARE_CAPTURE:
                if (mState == State.CAPTURE_READY) {
                    // args[0] says whether AF stays locked after the cancel.
                    cancelPrepareCapture((Boolean) args[0]);
                }
                break;
            case EVENT_CAPTURE:
                capture((RequestCaptureParam) args[0], (CaptureCallback) args[1], false);
                break;
            case EVENT_CAPTURE_BURST:
                capture((RequestCaptureParam) args[0], (CaptureCallback) args[1], true);
                break;
            case EVENT_CAPTURE_CANCEL:
                if (mState == State.CAPTURE_READY && mPrepareCaptureCallback != null) {
                    // The UI decides whether AF stays locked and calls cancelPrepareCapture.
                    PrepareCaptureCallback callback = mPrepareCaptureCallback;
                    ui(callback::onCancelPrepareSnapshot);
                } else if (mState == State.BURST_CAPTURING) {
                    // The camera stops a burst once its first frame is taken; until then the
                    // cancel waits for that frame.
                    mState = State.BURST_STOPPING;
                    if (mCurrentCapture.isFrameTaken) {
                        mDeviceHandler.cancelBurst(mSessionId);
                    }
                }
                break;
            case EVENT_START_RECORDING:
                // The device layer records no video.
                if (mRecordingCallback != null) {
                    ui(mRecordingCallback::onStartRecordingFailed);
                }
                break;
            case EVENT_SET_SELECTED_OBJECT_POSITION:
                // args[0] is a finder rect and args[2] the callback.
                startObjectTracking((Rect) args[0], (ObjectTrackingCallback) args[2]);
                break;
            case EVENT_START_MONITOR_POSEROTATION:
            case EVENT_STOP_MONITOR_POSEROTATION:
                // One case serves both events: the flag follows the event, is sent only while
                // previewing, and onPreviewStarted replays it.
                mIsPoseRotationRequested = event == TransitterEvent.EVENT_START_MONITOR_POSEROTATION;
                if (isPreviewing()) {
                    if (mIsPoseRotationRequested) {
                        mDeviceHandler.startPoseRotation(mSessionId);
                    } else {
                        mDeviceHandler.stopPoseRotation(mSessionId);
                    }
                }
                break;
            case EVENT_START_WB_CUSTOM_TRIGGER:
                if (isPreviewing()) {
                    // Stored only while previewing, so status reports reach no callback otherwise.
                    mWbCustomCallback = (WbCustomStateChangedCallback) args[0];
                    mDeviceHandler.startWbCustom(mSessionId);
                }
                break;
            case EVENT_STOP_WB_CUSTOM_TRIGGER:
                if (mWbCustomCallback != null && isPreviewing()) {
                    mWbCustomCallback = null;
                    mDeviceHandler.stopWbCustom(mSessionId);
                }
                break;
            case EVENT_REQUEST_HISTOGRAM_PREVIEW_FRAME:
                // Kept even without a preview, so that onPreviewStarted turns the histogram on.
                mIsHistogramRequested = (Boolean) args[0];
                if (isPreviewing()) {
                    mDeviceHandler.setHistogramEnabled(mSessionId, mIsHistogramRequested);
                }
                break;
            case EVENT_PREPARE_SURFACE_SWITCH:
                // The session of the old surface ends; the new settings open the next one.
                closeSession();
                final SurfaceSwitchCallback callback = (SurfaceSwitchCallback) args[0];
                // Posted right after closeSession returns.
                ui(callback::onPrepared);
                break;
            default:
                break;
        }
    }

    private void switchModeAndCamera(CameraSettingsHolder settings,
            final ModeAndCameraSwitchCallback callback) {
        DevicePolicyManager policy = mContext.getSystemService(DevicePolicyManager.class);
        // Passing null asks about all admins; a disabled camera stops the switch before any state
        // changes.
        if (policy != null && policy.getCameraDisabled(null)) {
            ui(callback::onDenied);
            return;
        }
        // Callbacks go out in this order: accepted, remain-saving if saves are pending, preview
        // stopped if a session was open, then new settings applied. Preview started and ready
        // follow later from onPreviewStarted.
        ui(callback::onAccepted);
        // onStored answers this callback once the count is back to zero.
        if (mPendingSaveCount > 0) {
            mSavingWaitCallback = callback;
            ui(callback::onRemainSavingMediaFound);
        }
        if (mSessionId != null) {
            // The UI hides the old surface and prepares one for the new settings.
            closeSession();
            // Forgetting the old surface means the reopened session gets only the surface the UI
            // prepares next.
            mSurface = null;
            ui(callback::onPreviewStopped);
        }
        mSettings = settings;
        mSwitchCallback = callback;
        mIsCameraWanted = true;
        // true: the camera opens now, and the surface joins when EVENT_ON_SURFACE_PREPARED
        // arrives.
        updateSession(true);
        ui(callback::onNewSettingsApplied);
    }

    /**
     * Opens the camera when it is wanted and has none (without a surface only if allowed: the
     * surface then follows), gives the session the preview surface, and starts a new session when
     * the surface has changed under the running one.
     */
    private void updateSession(boolean canOpenWithoutSurface) {
        if (!mIsCameraWanted || mSettings == null) {
            return;
        }
        // The same Surface object with a new size also rebuilds the session, as does a surface
        // that is now null.
        if (mSentSurface != null && (mSentSurface != mSurface || !mSentSurfaceSize.equals(mSurfaceSize))) {
            closeSession();
        }
        // Without a surface, a session opens only when the caller allows it.
        if (mSessionId == null && (mSurface != null || canOpenWithoutSurface)) {
            openSession();
        }
        // A session is given a surface once; mSentSurface records it for the check above.
        if (mSessionId != null && mSentSurface == null && mSurface != null) {
            mSentSurface = mSurface;
            mSentSurfaceSize = mSurfaceSize;
            mDeviceHandler.setPreviewSurface(mSessionId, mSurface);
        }
    }

    private void openSession() {
        mParameters = createParameters(mSettings);
        boolean isVideo = mSettings.getCapturingMode().isVideo();
        // QR detection is asked for only in I_AUTO with a controller set; the second flag is HDR
        // on.
        CameraController.PreviewSessionRequest request = new CameraController.PreviewSessionRequest(
                mQrDetectionController != null
                        && mSettings.getCapturingMode() == CapturingMode.I_AUTO,
                mSettings.getVideoHdr() == VideoHdr.HDR_ON);
        // The recording profile is passed only for video modes, otherwise null.
        mSessionId = mDeviceHandler.openCamera(mSettings.getCameraId(), mParameters, request,
                isVideo ? mRecordingProfile : null);
        // isPreviewing stays false until onPreviewStarted reports this session.
        mState = State.OPENING;
        mOrientationListener.enable();
        // Fills the request holder before the preview starts; no startPreview is sent here,
        // because the state is OPENING.
        commitSettings();
    }

    private void closeSession() {
        if (mSessionId == null) {
            return;
        }
        mDeviceHandler.closeCamera(mSessionId);
        // Detection stops with the session; updateFaultDetection starts it again at the next
        // preview.
        if (mIsFaultDetectionStarted) {
            mIsFaultDetectionStarted = false;
            mFaultDetector.stopDetection();
        }
        // Per-session state is reset so that the next session starts from nothing sent and nothing
        // locked.
        mSessionId = null;
        mSentSurface = null;
        mSentSurfaceSize = null;
        mState = State.CLOSED;
        mIsAfLocked = false;
        mWbCustomCallback = null;
        mCurrentCapture = null;
        mOrientationListener.disable();
    }

    private CameraParameters createParameters(CameraSettingsHolder settings) {
        CameraInfo.CameraId cameraId = settings.getCameraId();
        boolean isVideo = settings.getCapturingMode().isVideo();
        Rect pictureSize = settings.getResolution().getPictureRect();
        Rect previewSize = settings.getPreviewSize();
        // Without a preview size in the settings, the resolver picks one for the video size in
        // video modes, or for the picture size otherwise.
        if (previewSize == null) {
            previewSize = PlatformDependencyResolver.getOptimalPreviewSize(cameraId,
                    isVideo ? settings.getVideoSize().getVideoRect() : pictureSize, isVideo,
                    settings.getVideoHdr());
        }
        // The surface size also depends on whether HDR is on.
        Size surfaceSize = PlatformDependencyResolver.getSurfaceSize(previewSize,
                settings.getVideoHdr() == VideoHdr.HDR_ON);
        return new CameraParameters(cameraId, pictureSize, previewSize, surfaceSize,
                settings.getVideoSize(), settings.getVideoHdr(), settings.getVideoStabilizer(),
                settings.getSlowMotion(), settings.getFlash().getValue(),
                settings.getBokeh() == Bokeh.ON ? "on" : "off");
    }

    private static boolean needsNewSession(CameraSettingsHolder old, CameraSettingsHolder next) {
        // Compares by identity; old is null only for the first settings.
        return old == null || old.getCameraId() != next.getCameraId()
                || old.getCapturingMode() != next.getCapturingMode()
                || old.getResolution() != next.getResolution()
                || old.getAspectRatio() != next.getAspectRatio()
                || old.getVideoSize() != next.getVideoSize()
                || old.getVideoHdr() != next.getVideoHdr()
                || old.getSlowMotion() != next.getSlowMotion()
                || old.getPhotoFormat() != next.getPhotoFormat();
    }

    /**
     * Puts the settings that live in the capture requests (exposure, sensitivity, zoom, white
     * balance, focus, torch) into the session's request holder; they apply from the next request,
     * and a running preview is re-issued with them.
     */
    private void commitSettings() {
        if (mSessionId == null) {
            return;
        }
        CaptureRequestHolder holder = mDeviceHandler.getCaptureRequestHolder(mSessionId);
        // Without a holder yet, nothing is set and no preview is re-issued.
        if (holder == null) {
            return;
        }
        CameraSettingsHolder settings = mSettings;
        CameraInfo.CameraId cameraId = settings.getCameraId();
        String flashMode = mParameters.getFlashMode();

        Iso iso = settings.getIso();
        // An ISO value of 0 or below counts as automatic.
        boolean isManualIso = iso != null && iso.getIsoValue() > 0;
        ShutterSpeed shutterSpeed = settings.getShutterSpeed();
        boolean isManualShutterSpeed = shutterSpeed != null && shutterSpeed != ShutterSpeed.AUTO;
        // For example, ISO 400 with an automatic shutter turns AE off and sends sensitivity 400
        // with AE's last exposure, or 1/30 s before any report.
        mIsAeOff = isManualIso || isManualShutterSpeed;
        if (mIsAeOff) {
            // The one of the two that is automatic keeps what the camera's AE last chose for it.
            holder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            holder.set(CaptureRequest.SENSOR_SENSITIVITY,
                    isManualIso ? iso.getIsoValue() : mLatestSensitivity);
            holder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, isManualShutterSpeed
                    ? shutterSpeed.getExposureTime() : mLatestExposureTime);
        } else {
            // With AE on, the AE mode is derived from the flash mode.
            holder.set(CaptureRequest.CONTROL_AE_MODE, CameraParameterConverter.toAeMode(flashMode));
        }
        if (settings.getEv() != null) {
            holder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    settings.getEv().getIntValue(cameraId));
        }
        holder.set(CaptureRequest.CONTROL_AE_LOCK,
                settings.getAutoExposureLock() == AutoExposureLock.ON);
        // The torch wins over the flash setting.
        holder.set(CaptureRequest.FLASH_MODE, mIsTorchOn ? CaptureRequest.FLASH_MODE_TORCH
                : CameraParameterConverter.toFlashMode(flashMode));
        WhiteBalance whiteBalance = settings.getWhiteBalance();
        if (whiteBalance != null) {
            // A custom white balance is the ratio the camera measured for it, not auto.
            boolean isCustom = WhiteBalance.isWhiteBalanceCustom(whiteBalance)
                    && settings.getWbExtensionData() != null;
            // A custom slot without WbExtensionData falls to toAwbMode, which maps the custom
            // strings to AUTO.
            holder.set(CaptureRequest.CONTROL_AWB_MODE, isCustom
                    ? CaptureRequest.CONTROL_AWB_MODE_OFF : toAwbMode(whiteBalance));
            // The ratio key is set to null for non-custom values, so an earlier custom ratio is
            // not sent again.
            holder.set(SomcCaptureRequestKeys.CONTROL_WB_CUSTOM_RATIO, isCustom ? settings
                    .getWbExtensionData().getCustomRatio(whiteBalance.getValue()) : null);
        }
        holder.set(SomcCaptureRequestKeys.CONTROL_AWB_COLOR_COMPENSATION_AB_GM, settings.getAbGm());
        if (PlatformCapability.isAwbPrioritySupported(cameraId) && settings.getAwbPriority() != null) {
            // The enum's ordinal is the value sent, so its order matters.
            holder.set(SomcCaptureRequestKeys.CONTROL_AWB_PRIORITY,
                    settings.getAwbPriority().ordinal());
        }
        if (PlatformCapability.isBokehSupported(cameraId)) {
            holder.set(SomcCaptureRequestKeys.LOGICAL_MULTI_CAMERA_BOKEH_MODE,
                    settings.getBokeh() == Bokeh.ON ? 1 : 0);
        }
        // A maximum of 0 or below means the camera has no soft skin. Front and back cameras have
        // separate settings, and an unset one sends 0.
        int softSkinMax = PlatformCapability.getSoftSkinMaxLevel(cameraId);
        if (softSkinMax > 0) {
            holder.set(SomcCaptureRequestKeys.CONTROL_SOFT_SKIN_LEVEL, cameraId.isFront()
                    ? (settings.getFrontSoftSkin() == null ? 0
                            : settings.getFrontSoftSkin().getLevel(softSkinMax))
                    : (settings.getBackSoftSkin() == null ? 0
                            : settings.getBackSoftSkin().getLevel(softSkinMax)));
        }
        Rect activeArray = PlatformCapability.getActiveArraySize(cameraId);
        float zoom = settings.getZoomRatio();
        // For example, a 4000x3000 array at (0,0) with zoom 2.0 gives a 2000x1500 crop at (1000,
        // 750, 3000, 2250). A zoom below 1 or no array leaves the previous crop in the holder.
        if (activeArray != null && zoom >= 1.0f) {
            int width = Math.round(activeArray.width() / zoom);
            int height = Math.round(activeArray.height() / zoom);
            int left = activeArray.left + (activeArray.width() - width) / 2;
            int top = activeArray.top + (activeArray.height() - height) / 2;
            holder.set(CaptureRequest.SCALER_CROP_REGION,
                    new Rect(left, top, left + width, top + height));
        }
        // AE regions are derived from the crop just set, or the one already held, so the metering
        // area follows the zoom.
        holder.set(CaptureRequest.CONTROL_AE_REGIONS, toAeRegions(settings.getMetering(),
                holder.get(CaptureRequest.SCALER_CROP_REGION)));
        FocusMode focusMode = settings.getFocusMode();
        // Manual focus: AF off, with the lens distance taken from the settings.
        if (focusMode != null && !focusMode.isAf()) {
            holder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            holder.set(CaptureRequest.LENS_FOCUS_DISTANCE, settings.getFocusDistance());
        } else if (focusMode != null) {
            holder.set(CaptureRequest.CONTROL_AF_MODE, settings.getCapturingMode().isVideo()
                    ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                    : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The device's AF drive mode key is filled from the focus mode's value.
            holder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AF_DRIVE_MODE,
                    CameraParameterConverter.toAfDriveMode(focusMode.getValue()));
        }
        // Full face detection also finds the eyes.
        holder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, !mIsFaceDetectionRequested
                ? CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF
                : PlatformCapability.isEyeDetectionSupported(cameraId)
                ? CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL
                : CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
        // The holder is read, changed and written back as a whole.
        mDeviceHandler.updateCaptureRequestHolder(mSessionId, holder);
        // Only a running preview is re-issued; during OPENING or a capture the values wait in the
        // holder.
        if (mState == State.PREVIEW || mState == State.CAPTURE_READY) {
            mDeviceHandler.startPreview(mSessionId);
        }
    }

    /**
     * Detection is wanted where the device has it and the mode offers the setting's value, other
     * than OFF. The detector is made when first wanted, and started or stopped with the wish
     * while the camera previews.
     */
    private void updateFaultDetection() {
        FaultDetection setting = mSettings.getFaultDetection();
        // isPreviewing makes this false before the first preview report, which calls this method
        // again.
        boolean isWanted = mFaultDetectionListener != null && isPreviewing()
                && PlatformCapability.isFaultPhotoDetectionSupported()
                && setting != null && setting != FaultDetection.OFF
                && Arrays.asList(FaultDetection.getOptions(mSettings.getCapturingMode()))
                        .contains(setting);
        if (isWanted && mFaultDetector == null) {
            mFaultDetector = new FaultDetectorImpl(mDeviceHandler, mIsOneShot);
            mFaultDetector.setDetectionListener(mFaultDetectionListener);
        }
        // Until detection has been wanted once there is no detector, and nothing more is done.
        if (mFaultDetector == null) {
            return;
        }
        CameraInfo info = mSettings.getCameraId().getCameraInfo();
        // A camera without info counts as sensor orientation 0.
        mFaultDetector.setCameraSensorOrientation(info == null ? 0 : info.orientation);
        // The detector hears of the setting, mode and camera even while detection is not wanted.
        mFaultDetector.changeDetectableIfNeeded(setting == null ? FaultDetection.OFF : setting);
        mFaultDetector.changeDetectableIfNeeded(mSettings.getCapturingMode(), mSettings.getCameraId());
        // Start and stop go out only when the wish changes.
        if (isWanted != mIsFaultDetectionStarted) {
            mIsFaultDetectionStarted = isWanted;
            if (isWanted) {
                mFaultDetector.startDetection();
            } else {
                mFaultDetector.stopDetection();
            }
        }
    }

    /**
     * The bokeh status is followed while bokeh is on.
     */
    private void updateBokehMonitoring() {
        if (isPreviewing() && PlatformCapability.isBokehSupported(mSettings.getCameraId())) {
            mDeviceHandler.setBokehMonitoring(mSessionId, mSettings.getBokeh() == Bokeh.ON);
        }
    }

    private static int toAwbMode(WhiteBalance whiteBalance) {
        // Switches on the value string, so the custom slots and "auto" fall to AUTO.
        switch (whiteBalance.getValue()) {
            case "daylight":
                return CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;
            case "shade":
                return CaptureRequest.CONTROL_AWB_MODE_SHADE;
            case "cloudy-daylight":
                return CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
            case "incandescent":
                return CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
            case "fluorescent":
                return CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;
            default:
                return CaptureRequest.CONTROL_AWB_MODE_AUTO;
        }
    }

    /**
     * Centre-weighted and spot metering meter the middle half and the middle tenth of the
     * picture; multi metering has no region, the camera meters the whole picture.
     */
    private static MeteringRectangle[] toAeRegions(Metering metering, Rect crop) {
        // Returning null leaves AE regions unset.
        int divisor = metering == Metering.CENTER ? 4 : metering == Metering.SPOT ? 20 : 0;
        if (divisor == 0 || crop == null) {
            return null;
        }
        // For example, a 4000x3000 crop centred at (2000,1500): CENTER gives half sizes 1000 and
        // 750, i.e. 1000..3000 by 750..2250. SPOT gives 200 and 150, a 400x300 box.
        int halfWidth = crop.width() / divisor;
        int halfHeight = crop.height() / divisor;
        return new MeteringRectangle[] {new MeteringRectangle(new Rect(
                crop.centerX() - halfWidth, crop.centerY() - halfHeight,
                crop.centerX() + halfWidth, crop.centerY() + halfHeight), METERING_WEIGHT)};
    }

    private boolean isPreviewing() {
        // True from the preview report until close, including during captures and prepare cancels.
        return mSessionId != null && mState != State.CLOSED && mState != State.OPENING;
    }

    /**
     * Focuses (and with touchAe also meters, else meters as the metering says) on the given area
     * of the sensor. A locked AF is released first and focuses again once it is.
     */
    private void setTouchedPosition(Rect area, boolean doAutoFocus, boolean touchAe,
            Metering metering, AutoFocusCallback callback) {
        // Only plain PREVIEW; touches during a prepare or a capture are dropped.
        if (mState != State.PREVIEW || area == null) {
            return;
        }
        CaptureRequestHolder holder = mDeviceHandler.getCaptureRequestHolder(mSessionId);
        // One region over the touched area, used for AF and, with touchAe, for AE too.
        MeteringRectangle[] regions = {new MeteringRectangle(area, METERING_WEIGHT)};
        holder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        holder.set(CaptureRequest.CONTROL_AE_REGIONS, touchAe ? regions
                : toAeRegions(metering, holder.get(CaptureRequest.SCALER_CROP_REGION)));
        mDeviceHandler.updateCaptureRequestHolder(mSessionId, holder);
        if (doAutoFocus) {
            mAutoFocusCallback = callback;
            // mIsAfLocked stays true through the cancel, and onAutoFocusCanceled checks it before
            // restarting.
            mIsAfRestartPending = mIsAfLocked;
            if (mIsAfLocked) {
                mDeviceHandler.cancelAutoFocus(mSessionId);
            } else {
                mIsAfLocked = true;
                mDeviceHandler.requestAutoFocus(mSessionId);
            }
        }
    }

    private void clearFocus() {
        if (mSessionId == null) {
            return;
        }
        CaptureRequestHolder holder = mDeviceHandler.getCaptureRequestHolder(mSessionId);
        // Null AF regions leave the focus area to the camera, and AE goes back to the metering
        // setting.
        holder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
        holder.set(CaptureRequest.CONTROL_AE_REGIONS, toAeRegions(mSettings.getMetering(),
                holder.get(CaptureRequest.SCALER_CROP_REGION)));
        mDeviceHandler.updateCaptureRequestHolder(mSessionId, holder);
        // A held lock is cancelled only in PREVIEW; in other states the flag stays as it is.
        if (mIsAfLocked && mState == State.PREVIEW) {
            mIsAfLocked = false;
            mDeviceHandler.cancelAutoFocus(mSessionId);
        }
    }

    /**
     * The touched rect of the finder is found on the sensor, and the tracked object's place on the
     * sensor is shown on the finder.
     */
    private void startObjectTracking(Rect rect, final ObjectTrackingCallback callback) {
        if (!isPreviewing() || rect == null) {
            return;
        }
        Rect area = PositionConverter.getInstance().convertFromViewToActiveArray(rect);
        // The tracker is given only the centre point. A lost object is reported as an empty Rect
        // and false.
        mDeviceHandler.startObjectTracking(mSessionId, area.centerX(), area.centerY(),
                result -> ui(() -> callback.onObjectTracked(result.mIsLost ? new Rect()
                        : PositionConverter.getInstance().convertFromActiveArrayToView(
                                result.mRectOfTrackedObject), !result.mIsLost)));
    }

    private void cancelPrepareCapture(boolean keepAfLock) {
        // The state waits for onPrepareSnapshotCanceled, which alone returns to PREVIEW.
        mState = State.PREPARE_CANCELING;
        // The camera's AF stays locked through the cancel only if it is kept.
        mIsAfLocked = keepAfLock;
        mDeviceHandler.cancelPrepareSnapshot(mSessionId, keepAfLock);
    }

    private void capture(RequestCaptureParam param, CaptureCallback callback, boolean isBurst) {
        // In any other state only a burst hears of the refusal; a single shot is dropped without a
        // callback.
        if (mState != State.PREVIEW && mState != State.CAPTURE_READY) {
            CamLog.w("Capture refused in " + mState);
            if (isBurst) {
                ui(() -> callback.onBurstCaptureRejected(param.requestId));
            }
            return;
        }
        // From PREVIEW the prepare is requested here with no callbacks, so nobody hears its focus
        // result.
        if (mState == State.PREVIEW) {
            mPrepareAfCallback = null;
            mPrepareCaptureCallback = null;
            mDeviceHandler.requestPrepareSnapshot(mSessionId);
        }
        CameraSettingsHolder settings = mSettings;
        DriveMode driveMode = settings.getDriveMode();
        // A single shot is one frame at 30 fps; a burst is MAX_BURST_COUNT frames at the drive
        // mode's burst rate.
        int burstCount = isBurst ? MAX_BURST_COUNT : 1;
        int fps = isBurst ? DriveMode.getBurstFps(driveMode, settings.getCameraId()) : 30;
        // All frames of a burst share this group id, a 17-digit time stamp to the millisecond.
        String groupId = isBurst
                ? new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) : null;
        // Bursts always save JPEG, whatever the format setting says.
        PhotoFormat photoFormat = isBurst ? PhotoFormat.JPEG : settings.getPhotoFormat();
        SnapshotRequest request = new SnapshotRequest(
                isBurst ? SavingTaskManager.SavedFileType.BURST : SavingTaskManager.SavedFileType.PHOTO,
                getJpegOrientation(settings.getCameraId()), false, getLocation(settings), groupId, 0,
                param.requestId, burstCount, burstCount, fps, photoFormat);
        CaptureJob job = new CaptureJob(param.requestId, callback, isBurst,
                settings.getSaveDestination().getType());
        // This request object is the key the device's reports come back with.
        mCaptureJobs.put(request, job);
        mCurrentCapture = job;
        boolean isManualFocus = settings.getFocusMode() != null && !settings.getFocusMode().isAf();
        if (isBurst) {
            mState = State.BURST_CAPTURING;
            mDeviceHandler.captureBurst(mSessionId, request, isManualFocus, true);
        } else {
            // Only single shots are announced to the fault detector.
            if (mFaultDetector != null) {
                mFaultDetector.onSnapshotRequested();
            }
            mState = State.CAPTURING;
            mDeviceHandler.capture(mSessionId, request, isManualFocus);
        }
    }

    private int getJpegOrientation(CameraInfo.CameraId cameraId) {
        CameraInfo info = cameraId.getCameraInfo();
        int sensor = info == null ? 0 : info.orientation;
        // For example, a back sensor at 90 with the device at 270 gives 0, and a front sensor at
        // 270 with the device at 90 gives (270 - 90 + 360) % 360 = 180.
        return cameraId.isFront() ? (sensor - mDeviceOrientation + 360) % 360
                : (sensor + mDeviceOrientation) % 360;
    }

    private android.location.Location getLocation(CameraSettingsHolder settings) {
        // Without a geotag manager, or with geotag not ON, the picture gets no location.
        if (mGeotagManager == null || settings.getGeotag() != Geotag.ON) {
            return null;
        }
        return mGeotagManager.getCurrentLocation();
    }

    /**
     * After a capture the camera stays prepared (AF and AE locked); this releases it and the
     * capture's callback hears the camera is ready again.
     */
    private void finishCapture() {
        if (mSessionId == null) {
            return;
        }
        // AF stays locked across the release only if it is locked now. onPrepareSnapshotCanceled
        // then returns to PREVIEW and tells the job's callback it is ready.
        mState = State.PREPARE_CANCELING;
        mDeviceHandler.cancelPrepareSnapshot(mSessionId, mIsAfLocked);
    }

    private void onPictureTaken(List<CameraController.ImageDataInfo> images, SnapshotRequest request) {
        // A request without a job still has its images closed.
        CaptureJob job = mCaptureJobs.get(request);
        for (int i = 0; i < images.size(); i++) {
            CameraController.ImageDataInfo info = images.get(i);
            if (job != null) {
                // Copied so that the Image can be closed below while the saver keeps the bytes.
                ByteBuffer data = copy(info.data);
                // Only the first JPEG of a job makes the thumbnail, and a temporary thumbnail from
                // the device may already have set isThumbnailDone.
                if (info.format == ImageFormat.JPEG && !job.isThumbnailDone) {
                    deliverThumbnail(job, decodeThumbnail(data));
                }
                if (job.isBurst) {
                    storeBurstFrame(job, request, data);
                } else {
                    // Single shots use captureId 0, and the last image in the list is marked
                    // final.
                    store(job, request, data, info.format, 0, i == images.size() - 1);
                }
            }
            // Each Image is closed after use, whether or not a job was found.
            if (info.image != null) {
                info.image.close();
            }
        }
    }

    private void storeBurstFrame(CaptureJob job, SnapshotRequest request, ByteBuffer data) {
        // Each frame is held until the next one comes, so the last one is known to be final.
        if (job.heldFrame != null) {
            // The held frame is stored under the count before this frame. For example, three
            // frames get ids 1, 2 and 3, the third stored as final by flushBurst.
            store(job, request, job.heldFrame, ImageFormat.JPEG, job.frameCount, false);
        }
        job.heldFrame = data;
        job.frameCount++;
        // Once the burst is done, each late frame is flushed at once.
        if (job.isFinished) {
            flushBurst(job, request);
        }
    }

    private void flushBurst(CaptureJob job, SnapshotRequest request) {
        // With no frame held, nothing is stored, so no final frame is sent.
        if (job.heldFrame != null) {
            store(job, request, job.heldFrame, ImageFormat.JPEG, job.frameCount, true);
            job.heldFrame = null;
        }
    }

    private void store(final CaptureJob job, SnapshotRequest request, ByteBuffer data, int format,
            int captureId, boolean isFinal) {
        // Counted before the handoff; onStored counts it down.
        mPendingSaveCount++;
        // The result is posted back to this thread before onStored runs.
        PhotoSavingRequest savingRequest = RequestFactory.createPhotoSavingRequest(request, data,
                format, captureId, isFinal, job.storageType,
                result -> mHandler.post(() -> onStored(job, result)));
        if (mFaultDetector != null && !job.isBurst && format == ImageFormat.JPEG) {
            // The detector reads the JPEG before the saver may let it go.
            mFaultDetector.requestDetection(savingRequest);
        }
        mSavingTaskManager.request(savingRequest);
    }

    private void onStored(final CaptureJob job, final StoreDataResult result) {
        mPendingSaveCount--;
        if (mStorageStateMonitor != null) {
            ui(() -> mStorageStateMonitor.check(job.isBurst));
        }
        if (result.isSuccess()) {
            ui(() -> job.callback.onStoreFinished(result));
        } else {
            ui(() -> job.callback.onStoreError(job.requestId));
        }
        // Answered once, the first time nothing is pending.
        if (mPendingSaveCount == 0 && mSavingWaitCallback != null) {
            ui(mSavingWaitCallback::onSavingMediaCompleted);
            mSavingWaitCallback = null;
        }
    }

    private void deliverThumbnail(final CaptureJob job, final Bitmap thumbnail) {
        // Marked before posting, so a second source (a device thumbnail or a later JPEG) is
        // skipped.
        job.isThumbnailDone = true;
        ui(() -> job.callback.onSnapshotRequestDone(job.requestId, thumbnail));
    }

    private static ByteBuffer copy(ByteBuffer source) {
        // duplicate plus rewind reads the whole buffer from position 0 without moving the source's
        // position.
        ByteBuffer data = source.duplicate();
        data.rewind();
        ByteBuffer copy = ByteBuffer.allocate(data.remaining());
        copy.put(data);
        copy.rewind();
        return copy;
    }

    private static Bitmap decodeThumbnail(ByteBuffer jpeg) {
        byte[] bytes = new byte[jpeg.remaining()];
        // Reads through a duplicate, so the copy's position stays at 0 for the saver.
        jpeg.duplicate().get(bytes);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass reads the size without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // For example, 4000x3000 gives 3000 / 96 = 31; BitmapFactory rounds that down to a power
        // of two, 16. A short side under 192 gives 1, full size.
        options.inSampleSize = Math.max(1,
                Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        // A failed decode gives null, which reaches the callback as it is.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private CaptureJob findJob(int requestId) {
        // Linear search by request id; the device's temporary thumbnail reports carry a capture id
        // that is matched against these.
        for (CaptureJob job : mCaptureJobs.values()) {
            if (job.requestId == requestId) {
                return job;
            }
        }
        return null;
    }

    private void playShutterSound(CameraActionSound.Type type) {
        // Silent when no type is given, when the shutter sound is disabled or when there is no
        // player.
        if (type != null && mIsShutterSoundEnabled && mSoundPlayer != null) {
            mSoundPlayer.play(type);
        }
    }

    private void ui(Runnable runnable) {
        // Runs the runnable later on the main thread, never inline.
        mUiHandler.post(runnable);
    }

    /**
     * Per-capture bookkeeping: fixed identity and storage type, plus burst progress. The first
     * burst progress report sets isFrameTaken and the burst done report sets isFinished; heldFrame
     * keeps the newest burst frame until the next one arrives.
     */
    private static class CaptureJob {
        final int requestId;
        final CaptureCallback callback;
        final boolean isBurst;
        final Storage.StorageType storageType;
        boolean isThumbnailDone;
        boolean isFinished;
        boolean isFrameTaken;
        int frameCount;
        ByteBuffer heldFrame;

        CaptureJob(int requestId, CaptureCallback callback, boolean isBurst,
                Storage.StorageType storageType) {
            this.requestId = requestId;
            this.callback = callback;
            this.isBurst = isBurst;
            this.storageType = storageType;
        }
    }

    /**
     * What the camera sessions report; everything is handled on the StateMachine thread.
     */
    private class DeviceListener implements CameraDeviceHandler.CameraDeviceListener {
        @Override
        public void onPreviewStarted(final CameraSessionId sessionId) {
            mHandler.post(() -> {
                // Reports from an older session, or a repeat report once the preview is running,
                // are ignored.
                if (sessionId != mSessionId || mState != State.OPENING) {
                    return;
                }
                mState = State.PREVIEW;
                // Face detection, pose and histogram wishes made before the preview are applied
                // now.
                if (mIsFaceDetectionRequested) {
                    mDeviceHandler.startFaceDetection(mSessionId);
                }
                if (mIsPoseRotationRequested) {
                    mDeviceHandler.startPoseRotation(mSessionId);
                }
                if (mIsHistogramRequested) {
                    mDeviceHandler.setHistogramEnabled(mSessionId, true);
                }
                updateFaultDetection();
                updateBokehMonitoring();
                // The provider arrives later in onRequestPreviewFrameGranted.
                if (mQrDetectionController != null) {
                    mDeviceHandler.requestPreviewFrameProvider(mSessionId);
                }
                // The switch is told of its own preview only, not of later sessions.
                final ModeAndCameraSwitchCallback callback = mSwitchCallback;
                mSwitchCallback = null;
                final PreviewCallback previewCallback = mPreviewCallback;
                mPreviewCallback = null;
                if (callback != null) {
                    // The switch callback hears preview started, then ready.
                    ui(callback::onPreviewStarted);
                    ui(callback::onChangeToReady);
                }
                if (previewCallback != null) {
                    ui(previewCallback::onPreviewStarted);
                }
            });
        }

        @Override
        public void onAutoFocusDone(final CameraSessionId sessionId, final boolean isSuccess) {
            mHandler.post(() -> {
                final AutoFocusCallback callback = mAutoFocusCallback;
                // The callback is kept, so later reports of the same AF also reach it; only a
                // cancel clears it.
                if (sessionId == mSessionId && callback != null) {
                    ui(() -> callback.onAutoFocusDone(toFocusState(isSuccess), isSuccess));
                }
            });
        }

        @Override
        public void onAutoFocusCanceled(final CameraSessionId sessionId) {
            mHandler.post(() -> {
                // A restart needs all three: a touch set the flag, the lock was not cleared
                // meanwhile, and the session is the same. The flag is cleared either way.
                boolean isRestart = mIsAfRestartPending && mIsAfLocked && sessionId == mSessionId;
                mIsAfRestartPending = false;
                if (isRestart) {
                    // Released for a new touch: focus at the new point.
                    mDeviceHandler.requestAutoFocus(mSessionId);
                    return;
                }
                final AutoFocusCallback callback = mAutoFocusCallback;
                mAutoFocusCallback = null;
                if (sessionId == mSessionId && callback != null) {
                    ui(callback::onAutoFocusCanceled);
                }
            });
        }

        @Override
        public void onFocusAreaUpdated(final boolean isAfRunning, final MeteringRectangle[] areaRects) {
            mHandler.post(() -> {
                // During a prepare, area updates go to the prepare's callback.
                final AutoFocusCallback callback = mState == State.CAPTURE_READY
                        ? mPrepareAfCallback : mAutoFocusCallback;
                if (callback == null) {
                    return;
                }
                // A null array gives an empty array of rects.
                final Rect[] rects = new Rect[areaRects == null ? 0 : areaRects.length];
                for (int i = 0; i < rects.length; i++) {
                    rects[i] = areaRects[i].getRect();
                }
                ui(() -> callback.onFocusAreaUpdated(isAfRunning, rects));
            });
        }

        @Override
        public void onPrepareSnapshotDone(final CameraSessionId sessionId, final boolean isSuccess,
                boolean isCancelled, CameraDeviceHandler.CaptureStartPoint startPoint,
                int exposureIndex, int frameCount) {
            mHandler.post(() -> {
                // Cleared after the first report; a capture started from PREVIEW set no callback,
                // so no one is told.
                final AutoFocusCallback callback = mPrepareAfCallback;
                mPrepareAfCallback = null;
                if (sessionId == mSessionId && callback != null) {
                    ui(() -> callback.onAutoFocusDone(toFocusState(isSuccess), isSuccess));
                }
            });
        }

        @Override
        public void onPrepareSnapshotCanceled() {
            mHandler.post(() -> {
                // Only releases this class asked for count.
                if (mState != State.PREPARE_CANCELING) {
                    return;
                }
                mState = State.PREVIEW;
                final CaptureJob job = mCurrentCapture;
                final PrepareCaptureCallback prepareCallback = mPrepareCaptureCallback;
                mCurrentCapture = null;
                mPrepareCaptureCallback = null;
                // A finished capture is told it is ready; a prepare cancelled without a capture
                // reports to the prepare callback.
                if (job != null) {
                    ui(job.callback::onChangeToReady);
                } else if (prepareCallback != null) {
                    ui(prepareCallback::onPrepareSnapshotCancelled);
                }
            });
        }

        @Override
        public void onShutterStart(final SnapshotRequest snapshotRequest) {
            mHandler.post(() -> {
                CaptureJob job = mCaptureJobs.get(snapshotRequest);
                // Burst frames play their sound in onShutterProgress instead.
                if (job != null && !job.isBurst) {
                    playShutterSound(ShutterFeedback.createDefault().getSoundOnCaptureRequest());
                    ui(job.callback::onShutterAction);
                }
            });
        }

        @Override
        public void onShutterDone(int index, int captureMode, boolean isRequested,
                final SnapshotRequest request) {
            mHandler.post(() -> {
                CaptureJob job = mCaptureJobs.get(request);
                // A shutter-done while a burst runs asks the camera to finish the burst; burst
                // jobs then return here.
                if (job != null && job.isBurst && mState == State.BURST_CAPTURING) {
                    // Every frame of the burst is taken.
                    mState = State.BURST_STOPPING;
                    mDeviceHandler.finishBurst(mSessionId);
                }
                if (job == null || job.isBurst) {
                    return;
                }
                playShutterSound(ShutterFeedback.createDefault().getSoundOnShutterDone());
                if (mFaultDetector != null) {
                    mFaultDetector.onShutterDone(job.requestId);
                }
                // Only the current single shot in CAPTURING releases the prepare.
                if (job == mCurrentCapture && mState == State.CAPTURING) {
                    finishCapture();
                }
            });
        }

        @Override
        public void onShutterProgress(int progress, int captureMode, boolean isRequested,
                final SnapshotRequest request) {
            mHandler.post(() -> {
                CaptureJob job = mCaptureJobs.get(request);
                if (job != null && job.isBurst) {
                    // A cancel that came before the first frame is sent now.
                    if (!job.isFrameTaken && mState == State.BURST_STOPPING) {
                        mDeviceHandler.cancelBurst(mSessionId);
                    }
                    // From now on EVENT_CAPTURE_CANCEL can cancel the burst at once.
                    job.isFrameTaken = true;
                    playShutterSound(CameraActionSound.Type.SHUTTER_CLICK);
                    ui(job.callback::onBurstShutterAction);
                }
            });
        }

        @Override
        public void onPrepareBurstDone(CameraSessionId sessionId, boolean isSuccess) {
            mHandler.post(() -> {
                // Goes to the current job only, and only if it is a burst.
                CaptureJob job = mCurrentCapture;
                if (job != null && job.isBurst) {
                    ui(job.callback::onPrepareBurstDone);
                }
            });
        }

        @Override
        public void onBurstShutterDone() {
            mHandler.post(() -> {
                CaptureJob job = mCurrentCapture;
                if (job != null && job.isBurst) {
                    ui(job.callback::onBurstShutterDone);
                }
            });
        }

        @Override
        public void onBurstCaptureDone(CameraSessionId sessionId) {
            mHandler.post(() -> {
                // Every unfinished burst job is closed, its held frame stored as final and its
                // callback told. Finished jobs are skipped, so a repeated report does nothing to
                // them.
                for (Map.Entry<SnapshotRequest, CaptureJob> entry : mCaptureJobs.entrySet()) {
                    CaptureJob job = entry.getValue();
                    if (job.isBurst && !job.isFinished) {
                        job.isFinished = true;
                        flushBurst(job, entry.getKey());
                        ui(() -> job.callback.onBurstCaptureDone(job.requestId));
                    }
                }
                // The prepare is released only from a burst state.
                if (mState == State.BURST_CAPTURING || mState == State.BURST_STOPPING) {
                    finishCapture();
                }
            });
        }

        @Override
        public void onCaptureDone(final List<CameraController.ImageDataInfo> imageList,
                final SnapshotRequest request, Handler gpsUpdateHandler) {
            // Posted so that frames are handled in order with the other reports.
            mHandler.post(() -> onPictureTaken(imageList, request));
        }

        @Override
        public void onShutterProcessFail(final SnapshotRequest request) {
            mHandler.post(() -> {
                // Once removed, later reports for this request find no job.
                final CaptureJob job = mCaptureJobs.remove(request);
                if (job == null) {
                    return;
                }
                ui(() -> job.callback.onStoreError(job.requestId));
                if (job == mCurrentCapture) {
                    finishCapture();
                }
            });
        }

        @Override
        public void onTemporaryThumbnailPrepared(final int captureId, final Bitmap thumbnail) {
            mHandler.post(() -> {
                // The device's id is matched against request ids; no job, or a thumbnail already
                // sent, means nothing happens.
                CaptureJob job = findJob(captureId);
                if (job != null && !job.isThumbnailDone) {
                    deliverThumbnail(job, thumbnail);
                }
            });
        }

        @Override
        public void onFaceDetectionStarted(FaceDetectionResultChecker checker) {
            // Goes to the UI directly, without passing through the StateMachine thread.
            ui(mNotifier::notifyStartedFaceDetection);
        }

        @Override
        public void onFaceDetected(final CaptureResultNotifier.FaceDetectionResult result,
                final boolean isMonitoring, boolean isPreCapture) {
            ui(() -> mNotifier.notifyDetectedFace(result, isMonitoring));
        }

        @Override
        public void onFaceDetectionStopped() {
            ui(mNotifier::notifyStoppedFaceDetection);
        }

        @Override
        public void onSceneModeChanged(final CaptureResultNotifier.SceneRecognitionResult result) {
            ui(() -> mNotifier.notifyDetectedScene(result));
        }

        @Override
        public void onBokehResultChanged(final CaptureResultNotifier.BokehResult result) {
            ui(() -> mNotifier.notifyBokehResult(result));
        }

        @Override
        public void onSsIsoEvReceived(final long shutterSpeed, final int iso, final int ev) {
            mHandler.post(() -> {
                // Kept only while AE runs.
                if (!mIsAeOff) {
                    mLatestExposureTime = shutterSpeed;
                    mLatestSensitivity = iso;
                }
            });
            // The notifier hears every report, whether AE is on or off.
            ui(() -> mNotifier.notifySsIsoEv(shutterSpeed, iso, ev));
        }

        @Override
        public void onHistogramUpdated(final int[] histogram) {
            ui(() -> mNotifier.notifyHistogram(histogram));
        }

        @Override
        public void onAutoFlashResultChanged(final boolean enabled) {
            ui(() -> mNotifier.notifyAutoFlash(enabled));
        }

        @Override
        public void onCropRegionChanged(final Rect crop) {
            mHandler.post(() -> {
                // Only the detector's part goes through the StateMachine thread; the notice goes
                // to the UI directly.
                if (mFaultDetector != null) {
                    mFaultDetector.onCropRegionChanged();
                }
            });
            ui(() -> mNotifier.notifyCropRegionChanged(crop));
        }

        @Override
        public void onPoseRotationResultChanged(final CaptureResultNotifier.PoseRotationResult result) {
            mHandler.post(() -> {
                // The camera id is read on this thread and passed to the UI as a value.
                if (mSettings != null) {
                    final CameraInfo.CameraId cameraId = mSettings.getCameraId();
                    ui(() -> mNotifier.notifyPoseRotationResult(result, cameraId));
                }
            });
        }

        @Override
        public void onWbStatusChanged(final CaptureResultNotifier.WbCustomStatusResult result) {
            mHandler.post(() -> {
                final WbCustomStateChangedCallback callback = mWbCustomCallback;
                if (callback != null && mSettings != null) {
                    // Passes the setting's current value string, e.g. "custom2", together with the
                    // result.
                    final String customWb = mSettings.getWhiteBalance().getValue();
                    ui(() -> callback.onWbCustomStateChanged(result.mStatus, result.mCustomRatio,
                            customWb));
                }
            });
        }

        @Override
        public void onError(CameraSessionId sessionId, int error) {
            // The camera's error code becomes an ErrorReason, which IddErrorType.valueOf turns
            // into the error type.
            notifyDeviceError(IddErrorType.valueOf(toErrorReason(error)));
        }

        @Override
        public void onCameraOtherErrorDetected(CameraSessionId sessionId,
                CameraDeviceHandler.ErrorCode errorCode) {
            // Failed opens and configurations have their own types; other errors are the device's.
            notifyDeviceError(errorCode == CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN
                    ? IddErrorType.FAILED_TO_OPEN
                    : errorCode == CameraDeviceHandler.ErrorCode.ERROR_ON_CONFIGURE_FAILED
                    ? IddErrorType.ERROR_ON_CONFIGURE_FAILED : IddErrorType.ERROR_CAMERA_DEVICE);
        }

        @Override
        public void onDisconnected(CameraSessionId sessionId) {
            notifyDeviceError(IddErrorType.ERROR_ON_CAMERA_DISCONNECTION);
        }

        /**
         * Shows the camera error and sends it, with the camera in use, as a usage event.
         */
        private void notifyDeviceError(IddErrorType type) {
            // The event is built and sent on the StateMachine thread, reading the camera from
            // mSettings there; the UI notice is posted at once.
            mHandler.post(() -> new IddErrorEvent().action(type)
                    .reason(IddErrorReason.DEVICE_ERROR).camera(mSettings.getCameraId()).send());
            ui(mNotifier::notifyDeviceError);
        }

        private CameraDeviceHandler.ErrorReason toErrorReason(int error) {
            // Any code not listed maps to ERROR_UNKNOWN.
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    return CameraDeviceHandler.ErrorReason.ERROR_CAMERA_DEVICES;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    return CameraDeviceHandler.ErrorReason.ERROR_CAMERA_DISABLED;
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    return CameraDeviceHandler.ErrorReason.ERROR_CAMERA_IN_USE;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    return CameraDeviceHandler.ErrorReason.ERROR_CAMERA_SERVICE;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    return CameraDeviceHandler.ErrorReason.ERROR_MAX_CAMERAS_IN_USE;
                default:
                    return CameraDeviceHandler.ErrorReason.ERROR_UNKNOWN;
            }
        }

        @Override
        public void onPreCaptureDone(CameraSessionId sessionId, SnapshotRequest request,
                CameraDeviceHandler.CaptureStartPoint startPoint, int exposureIndex) {
        }

        @Override
        public void onShutterBurstCancel(int progress, int burstIndex, int count,
                boolean isRecording, final SnapshotRequest request) {
            mHandler.post(() -> {
                CaptureJob job = mCaptureJobs.get(request);
                if (job != null) {
                    ui(job.callback::onBurstShutterDone);
                }
            });
        }

        @Override
        public void onCaptureStarted(CameraSessionId sessionId, CameraCaptureSession session,
                CaptureRequest request, long timestamp, long frameNumber) {
        }

        @Override
        public void onCaptureCompleted(CameraSessionId sessionId, CameraCaptureSession session,
                CaptureRequest request, TotalCaptureResult result) {
        }

        @Override
        public void onOpened(CameraSessionId sessionId, CameraDevice camera) {
        }

        @Override
        public void onClosed(CameraSessionId sessionId) {
        }

        @Override
        public void onCropRegionReady() {
        }

        @Override
        public void onIlluminanceReceived(final float illuminance) {
            // Read once into a local, since the volatile field may change at any time.
            final FaultDetector.FaultPhotoDetectionListener listener = mFaultDetectionListener;
            if (listener != null) {
                ui(() -> listener.onIlluminanceReceived(illuminance));
            }
        }

        @Override
        public void onSnapshotRequestDone(int commandId, SnapshotRequest request) {
        }

        @Override
        public void onSnapshotRequestSubmitted(int commandId) {
        }

        @Override
        public void onSnapshotRequestFailed() {
            mHandler.post(() -> {
                // The current job, not the failed request, is told.
                final CaptureJob job = mCurrentCapture;
                if (job != null) {
                    ui(job.callback::onDiscardedSnapshotRequest);
                }
            });
        }

        /**
         * The camera's AF failure reason (0 none, 1 too near, 2 too dark; low contrast comes as 0)
         * is a preview fault while preview detection is set.
         */
        @Override
        public void onAutoFocusFailureDetected(final int result) {
            mHandler.post(() -> {
                final FaultDetector.FaultPhotoDetectionListener listener = mFaultDetectionListener;
                // Reported on the StateMachine thread rather than the UI thread, with -1 as the
                // second argument.
                if (listener != null && mIsFaultDetectionStarted
                        && mSettings.getFaultDetection() == FaultDetection.SNAPSHOT_AND_PREVIEW) {
                    listener.onDetect(Collections.singletonList(result == 1
                            ? DetectionType.OUT_OF_FOCUS_NEAR : result == 2
                            ? DetectionType.OUT_OF_FOCUS_DARK : DetectionType.OUT_OF_FOCUS_NONE), -1);
                }
            });
        }

        @Override
        public void onPreviewFrameUpdated(CameraSessionId sessionId, ByteBuffer displayBuffer,
                int frameNumber, Rect displayArea) {
        }

        @Override
        public void onPreviewStopped() {
            // Read once from the volatile field; nothing happens without a controller.
            final QrDetectionController qr = mQrDetectionController;
            if (qr != null) {
                ui(qr::handlePreviewStopped);
            }
        }

        @Override
        public void onRequestPreviewFrameGranted(final PreviewFrameProvider provider) {
            mHandler.post(() -> {
                // The mode and burst flag are read here and passed as values; the third argument
                // is always false.
                final QrDetectionController qr = mQrDetectionController;
                final CapturingMode mode = mSettings.getCapturingMode();
                final boolean isBurst = mSettings.getDriveMode().isBurstMode();
                ui(() -> qr.handlePreviewStarted(mode, isBurst, false, provider));
            });
        }

        @Override
        public <T> void onUpdatedCaptureRequestHolder(CaptureRequest.Key<T> key, T value) {
        }

        @Override
        public void onPoseRotationRunning(boolean isEnable, PoseRotationResultChecker checker) {
        }

        @Override
        public void onObjectTrackingRunning(boolean running) {
        }

        @Override
        public void onFusionResultChanged(CaptureResultNotifier.FusionResult result) {
        }

        @Override
        public void onConfigureFailed(CameraSessionId sessionId, CameraCaptureSession session) {
            // Takes the same path as the other device errors, with the configure type.
            notifyDeviceError(IddErrorType.ERROR_ON_CONFIGURE_FAILED);
        }

        @Override
        public void onConfigured(CameraSessionId sessionId, CameraCaptureSession session) {
        }
    }

    private static int toFocusState(boolean isSuccess) {
        // A finished AF always reports a locked state, focused or not.
        return isSuccess ? CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
                : CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
    }
}
