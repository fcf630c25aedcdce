/*
 * Coordinates the camera screen by tying the finder fragment and the operation fragment to the
 * camera accessor, the settings singleton and the storage and system notifiers. A single layout
 * pattern, changed only through changeToLayoutPattern, gates every capture, focus, zoom and
 * self-timer request. Camera, storage and setting callbacks arrive off the UI thread and are
 * posted back to it before they touch views. The order of lifecycle calls matters: initialize
 * creates the setting handler thread that onResume posts to, onPause blanks the finder, and
 * release quits that thread. A swappable acceptance checker, moved by dialog, hint, auto preview
 * and setting-change events, decides which keys and touches reach the event procedure. A separate
 * running-event slot lets the camera key take over from the focus key.
 */
package com.velnenor.photopro.view;

import static com.velnenor.photopro.util.CamLog.DEBUG;
import static com.velnenor.photopro.util.CamLog.VERBOSE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnenor.photopro.CameraAccessor;
import com.velnenor.photopro.CameraSettingsActivity;
import com.velnenor.photopro.CameraStatusNotifier;
import com.velnenor.photopro.LaunchConditionImpl;
import com.velnenor.photopro.MemoryRecallActivity;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.SetupWizardActivity;
import com.velnenor.photopro.StorageStatusNotifier;
import com.velnenor.photopro.SystemEventNotifier;
import com.velnenor.photopro.configuration.IntentReader;
import com.velnenor.photopro.configuration.parameters.AutoExposureLock;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.Bokeh;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DestinationToSave;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.Ev;
import com.velnenor.photopro.configuration.parameters.FaceDetection;
import com.velnenor.photopro.configuration.parameters.Flash;
import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.Iso;
import com.velnenor.photopro.configuration.parameters.Metering;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.ShutterSound;
import com.velnenor.photopro.configuration.parameters.ShutterSpeed;
import com.velnenor.photopro.configuration.parameters.ShutterTrigger;
import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.TouchCapture;
import com.velnenor.photopro.configuration.parameters.TouchIntention;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.configuration.parameters.VideoStabilizer;
import com.velnenor.photopro.configuration.parameters.WbExtensionData;
import com.velnenor.photopro.configuration.parameters.WhiteBalance;
import com.velnenor.photopro.configuration.parameters.ZoomStep;
import com.velnenor.photopro.controller.ChapterThumbnail;
import com.velnenor.photopro.controller.launcher.ApplicationLauncher;
import com.velnenor.photopro.controller.selftimerfeedback.LedLight;
import com.velnenor.photopro.controller.selftimerfeedback.SelfTimerFeedback;
import com.velnenor.photopro.device.CameraInfo.CameraId;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.faultdetection.FaultDetector;
import com.velnenor.photopro.idd.event.IddAfOnEvent;
import com.velnenor.photopro.idd.event.IddCloseDialogEvent;
import com.velnenor.photopro.idd.event.IddContext;
import com.velnenor.photopro.idd.event.IddErrorEvent;
import com.velnenor.photopro.idd.event.IddLaunchEvent;
import com.velnenor.photopro.idd.event.IddPhotoEvent;
import com.velnenor.photopro.idd.event.IddThermalEvent;
import com.velnenor.photopro.idd.event.IddTouchAfEvent;
import com.velnenor.photopro.idd.value.IddErrorType;
import com.velnenor.photopro.idd.value.IddTouchAfAction;
import com.velnenor.photopro.mediasaving.StoreDataResult;
import com.velnenor.photopro.mediasaving.location.GeotagManager;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraProSettingChangedListener;
import com.velnenor.photopro.setting.CameraProSettingResolver;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingKey.Key;
import com.velnenor.photopro.setting.SettingsFactory;
import com.velnenor.photopro.sound.SoundPlayer;
import com.velnenor.photopro.storage.RequestFactory;
import com.velnenor.photopro.storage.SavingTaskManager;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.CommonUtility;
import com.velnenor.photopro.util.FaceDetectUtil;
import com.velnenor.photopro.util.MaxVideoSize;
import com.velnenor.photopro.util.PerfLog;
import com.velnenor.photopro.util.PositionConverter;
import com.velnenor.photopro.util.SpiritLevelMonitor;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.EventProcedure.EventSource;
import com.velnenor.photopro.view.EventProcedure.KeyEventSource;
import com.velnenor.photopro.view.EventProcedure.TouchEventProcedure;
import com.velnenor.photopro.view.EventProcedure.UiComponent;
import com.velnenor.photopro.view.contentsview.ContentLoader;
import com.velnenor.photopro.view.contentsview.ContentPallet;
import com.velnenor.photopro.view.contentsview.contents.Content;
import com.velnenor.photopro.view.feedback.CaptureProgressCircleView;
import com.velnenor.photopro.view.focus.FocusActionListener;
import com.velnenor.photopro.view.fragment.OperationFragment;
import com.velnenor.photopro.view.fragment.ViewFinderFragment;
import com.velnenor.photopro.view.hint.HintTextContent;
import com.velnenor.photopro.view.hint.HintTextThermalWarning;
import com.velnenor.photopro.view.hint.HintTextTimedOutMessage;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.messagedialog.MessageDialogController;
import com.velnenor.photopro.view.messagedialog.MessageDialogRequest;
import com.velnenor.photopro.view.widget.CameraStatusBarPresenter.FooterTextType;
import com.velnenor.photopro.view.widget.CameraStatusBarPresenter;
import com.velnenor.photopro.view.widget.FinderArea.OnFinderAreaTouchListener;
import com.velnenor.photopro.view.widget.FinderArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Manages the Fragment.
 *
 */
@SuppressWarnings("ConstantConditions")
public class FragmentController implements PreferenceManager.OnActivityResultListener {

    private static final String SETTING_HANDLE_THREAD_NAME = "FcSetting";

    /**
     * Values forced while a custom white balance is sampled: spot metering, zero EV, auto shutter
     * speed and auto ISO. onCustomWbReady applies these overrides, and onCustomWbStopped re-sends
     * the same four keys with their stored values.
     */
    private static final List<Pair> STATIC_SETTINGS_ON_CUSTOM_WB;

    /**
     * Request code for the camera settings screen. onActivityResult routes results by request
     * code, so this value must differ from the other two request codes.
     */
    private static final int ACTIVITY_REQUEST_CODE_CAMERA_SETTING = 22;

    /**
     * Request code for memory recall; its result only marks the next resume as a return from
     * another screen.
     */
    private static final int ACTIVITY_REQUEST_CODE_MEMORY_RECALL_SETTING = 27;

    /**
     * Request code for the setup wizard; its result is consumed without any further action.
     */
    private static final int ACTIVITY_REQUEST_CODE_SETUP_WIZARD = 15;

    private final PhotoProActivity mActivity;

    private final LaunchConditionImpl mLaunchCondition;

    private final Storage mStorage;

    private final CameraAccessor mCameraAccessor;

    private final SystemEventNotifier mSystemEventNotifier;

    private final MessageSettings mMessageSettings;

    private final MessageDialogController mMessageDialogController;

    private final StorageStatusNotifier mStorageStatusNotifier;

    /**
     * Viewer inflated once by setupInstantViewer and kept, so a later call adds the existing view
     * again instead of inflating a new one.
     */
    private InstantViewer mInstantViewer;

    /**
     * Current state of the acceptance machine. The checker subclasses replace this field
     * themselves when occurEvent moves them to another state, and onResume puts a fresh accepting
     * state back.
     */
    private UserEventAcceptableChecker mUserEventAcceptChecker = new UserEventAccept();

    private FinderArea.OnFinderAreaTouchListener mFinderAreaTouchListener;

    private CameraProSettingChangedListener mSettingChangedListener;

    /**
     * Dispatches key and finder-area touch events, but only after the checker (and, for some key
     * paths, the running-event slot) has let them through.
     */
    private EventProcedure mEventProcedure;

    /**
     * Runs the self-timer countdown; toggleSelfTimer and cancelSelfTimer drive it together with
     * the SELFTIMER_COUNTING_DOWN layout.
     */
    private SelftimerHandler mSelftimerHandler;

    /**
     * Opens the album when a thumbnail is tapped. The operation fragment gets it in
     * showBaseFragment.
     */
    private ContentPallet.ThumbnailStateListener mThumbnailStateListener = new ThumbnailStateListenerImpl();

    private UserOperationListenerImpl mUserOperationListener;

    private DispButtonSelectListenerImpl mDispButtonSelectListenerImpl;

    private DialChangedListenerImpl mDialChangedListenerImpl;

    private UiStateChangedListenerImpl mUiStateChangedListenerImpl;

    private MessageControllerImpl mRequestMessageListener;

    private MainDialReleaseListener mMainDialReleaseListener;

    private FooterTextColorChangeListener mOnTextColorChangeListener;

    /**
     * These camera, storage and system listeners are created lazily in registerListeners and kept
     * after release, so a later initialize registers the same instances again.
     */
    private CameraStatusNotifier.DetectSceneListener mDetectSceneListener;

    private CameraStatusNotifier.DeviceListener mDeviceListener;

    private CameraStatusNotifier.AutoFlashListener mAutoFlashListener;

    private CameraStatusNotifier.SsIsoEvDetectListener mSsIsoEvDetectListener;

    private CameraStatusNotifier.CropRegionListener mCropRegionListener;

    private CameraStatusNotifier.BokehResultListener mBokehResultListener;

    private CameraStatusNotifier.HistogramUpdateListener mHistogramUpdateListener;

    private CameraStatusNotifier.FaceDetectListener mFaceDetectListener;

    private StorageStatusNotifier.StorageStateListener mStorageStateListener;

    private SystemEventNotifier.SystemEventListener mSystemEventListener;

    /**
     * Hands the finder's surface and its size to the camera once the surface is ready, and stops
     * the preview when the surface is finalized.
     */
    private final ViewFinderFragment.SurfaceListener mSurfaceListener = new ViewFinderFragment.SurfaceListener() {
        @Override
        public void onSurfacePrepared(Surface surface, Size size) {
            mCameraAccessor.setSurface(surface, size);
        }

        @Override
        public void onSurfaceFinalized() {
            mCameraAccessor.stopPreview();
        }
    };

    /**
     * Starts histogram computation when the histogram view becomes visible and stops it when the
     * view is hidden, so the camera only computes a histogram that is on screen.
     */
    private final ViewFinderFragment.HistogramVisibilityChangedListener mHistogramVisibilityChangedListener =
            new ViewFinderFragment.HistogramVisibilityChangedListener() {
        @Override
        public void onHistogramVisibilityChanged(boolean isVisible) {
            if (isVisible) {
                mCameraAccessor.startHistogram();
            } else {
                mCameraAccessor.stopHistogram();
            }
        }
    };

    /**
     * Connects the spirit level monitor to the camera's pose rotation while the level meter is
     * visible. On show the fetcher is set before the listener registers; on hide the listener is
     * removed before the fetcher is cleared. In both orders, a registered listener always has a
     * fetcher.
     */
    private final ViewFinderFragment.HorizontalLevelVisibilityChangedListener mHorizontalLevelVisibilityChangedListener =
            new ViewFinderFragment.HorizontalLevelVisibilityChangedListener() {
        @Override
        public void onHorizontalLevelMeterViewVisibilityChanged(boolean isVisible,
                SpiritLevelMonitor.SpiritLevelListener listener) {
            if (isVisible) {
                SpiritLevelMonitor.getInstance(mActivity).setPoseRotationFetcher(mPoseRotationFetcher);
                SpiritLevelMonitor.getInstance(mActivity).registerSpiritLevelListener(listener);
            } else {
                SpiritLevelMonitor.getInstance(mActivity).unregisterSpiritLevelListener(listener);
                SpiritLevelMonitor.getInstance(mActivity).setPoseRotationFetcher(null);
            }
        }
    };

    /**
     * Gives the spirit level monitor access to pose rotation results through the camera accessor
     * without exposing the accessor itself.
     */
    private SpiritLevelMonitor.PoseRotationFetcher mPoseRotationFetcher = new SpiritLevelMonitor.PoseRotationFetcher() {
        @Override
        public void setPoseRotationListener(CameraStatusNotifier.PoseRotationResultListener listener) {
            mCameraAccessor.setPoseRotationListener(listener);
        }

        @Override
        public void startMonitorPoseRotation() {
            mCameraAccessor.startMonitorPoseRotation();
        }

        @Override
        public void stopMonitorPoseRotation() {
            mCameraAccessor.stopMonitorPoseRotation();
        }
    };

    /**
     * Layout state shared by both fragments. Only changeToLayoutPattern writes it, while
     * isPreview, isCaptureReadyWorking and the other state checks read it to gate user requests.
     */
    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;

    /**
     * Background thread for setting-change callbacks. registerListeners starts it when the handler
     * is null, and unregisterListeners quits it.
     */
    private HandlerThread mSettingChangeHandlerThread;

    /**
     * Handler on the setting thread. onResume and onNewSettingsApplied post view updates through
     * it, so it must exist before those run, which means initialize must come first.
     */
    private Handler mSettingChangeHandler;

    /**
     * Profile built by the last createRecordingProfile call. requestRecording and the one-shot
     * storage check both read it, so a video setting change must have built it before recording
     * starts.
     */
    private RecordingProfile mLastRecordingProfile;

    /**
     * Zoom step derived from the current zoom ratio. Any value above zero marks the finder as
     * zooming.
     */
    private int mZoomStep = 0;

    /**
     * Set when the settings or memory recall screen returns. The next onResume then skips the
     * settings resolver so the values chosen there are kept, and onPause clears the flag again.
     */
    private boolean mIsBackFromAnotherScreen = false;

    /**
     * True while the operation fragment reports a modal menu open. Capture, burst, self timer,
     * zoom and hideAllMenuWindow all back off while it is set.
     */
    private boolean mIsModalMenuOpened;

    /**
     * Lock state read once at construction; it is only passed on to the settings screen. The
     * content security level is queried from the activity again each time.
     */
    private boolean mIsDeviceInSecurityLock;

    /**
     * True between onPause and onResume. Setting callbacks, thumbnail taps and camera keys in the
     * accepting state are ignored while it is set, and exitByError does not finish the activity
     * then.
     */
    private boolean mIsPaused;
    /**
     * Created on first use by getFaultDetectionListener. Capture and store paths null-check it
     * because it only exists once that method has run.
     */
    private FaultDetectionViewController mFaultDetectionViewController;

    /**
     * The key or button event currently being handled, or null when none is running.
     * startEventHandling, stopEventHandling and isEventAccepted share this single slot.
     */
    private EventProcedure.EventSource mRunningEvent;

    static {
        List list = new ArrayList<>();
        list.add(Pair.create(CameraSettings.METERING, Metering.SPOT));
        list.add(Pair.create(CameraSettings.EV, Ev.ZERO));
        list.add(Pair.create(CameraSettings.SHUTTER_SPEED, ShutterSpeed.AUTO));
        list.add(Pair.create(CameraSettings.ISO, Iso.ISO_AUTO));
        // Wrapped as unmodifiable so the custom white balance handlers, which both iterate this
        // shared list, cannot alter the forced values.
        STATIC_SETTINGS_ON_CUSTOM_WB = Collections.unmodifiableList(list);
    }

    /**
     * Builds every listener and helper up front, before any lifecycle call. The fragment manager
     * is read here, so the activity must already provide one, and the instant viewer is added to
     * the window immediately.
     */
    public FragmentController(PhotoProActivity activity, LaunchConditionImpl launchCondition,
            Storage storage, CameraAccessor cameraAccessor, SystemEventNotifier systemEventNotifier,
            StorageStatusNotifier storageStatusNotifier) {
        mActivity = activity;
        mLaunchCondition = launchCondition;
        mStorage = storage;
        mCameraAccessor = cameraAccessor;
        mSystemEventNotifier = systemEventNotifier;
        // The message settings answer isNeverShow for the setup wizard and the tutorials checked
        // later in this class.
        mMessageSettings = SettingsFactory.create(activity, mStorage).getMessageSettings();
        // Every dialog listener is an inner class, so dialog open, click, cancel and dismiss
        // events reach this controller's state and its acceptance checker.
        mMessageDialogController = new MessageDialogController(mActivity, mMessageSettings,
                new MessageDialogOnClickPositiveListenerImpl(),
                new MessageDialogOnClickNegativeListenerImpl(),
                new MessageDialogOnCancelListenerImpl(),
                new MessageDialogOnDismissListenerImpl(),
                new MessageDialogOnOpenListenerImpl());
        mStorageStatusNotifier = storageStatusNotifier;
        mFinderAreaTouchListener = new OnFinderAreaTouchListenerImpl(this);
        mEventProcedure = new EventProcedure(this);
        mSelftimerHandler = new SelftimerHandler(this);
        // This helper and MessageControllerImpl keep the fragment manager captured here and look
        // fragments up by tag on each call.
        mUserOperationListener = new UserOperationListenerImpl(this, mCameraAccessor,
                getFragmentManager());
        mDispButtonSelectListenerImpl = new DispButtonSelectListenerImpl(this);
        mDialChangedListenerImpl = new DialChangedListenerImpl(this);
        mUiStateChangedListenerImpl = new UiStateChangedListenerImpl(this);
        mRequestMessageListener = new MessageControllerImpl(this, getFragmentManager());

        setupInstantViewer();

        mMainDialReleaseListener = new MainDialReleaseListener();
        mOnTextColorChangeListener = new FooterTextColorChangeListener();
        // Read once for the settings screen; onResume and showBaseFragment query the lock state
        // again to pick the content security level.
        mIsDeviceInSecurityLock = mActivity.isDeviceInSecurityLock();
        mIsPaused = false;
    }

    /** start SetupWizard if necessary */
    public void setupWizardRequest() {
        // Starts the wizard only if the user has not chosen never to show it, the launch is
        // neither one-shot nor an assistant launch, and the screen is interactive. Its result
        // comes back with the wizard request code and changes nothing.
        if (!mMessageSettings.isNeverShow(MessageType.SETUP_WIZARD) &&
                !mLaunchCondition.isOneShot() &&
                !mLaunchCondition.getLaunchCameraMode().isLaunchedByGoogleAssistant() &&
                isInteractive()) {
            Intent setupWizard = new Intent(mActivity, SetupWizardActivity.class);
            mActivity.startActivityForResult(setupWizard, ACTIVITY_REQUEST_CODE_SETUP_WIZARD, this);
        }
    }

    /**
     * Reset whole fragments and layout. Usually called on OnResume()
     */
    public void onResume() {
        // Cleared first, so the setting listener and camera-key acceptance behave as resumed
        // during the rest of this method.
        mIsPaused = false;
        // Called only for its side effect, which creates the fault detection controller when it is
        // absent so the next line can initialize it.
        getFaultDetectionListener();
        mFaultDetectionViewController.initialize();
        setupWizardRequest();
        // A fresh accepting checker drops any deny or capture-only state left over from before the
        // pause, including the terminal deny state.
        mUserEventAcceptChecker = new UserEventAccept();
        // For an assistant launch, the launch condition's mode and camera replace the stored ones
        // before the settings holder below is built from them.
        if (mLaunchCondition.getLaunchCameraMode().isLaunchedByGoogleAssistant()) {
            CameraProSetting.getInstance().changeCameraSetting(mLaunchCondition.getCapturingMode(),
                    mLaunchCondition.getCameraId());
            changeParametersForGoogleAssistant();
        }

        // Returning from settings or memory recall keeps the values the user just chose; any other
        // resume lets the resolver adjust the settings first.
        if (!mIsBackFromAnotherScreen) {
            CameraProSettingResolver.onResume(CameraProSetting.getInstance());
        }

        // The holder snapshots the settings at this moment. The posted view update and the mode
        // switch below both use this same snapshot.
        final CameraSettingsHolder settingsHolder = CameraProSetting.getInstance().createCameraSettingsHolder();
        // Usage events tell how the camera was launched; a launch after the first in the process
        // is timed from this resume.
        IddContext.INSTANCE.launchedBy(mLaunchCondition.getLaunchTrigger());
        if (!IddLaunchEvent.Context.getBootUpInCold()) {
            IddLaunchEvent.Context.resetBootUpTimeMillis();
        }

        // Posted to the setting thread, where postCameraSettingsChanged sets up the position
        // converter before hopping back to the UI thread to update views.
        mSettingChangeHandler.post(new Runnable() {
            @Override
            public void run() {
                postCameraSettingsChanged(settingsHolder, LayoutPattern.WAITING_PREVIEW);
            }
        });

        // Under a security lock the content loader is limited to newly added content; otherwise it
        // loads normally.
        getOperationFragment(getFragmentManager()).setSecurityLevel(mActivity.isDeviceInSecurityLock() ?
                ContentLoader.SecurityLevel.NEWLY_ADDED_CONTENT_ONLY : ContentLoader.SecurityLevel.NORMAL);

        // Entered before the switch, so capture and zoom requests are refused until the switch
        // callbacks report the preview and move the layout on.
        changeToLayoutPattern(LayoutPattern.WAITING_PREVIEW);
        // RESUME_PROCESS makes the callback resize the surface on accept, inflate overlays and
        // send the launch event on preview start, and skip the settings repost in
        // onNewSettingsApplied.
        mCameraAccessor.switchModeAndCamera(settingsHolder,
                new ModeAndCameraSwitchCallbackImpl(this, settingsHolder, CallbackType.RESUME_PROCESS));

        // Sound flags are pushed on every resume because the setting listener drops changes that
        // arrive while the controller is paused.
        ShutterSound shutterSound =
                CameraProSetting.getInstance().get(CommonSettings.SHUTTER_SOUND);
        mCameraAccessor.applyShutterSoundSetting(shutterSound.isShutterSoundEnabled(),
                shutterSound.isFocusSoundEnabled());
        // Re-attached here because onPause detached this listener.
        getViewFinderFragment(getFragmentManager()).setHorizontalLevelVisibilityChangedListener(
                mHorizontalLevelVisibilityChangedListener);
        getViewFinderFragment(getFragmentManager()).setDisplayVisibility(true);
        // Geotag is on while the location service is off: the dialog offers the location
        // settings; declining turns geotag off.
        if (CameraProSetting.getInstance().get(CommonSettings.GEOTAG) == Geotag.ON
                && !GeotagManager.isGeoTagEnabled(Geotag.ON, mActivity)) {
            showMessageDialog(DialogId.LOCATION_SERVICE_DISABLE_ON_LAUNCH);
        }
    }

    public void onPause() {
        // Set first so that setting callbacks arriving during the teardown below are ignored.
        mIsPaused = true;
        // Cleared so the next resume runs the resolver, unless an activity result sets the flag
        // again before that resume.
        mIsBackFromAnotherScreen = false;
        clearMessageDialog();
        cancelSelfTimer();
        cancelCaptureProgress();
        // Turns AF lock off in the stored settings only. With the views flag false the camera is
        // not asked to unlock and the layout is left as it is, although the AF-on end time is set
        // and an event goes out if the lock was on.
        changeAfLockState(AutoFocusLock.OFF, false);
        getViewFinderFragment(getFragmentManager()).hideBurstFrame();
        getViewFinderFragment(getFragmentManager()).stopObjectTracking();
        getViewFinderFragment(getFragmentManager()).setDisplayVisibility(false);
        getViewFinderFragment(getFragmentManager()).setHorizontalLevelVisibilityChangedListener(null);
        // The fault controller may not exist yet if no resume has created it.
        if (mFaultDetectionViewController != null) {
            mFaultDetectionViewController.hideFaultPreview();
            mFaultDetectionViewController.unregisterDeviceMotionMonitor();
        }
        // Covers the finder with the black screen; onPreviewStarted hides it again once a new
        // preview is running.
        showBlackScreen();
    }

    private void changeParametersForGoogleAssistant() {
        // For the 4K HDR launch mode the 4K video preset is applied; both slow motion launch modes
        // set standard slow motion; every other launch mode keeps the stored settings.
        switch (mLaunchCondition.getLaunchCameraMode()) {
            case FOUR_K_HDR:
                CameraProSetting.getInstance().updateSettingsTo4kVideo();
                break;
            case SUPER_SLOW_MOTION:
            case SLOW_MOTION:
                CameraProSetting.getInstance().set(CameraSettings.SLOW_MOTION,
                        SlowMotion.STANDARD_SLOW_MOTION);
                break;
            default:
                break;
        }
    }

    public UserEventKind getUserEventKind(EventProcedure.EventSource object) {
        // Classifies an event for the acceptance checker. Capture buttons come first, then key
        // sources are told apart by comparing hashCode against key codes. Example: volume down
        // gives VOLUME_KEY, and an unlisted key code such as back gives the neutral kind, which
        // only the accepting state lets through.
        if (object instanceof EventProcedure.ButtonType) {
            return UserEventKind.CAPTURE_BUTTON;
        } else if (object instanceof EventProcedure.KeyEventSource) {
            // Camera and focus keys map to the same kind, so either one passes in the capture-only
            // state.
            if (object.hashCode() == KeyEvent.KEYCODE_CAMERA) {
                return UserEventKind.CAMERA_KEY;
            } else if (object.hashCode() == KeyEvent.KEYCODE_FOCUS) {
                return UserEventKind.CAMERA_KEY;
            } else if (object.hashCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                return UserEventKind.VOLUME_KEY;
            } else if (object.hashCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return UserEventKind.VOLUME_KEY;
            }
        }
        return UserEventKind.NON_RELATION_EVENT_WITH_ACCEPTOR;
    }

    public UserEventKind getUserEventKind(DialogId dialogId, boolean isOpen) {
        // Fatal dialogs get their own kinds so the accepting state moves to deny instead of
        // capture-only. Example: a fatal dialog closing gives FATAL_DIALOG_CLOSED, which no state
        // reacts to.
        return dialogId.isFatal() ?
                (isOpen ? UserEventKind.FATAL_DIALOG_OPENED :
                        UserEventKind.FATAL_DIALOG_CLOSED) :
                (isOpen ? UserEventKind.DIALOG_OPENED :
                        UserEventKind.DIALOG_CLOSED);
    }

    public UserEventKind getUserEventKind(HintTextContent contentType, boolean isReleaseAcceptor,
            boolean isOpen) {
        // Thermal warning hints are checked before the release-acceptor flag. A hint that is
        // neither stays neutral, and occurEvent ignores the neutral kind. Example: a thermal
        // warning closing gives WARNING_HINT_TEXT_CLOSED, which no state handles either, so
        // nothing changes.
        UserEventKind userEventKind = UserEventKind.NON_RELATION_EVENT_WITH_ACCEPTOR;
        if (isOpen) {
            if (contentType instanceof HintTextThermalWarning) {
                userEventKind = UserEventKind.WARNING_HINT_TEXT_OPENED;
            } else if (isReleaseAcceptor) {
                userEventKind = UserEventKind.FAULT_DETECTION_VIEW_OPENED;
            }
        } else {
            if (contentType instanceof HintTextThermalWarning) {
                userEventKind = UserEventKind.WARNING_HINT_TEXT_CLOSED;
            } else if (isReleaseAcceptor) {
                userEventKind = UserEventKind.FAULT_DETECTION_VIEW_CLOSED;
            }
        }
        return userEventKind;
    }

    /**
     * Display a hint text that the app will be finished soon because it will lead to a power supply stop due
     * to an automatic power supply stop.
     */
    public void showAutoPowerOffHintText() {
        getViewFinderFragment(getFragmentManager()).showAutoPowerOffHintText();
    }

    /**
     * Hide the hint text that the app will be finished soon because it will lead to a power supply stop due to
     * an automatic power supply stop.
     */
    public void hideAutoPowerOffHintText() {
        getViewFinderFragment(getFragmentManager()).hideAutoPowerOffHintText();
    }

    public void hideAllMenuWindow() {
        // Menus are left alone while a modal menu is open.
        if (!mIsModalMenuOpened) {
            getOperationFragment(getFragmentManager()).hideAllMenuWindow();
        }
    }

    public void onDialogOpened(DialogId dialogId) {
        // Reached from the dialog open listener; it moves the checker according to whether the
        // dialog is fatal.
        final UserEventKind userEventKind = getUserEventKind(dialogId, true);
        mUserEventAcceptChecker.occurEvent(userEventKind);
    }

    public void onDialogClosed(DialogId dialogId) {

        // Closing the thermal or battery critical dialog terminates the application instead of
        // updating the checker. This method is only reached from the dismiss listener's default
        // branch.
        if (DialogId.THERMAL_CRITICAL == dialogId ||
                DialogId.LOW_BATTERY_CRITICAL_ON_PHOTO == dialogId ||
                DialogId.LOW_BATTERY_CRITICAL_ON_RECORDING == dialogId) {
            mActivity.terminateApplication();
        } else {
            final UserEventKind userEventKind = getUserEventKind(dialogId, false);
            mUserEventAcceptChecker.occurEvent(userEventKind);
        }
    }

    public void onHintTextShown(HintTextContent contentType, boolean isReleaseAcceptor) {
        // The finder's hint listener always passes false for the release-acceptor flag, so only
        // thermal warnings move the checker through this path.
        final UserEventKind userEventKind = getUserEventKind(contentType, isReleaseAcceptor, true);
        mUserEventAcceptChecker.occurEvent(userEventKind);
    }

    public void onHintTextHidden(HintTextContent contentType, boolean isReleaseAcceptor) {
        final UserEventKind userEventKind = getUserEventKind(contentType, isReleaseAcceptor, false);
        mUserEventAcceptChecker.occurEvent(userEventKind);
    }

    public void onAutoReviewShown() {
        // In the accepting or capture-only state this moves the checker to deny every event.
        mUserEventAcceptChecker.occurEvent(UserEventKind.AUTO_PREVIEW_OPENED);
    }

    public void onAutoReviewHidden() {
        // Only the capture-only state and a pending setting change react to this event; the deny
        // state ignores it.
        mUserEventAcceptChecker.occurEvent(UserEventKind.AUTO_PREVIEW_CLOSED);
    }

    public boolean canEventAccept(EventProcedure.EventSource object) {
        // Asks whichever checker state is current, so the answer changes as dialogs, hints and
        // setting changes come and go.
        return mUserEventAcceptChecker.canAcceptableEvent(object);
    }

    public void showBaseFragment() {
        // Attaches the finder and operation fragments if they are not yet attached, rewires all
        // their listeners on every call, commits, then resets the layout to NOT_START.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ViewFinderFragment viewFinderFragment = getViewFinderFragment(fragmentManager);
        // Only an unattached fragment is placed; the finder uses replace and the operation panel
        // uses add, so a second call never duplicates either one.
        if (!viewFinderFragment.isAdded()) {
            fragmentTransaction.replace(R.id.preview_frame, viewFinderFragment, ViewFinderFragment.class.getName());
        }
        viewFinderFragment.setSurfaceListener(mSurfaceListener);
        viewFinderFragment.setOnFinderAreaTouchListener(mFinderAreaTouchListener);
        // A new hint listener object is created on every call, while most other listeners are the
        // controller's kept instances.
        viewFinderFragment.setOnHintTextShowListener(new OnHintTextShowListenerImpl(this));
        viewFinderFragment.setDialogMessageRequestProcessor(new DialogMessageRequestProcessor() {
            @Override
            public void requestShowDialog(DialogId id, String object, Object... options) {
                FragmentController.this.showMessageDialog(id, object, options);
            }
        });
        viewFinderFragment.setHistogramVisibilityChangedListener(mHistogramVisibilityChangedListener);
        viewFinderFragment.setHorizontalLevelVisibilityChangedListener(mHorizontalLevelVisibilityChangedListener);
        viewFinderFragment.getCameraStatusBarPresenter().setOnTextColorChangeListener(mOnTextColorChangeListener);

        OperationFragment operationFragment = getOperationFragment(fragmentManager);
        if (!operationFragment.isAdded()) {
            fragmentTransaction.add(R.id.control_frame, operationFragment, OperationFragment.class.getName());
        }
        operationFragment.registerKeyEventListener(mUserOperationListener);
        operationFragment.registerFunctionButtonListener(mUserOperationListener);
        operationFragment.registerPreviewOverlayVisibilityListener(mUserOperationListener);
        operationFragment.registerDispButtonSelectListener(mDispButtonSelectListenerImpl);
        operationFragment.registerDialChangedListener(mDialChangedListenerImpl);
        operationFragment.registerUiStateChangedListener(mUiStateChangedListenerImpl);
        operationFragment.setMessageController(mRequestMessageListener);
        operationFragment.setMainDialReleaseListener(mMainDialReleaseListener);
        ContentLoader.SecurityLevel level = mActivity.isDeviceInSecurityLock()
                ? ContentLoader.SecurityLevel.NEWLY_ADDED_CONTENT_ONLY : ContentLoader.SecurityLevel.NORMAL;
        operationFragment.setSecurityLevel(level);
        operationFragment.setThumbnailLayoutProperty(
                mActivity.getStorage(), CommonUtility.isCoreCameraApp(mActivity), mThumbnailStateListener);
        operationFragment.setStorage(mActivity.getStorage());

        // Executing pending transactions right after the commit runs it synchronously, so the
        // changeToLayoutPattern call below reaches attached fragments.
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        changeToLayoutPattern(LayoutPattern.NOT_START);
    }

    /**
     * The fault photo detection results go to the fault hints and notification of the finder.
     */
    public FaultDetector.FaultPhotoDetectionListener getFaultDetectionListener() {
        // Builds the controller lazily on the finder's bottom hint view and returns it as the
        // listener. If called before the finder fragment is attached, a new detached finder
        // instance supplies that view.
        if (mFaultDetectionViewController == null) {
            mFaultDetectionViewController = new FaultDetectionViewController(mActivity,
                    getViewFinderFragment(getFragmentManager()).getBottomHintTextViewController());
        }
        return mFaultDetectionViewController;
    }

    public void initialize() {
        // Registration also creates the setting thread, which onResume needs before it posts its
        // first view update.
        registerListeners();
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        viewFinderFragment.setupFinderView();
    }

    public void release() {
        // Leaves the listener objects in place; a later initialize registers them again and starts
        // a new setting thread.
        unregisterListeners();
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mUserOperationListener.onKeyLongPress(keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        // Any key press resets the footer text colour before the key goes through the operation
        // listener.
        viewFinderFragment.getCameraStatusBarPresenter().resetTextColor();
        return mUserOperationListener.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUserOperationListener.onKeyUp(keyCode, event);
    }

    public boolean requestCaptureReady() {
        // Starts focus before a capture. Returns false for an open modal menu, for unwritable
        // storage (menus are hidden then) or for a layout that is neither preview nor countdown.
        // It returns true without refocusing in FOCUS_LOCK. Example: during the self-timer
        // countdown isPreview is false, but the countdown check still reaches prepareCapture.
        if (mIsModalMenuOpened) {
            return false;
        } else if (!isStorageWritable()) {
            OperationFragment operationFragment = getOperationFragment(getFragmentManager());
            operationFragment.hideAllMenuWindow();
            return false;
        } else if (isCaptureReadyWorking()) {
            return true;
        } else if (!isPreview() && mCurrentLayoutPattern != LayoutPattern.SELFTIMER_COUNTING_DOWN) {
            return false;
        } else {
            FragmentManager fragmentManager = getFragmentManager();

            // AF results come back through AutoFocusCallbackImpl; a cancelled preparation comes
            // back through PrepareCaptureCallbackImpl, which enters PREPARE_SNAPSHOT_CANCELLING.
            mCameraAccessor.prepareCapture(
                    new AutoFocusCallbackImpl(this, fragmentManager),
                    new PrepareCaptureCallbackImpl(this));

            ViewFinderFragment viewFinderFragment = getViewFinderFragment(fragmentManager);
            viewFinderFragment.onAutoFocusStarted();
            viewFinderFragment.getCameraStatusBarPresenter().onFocusStarted();
            OperationFragment operationFragment = getOperationFragment(getFragmentManager());
            operationFragment.hideAllMenuWindow();
            return true;
        }
    }

    public void requestCaptureCancel() {
        // The fault controller is told as well, so a capture that never completes does not stay
        // counted as pending there.
        mCameraAccessor.cancelCapture();
        if (mFaultDetectionViewController != null) {
            mFaultDetectionViewController.onCaptureCancel();
        }
    }

    public void requestLayoutFocusLock() {
        // A running countdown is not replaced by FOCUS_LOCK, and a repeated call while already in
        // FOCUS_LOCK does nothing.
        if (mCurrentLayoutPattern == LayoutPattern.FOCUS_LOCK
                || mCurrentLayoutPattern == LayoutPattern.SELFTIMER_COUNTING_DOWN) {
            return;
        }
        changeToLayoutPattern(LayoutPattern.FOCUS_LOCK);
    }

    public void requestLayoutAutoFocusLock() {
        // Repeated AF-done callbacks for AF-on requests do not re-enter the same layout.
        if (mCurrentLayoutPattern == LayoutPattern.AUTO_FOCUS_LOCK) {
            return;
        }
        changeToLayoutPattern(LayoutPattern.AUTO_FOCUS_LOCK);
    }

    private void changeAfLockState(AutoFocusLock autoFocusLock, boolean changeStateOfViews) {
        CameraProSetting setting = CameraProSetting.getInstance();
        // Compared before the set below overwrites the stored value, so hasChanged reflects the
        // state before this call.
        boolean hasChanged = (autoFocusLock != setting.get(CameraSettings.AUTO_FOCUS_LOCK));
        setting.set(CameraSettings.AUTO_FOCUS_LOCK, autoFocusLock);
        if (autoFocusLock == AutoFocusLock.ON) {
            if (changeStateOfViews) {
                // The true flag marks an AF-on request, so onAutoFocusDone later moves the layout
                // to AUTO_FOCUS_LOCK.
                mCameraAccessor.lockAutoFocus(new AutoFocusCallbackImpl(true, this, getFragmentManager()));
                changeToLayoutPattern(LayoutPattern.AUTO_FOCUS_SEARCHING);
                ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
                viewFinderFragment.onAutoFocusStarted();
                viewFinderFragment.getCameraStatusBarPresenter().onFocusStarted();
            }
            // The start time is set on every ON, even when the lock was already on.
            IddAfOnEvent.Context.setAfOnStartTime();
        } else {
            if (changeStateOfViews) {
                mCameraAccessor.unlockAutoFocus();
                changeToLayoutPattern(LayoutPattern.FOCUS_CANCELING);
                ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
                viewFinderFragment.onAutoFocusCanceled();
                viewFinderFragment.getCameraStatusBarPresenter().onFocusCanceled();
            }
            IddAfOnEvent.Context.setAfOnEndTime();
            // The AF-on event is sent only when the stored value actually changed. Example: OFF
            // while already off, as onPause does, sends nothing.
            if (hasChanged) {
                new IddAfOnEvent().lens(setting.getCurrentCameraId()).send();
            }
        }
    }

    // Returns the fragment already attached under its tag, or a new instance if none is attached.
    private ViewFinderFragment getViewFinderFragment(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(ViewFinderFragment.class.getName());
        // A new instance stays detached until showBaseFragment commits it; calls made on that
        // instance before the commit affect a fragment no one sees.
        return (ViewFinderFragment) (fragment == null ? ViewFinderFragment.newInstance() : fragment);
    }

    // Returns the fragment already attached under its tag, or a new instance if none is attached.
    private OperationFragment getOperationFragment(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(OperationFragment.class.getName());
        return (OperationFragment) (fragment == null ? OperationFragment.newInstance() : fragment);
    }

    private void registerListeners() {
        // Each listener is created once and then registered again on every call.
        if (mBokehResultListener == null) {
            mBokehResultListener = new BokehResultListenerImpl(this);
        }
        mCameraAccessor.setBokehResultListener(mBokehResultListener);

        if (mDetectSceneListener == null) {
            mDetectSceneListener = new DetectSceneListenerImpl(this);
        }
        mCameraAccessor.setDetectSceneListener(mDetectSceneListener);

        if (mDeviceListener == null) {
            mDeviceListener = new DeviceListenerImpl(this);
        }
        mCameraAccessor.setDeviceListener(mDeviceListener);

        if (mFaceDetectListener == null) {
            mFaceDetectListener = new FaceDetectListenerImpl(this);
        }
        mCameraAccessor.setFaceDetectListener(mFaceDetectListener);

        if (mSsIsoEvDetectListener == null) {
            mSsIsoEvDetectListener = new SsIsoEvDetectListenerImpl(this);
        }
        mCameraAccessor.setSsIsoEvDetectListener(mSsIsoEvDetectListener);

        if (mHistogramUpdateListener == null) {
            mHistogramUpdateListener = new HistogramUpdateListenerImpl(this);
        }
        mCameraAccessor.setHistogramUpdateListener(mHistogramUpdateListener);

        if (mAutoFlashListener == null) {
            mAutoFlashListener = new AutoFlashListenerImpl(this);
        }
        mCameraAccessor.setAutoFlashListener(mAutoFlashListener);

        if (mCropRegionListener == null) {
            mCropRegionListener = new CropRegionListenerImpl();
        }
        mCameraAccessor.setCropRegionListener(mCropRegionListener);

        if (mStorageStateListener == null) {
            mStorageStateListener = new StorageStateListenerImpl(this);
        }
        mStorageStatusNotifier.registerStorageStateListener(mStorageStateListener);

        if (mSystemEventListener == null) {
            mSystemEventListener = new SystemEventListenerImpl(this);
        }
        mSystemEventNotifier.registerSystemEventListener(mSystemEventListener);

        // The handler is null at first and again after unregisterListeners, so every initialize
        // that follows a release gets a fresh thread.
        if (mSettingChangeHandler == null) {
            mSettingChangeHandlerThread = new HandlerThread("FcSetting");
            mSettingChangeHandlerThread.start();
            mSettingChangeHandler = new Handler(mSettingChangeHandlerThread.getLooper());
        }
        if (mSettingChangedListener == null) {
            mSettingChangedListener = new SettingChangedListenerImpl();
        }
        // Setting callbacks run on this handler's thread. SettingChangedListenerImpl posts the
        // view work back to the UI thread.
        CameraProSetting.getInstance().registerSettingChangedListener(mSettingChangedListener, mSettingChangeHandler);
    }

    private void unregisterListeners() {
        // Camera listeners are cleared by setting them to null; the objects themselves are kept
        // for the next registration.
        mCameraAccessor.setBokehResultListener(null);
        mCameraAccessor.setDetectSceneListener(null);
        mCameraAccessor.setDeviceListener(null);
        mCameraAccessor.setFaceDetectListener(null);
        mCameraAccessor.setSsIsoEvDetectListener(null);
        mCameraAccessor.setHistogramUpdateListener(null);
        mCameraAccessor.setAutoFlashListener(null);
        mCameraAccessor.setCropRegionListener(null);

        if (mSystemEventListener != null) {
            mSystemEventNotifier.unregisterSystemEventListener(mSystemEventListener);
        }
        if (mStorageStateListener != null) {
            mStorageStatusNotifier.unregisterSystemEventListener();
        }
        if (mSettingChangedListener != null) {
            CameraProSetting.getInstance().unregisterSettingChangedListener(mSettingChangedListener);
            if (mSettingChangeHandler != null) {
                // Pending posts are removed before the thread quits, so none of them run after
                // release.
                mSettingChangeHandler.removeCallbacksAndMessages(null);
                mSettingChangeHandlerThread.quit();
                // Nulling the handler lets registerListeners start a new thread next time; the
                // thread field is overwritten then.
                mSettingChangeHandler = null;
            }
        }
    }

    private boolean isInteractive() {
        PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // A missing power manager counts as not interactive, so the setup wizard is not started.
        return pm != null && pm.isInteractive();
    }

    private RecordingProfile createRecordingProfile(CameraSettingsHolder settings) {
        // Builds the video profile from the snapshot and keeps it for requestRecording.
        VideoSize videoSize = settings.getVideoSize();
        VideoHdr videoHdr = settings.getVideoHdr();
        VideoStabilizer videoStabilizer = settings.getVideoStabilizer();
        SlowMotion slowMotion = settings.getSlowMotion();

        // Standard slow motion records at its own video size. Example: with any other slow motion
        // value, the chosen video size is used unchanged.
        VideoSize videoSizeForRecordingProfile = (slowMotion == SlowMotion.STANDARD_SLOW_MOTION) ? slowMotion.getVideoSize() : videoSize;
        mLastRecordingProfile = new RecordingProfile.Builder()
                .videoSize(videoSizeForRecordingProfile)
                .videoHdr(videoHdr)
                .videoStabilizer(videoStabilizer)
                .slowMotion(slowMotion)
                .build();

        return mLastRecordingProfile;
    }

    private void handleBatteryStateChanged(SystemEventNotifier.BatteryStatus batteryStatus) {
        // A warning only shows a dialog. A critical level shows the photo-critical dialog, whose
        // closing terminates the app, and then stops recording and preview and closes the camera.
        switch (batteryStatus) {
            case WARNING:
                showMessageDialog(DialogId.LOW_BATTERY_WARNING);
                break;
            case CRITICAL:
                showMessageDialog(DialogId.LOW_BATTERY_CRITICAL_ON_PHOTO);
                mCameraAccessor.stopRecording();
                mCameraAccessor.stopPreview();
                mCameraAccessor.closeCamera();
                break;
            default:
                break;
        }
    }

    private void handleBatteryLevelChanged(int level) {
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        // The raw level is passed through unchanged for the status bar to show.
        viewFinderFragment.getSystemStatusBarPresenter().notifyBatteryStatus(level);
    }

    private void handleThermalStateChanged(SystemEventNotifier.ThermalStatus thermalStatus) {
        // Heat reported while the preview is still awaited came with the camera's start.
        boolean isStartup = mCurrentLayoutPattern == LayoutPattern.WAITING_PREVIEW;
        // Any status other than NORMAL marks the launch context as high temperature; a later
        // NORMAL clears it again.
        IddLaunchEvent.Context.setHighTemperature(
                thermalStatus != SystemEventNotifier.ThermalStatus.NORMAL);
        if (thermalStatus == SystemEventNotifier.ThermalStatus.WARNING) {
            new IddThermalEvent().warning(isStartup).send();
        }
        // A critical status blanks the finder, hides the focus rectangles, shows the dialog whose
        // closing ends the app, and shuts the camera down.
        if (thermalStatus == SystemEventNotifier.ThermalStatus.CRITICAL) {
            new IddThermalEvent().critical(isStartup).send();
            showBlackScreen();
            getViewFinderFragment(getFragmentManager()).setDisplayVisibility(false);
            getViewFinderFragment(getFragmentManager()).setRectanglesVisibility(View.INVISIBLE);
            showMessageDialog(DialogId.THERMAL_CRITICAL);
            mCameraAccessor.stopRecording();
            mCameraAccessor.stopPreview();
            mCameraAccessor.closeCamera();
        }

        // The status bar gets true only for WARNING; CRITICAL and NORMAL both pass false.
        notifyThermalStatus(thermalStatus == SystemEventNotifier.ThermalStatus.WARNING);
    }

    private void notifyThermalStatus(boolean warning) {
        getViewFinderFragment(getFragmentManager()).getSystemStatusBarPresenter().notifyThermalStatus(warning);
    }

    private void handlePowerConnectionStateChanged(boolean connected) {
        notifyPowerConnectionStatus(connected);
    }

    private void notifyPowerConnectionStatus(boolean connected) {
        getViewFinderFragment(getFragmentManager()).getSystemStatusBarPresenter().notifyPowerConnectionStatus(
                connected);
    }

    private void showBlackScreen() {
        getViewFinderFragment(getFragmentManager()).showBlackScreen();
    }

    private void hideBlackScreen() {
        getViewFinderFragment(getFragmentManager()).hideBlackScreen();
    }

    private void requestHideSurface() {
        getViewFinderFragment(getFragmentManager()).hideSurface();
    }

    private void requestResizeSurface(final CameraSettingsHolder holder) {
        getViewFinderFragment(getFragmentManager()).resizeSurface(holder);
    }

    public void reconstructLocalCache() {
        getOperationFragment(getFragmentManager()).getReconstructLocalCache();
    }

    private void setupPositionConverter(CameraSettingsHolder settings) {
        // The returned fragment is not used; the converter below is fed from the settings holder
        // and the layout resolver instead.
        getViewFinderFragment(getFragmentManager());
        // Maps between finder, preview and sensor coordinates. Example: a 1920x1080 preview
        // becomes a 1080x1920 portrait rect, so the aspect passed to the resolver is 1080 / 1920 =
        // 0.5625.
        Rect previewBounds = toPortraitRect(settings.getPreviewSize());
        Rect finderAreaBounds = LayoutDependencyResolver.getSurfaceViewRectOnDisplay(mActivity,
                (float) previewBounds.width() / previewBounds.height());
        // The active array comes from the platform for this camera, so touch positions are mapped
        // against that camera's sensor.
        Rect activeArraySize = PlatformCapability.getActiveArraySize(settings.getCameraId());
        PositionConverter.getInstance().init(finderAreaBounds, previewBounds, activeArraySize);
        PositionConverter.getInstance().setPreviewSize(previewBounds.width(), previewBounds.height());
    }

    // Swaps width and height of the given rect.
    private Rect toPortraitRect(Rect rect) {
        // The origin is fixed at 0,0, so any offset in the input is dropped. Example:
        // 0,0,1920,1080 becomes 0,0,1080,1920.
        return new Rect(0, 0, rect.height(), rect.width());
    }

    private void postCameraSettingsChanged(final CameraSettingsHolder holder, final LayoutPattern pattern) {
        // Runs on the calling thread; the onResume and onNewSettingsApplied paths call this on the
        // setting thread, while onModeSelected calls it on its own thread.
        setupPositionConverter(holder);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Written on the UI thread here and used just below, where a step above zero marks
                // the finder as zooming.
                mZoomStep = ZoomStep.getZoomStep(holder.getZoomRatio());

                // The pattern passed in is applied even if the layout has moved since the post was
                // made.
                changeToLayoutPattern(pattern);
                OperationFragment operationFragment = getOperationFragment(getFragmentManager());
                operationFragment.applySettingsToViews(holder);
                getViewFinderFragment(getFragmentManager()).getSystemStatusBarPresenter().applySettingsToViews(holder);
                getViewFinderFragment(getFragmentManager()).getCameraStatusBarPresenter().applySettingsToViews(holder);
                getViewFinderFragment(getFragmentManager()).onCameraSettingsChanged(holder, mZoomStep > 0);
            }
        });
    }

    private void switchFaceDetection() {
        // Chooses face detection from the current settings. Video modes run it when
        // isFaceDetectionAvailable allows, bokeh always runs it, and other photo modes run it only
        // with face-and-eye detection and a focus area other than center. Example: a photo mode
        // with bokeh off, face-and-eye detection and a center area stops detection.
        CameraProSetting setting = CameraProSetting.getInstance();
        CapturingMode mode = setting.get(CommonSettings.CAPTURING_MODE);
        Bokeh bokeh = setting.get(CameraSettings.BOKEH);
        FaceDetection faceDetection = setting.get(CameraSettings.FACE_DETECTION);
        if (mode.isVideo()) {
            VideoSize videoSize = setting.get(CameraSettings.VIDEO_SIZE);
            VideoHdr videoHdr = setting.get(CameraSettings.VIDEO_HDR);
            if (isFaceDetectionAvailable(mode, videoSize, videoHdr)) {
                mCameraAccessor.startFaceDetection();
            } else {
                mCameraAccessor.stopFaceDetection();
            }
        } else if (bokeh == Bokeh.ON) {
            mCameraAccessor.startFaceDetection();
        } else {
            FocusArea focusArea = setting.get(CameraSettings.FOCUS_AREA);
            if (faceDetection == FaceDetection.FACE_AND_EYE_DETECTION &&
                     focusArea != FocusArea.CENTER) {
                mCameraAccessor.startFaceDetection();
            } else {
                mCameraAccessor.stopFaceDetection();
            }
        }
    }

    private static boolean isFaceDetectionAvailable(CapturingMode currentMode,
                                                    VideoSize currentVideoSize, VideoHdr videoHdr) {
        // Returns false for the slow motion layout, and for VIDEO or VIDEO_FRONT at 4K or with HDR
        // on. Every other layout returns true, including other video layouts.
        CapturingMode capturingMode = currentMode.getLayoutMode();

        if (capturingMode == CapturingMode.SLOW_MOTION) {
            return false;
        }

        if (capturingMode == CapturingMode.VIDEO || capturingMode == CapturingMode.VIDEO_FRONT) {
            if (currentVideoSize.is4KVideo()) {
                return false;
            }
            if (videoHdr == VideoHdr.HDR_ON) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called when an event starts.
     * @param event Starting event
     * @return True if the event is now the running one
     */
    boolean startEventHandling(EventSource event) {
        // An empty slot is claimed by whichever event arrives first, and that event owns it until
        // stopEventHandling. Example: volume held, then camera key pressed: the camera key is
        // refused and the slot keeps the volume key.
        if (mRunningEvent == null) {
            mRunningEvent = event;
            return true;
        } else if ((mRunningEvent.hashCode() == KeyEvent.KEYCODE_FOCUS)
                && (event.hashCode() == KeyEvent.KEYCODE_CAMERA)) {
            // The camera key started while the focus key is running: the camera key takes over.
            mRunningEvent = event;
            return true;
        }
        return false;
    }

    /**
     * Called when an event finishes.
     * @param event Finished event
     */
    private void stopEventHandling(EventSource event) {
        if (mRunningEvent == null) {
            // There is no event in progress, do nothing
            return;
        }
        // Equality, not hashCode, decides whether the finished event owns the slot. Any camera-key
        // stop that owns the slot, even one that claimed an empty slot, leaves a focus-key source
        // built by KeyEventSource.from in it.
        if (mRunningEvent.equals(event)) {
            if (event.hashCode() == KeyEvent.KEYCODE_CAMERA) {
                // The camera key took over from the focus key, so the focus key is running again.
                mRunningEvent = EventProcedure.KeyEventSource.from(KeyEvent.KEYCODE_FOCUS);
            } else {
                mRunningEvent = null;
            }
        } else if (mRunningEvent.hashCode() == KeyEvent.KEYCODE_CAMERA
                && (event.hashCode() == KeyEvent.KEYCODE_FOCUS)) {
            // When the focus key stops after the camera key took over, the slot is cleared. A
            // later stop of the camera key then returns early at the null check.
            mRunningEvent = null;
        }
    }

    /**
     * Check whether the event may be handled now.
     * @param eventSource Event to check
     * @return True if no event is running, the event is the running one,
     *         or the event is the focus key while the camera key is running.
     */
    private boolean isEventAccepted(EventSource eventSource) {
        if (mRunningEvent == null) {
            // There is no event in progress, pass through
            return true;
        }
        // Used by the long-press and key-up paths only; key-down is checked against the acceptance
        // checker alone.
        if (mRunningEvent.equals(eventSource)) {
            return true;
        }
        // The focus key stays accepted while the camera key has taken over from it.
        if (eventSource.hashCode() == KeyEvent.KEYCODE_FOCUS
                && (mRunningEvent.hashCode() == KeyEvent.KEYCODE_CAMERA)) {
            return true;
        }
        return false;
    }

    /**
     * Check the start handling the event.
     */
    private boolean isStartEventHandling(EventSource eventSource) {
        // Unlike isEventAccepted, an empty slot gives false here, and the focus-key exception does
        // not apply.
        if (mRunningEvent == null) {
            return false;
        }
        if (mRunningEvent.equals(eventSource)) {
            return true;
        } else {
            return false;
        }
    }

    private void setupInstantViewer() {
        // A viewer that already has a parent is left as it is, so repeated calls do not add it to
        // the window twice.
        if (mInstantViewer != null && mInstantViewer.getParent() != null) {
            return;
        }
        if (mInstantViewer == null) {
            // Inflated without a parent, then added full screen over the activity's content below.
            mInstantViewer = (InstantViewer)LayoutInflater.from(mActivity).inflate(
                    R.layout.instant_viewer, null);
            mInstantViewer.setup();
        }
        mActivity.getWindow().addContentView(mInstantViewer, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
    }

    /**
     * Set the thumbnail of the image to the Instant Viewer.
     * @param imageUri
     * @return true if succeeded to set thumbnail of the image.
     */
    private boolean prepareInstantViewer(Uri imageUri) {
        return mInstantViewer.setAlbumBitmap(imageUri);
    }

    /**
     * show Instant Viewer.
     * @param imageUri image Uri : not used if a thumbnail is already set.
     * @param mimetype
     * @param rotationInImageData JPEG orientation
     * @param requestId
     */
    private void showInstantViewer(Uri imageUri, String mimetype,
                                   int rotationInImageData, int requestId) {
        Uri useImageUri = imageUri;
        // When an album bitmap is already set, the URI is passed as null so the viewer shows that
        // bitmap.
        if (mInstantViewer.isAlbumBitmapSetting()) {
            useImageUri = null;
        }
        // The third argument is fixed at 0, and the front flag comes from the current capturing
        // mode.
        mInstantViewer.open(useImageUri, mimetype, 0, rotationInImageData,
                isFront(), new ReviewWindowListenerImpl(), requestId);
    }

    private boolean isFront() {
        CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        CapturingMode currentMode = cameraProSetting.get(CommonSettings.CAPTURING_MODE);
        return currentMode.isFront();
    }

    private int getCurrentRequestId() {
        // The request id is the one the operation fragment reserved for the current content.
        return getOperationFragment(getFragmentManager()).getContentRequestId();
    }

    private void clickThumbnail(Uri thumbnailUri, String mimetype, int orientation) {
        if (DEBUG) {
            CamLog.d("invoke: Uri=" + thumbnailUri.toString() + ", mimeType=" + mimetype + ", orientation=" + orientation);
        }
        // Under a security lock the album opens in secure mode with every locally listed item, not
        // just the tapped one. An empty list opens nothing.
        if (mActivity.isDeviceInSecurityLock()) {
            List<Content.ContentInfo> contentInfoList =
                    getOperationFragment(getFragmentManager()).getLocalContentInfo();
            if (VERBOSE) {
                CamLog.d("onClick : contentInfoList = " + contentInfoList.size());
            }
            if (!contentInfoList.isEmpty()) {
                List<Uri> originalUriList = new ArrayList<Uri>();
                List<String> mimeTypeList = new ArrayList<String>();
                List<Long> idList = new ArrayList<Long>();
                for (Content.ContentInfo contentInfo : contentInfoList) {
                    originalUriList.add(contentInfo.mOriginalUri);
                    mimeTypeList.add(contentInfo.mMimeType);
                    // A grouped burst contributes every media-store id it holds, other content its
                    // single id. Example: a burst with 3 ids plus one photo gives 4 ids but only 2
                    // URIs and 2 MIME types.
                    if (contentInfo.mContentType == Content.ContentsType.BURST
                            && contentInfo.mGroupedImage > 0) {
                        for (Long id : contentInfo.mMediaStoreIds) {
                            idList.add(id);
                        }
                    } else {
                        idList.add(Long.valueOf(contentInfo.mId));
                    }
                }
                // Copied into a primitive array because the secure launcher takes long ids.
                long[] idArray = new long[idList.size()];
                for (int i = 0; i < idList.size(); ++i) {
                    idArray[i] = idList.get(i);
                }
                InstantViewer.launchAlbumSecure(mActivity, originalUriList, mimeTypeList, idArray);
            }
        } else {
            // Without a lock only the tapped item's URI and MIME type are passed; the orientation
            // is only logged.
            InstantViewer.launchAlbum(mActivity, thumbnailUri, mimetype);
        }
    }

    /**
     * Do capture.
     */
    void requestCapture() {
        // Gives up silently for unwritable storage, for a layout other than preview, focus lock or
        // countdown, and for an open modal menu.
        if (!isStorageWritable()) {
            return;
        }
        if (!isPreview() && !isCaptureReadyWorking() && mCurrentLayoutPattern
                != LayoutPattern.SELFTIMER_COUNTING_DOWN) {
            return;
        }
        if (mIsModalMenuOpened) {
            return;
        }

        // The reserved id travels with the request and comes back in onSnapshotRequestDone and
        // onStoreFinished, so the right thumbnail is updated.
        int contentRequestId = getOperationFragment(getFragmentManager()).prepareThumbnailId();
        mCameraAccessor.startCapture(new CameraAccessor.RequestCaptureParam(contentRequestId),
                new CaptureCallbackImpl(this));
        if (mFaultDetectionViewController != null) {
            // Fault detection is held back once a capture starts.
            mFaultDetectionViewController.restrictFaultDetection();
        }
        // CAPTURING makes isInSingleCapture true, so onItemSelected ignores setting changes until
        // the layout moves on.
        changeToLayoutPattern(LayoutPattern.CAPTURING);
    }

    /**
     * Do burst capture.
     */
    void requestBurstCapture() {
        // Same gates as a single capture except that the countdown layout is not accepted; storage
        // is checked last here.
        if (!isPreview() && !isCaptureReadyWorking()) {
            return;
        }
        if (mIsModalMenuOpened) {
            return;
        }
        if (!isStorageWritable()) {
            return;
        }
        CameraProSetting pro = CameraProSetting.getInstance();
        // With a long-exposure shutter speed a burst becomes a single capture, and onStoreFinished
        // then shows a hint that bursting was not possible.
        if (pro.get(CameraSettings.SHUTTER_SPEED).isLongExposure()) {
            // Redirect request long exposure burst capture to single capture
            requestCapture();
            return;
        }
        int contentRequestId = getOperationFragment(getFragmentManager()).prepareThumbnailId();
        mCameraAccessor.startBurstCaptures(
                new CameraAccessor.RequestCaptureParam(contentRequestId),
                new CaptureCallbackImpl(this));
        // BURST_CAPTURING still counts for canCaptureAccepted, but setting changes are refused
        // while it holds.
        changeToLayoutPattern(LayoutPattern.BURST_CAPTURING);
    }

    /**
     * Start or cancel the self timer.
     */
    void toggleSelfTimer() {
        // A second toggle during the countdown cancels it.
        if (mCurrentLayoutPattern == LayoutPattern.SELFTIMER_COUNTING_DOWN) {
            // Cancel SelfTimer
            cancelSelfTimer();
            return;
        }
        // A start needs preview or focus lock, no modal menu and writable storage. The layout
        // switches to the countdown before the timer starts, so requestCaptureReady and
        // requestCapture accept it when the count ends.
        if (isPreview() || isCaptureReadyWorking()) {
            if (!mIsModalMenuOpened && isStorageWritable()) {
                changeToLayoutPattern(LayoutPattern.SELFTIMER_COUNTING_DOWN);
                mSelftimerHandler.start();
                getOperationFragment(getFragmentManager()).hideAllMenuWindow();
            }
        }
    }

    private void cancelSelfTimer() {
        final CameraProSetting pro = CameraProSetting.getInstance();
        // Only the 3 and 10 second drive modes are cancelled here; any other drive mode returns at
        // once.
        if (pro.get(CameraSettings.DRIVE_MODE) != DriveMode.SELF_TIMER_3SEC &&
                pro.get(CameraSettings.DRIVE_MODE) != DriveMode.SELF_TIMER_10SEC) {
            return;
        }
        if (mCurrentLayoutPattern != LayoutPattern.SELFTIMER_COUNTING_DOWN) {
            // Not counting down, nothing to cancel.
            return;
        }
        // Stops the feedback, restores the flash and stops the sound before the layout returns to
        // preview or AF-lock.
        mSelftimerHandler.cancel();
        getOperationFragment(getFragmentManager()).hideAllMenuWindow();
        changeToPreviewLayout();
    }

    /**
     * Hide lens menu.
     */
    void hideLensMenu() {
        getOperationFragment(getFragmentManager()).hideLensMenu();
    }

    /**
     * Checking lens menu shown or not.
     */
    boolean isLensMenuShown() {
        return getOperationFragment(getFragmentManager()).isLensMenuShown();
    }

    private void cancelCaptureProgress() {
        // Hides the capture progress view; onPause calls this so no progress stays on screen.
        getOperationFragment(getFragmentManager()).hideCaptureProgressView();
    }

    /**
     * Do touch focus.
     * @param touchPosition
     */
    void touchFocus(Point touchPosition) {
        // Filters the touch by focus mode and touch intention, then either starts object tracking
        // or, outside shutter-trigger modes, sets a touch focus point. Example: AF-S with object
        // tracking returns at once, while AF-C with object tracking continues.
        final CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        FocusMode focusMode = cameraProSetting.get(CameraSettings.FOCUS_MODE);
        TouchIntention touchIntension = cameraProSetting.get(CameraSettings.TOUCH_INTENTION);
        if ((focusMode == FocusMode.AF_S || focusMode == FocusMode.MF)
                && touchIntension == TouchIntention.OBJECT_TRACKING) {
            // Nothing to do for AF-S or MF with object tracking.
            return;
        }

        if (focusMode == FocusMode.MF && touchIntension == TouchIntention.FOCUS_ONLY) {
            return;
        }

        // Touches are ignored in AF-C, unless they pick an object to track, and in MF when the
        // touch is meant for focus only.
        if (focusMode == FocusMode.AF_C && touchIntension != TouchIntention.OBJECT_TRACKING) {
            return;
        }
        // Touches outside the precise focus area are dropped.
        if (!viewFinderFragment.isTouchPositionOnPreciseFocusArea(touchPosition)) {
            return;
        }

        // canObjectTracking also needs AF and no thermal warning on a power-saving camera. With
        // the tracking intention in AF-C and such a warning, the touch falls through to the
        // focus-point path.
        if (canObjectTracking()) {
            //Object Tracking
            viewFinderFragment.startObjectTracking();
            mCameraAccessor.startObjectTracking(viewFinderFragment.getPosition(touchPosition),
                    cameraProSetting.get(CameraSettings.FOCUS_MODE),
                    new ObjectTrackingCallbackImpl(this, getFragmentManager()));
            return;
        }
        // Any shutter trigger other than OFF ends touch handling here.
        if (cameraProSetting.get(CameraSettings.SHUTTER_TRIGGER) != ShutterTrigger.OFF) {
            //if it's in the shutter trigger on, ignore touch event
            return;
        }

        // Manual focus with neither the focus-and-exposure intention nor touch capture notifies a
        // rejection; setTouchedPosition below runs the same test.
        if (!CameraProSetting.getInstance().get(CameraSettings.FOCUS_MODE).isAf() &&
            CameraProSetting.getInstance().get(CameraSettings.TOUCH_INTENTION) !=
                TouchIntention.FOCUS_AND_EXPOSURE &&
            CameraProSetting.getInstance().get(CameraSettings.TOUCH_CAPTURE) !=
                TouchCapture.ON) {
            getViewFinderFragment(getFragmentManager()).notifyTouchFocusRejected();
        }

        // Smile capture and gesture shutter both skip setting a focus point.
        if (!CameraProSetting.getInstance().get(CameraSettings.SMILE_CAPTURE)
                .isSmileCaptureOn() && !CameraProSetting.getInstance()
                .get(CameraSettings.SHUTTER_TRIGGER).isGestureShutterOn()) {
            setTouchedPosition(touchPosition);
        }
    }

    /**
     * Do clear focus at cancel.
     */
    void requestClearFocus() {
        mCameraAccessor.clearFocus();
    }

    /**
     * Do auto focus after object tracking. */
    void startAutoFocusAfterObjectTracked(Point touchPosition) {
        // Needs object tracking support on the current camera, writable storage, tracking allowed,
        // touch capture on and a preview or focus-lock layout. The touch point is then sent in
        // both raw and finder-converted form.
        if (!PlatformCapability.isObjectTrackingSupported(CameraProSetting.getInstance()
                .getCurrentCameraId())) {
            return;
        }
        if (!isStorageWritable()) {
            return;
        }
        if (canObjectTracking() && CameraProSetting.getInstance().get(CameraSettings.TOUCH_CAPTURE) == TouchCapture.ON
                && (isPreview() || isCaptureReadyWorking())) {
            ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
            mCameraAccessor.startAutoFocusAfterObjectTracked(touchPosition,
                    viewFinderFragment.getPosition(touchPosition),
                    new AutoFocusCallbackImpl(this, getFragmentManager()));
        }
    }

    private Storage.StorageType getCurrentStorage() {
        // The storage type comes from the save destination setting.
        return CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION).getType();
    }

    private boolean isStorageWritable() {
        // Photo formats other than JPEG are checked against the internal storage
        Storage.StorageType storageType =
                CameraProSetting.getInstance().get(CameraSettings.PHOTO_FORMAT) != PhotoFormat.JPEG
                ? Storage.StorageType.INTERNAL : getCurrentStorage();
        // Example: RAW saved to the card is judged by the internal storage state, JPEG by the
        // card's own state. Only AVAILABLE counts as writable.
        return mStorage.getCurrentState(storageType) == Storage.StorageState.AVAILABLE;
    }

    private void resetAel() {
        // Applies AE lock off through a holder built with that single override, naming only that
        // key as changed and passing no callback.
        final CameraProSetting setting = CameraProSetting.getInstance();
        ArrayList<Pair> settingValueList = new ArrayList<>();
        settingValueList.add(Pair.create(CameraSettings.AUTO_EXPOSURE_LOCK, AutoExposureLock.OFF));
        CameraSettingsHolder settingsHolder = setting.createCameraSettingsHolder(settingValueList);
        List<String> changedList = new ArrayList<String>();
        changedList.add(CameraSettings.AUTO_EXPOSURE_LOCK.getName());
        mCameraAccessor.applyChangedSetting(changedList, settingsHolder, null);
    }

    private void setTouchedPosition(Point touchPosition) {
        // Moves the finder focus mark and hides the rectangles while deciding; rejected or
        // shutter-trigger touches leave them hidden.
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        viewFinderFragment.setFocusPosition(touchPosition);
        viewFinderFragment.setRectanglesVisibility(View.INVISIBLE);

        final CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        if (cameraProSetting.get(CameraSettings.SMILE_CAPTURE)
                .isSmileCaptureOn() || cameraProSetting.get(CameraSettings.SHUTTER_TRIGGER)
                .isGestureShutterOn()) {
            //this means it's during shutter trigger mode, so there's nothing to do here
            return;
        }

        if (!cameraProSetting.get(CameraSettings.FOCUS_MODE).isAf() && cameraProSetting
                .get(CameraSettings.TOUCH_INTENTION) != TouchIntention.FOCUS_AND_EXPOSURE &&
                cameraProSetting.get(CameraSettings.TOUCH_CAPTURE) != TouchCapture.ON) {
            getViewFinderFragment(getFragmentManager()).notifyTouchFocusRejected();
            return;
        }

        // AF modes use AF-S logic, and the focus-and-exposure intention adds AE lock. Example: MF
        // with focus-and-exposure sends the point with AF-S logic off and AE lock on.
        boolean useAFSLogic = cameraProSetting.get(CameraSettings.FOCUS_MODE).isAf();
        boolean useAEL = cameraProSetting.get(CameraSettings.TOUCH_INTENTION) ==
                TouchIntention.FOCUS_AND_EXPOSURE;
        mCameraAccessor.setFocusPosition(
                viewFinderFragment.getPosition(touchPosition), useAFSLogic, useAEL,
                cameraProSetting.get(CameraSettings.METERING),
                cameraProSetting.get(CameraSettings.FOCUS_AREA), null);
        // The rectangles reappear only after the point has been sent to the camera.
        viewFinderFragment.setRectanglesVisibility(View.VISIBLE);
    }

    /**
     * Check if object tracking is currently enabled or not.
     * @return True if preconditions of object tracking execution are all met.
     */
    private boolean canObjectTracking() {
        // Only the object tracking intention enables tracking at all.
        if (!isObjectTrackingEnabled()) {
            return false;
        }

        // A thermal warning on a camera that supports power saving disables tracking.
        if (PlatformCapability.isPowerSavingSupported(CameraProSetting.getInstance()
                .getCurrentCameraId()) && mActivity.isThermalWarningReceived()) {
            return false;
        }

        // Manual focus also rules tracking out.
        return !isManualFocus();
    }

    private boolean isObjectTrackingEnabled() {
        final CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        TouchIntention touchIntension = cameraProSetting.get(CameraSettings.TOUCH_INTENTION);
        if (touchIntension == TouchIntention.OBJECT_TRACKING) {
            return true;
        }
        return false;
    }

    private boolean isManualFocus() {
        final CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        FocusMode focusMode = cameraProSetting.get(CameraSettings.FOCUS_MODE);
        return !focusMode.isAf();
    }

    private FragmentManager getFragmentManager() {
        return mActivity.getSupportFragmentManager();
    }

    /**
     * Start recording with the last recording profile.
     */
    void requestRecording() {
        // Uses the profile from the last video setting change, so createRecordingProfile must
        // already have run.
        CameraAccessor.RequestRecordingParam.Builder builder =
                new CameraAccessor.RequestRecordingParam.Builder();
        final CameraProSetting setting = CameraProSetting.getInstance();
        VideoSize videoSize = setting.get(CameraSettings.VIDEO_SIZE);
        SlowMotion slowMotion = setting.get(CameraSettings.SLOW_MOTION);
        // In the slow motion layout, standard slow motion swaps in its own video size and the
        // request is marked as slow motion.
        if (setting.get(CommonSettings.CAPTURING_MODE).getLayoutMode()
                == CapturingMode.SLOW_MOTION) {
            if (slowMotion == SlowMotion.STANDARD_SLOW_MOTION) {
                videoSize = slowMotion.getVideoSize();
            }
            builder.setSlowMotion(true);
        }
        Storage.StorageType storageType = setting.get(CommonSettings.SAVE_DESTINATION).getType();
        // Size and duration limits come from the configuration and the target storage; failures
        // and reached limits come back through RecordingCallbackImpl.
        MaxVideoSize maxVideoSize = MaxVideoSize.create(setting.getConfiguration(),
                mLastRecordingProfile, mStorage, storageType);
        String mimeType = mLastRecordingProfile.getMime();
        String fileExtension = mLastRecordingProfile.getExtension();
        long maxFileSize = maxVideoSize.getMaxFileSize();
        long maxDuration = maxVideoSize.getMaxDuration();
        // A new callback is registered for each recording start.
        mCameraAccessor.registerCallback(new RecordingCallbackImpl(this));
        CameraAccessor.RequestRecordingParam param = builder.setProfile(mLastRecordingProfile)
                .setVideoRect(videoSize.getVideoRect()).setMimeType(mimeType)
                .setFileExtension(fileExtension).setMaxFileSizeBytes(maxFileSize)
                .setMaxDurationMills(maxDuration).build();
        mCameraAccessor.startRecording(param);
    }

    public void setZoomStep(int step) {
        // Converts the step to a zoom ratio and applies only that key to the camera. The views get
        // the same single-key list, so mZoomStep is recomputed from the ratio.
        final CameraProSetting setting = CameraProSetting.getInstance();
        List<String> changedList = Collections.singletonList(CameraSettings.ZOOM_RATIO.getName());
        CameraSettingsHolder settingsHolder = setting.createCameraSettingsHolder(
                Collections.singletonList(Pair.create(CameraSettings.ZOOM_RATIO,
                        Float.valueOf(ZoomStep.getZoomRatio(step)))));
        mCameraAccessor.applyChangedSetting(changedList, settingsHolder, null);
        applyChangedSettingsToView(changedList, settingsHolder);
    }

    private void applyChangedSettingsToView(List<String> changedList,
                                            CameraSettingsHolder settingsHolder) {
        // Only a zoom change recomputes mZoomStep. Every change goes to the operation fragment and
        // both status bars with its key list, so they update just those items.
        if (changedList.contains(CameraSettings.ZOOM_RATIO.getName())) {
            mZoomStep = ZoomStep.getZoomStep(settingsHolder.getZoomRatio());
            getViewFinderFragment(getFragmentManager()).setZooming(mZoomStep > 0);
        }
        getOperationFragment(getFragmentManager()).applySettingsToViews(settingsHolder, changedList);
        getViewFinderFragment(getFragmentManager()).getCameraStatusBarPresenter()
                .applySettingsToViews(settingsHolder, changedList);
        getViewFinderFragment(getFragmentManager()).getSystemStatusBarPresenter()
                .applySettingsToViews(settingsHolder, changedList);
    }

    public int getZoomStep() {
        return mZoomStep;
    }

    private boolean isZoomAccepted() {
        // Zoom needs preview or focus lock, no modal menu and AF lock off.
        if (!isPreview() && !isCaptureReadyWorking()) {
            return false;
        }
        if (mIsModalMenuOpened) {
            return false;
        }
        return CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK)
                != AutoFocusLock.ON;
    }

    public boolean prepareZoom() {
        // On success, touch focus is cleared on the finder and camera and menus are hidden before
        // the layout enters ZOOMING; finishZoom returns to the preview layout.
        if (!isZoomAccepted()) {
            return false;
        }

        if (!checkAndNotifyZoomRejected()) {
            return false;
        }

        getViewFinderFragment(getFragmentManager()).clearTouchFocus();
        mCameraAccessor.clearFocus();
        getOperationFragment(mActivity.getSupportFragmentManager()).hideAllMenuWindow();

        changeToLayoutPattern(LayoutPattern.ZOOMING);
        return true;
    }

    private boolean checkAndNotifyZoomRejected() {
        // Bokeh and RAW each block zoom. The rejection flag is true for bokeh and false for RAW,
        // and any other setting returns true.
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        if (Bokeh.ON == CameraProSetting.getInstance().get(CameraSettings.BOKEH)) {
            viewFinderFragment.notifyZoomOperationRejected(true);
            return false;
        } else if (PhotoFormat.RAW == CameraProSetting.getInstance().get(CameraSettings.PHOTO_FORMAT)) {
            getViewFinderFragment(getFragmentManager()).notifyZoomOperationRejected(false);
            return false;
        } else {
            return true;
        }
    }

    public void finishZoom() {
        // Returns to PREVIEW, or to AUTO_FOCUS_LOCK if AF lock is on.
        changeToPreviewLayout();
    }

    public void setFocusDistance(float distance) {
        // Stores the distance, applies just that key to the camera and the operation fragment, and
        // clears any touch focus on the finder.
        CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        cameraProSetting.set(CameraSettings.FOCUS_DISTANCE, distance);
        List<String> changedKeyNames = Collections.singletonList(CameraSettings.FOCUS_DISTANCE.getName());
        List<Pair> changedSettings = Collections.<Pair>singletonList
                (Pair.create(CameraSettings.FOCUS_DISTANCE, distance));
        CameraSettingsHolder settingsHolder = cameraProSetting.createCameraSettingsHolder(changedSettings);
        mCameraAccessor.applyChangedSetting(changedKeyNames, settingsHolder, null);
        getOperationFragment(mActivity.getSupportFragmentManager()).applySettingsToViews(settingsHolder,
                changedKeyNames);
        getViewFinderFragment(getFragmentManager()).clearTouchFocus();
    }

    private void handleChangeToReady(CameraSettingsHolder settingsHolder) {
        // Returns to the preview layout and re-evaluates face detection. Called on the UI thread
        // from both the capture and the mode-switch callbacks.
        changeToPreviewLayout();
        switchFaceDetection();
        // Photo modes reset focus; video modes run the one-shot checks below and then the HDR
        // condition with doShow false.
        if (!settingsHolder.getCapturingMode().isVideo()) {
            getViewFinderFragment(getFragmentManager()).resetFocus();
        } else {
            IntentReader.VideoQualityConfigurations configuration = mLaunchCondition.getVideoQualityConfigurations();
            VideoSize videoSize = settingsHolder.getVideoSize();
            if (!isEnoughStorageSizeAvailableForOneShotVideo()) {
                return;
            }
            // A one-shot launch at MMS size without a low-quality request stops here.
            if ((mLaunchCondition.isOneShot()) && (VideoSize.MMS == videoSize) && !configuration.isQualityLow()) {
                return;
            }
            SlowMotion old = settingsHolder.getSlowMotion();
            SlowMotion current = SlowMotion.STANDARD_SLOW_MOTION;
            updateVideoHdrCondition(settingsHolder, false);
        }
    }

    private boolean isEnoughStorageSizeAvailableForOneShotVideo() {
        // Only one-shot video is checked, and other launches return true.
        if (!mLaunchCondition.isOneShotVideo()) {
            return true;
        }
        final Storage.StorageType type = CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION).getType();
        MaxVideoSize maxVideoSize = MaxVideoSize.create(CameraProSetting.getInstance().getConfiguration(),
                mLastRecordingProfile, mStorage, type);
        // A positive duration limit must be at least 1000 (requestRecording passes this value as
        // milliseconds). Otherwise a positive size limit must reach the profile's minimum size
        // times 1000. With neither limit positive the answer is true. Example: a duration of 800
        // gives false.
        if (maxVideoSize.getMaxDuration() > 0) {
            return (maxVideoSize.getMaxDuration() < 1 * 1000) ? false : true;
        } else if (maxVideoSize.getMaxFileSize() > 0) {
            return (maxVideoSize.getMaxFileSize() < mLastRecordingProfile.getMinFileSize() * 1000L) ? false : true;
        }
        return true;
    }

    private void updateVideoHdrCondition(CameraSettingsHolder settingsHolder, boolean doShow) {
        final VideoHdr videoHdr = settingsHolder.getVideoHdr();
        if (CamLog.VERBOSE) {
            CamLog.d("updateVideoHdrCondition : " + videoHdr);
        }
        boolean isVideoHdrSupported = PlatformCapability.isVideoHdrSupported(settingsHolder.getCameraId());
        // The HDR caution needs HDR support, a video mode outside slow motion and no one-shot
        // video.
        if (isVideoHdrSupported
                && settingsHolder.getCapturingMode().isVideo()
                && settingsHolder.getCapturingMode().getLayoutMode() != CapturingMode.SLOW_MOTION
                && !mLaunchCondition.isOneShotVideo()) {
            boolean isCaution = (videoHdr == VideoHdr.HDR_ON);
            boolean isSelectable =
                    CameraProSetting.getInstance().getOptions(settingsHolder.getCapturingMode(),
                            settingsHolder.getCameraId(), CameraSettings.VIDEO_HDR).length > 1;
            // The dialog also needs HDR on, more than one HDR option, doShow set and no other
            // dialog open.
            if (isCaution && isSelectable && doShow && !mMessageDialogController.isOpened()) {
                showMessageDialog(DialogId.VIDEO_HDR_CAUTION);
            }
        }
    }

    private void changeToPreviewLayout() {
        changeToPreviewLayout(false);
    }

    private void changeToPreviewLayout(boolean isOnSnapshotCancelled) {
        // A pending snapshot cancel keeps its layout until onPrepareSnapshotCancelled calls this
        // with true.
        if (!isOnSnapshotCancelled && mCurrentLayoutPattern == LayoutPattern.PREPARE_SNAPSHOT_CANCELLING) {
            return;
        }
        // Returns to PREVIEW, or to AUTO_FOCUS_LOCK while AF lock is on, so the lock stays shown.
        if (CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK) == AutoFocusLock.OFF) {
            changeToLayoutPattern(LayoutPattern.PREVIEW);
        } else {
            changeToLayoutPattern(LayoutPattern.AUTO_FOCUS_LOCK);
        }
    }

    private synchronized void changeToLayoutPattern(LayoutPattern layout) {
        // Synchronized so concurrent callers cannot interleave the fragment updates with the field
        // write. Reapplying the current pattern, as the setting listener does, refreshes both
        // fragments.
        CamLog.d("LayoutPattern change: " + mCurrentLayoutPattern + " -> " + layout);
        getOperationFragment(getFragmentManager()).changeToLayoutPattern(layout);
        getViewFinderFragment(getFragmentManager()).changeToLayoutPattern(layout);
        mCurrentLayoutPattern = layout;
    }

    private void setupStatusBar() {
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        // Called only from the resume preview callback, where the finder is already attached.
        if (viewFinderFragment != null) {
            viewFinderFragment.getSystemStatusBarPresenter()
                    .setupSystemStatusBar(mActivity.getGeoTagManager(), mStorage);
        }
    }

    boolean isPreview() {
        // The AF-lock layout counts as preview, so capture, zoom and the self timer stay allowed
        // while AF is locked.
        return (LayoutPattern.PREVIEW == mCurrentLayoutPattern)
                || (LayoutPattern.AUTO_FOCUS_LOCK == mCurrentLayoutPattern);
    }

    public boolean isZooming() {
        return LayoutPattern.ZOOMING == mCurrentLayoutPattern;
    }

    boolean isCaptureReadyWorking() {
        // True only in FOCUS_LOCK, which requestLayoutFocusLock enters.
        return LayoutPattern.FOCUS_LOCK == mCurrentLayoutPattern;
    }

    boolean isInFocusSearch() {
        return (LayoutPattern.FOCUS_SEARCHING == mCurrentLayoutPattern)
                || (LayoutPattern.AUTO_FOCUS_SEARCHING == mCurrentLayoutPattern);
    }

    boolean isInSingleCapture() {
        return LayoutPattern.CAPTURING == mCurrentLayoutPattern;
    }

    boolean isInBurstCapture() {
        return LayoutPattern.BURST_CAPTURING == mCurrentLayoutPattern;
    }

    boolean canCaptureAccepted() {
        // Also accepts an ongoing burst and a running focus search, which requestCapture's own
        // gate does not.
        return isPreview() || isCaptureReadyWorking()
                || LayoutPattern.BURST_CAPTURING == mCurrentLayoutPattern
                || LayoutPattern.FOCUS_SEARCHING == mCurrentLayoutPattern;
    }

    private void clearTouchFocus() {
        getViewFinderFragment(getFragmentManager()).clearTouchFocus();
    }

    public void launchCameraSettings(final boolean valueSelect) {
        // Passes the mode, the one-shot mode, the lock state, the recents flag, whether to open in
        // value selection, and the output URI. The result comes back to handleSettingResult.
        Intent intent = new Intent(mActivity.getIntent().getAction());
        intent.setClass(mActivity, CameraSettingsActivity.class);
        intent.putExtra("capturing_mode", CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE).toString());
        intent.putExtra("OneShotMode", mLaunchCondition.getOneShotMode().toString());
        intent.putExtra("DeviceInSecurityLock", mIsDeviceInSecurityLock);
        intent.putExtra("shouldNotRemainRecentTask", mLaunchCondition.shouldNotRemainRecentTask());
        intent.putExtra("valueSelect", Boolean.valueOf(valueSelect));
        intent.setData(mLaunchCondition.getExtraOutput());
        // For a video capture intent the size, duration and quality limits are copied from the
        // launching intent, with -1 when absent.
        if (MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())) {
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, mActivity.getIntent().getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, -1L));
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mActivity.getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, mActivity.getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        }
        mActivity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CAMERA_SETTING, this);
    }

    private void launchMemoryRecall() {
        // Memory recall opens with saving turned off; its result only marks the next resume as a
        // return.
        Intent intent = new Intent(mActivity.getIntent().getAction());
        intent.setClass(mActivity, MemoryRecallActivity.class);
        intent.putExtra("isSaveMemoryRecall", false);
        mActivity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_MEMORY_RECALL_SETTING, this);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CamLog.VERBOSE) {
            CamLog.d("onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);
        }

        // Returns true for the three request codes started here and false for others, so other
        // result listeners can handle them.
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_CAMERA_SETTING:
                return handleSettingResult(resultCode, data);
            case ACTIVITY_REQUEST_CODE_MEMORY_RECALL_SETTING:
                return handleMemoryRecallAppResult(resultCode, data);
            case ACTIVITY_REQUEST_CODE_SETUP_WIZARD:
                return handleSetupWizardResult(resultCode, data);
            default:
                break;
        }
        return false;
    }

    private boolean handleSettingResult(int resultCode, Intent data) {
        // A null intent is consumed without any change.
        if (data == null) {
            CamLog.d("null intent was received unexpectedly");
            return true;
        }

        if (resultCode == Activity.RESULT_OK) {
            // Marks the next resume so the resolver does not override what the settings screen
            // chose.
            mIsBackFromAnotherScreen = true;
            CapturingMode capturingMode = CapturingMode.convertFrom(
                    data.getStringExtra("capturing_mode"), CapturingMode.getDefaultValue());

            String cameraId = data.getStringExtra("camera_id");
            // Example: a missing camera id, or one valueOf cannot parse, leaves the default id.
            CameraInfo.CameraId id = CameraInfo.CameraId.getDefaultValue();
            if (cameraId != null) {
                try {
                    id = CameraInfo.CameraId.valueOf(cameraId);
                } catch (IllegalArgumentException e) {
                    CamLog.w("CameraId[" + cameraId + "] is not supported.");
                }
            }
            boolean resetRequested = data.getBooleanExtra("ResetSettings", false);
            if (CamLog.DEBUG) {
                CamLog.d("resetRequested: " + resetRequested);
            }
            // Without a reset, the chosen mode and camera are kept for the next resume. A reset
            // switches to the default mode and camera only when the returned mode differs from the
            // default.
            if (!resetRequested) {
                mLaunchCondition.setCapturingModeAndCameraId(capturingMode, id);
            } else {
                if (capturingMode != CapturingMode.getDefaultValue()) {
                    mLaunchCondition.setCapturingModeAndCameraId(CapturingMode.getDefaultValue(),
                            CameraInfo.CameraId.getDefaultValue());
                }
                // After a reset, the activity finishes when data consent is required.
                if (mActivity.requireCtaDataConsent()) {
                    mActivity.finish();
                }
            }
        }
        // Refreshed on every non-null result, whether it was OK or cancelled.
        mActivity.setupAutoPowerOffTimeOutDuration();
        mActivity.restartAutoPowerOffTimer();
        return true;
    }

    private boolean handleMemoryRecallAppResult(int resultCode, Intent resultData) {
        // Memory recall only marks the next resume as a return from another screen.
        mIsBackFromAnotherScreen = true;
        return true;
    }

    private boolean handleSetupWizardResult(int resultCode, Intent resultData) {
        return true;
    }

    private boolean isTutorialNeededToBeShownForCurrentMode() {
        // One-shot launches never show tutorials.
        if (mLaunchCondition.isOneShot()) {
            return false;
        }
        Pair<CapturingMode, CameraInfo.CameraId> modeConfig = CameraProSetting.getInstance().getCurrentPrimaryKey();
        CapturingMode mode = modeConfig.first;

        // Front modes check the eye guide tutorial for video and the hand shutter tutorial for
        // photo. Back modes check only the standard slow motion tutorial, and only when that slow
        // motion is set.
        if (mode.isFront()) {
            if (mode.isVideo()) {
                return !mMessageSettings.isNeverShow(MessageType.TUTORIAL_EYE_GUIDE);
            } else {
                return !mMessageSettings.isNeverShow(MessageType.TUTORIAL_HAND_SHUTTER);
            }
        } else {
            SlowMotion slowMotion = CameraProSetting.getInstance().get(CameraSettings.SLOW_MOTION);
            switch (slowMotion) {
                case STANDARD_SLOW_MOTION:
                    return !mMessageSettings.isNeverShow(MessageType.TUTORIAL_STANDARD_SLOW_MOTION);
                default:
                    return false;
            }
        }
    }

    private void showHiSpeedSdCardRecommendDialogOnModeChange() {
        // Recommends a high-speed card when switching into the slow motion layout while saving to
        // an available SD card.
        if (isNeedToShowHiSpeedSdCardRecommendation()) {
            Pair<CapturingMode, CameraInfo.CameraId> modeConfig = CameraProSetting.getInstance().getCurrentPrimaryKey();
            CapturingMode capturingMode = modeConfig.first;
            CapturingMode layoutMode = capturingMode.getLayoutMode();
            if (layoutMode == CapturingMode.SLOW_MOTION) {
                showMessageDialog(DialogId.HIGH_SPEED_SD_RECOMMENDATION_ON_MODE_CHANGE);
            }
        }
    }

    private void showHiSpeedSdCardRecommendDialogOnVideoSizeChange() {
        VideoSize size = CameraProSetting.getInstance().get(CameraSettings.VIDEO_SIZE);
        // Recommends a high-speed card when the video size is 4K and the SD card is the available
        // destination.
        if (isNeedToShowHiSpeedSdCardRecommendation()) {
            if (size.is4KVideo()) {
                showMessageDialog(DialogId.FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_VIDEOSIZE_CHANGE);
            }
        }
    }

    private void showHiSpeedSdCardRecommendDialogOnDestinationChange() {
        // After SD permission is granted, slow motion gets the settings-change recommendation;
        // otherwise a 4K size gets the destination-change one.
        if (isNeedToShowHiSpeedSdCardRecommendation()) {
            VideoSize size = CameraProSetting.getInstance().get(CameraSettings.VIDEO_SIZE);
            Pair<CapturingMode, CameraInfo.CameraId> modeConfig = CameraProSetting.getInstance().getCurrentPrimaryKey();
            CapturingMode capturingMode = modeConfig.first;
            CapturingMode layoutMode = capturingMode.getLayoutMode();
            if (layoutMode == CapturingMode.SLOW_MOTION) {
                showMessageDialog(DialogId.HIGH_SPEED_SD_RECOMMENDATION_ON_SETTING_CHANGE);
            } else if (size.is4KVideo()) {
                showMessageDialog(DialogId.FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_DESTINATION_CHANGE);
            }
        }
    }

    private boolean isNeedToShowHiSpeedSdCardRecommendation() {
        DestinationToSave destinationToSave = CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION);
        // Only an available external card triggers the recommendations.
        if (destinationToSave.getType() != Storage.StorageType.EXTERNAL_CARD) {
            return false;
        }
        return (mStorage.getCurrentState(destinationToSave.getType()) == Storage.StorageState.AVAILABLE);
    }

    private void updateLocation() {
        // Turns geotag off in both the location manager and the setting; used when the location
        // dialog is declined or cancelled.
        mActivity.getGeoTagManager().updateLocation(Geotag.OFF);
        CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.OFF);
    }

    private void exitByError() {
        // With a device error flagged, the process is killed through the activity, or directly
        // without one. Otherwise the activity finishes unless the controller is paused.
        if (PlatformCapability.hasDeviceError()) {
            if (mActivity != null) {
                mActivity.finishAndKillProcess();
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else if (mActivity != null && !mIsPaused) {
            mActivity.finish();
        }
    }

    public boolean isMessageDialogOpened() {
        return mMessageDialogController.isOpened();
    }

    private void clearMessageDialog() {
        mMessageDialogController.clear();
    }

    private void showMessageDialog(DialogId dialogId, Object... params) {
        // Passes a null message list, so the dialog controller gets only the id and the options.
        showMessageDialog(dialogId, null, params);
    }

    private void showMessageDialog(DialogId dialogId, String messageList, Object... params) {
        if (CamLog.VERBOSE) {
            CamLog.d("showMessageDialog() E : " + dialogId);
        }
        MessageDialogRequest dialogRequest = new MessageDialogRequest();
        dialogRequest.mDialogId = dialogId;
        dialogRequest.mMessageList = messageList;
        dialogRequest.mOptions = params;
        // The sensor orientation is set to a quarter turn of two before every request.
        mMessageDialogController.setSensorOrientation(Surface.ROTATION_180);
        // If the controller refuses a thermal note, the 4K card recommendation is tried instead,
        // the same follow-up as when the note is clicked or cancelled.
        if (!mMessageDialogController.request(dialogRequest)) {
            switch (dialogId) {
                case THERMAL_NOTE:
                    showHiSpeedSdCardRecommendDialogOnVideoSizeChange();
                    break;
                default:
                    break;
            }
        }
    }

    private void startPreviewSwitch(List<String> changedKeyNames, CameraSettingsHolder settingsHolder) {
        // For a preview size change the finder is blanked, input is blocked with WAITING_PREVIEW
        // and the views are updated. SurfaceSwitchCallbackImpl then applies the settings and
        // resizes, and SurfaceSwitchDoneTask restores the views.
        showBlackScreen();
        changeToLayoutPattern(LayoutPattern.WAITING_PREVIEW);
        applyChangedSettingsToView(changedKeyNames, settingsHolder);
        mCameraAccessor.prepareSurfaceSwitch(new SurfaceSwitchCallbackImpl(changedKeyNames, settingsHolder));
    }

    /**
     * States shared by both fragments; isPreview, isCaptureReadyWorking and the other checks group
     * them to gate requests.
     */
    public enum LayoutPattern {
        /**
         * Set by showBaseFragment and held until the first resume enters WAITING_PREVIEW.
         */
        NOT_START,
        PREVIEW,
        CAPTURING,
        FOCUS_LOCK,
        AUTO_FOCUS_LOCK,
        BURST_CAPTURING,
        ZOOMING,
        SELFTIMER_COUNTING_DOWN,
        /**
         * Held while the camera switches or the surface is replaced; a thermal event that arrives
         * in it is reported as happening at startup.
         */
        WAITING_PREVIEW,
        FOCUS_CANCELING,
        FOCUS_SEARCHING,
        /**
         * Held until onPrepareSnapshotCancelled; changeToPreviewLayout without the cancel flag
         * leaves it in place.
         */
        PREPARE_SNAPSHOT_CANCELLING,
        AUTO_FOCUS_SEARCHING,
    }

    /**
     * The listener for {@link ContentPallet}.
     */
    private class ThumbnailStateListenerImpl implements ContentPallet.ThumbnailStateListener {

        /**
         * Opens the album for a tapped thumbnail unless the content is null or the controller is
         * paused. Both callbacks also mark performance points.
         */
        @Override
        public void onThumbnailClicked(final Content content) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke: " + content);
            }
            PerfLog.THUMBNAIL_CLICKED.transit();
            if (content != null && !mIsPaused) {
                final Content.ContentInfo info = content.getContentInfo();
                FragmentController.this.clickThumbnail(info.mOriginalUri, info.mMimeType, info.mOrientation);
            }
        }

        @Override
        public void onThumbnailCreated(final Content content) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke: " + content);
            }
            PerfLog.THUMBNAIL_SHOW.transit();
        }
    }

    /**
     * Lets the operation fragment ask for dialogs and timed hint texts through this controller.
     */
    private static class MessageControllerImpl implements OperationFragment.MessageController {

        private final FragmentController mController;

        private final FragmentManager mManager;

        MessageControllerImpl(FragmentController controller, FragmentManager manager) {
            mController = controller;
            mManager = manager;
        }

        @Override
        public void showDialog(DialogId dialogId) {
            mController.showMessageDialog(dialogId);
        }

        @Override
        public void showHintText(HintTextContent contentType) {
            mController.getViewFinderFragment(mManager).showHintTextTimeoutMessage(contentType);
        }
    }

    /**
     * Tracks the modal menu state that capture, zoom and the self timer consult.
     */
    private static class UiStateChangedListenerImpl implements OperationFragment.UiStateChangedListener {
        private final FragmentController mController;

        private UiStateChangedListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onModalMenuOpened() {
            mController.mIsModalMenuOpened = true;
        }

        @Override
        public void onModalMenuClosed() {
            mController.mIsModalMenuOpened = false;
        }
    }

    /**
     * Forwards the selected display mode to the finder.
     */
    private static class DispButtonSelectListenerImpl implements OperationFragment.DispButtonSelectListener {
        private final FragmentController mController;

        private DispButtonSelectListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onDispButtonSelected(final DisplayMode currentDispMode) {
            FragmentManager fragmentManager = mController.getFragmentManager();
            ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(fragmentManager);
            viewFinderFragment.changeDispState(currentDispMode);
        }
    }

    /**
     * Forwards dial changes to the footer text in the camera status bar.
     */
    private static class DialChangedListenerImpl implements OperationFragment.DialChangedListener {
        private final FragmentController mController;

        private DialChangedListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onDialChanged(FooterTextType footerTextType) {
            FragmentManager fragmentManager = mController.getFragmentManager();
            ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(fragmentManager);
            viewFinderFragment.getCameraStatusBarPresenter().onValueChanged(footerTextType);
        }
    }

    /**
     * Resets the footer text colour when the main dial is released.
     */
    private class MainDialReleaseListener implements OperationFragment.MainDialReleaseListener {
        @Override
        public void onReleased() {
            getViewFinderFragment(getFragmentManager()).getCameraStatusBarPresenter().resetTextColor();
        }
    }

    /**
     * Starts the dial release check while the footer colour is changed and stops it otherwise, so
     * MainDialReleaseListener can reset the colour later.
     */
    private class FooterTextColorChangeListener implements CameraStatusBarPresenter.FooterTextStateListener {
        @Override
        public void onColorChanged(boolean isChanged) {
            if (isChanged) {
                getOperationFragment(getFragmentManager()).enableMainDialReleaseChecker();
            } else {
                getOperationFragment(getFragmentManager()).stopMainDialReleaseCheck();
            }
        }
    }

    /**
     * Feeds dialog openings to the acceptance checker.
     */
    private class MessageDialogOnOpenListenerImpl implements MessageDialogController.MessageDialogOnOpenListener {

        @Override
        public void onOpen(MessageDialogRequest request) {
            onDialogOpened(request.mDialogId);
        }
    }

    private class MessageDialogOnCancelListenerImpl implements MessageDialogController.MessageDialogOnCancelListener {

        /**
         * Cancelling the thermal note leads to the 4K card recommendation. Cancelling the location
         * dialog turns geotag off, the same as the negative button.
         */
        @Override
        public void onCancel(MessageDialogRequest request) {
            switch (request.mDialogId) {
            case THERMAL_NOTE:
                showHiSpeedSdCardRecommendDialogOnVideoSizeChange();
                break;
            case LOCATION_SERVICE_DISABLE_ON_LAUNCH:
                updateLocation();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Lets the finder request dialogs with a message list without holding this controller.
     */
    public interface DialogMessageRequestProcessor {
        void requestShowDialog(DialogId dialogId, String messageList, Object... params);
    }

    private static class AutoFlashListenerImpl implements CameraStatusNotifier.AutoFlashListener {

        private final FragmentController mController;

        AutoFlashListenerImpl(FragmentController controller) {
            mController = controller;
        }

        /**
         * Passes whether the flash fired to the system status bar.
         */
        @Override
        public void onAutoFlashChanged(boolean flashFired) {
            mController.getViewFinderFragment(mController.getFragmentManager())
                    .getSystemStatusBarPresenter().onAutoFlashChanged(flashFired);
        }
    }

    /**
     * Always passes false for the release-acceptor flag, so finder hints move the checker only
     * when they are thermal warnings.
     */
    private class OnHintTextShowListenerImpl implements ViewFinderFragment.OnHintTextShowListener {

        private final FragmentController mController;

        OnHintTextShowListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onHintTextShown(HintTextContent hintTextContent) {
            mController.onHintTextShown(hintTextContent, false);
        }

        @Override
        public void onHintTextHidden(HintTextContent hintTextContent) {
            mController.onHintTextHidden(hintTextContent, false);
        }
    }

    /**
     * Forwards battery, thermal and power events to the controller's handlers.
     */
    private static class SystemEventListenerImpl implements SystemEventNotifier.SystemEventListener {

        private final FragmentController mController;

        SystemEventListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onBatteryStateChanged(SystemEventNotifier.BatteryStatus batteryStatus) {
            mController.handleBatteryStateChanged(batteryStatus);
        }

        @Override
        public void onBatteryLevelChanged(int level) {
            mController.handleBatteryLevelChanged(level);
        }

        @Override
        public void onThermalStateChanged(SystemEventNotifier.ThermalStatus thermalStatus) {
            mController.handleThermalStateChanged(thermalStatus);
        }

        @Override
        public void onPowerConnectionChanged(boolean connected) {
            mController.handlePowerConnectionStateChanged(connected);
        }

    }

    private static class CropRegionListenerImpl implements CameraStatusNotifier.CropRegionListener {

        /**
         * Keeps the converter's crop region current, so touch positions are converted against the
         * current crop.
         */
        @Override
        public void onCropRegionChanged(Rect cropRegion) {
            PositionConverter.getInstance().setCropRegion(cropRegion);
        }
    }

    /**
     * Only logs the viewer opening and closing.
     */
    private class ReviewWindowListenerImpl implements ReviewWindowListener {

        @Override
        public void onReviewWindowOpen() {
            if (DEBUG) {
                CamLog.d("invoke");
            }
        }

        @Override
        public void onReviewWindowClose() {
            if (DEBUG) {
                CamLog.d("invoke");
            }
        }
    }

    private static class ObjectTrackingCallbackImpl implements CameraAccessor.ObjectTrackingCallback {

        private final FragmentController mController;

        private final FragmentManager mFragmentManager;

        ObjectTrackingCallbackImpl(FragmentController controller, FragmentManager fragmentManager) {
            mController = controller;
            mFragmentManager = fragmentManager;
        }

        /**
         * Hands the tracked rectangle and the result to the finder.
         */
        @Override
        public void onObjectTracked(Rect displayedPosition, boolean result) {
            mController.getViewFinderFragment(mFragmentManager).onObjectTracked(
                    displayedPosition, result);
        }
    }

    /**
     * Once the camera is ready for the new surface, applies the changed settings with
     * SurfaceSwitchDoneTask as the preview callback, then resizes the surface and remaps
     * coordinates for the new preview size.
     */
    private class SurfaceSwitchCallbackImpl implements CameraAccessor.SurfaceSwitchCallback {
        private final List<String> mChangedKeyNames;
        private final CameraSettingsHolder mSettingsHolder;

        private SurfaceSwitchCallbackImpl(List<String> changedKeyNames, CameraSettingsHolder settings) {
            mChangedKeyNames = changedKeyNames;
            mSettingsHolder = settings;
        }

        @Override
        public void onPrepared() {
            mCameraAccessor.applyChangedSetting(mChangedKeyNames, mSettingsHolder, new SurfaceSwitchDoneTask());
            requestResizeSurface(mSettingsHolder);
            setupPositionConverter(mSettingsHolder);
        }
    }

    private static class PrepareCaptureCallbackImpl implements CameraAccessor.PrepareCaptureCallback {
        private final FragmentController mController;

        PrepareCaptureCallbackImpl(FragmentController controller) {
            mController = controller;
        }

        /**
         * Tells the camera whether AF lock is on and enters PREPARE_SNAPSHOT_CANCELLING, which
         * changeToPreviewLayout refuses to leave until the cancelled callback arrives.
         */
        @Override
        public void onCancelPrepareSnapshot() {
            mController.mCameraAccessor.cancelPrepareCapture(
                    (CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK) == AutoFocusLock.ON));
            mController.changeToLayoutPattern(LayoutPattern.PREPARE_SNAPSHOT_CANCELLING);
        }

        @Override
        public void onPrepareSnapshotCancelled() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // With AF lock on the focus indicators stay; otherwise the focus UI is reset. Both
            // paths pass true so the cancelling layout is left.
            if (CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK) == AutoFocusLock.ON) {
                mController.changeToPreviewLayout(true);
            } else {
                ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mController.getFragmentManager());
                viewFinderFragment.resetFocus();
                viewFinderFragment.onAutoFocusCanceled();
                viewFinderFragment.getCameraStatusBarPresenter().onFocusCanceled();
                mController.changeToPreviewLayout(true);
            }
        }
    }

    /**
     * Runs one countdown at a time through SelfTimerFeedback, using the torch as the LED and the
     * shutter sound setting for the beeps.
     */
    private static class SelftimerHandler {
        private final FragmentController mFragmentController;

        private SelfTimerFeedback mFeedback;

        /**
         * The countdown LED is driven through the camera's torch.
         */
        private final LedLight mLedLight = new LedLight() {
            @Override
            public void turnOn() {
                mFragmentController.mCameraAccessor.setTorch(true);
            }

            @Override
            public void turnOff() {
                mFragmentController.mCameraAccessor.setTorch(false);
            }
        };

        private final SelfTimerFeedback.SelfTimerFeedbackListener mListener = new SelfTimerFeedback.SelfTimerFeedbackListener() {
            @Override
            public void onCountDownFinished() {
                // At zero the timer focuses and then captures; the layout is still the countdown,
                // which both requests accept.
                mFragmentController.requestCaptureReady();
                mFragmentController.requestCapture();
            }

            @Override
            public void onBlinkFinished() {
                // Re-sends the stored flash value once the torch blinking is done.
                recoverFlash();
            }

            @Override
            public void onSoundTypeChange(long time) {
                if (shouldPlaySelfTimerSound()) {
                    // 4000 ms remaining selects the 4 second countdown sound
                    if (time == 4000L) {
                        mFragmentController.mActivity.playSound(SoundPlayer.Type.SELF_TIMER_4SEC);
                    } else {
                        // Any remaining time other than 4000 plays the 1 second sound.
                        mFragmentController.mActivity.playSound(SoundPlayer.Type.SELF_TIMER_1SEC);
                    }
                }
            }
        };

        private SelftimerHandler(FragmentController fragmentController) {
            mFragmentController = fragmentController;
        }

        public void start() {
            // A running countdown is cancelled first, so only one countdown exists at a time.
            if (mFeedback != null) {
                cancel();
            }
            CameraProSetting setting = CameraProSetting.getInstance();
            final DriveMode driveMode = setting.get(CameraSettings.DRIVE_MODE);

            // The flash flag is true for any flash setting except OFF.
            mFeedback = new SelfTimerFeedback(
                    driveMode.getDurationInMillisecond(),
                    mLedLight,
                    setting.get(CameraSettings.FLASH) != Flash.OFF,
                    mListener);
            mFeedback.start(0);
            // The start sound plays only when the drive mode has one and self-timer sounds are
            // enabled.
            if (driveMode.getSoundType() != null && shouldPlaySelfTimerSound()) {
                mFragmentController.mActivity.playSound(driveMode.getSoundType());
            }
        }

        public void cancel() {
            // With no countdown running, the flash is still restored and sound still stopped.
            recoverFlash();
            mFragmentController.mActivity.stopPlayingSound();
            if (mFeedback != null) {
                mFeedback.stop();
                mFeedback = null;
            }
        }

        private boolean shouldPlaySelfTimerSound() {
            return CameraProSetting.getInstance().get(CommonSettings.SHUTTER_SOUND).isSelfTimerEnabled();
        }

        private ViewFinderFragment getViewFinderFragment() {
            return mFragmentController.getViewFinderFragment(mFragmentController.mActivity
                    .getSupportFragmentManager());
        }

        private void recoverFlash() {
            // Re-sends the stored flash value to the camera as the only changed key.
            List<Pair> changedParameters = new ArrayList<>();
            changedParameters.add(Pair.create(
                    CameraSettings.FLASH,
                    CameraProSetting.getInstance().get(CameraSettings.FLASH)));
            CameraSettingsHolder cameraSettings = CameraProSetting.getInstance()
                    .createCameraSettingsHolder(changedParameters);

            List<String> changedSettingList = new ArrayList<String>();
            changedSettingList.add(CameraSettings.FLASH.getName());

            mFragmentController.mCameraAccessor.applyChangedSetting(changedSettingList, cameraSettings, null);
        }
    }

    /**
     * Mirrors the storage state to both fragments and picks a dialog for it.
     */
    private static class StorageStateListenerImpl implements StorageStatusNotifier.StorageStateListener {
        /**
         * Storage dialogs removed once the storage becomes available again.
         */
        private static final List<DialogId> STORAGE_DIALOG_LIST = Arrays.asList(
                DialogId.MEMORY_FULL_PROPOSE_CHANGE_TO_INTERNAL,
                DialogId.MEMORY_UNAVAILABLE_PROPOSE_CHANGE_TO_INTERNAL,
                DialogId.MEMORY_FULL,
                DialogId.MEMORY_SD_UNAVAILABLE,
                DialogId.MEMORY_FULL_PROPOSE_CHANGE_TO_SD,
                DialogId.MEMORY_INTERNAL_UNAVAILABLE,
                DialogId.MEMORY_UNAVAILABLE_PROPOSE_CHANGE_TO_SD);

        private final FragmentController mController;

        StorageStateListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onStorageStateChanged(Storage.StorageType type, Storage.StorageState state, boolean isChangeable, boolean isBurstMode) {
            if (CamLog.VERBOSE) {
                CamLog.d("onStorageStateChanged: StorageType = " + type + ", StorageState = " + state
                        + ", isChangeable = " + isChangeable);
            }
            // Face detection stops on any state other than AVAILABLE.
            if (state != Storage.StorageState.AVAILABLE) {
                mController.getViewFinderFragment(mController.getFragmentManager());
                mController.mCameraAccessor.stopFaceDetection();
            }

            mController
                    .getViewFinderFragment(mController.getFragmentManager())
                    .getSystemStatusBarPresenter()
                    .applyStorageStateToUi(type, state);
            mController.getOperationFragment(mController.getFragmentManager())
                    .applyStorageStateToUi(type, state);

            switch (state) {
                case AVAILABLE:
                    mController.mMessageDialogController.removeDialogsInList(STORAGE_DIALOG_LIST);
                    break;

                case REMOVED:
                case UNAVAILABLE:
                case READ_ONLY:
                    // A changeable destination proposes switching to the other storage; otherwise
                    // the dialog only reports that the storage is unavailable.
                    if (isChangeable) {
                        switch (type) {
                            case INTERNAL:
                                mController.showMessageDialog(DialogId.MEMORY_UNAVAILABLE_PROPOSE_CHANGE_TO_SD);
                                break;

                            case EXTERNAL_CARD:
                                mController.showMessageDialog(DialogId.MEMORY_UNAVAILABLE_PROPOSE_CHANGE_TO_INTERNAL);
                                break;

                            default:
                                // Nothing to do
                                break;
                        }
                    } else {
                        switch (type) {
                            case INTERNAL:
                                mController.showMessageDialog(DialogId.MEMORY_INTERNAL_UNAVAILABLE);
                                break;

                            case EXTERNAL_CARD:
                                mController.showMessageDialog(DialogId.MEMORY_SD_UNAVAILABLE);
                                break;

                            default:
                                // Nothing to do
                                break;
                        }
                    }
                    break;

                case FULL:
                    // A full storage during a burst shows only the burst dialog, whatever the
                    // changeable flag says.
                    if (isBurstMode) {
                        mController.showMessageDialog(DialogId.MEMORY_FULL_IN_BURST_MODE);
                        break;
                    }
                    if (isChangeable) {
                        switch (type) {
                            case INTERNAL:
                                mController.showMessageDialog(DialogId.MEMORY_FULL_PROPOSE_CHANGE_TO_SD);
                                break;

                            case EXTERNAL_CARD:
                                mController.showMessageDialog(DialogId.MEMORY_FULL_PROPOSE_CHANGE_TO_INTERNAL);
                                break;

                            default:
                                // Nothing to do
                                break;
                        }
                    } else {
                        mController.showMessageDialog(DialogId.MEMORY_FULL);
                    }
                    break;

                case CORRUPT:
                    // A corrupt internal storage shows no dialog; only the SD card gets one.
                    switch (type) {
                        case INTERNAL:
                            break;

                        case EXTERNAL_CARD:
                            mController.showMessageDialog(DialogId.MEMORY_SD_UNAVAILABLE_FOR_CORRUPT);
                            break;

                        default:
                            // Nothing to do
                            break;
                    }
                    break;

                default:
                    // Nothing to do
                    break;
            }
        }

        @Override
        public void onSdPermissionGranted() {
            // Once SD access is granted, the card recommendation for the destination is checked.
            mController.showHiSpeedSdCardRecommendDialogOnDestinationChange();
        }
    }

    private static class DeviceListenerImpl implements CameraStatusNotifier.DeviceListener {
        private final FragmentController mController;

        DeviceListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onDeviceError() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // Shows the in-use dialog. Its dismissal flags a device error and runs exitByError,
            // which takes the kill path when the platform reports the error.
            mController.showMessageDialog(DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);
        }
    }

    /**
     * Only logs bokeh status and quality.
     */
    private static class BokehResultListenerImpl implements CameraStatusNotifier.BokehResultListener {
        private final FragmentController mController;

        BokehResultListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onBokehResultChanged(int status, int quality) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke: status=" + status + ", quality=" + quality);
            }
        }
    }

    private static class HistogramUpdateListenerImpl implements CameraStatusNotifier.HistogramUpdateListener {
        private final FragmentController mController;

        HistogramUpdateListenerImpl(FragmentController controller) {
            mController = controller;
        }

        /**
         * Hands each histogram array to the finder.
         */
        @Override
        public void onHistogramUpdated(int[] histogramData) {
            ViewFinderFragment viewFinderFragment = mController
                    .getViewFinderFragment(mController.getFragmentManager());
            viewFinderFragment.onHistogramUpdated(histogramData);
        }
    }

    private static class SsIsoEvDetectListenerImpl implements CameraStatusNotifier.SsIsoEvDetectListener {
        private final FragmentController mController;

        SsIsoEvDetectListenerImpl(FragmentController controller) {
            mController = controller;
        }

        /**
         * Hands shutter time, ISO and exposure value to the camera status bar.
         */
        @Override
        public void onSsIsoEvDetected(long sensitivityTimeInNano, int isoValue, int exposureValue) {
            ViewFinderFragment viewFinderFragment = mController
                    .getViewFinderFragment(mController.getFragmentManager());
            viewFinderFragment.getCameraStatusBarPresenter().onSsIsoEvDetected(sensitivityTimeInNano, isoValue,
                    exposureValue);
        }
    }

    /**
     * Learns from the first non-empty result whether face ids are valid; when they are not, later
     * results get generated ids. Faces or their loss go to the finder, and smile capture fires
     * through capture-ready then capture.
     */
    private static class FaceDetectListenerImpl implements CameraStatusNotifier.FaceDetectListener {
        private final FragmentController mController;

        private Boolean mIsFaceDetectionIdSupported;
        private long mLastSmileCaptureTakenTime = 0;

        FaceDetectListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onFaceDetected(CameraStatusNotifier.DetectedFace detectedFace, boolean isFaceStable) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }

            // The first result with faces only sets the flag; ids are generated from the next
            // result onward.
            if (mIsFaceDetectionIdSupported == null) {
                if (!detectedFace.getFaceList().isEmpty()) {
                    mIsFaceDetectionIdSupported = FaceDetectUtil.hasValidFaceId(detectedFace);
                }
            } else if (!mIsFaceDetectionIdSupported) {
                FaceDetectUtil.setUuidFaceDetectionResult(detectedFace);
            }

            final ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mController
                    .getFragmentManager());
            if (!detectedFace.getFaceList().isEmpty() && detectedFace.getFaceList().size() > 0) {
                viewFinderFragment.onFaceDetected(detectedFace, isFaceStable);
            } else {
                viewFinderFragment.onFaceLost(isFaceStable);
            }
            if (viewFinderFragment.canShootSmileCapture()) {
                // Allow at most one smile capture per second
                if ((SystemClock.uptimeMillis() - mLastSmileCaptureTakenTime) <= 1000L) {
                    return;
                }
                // Example: after a smile capture at uptime 5000 ms, the next one needs uptime
                // above 6000 ms, because a gap of exactly 1000 ms is still refused.
                mLastSmileCaptureTakenTime = SystemClock.uptimeMillis();
                mController.requestCaptureReady();
                mController.requestCapture();
            }
        }

        @Override
        public void onFaceDetectStarted() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
        }

        @Override
        public void onFaceDetectStopped() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            final ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mController
                    .getFragmentManager());
            // Stopped detection clears the faces as not stable.
            viewFinderFragment.onFaceLost(false);
        }
    }

    private static class DetectSceneListenerImpl implements CameraStatusNotifier.DetectSceneListener {
        private final FragmentController mController;

        DetectSceneListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onDetectedSceneChanged(final CameraStatusNotifier.DetectedScene scene) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // Scene and condition icons are shown only in the I_AUTO layout or in Full HD video
            // without HDR; elsewhere -1 is sent for both.
            final int conditionIconId = isSceneRecognitionValid() ? scene.getConditionIconId() : -1;
            final int sceneIconId = isSceneRecognitionValid() ? scene.getSceneIconResId() : -1;

            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mController
                            .getFragmentManager());
                    viewFinderFragment.getSystemStatusBarPresenter().applySceneMode(conditionIconId, sceneIconId);
                }
            });
        }

        private boolean isSceneRecognitionValid() {
            CapturingMode currentMode = CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE);
            if (currentMode.getLayoutMode() == CapturingMode.I_AUTO) {
                return true;
            } else if (currentMode.isVideo()) {
                VideoSize videoSize = CameraProSetting.getInstance().get(CameraSettings.VIDEO_SIZE);
                VideoHdr videoHdr = CameraProSetting.getInstance().get(CameraSettings.VIDEO_HDR);
                if (VideoSize.FULL_HD == videoSize
                        && videoHdr != VideoHdr.HDR_ON) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Handles only failures and limits. A start failure shows a dialog whose dismissal exits; a
     * reached duration or size limit shows a dialog unless one is already open. All other
     * callbacks are ignored.
     */
    private static class RecordingCallbackImpl implements CameraAccessor.RecordingCallback {

        private final FragmentController mController;

        RecordingCallbackImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onStartRecordingFailed() {
            mController.showMessageDialog(DialogId.COULD_NOT_START_RECORDING);
        }

        @Override
        public void onNotifyMaxDurationReached() {
            if (!mController.mMessageDialogController.isOpened()) {
                mController.showMessageDialog(DialogId.MAX_DURATION_REACHED);
            }
        }

        @Override
        public void onNotifyMaxFileSizeReached() {
            if (!mController.mMessageDialogController.isOpened()) {
                mController.showMessageDialog(DialogId.MAX_FILESIZE_REACHED);
            }
        }

        @Override
        public void onRecordingProgress(int progress) {
        }

        @Override
        public void onStoreError() {
        }

        @Override
        public void onStoreFinished(StoreDataResult storeDataResult) {
        }

        @Override
        public void onRecordError(int what, int extra) {
        }

        @Override
        public void onRecordingStarted(boolean isSuccess) {
        }

        @Override
        public void onChangeToReady() {
        }

        @Override
        public void onRecordFinished(RequestFactory.VideoSavingRequestBuilder videoSavingRequestBuilder) {
        }

        @Override
        public void onAddVideoChapter(ChapterThumbnail chapterThumbnail) {
        }
    }

    /**
     * On convergence the returned temperature picks CUSTOM1 or CUSTOM2 by matching value, and
     * anything else gives CUSTOM3. The gains and a reset AB/GM value go into a copy of the
     * extension data, the balance is applied, sampling stops and the confirmation shows.
     */
    private static class WbCustomStateChangedCallbackImpl implements CameraAccessor.WbCustomStateChangedCallback {
        private final FragmentController mController;

        WbCustomStateChangedCallbackImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onWbCustomStateChanged(CaptureResultNotifier.WbCustomStatus status, int[] gainParams, String customColorTemperature) {
            switch (status) {
                case CONVERGED:
                    final WhiteBalance wb;
                    if (WhiteBalance.CUSTOM1.getValue().equals(customColorTemperature)) {
                        wb = WhiteBalance.CUSTOM1;
                    } else if (WhiteBalance.CUSTOM2.getValue().equals(customColorTemperature)) {
                        wb = WhiteBalance.CUSTOM2;
                    } else {
                        wb = WhiteBalance.CUSTOM3;
                    }
                    final CameraProSetting setting = CameraProSetting.getInstance();
                    WbExtensionData wbExtensionData = new WbExtensionData(setting
                            .get(CameraSettings.WB_EXTENSION_DATA));
                    wbExtensionData.setCustomRatio(wb.getValue(), gainParams);
                    wbExtensionData.setAbGmValue(wb.getValue(), WhiteBalance.INITIAL_AB_GM_VALUE);

                    // Both the balance and the extension data go into the holder, but only the
                    // balance key is named as changed.
                    final List<Pair> changedParameters = new ArrayList<>();
                    changedParameters.add(Pair.create(CameraSettings.WHITE_BALANCE, wb));
                    changedParameters.add(Pair.create(CameraSettings.WB_EXTENSION_DATA,
                            wbExtensionData));
                    final CameraSettingsHolder cameraSettings = setting
                            .createCameraSettingsHolder(changedParameters);
                    final List<String> changedSettingList = new ArrayList<String>();
                    changedSettingList.add(CameraSettings.WHITE_BALANCE.getName());

                    // Sampling is stopped before the new balance is applied.
                    mController.mCameraAccessor.stopWbCustom();

                    mController.mCameraAccessor.applyChangedSetting(changedSettingList, cameraSettings, null);

                    mController.getViewFinderFragment(
                            mController.getFragmentManager()).setCustomWbSamplingRectangleVisibility(false);
                    mController.getOperationFragment(
                            mController.getFragmentManager()).showWbConfirmation(gainParams);
                    break;

                // On failure only the UI changes: a failure message shows and the sampling
                // rectangle is hidden.
                case FAILED:
                    mController.getOperationFragment(
                            mController.getFragmentManager()).showWbFetchFail();
                    mController.getViewFinderFragment(
                            mController.getFragmentManager()).setCustomWbSamplingRectangleVisibility(false);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Tells the switch callback why it runs, so each of its callbacks can branch on resume, mode
     * change or lens change.
     */
    private enum CallbackType {
        RESUME_PROCESS, MODE_CHANGE, LENS_CHANGE
    }

    /**
     * One instance per capture request. Results are posted to the UI thread before fragments are
     * touched.
     */
    private static class CaptureCallbackImpl implements CameraAccessor.CaptureCallback {
        private final FragmentController mController;
        /**
         * Reset by onPrepareBurstDone and incremented per burst shutter. It is written on the
         * callback thread and read on the UI thread for the status bar and the photo event.
         */
        private int mBurstCount;

        /**
         * Constructor.
         *
         * Stores reference to owning controller.
         *
         * @param controller The owning controller.
         */
        CaptureCallbackImpl(final FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onSnapshotRequestDone(final int requestId, final Bitmap thumbnailBitmap) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke: requestId = " + requestId);
            }
            // Thumbnail and status bar updates use the request id reserved in requestCapture.
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = mController.getFragmentManager();
                    OperationFragment operationFragment = mController.getOperationFragment(
                            fragmentManager);
                    operationFragment.updateThumbnail(requestId, thumbnailBitmap);
                    operationFragment.onCaptureRequestDone(requestId);

                    ViewFinderFragment viewFinderFragment =
                            mController.getViewFinderFragment(fragmentManager);
                    viewFinderFragment.getSystemStatusBarPresenter().onCaptureRequestDone(
                            requestId);
                }
            });
        }

        @Override
        public void onShutterAction() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = mController.getFragmentManager();
                    OperationFragment operationFragment = mController.getOperationFragment(
                            fragmentManager);
                    // The progress view is hidden at the shutter action.
                    operationFragment.hideCaptureProgressView();
                }
            });
        }

        @Override
        public void onBurstShutterDone() {
            // Do nothing
        }

        @Override
        public void onDiscardedSnapshotRequest() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
        }

        @Override
        public void onPrepareBurstDone() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // Reset before the count is shown, so each burst starts from zero.
            mBurstCount = 0;
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewFinderFragment viewFinderFragment =
                            mController.getViewFinderFragment(
                                    mController.mActivity.getSupportFragmentManager());
                    viewFinderFragment.getSystemStatusBarPresenter().setBurstCount(mBurstCount);
                    viewFinderFragment.getSystemStatusBarPresenter().showBurstCount();
                }
            });
        }

        @Override
        public void onBurstShutterAction() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // Incremented before posting, so the posted task reads the value current when it runs.
            mBurstCount++;
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewFinderFragment viewFinderFragment =
                            mController.getViewFinderFragment(
                                    mController.mActivity.getSupportFragmentManager());
                    viewFinderFragment.getSystemStatusBarPresenter().setBurstCount(mBurstCount);
                    viewFinderFragment.showBurstFrame();
                }
            });
        }

        @Override
        public void onBurstCaptureDone(final int requestId) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }

            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = mController.getFragmentManager();
                    OperationFragment operationFragment = mController.getOperationFragment(
                            fragmentManager);
                    operationFragment.onCaptureRequestDone(requestId);

                    ViewFinderFragment viewFinderFragment =
                            mController.getViewFinderFragment(fragmentManager);
                    // The finder ends its burst frame and the status bar closes the request.
                    viewFinderFragment.onBurstCaptureDone();
                    viewFinderFragment.getSystemStatusBarPresenter().onCaptureRequestDone(
                            requestId);
                }
            });
        }

        @Override
        public void onBurstCaptureRejected(int requestId) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // Runs directly on the callback thread rather than being posted.
            FragmentManager fragmentManager = mController.getFragmentManager();
            ViewFinderFragment viewFinderFragment =
                    mController.getViewFinderFragment(fragmentManager);
            viewFinderFragment.onBurstCaptureRejected();
        }

        @Override
        public void onStoreFinished(final StoreDataResult result) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke requestId = " + result.getRequestedId());
            }
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = mController.getFragmentManager();
                    OperationFragment operationFragment = mController.getOperationFragment(
                            fragmentManager);

                    // Only the final item of a saving group updates the thumbnail, fault detection
                    // and status bar and sends the photo event. Earlier items update the thumbnail
                    // only for a DNG photo under a security lock.
                    if (result.isFinalInSavingGroup()) {
                        operationFragment.onStoreFinished(result.getRequestedId());
                        if (result.isSuccess()) {
                            operationFragment.updateThumbnail(result.getRequestedId(),
                                    result.getUri());
                            // A capture for another app goes back to it.
                            if (mController.mLaunchCondition.isOneShot()) {
                                // A one-shot launch returns the saved URI to the requesting app.
                                mController.mActivity.returnOneShotPicture(result.getUri());
                            }
                        }
                        FaultDetectionViewController fault =
                                mController.mFaultDetectionViewController;
                        if (fault != null) {
                            fault.setStoredPhotoInfo(result.getRequestedId(), result.getUri(),
                                    null);
                            fault.onStoreCompleted();
                        }

                        ViewFinderFragment viewFinderFragment =
                                mController.getViewFinderFragment(fragmentManager);
                        viewFinderFragment.getSystemStatusBarPresenter()
                                .onStoreFinished(result.getRequestedId());
                        CameraProSetting cameraProSetting =
                                CameraProSetting.getInstance();
                        // The photo (a whole burst) is taken: the usage event gets its settings.
                        CameraSettingsHolder settings =
                                cameraProSetting.createCameraSettingsHolder();
                        IddPhotoEvent.Context.setSetting(settings);
                        IddPhotoEvent.Context.getEnv().setZoom(settings.getZoomRatio());
                        // The manual burst count is whatever mBurstCount holds, which stays 0 for
                        // a single shot taken through a new callback.
                        IddPhotoEvent.Context.getEnv().setManualBurst(mBurstCount);
                        new IddPhotoEvent().send();
                        // A long exposure with a burst drive mode shows the hint explaining why
                        // only one shot was taken.
                        if (cameraProSetting.get(CameraSettings.SHUTTER_SPEED).isLongExposure()
                            && cameraProSetting.get(CameraSettings.DRIVE_MODE).isBurstMode()) {
                            HintTextTimedOutMessage timedOutMessage =
                                    new HintTextTimedOutMessage(HintTextTimedOutMessage.MessageType
                                            .CANNOT_BURST_DUE_TO_SHUTTER_SPEED);
                            viewFinderFragment.showHintTextTimeoutMessage(timedOutMessage);
                        }
                    } else {
                        boolean isPhotoFileDngStore = result.getSavedFileType()
                                == SavingTaskManager.SavedFileType.PHOTO
                                && "image/x-adobe-dng".equals(result.getMimeType());
                        if (isPhotoFileDngStore && mController.mActivity.isDeviceInSecurityLock()) {
                            // The DNG thumbnail is updated with -1 as its request id.
                            operationFragment.updateThumbnail(-1, result.getUri());
                        }
                    }
                }
            });
        }

        @Override
        public void onStoreError(final int requestId) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // The save-failed dialog exits the activity when dismissed; the request's progress is
            // closed on the UI thread.
            mController.showMessageDialog(DialogId.COULD_NOT_SAVE_PHOTO);
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = mController.getFragmentManager();
                    OperationFragment operationFragment = mController.getOperationFragment(
                            fragmentManager);
                    operationFragment.onStoreFinished(requestId);

                    ViewFinderFragment viewFinderFragment =
                            mController.getViewFinderFragment(fragmentManager);
                    viewFinderFragment.getSystemStatusBarPresenter().onStoreFinished(requestId);
                }
            });
        }

        @Override
        public void onExposureStarted(final int duration, final boolean isSoundDivided,
                final boolean isLongExposure) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke shutter duration = " + duration);
            }
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = mController.getFragmentManager();
                    OperationFragment operationFragment = mController.getOperationFragment(
                            fragmentManager);
                    // Each progress tick restarts the auto power off timer, so a long exposure
                    // does not trigger it, unless the activity is destroyed.
                    CaptureProgressCircleView.AnimationProgressListener listener =
                            new CaptureProgressCircleView.AnimationProgressListener() {
                        @Override
                        public void onProgressUpdate(long progress) {
                            if (!mController.mActivity.isDestroyed()) {
                                mController.mActivity.restartAutoPowerOffTimer();
                            }
                        }
                    };
                    operationFragment.showCaptureProgress(
                            duration,
                            isSoundDivided,
                            isLongExposure,
                            listener);
                }
            });
        }

        @Override
        public void onChangeToReady() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraProSetting cameraPropSetting =
                            CameraProSetting.getInstance();
                    CameraSettingsHolder settingsHolder =
                            cameraPropSetting.createCameraSettingsHolder();
                    // The holder is built from the current settings at the moment the post runs.
                    mController.handleChangeToReady(settingsHolder);
                }
            });
        }
    }

    /**
     * Follows one mode or camera switch using the holder it was started with.
     */
    private static class ModeAndCameraSwitchCallbackImpl
            implements CameraAccessor.ModeAndCameraSwitchCallback {
        private final FragmentController mController;
        private final CallbackType mCallbackType;
        private final CameraSettingsHolder mSettingsHolder;

        ModeAndCameraSwitchCallbackImpl(FragmentController controller,
                CameraSettingsHolder settingsHolder, CallbackType callbackType) {
            mController = controller;
            mCallbackType = callbackType;
            mSettingsHolder = settingsHolder;
        }

        @Override
        public void onRemainSavingMediaFound() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // During resume, a pending save shows the cover frame until onSavingMediaCompleted
            // hides it.
            if (mCallbackType == CallbackType.RESUME_PROCESS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mController.mActivity.findViewById(R.id.cover_frame)
                                .setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void onAccepted() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // Records the mode for usage events. On resume the surface is resized; on a mode or
            // lens change faces are cleared and the finder is blanked until the preview starts.
            IddContext.INSTANCE.mode(mSettingsHolder.getCapturingMode());

            if (mCallbackType == CallbackType.RESUME_PROCESS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mController.requestResizeSurface(mSettingsHolder);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewFinderFragment viewFinderFragment = mController
                                .getViewFinderFragment(mController.getFragmentManager());
                        viewFinderFragment.onFaceLost(false);
                        mController.showBlackScreen();
                    }
                });
            }
        }

        @Override
        public void onDenied() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // Shows the restricted-camera dialog, which exits on dismissal, and sends an error
            // event for this camera.
            mController.showMessageDialog(DialogId.ERROR_USE_OF_CAMERA_RESTRICTED);
            new IddErrorEvent().action(IddErrorType.ERROR_CAMERA_DISABLED)
                    .camera(mSettingsHolder.getCameraId()).send();
        }

        @Override
        public void onPreviewStopped() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The surface is hidden once the camera reports the preview stopped.
                    mController.requestHideSurface();
                }
            });
        }

        @Override
        public void onNewSettingsApplied() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }

            // A resume returns here because onResume already posted its own view update.
            if (mCallbackType == CallbackType.RESUME_PROCESS) {
                return;
            }

            // Resize the surface on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mController.requestResizeSurface(mSettingsHolder);
                    // A mode change also hides the submenu after the resize.
                    if (mCallbackType == CallbackType.MODE_CHANGE) {
                        FragmentManager fragmentManager =
                                mController.mActivity.getSupportFragmentManager();
                        OperationFragment operationFragment =
                                mController.getOperationFragment(fragmentManager);
                        operationFragment.hideSubmenu();
                    }
                }
            });

            // Notify the changed settings through the setting change handler.
            mController.mSettingChangeHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The layout passed is the one current when the setting thread runs this.
                    mController.postCameraSettingsChanged(
                            mSettingsHolder, mController.mCurrentLayoutPattern);
                }
            });
        }

        @Override
        public void onResumeTimeout() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // A resume timeout is reported with the same in-use dialog as a device error.
            mController.showMessageDialog(DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);
        }

        @Override
        public void onSavingMediaCompleted() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the cover frame that onRemainSavingMediaFound showed.
                    mController.mActivity.findViewById(R.id.cover_frame)
                            .setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onPreviewStarted() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewFinderFragment viewFinderFragment =
                            mController.getViewFinderFragment(mController.getFragmentManager());
                    // On resume only, overlays and focus rectangles are inflated with their
                    // listeners, the status bar is set up, the launch event is sent and the
                    // cold-boot flag is cleared.
                    if (mCallbackType == CallbackType.RESUME_PROCESS) {
                        viewFinderFragment.inflateOverlayIfNeeded();
                        FocusActionListener focusActionListener =
                                new FocusActionListenerImpl(mController,
                                        mController.mCameraAccessor);
                        View.OnTouchListener rectangleListener =
                                new OnFocusRectangleTouchListenerImpl();
                        viewFinderFragment.inflateFocusRectanglesIfNeeded(
                                focusActionListener, rectangleListener);
                        mController.setupStatusBar();
                        new IddLaunchEvent().send();
                        IddLaunchEvent.Context.setBootUpInCold(false);
                    }
                    // Overlay layout runs for resume and lens change but not for a mode change;
                    // the black screen is hidden in every case.
                    if (mCallbackType != CallbackType.MODE_CHANGE) {
                        viewFinderFragment.layoutOverlay();
                    }
                    viewFinderFragment.onPreviewStarted();
                    mController.hideBlackScreen();
                }
            });
        }

        @Override
        public void onChangeToReady() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            PerfLog.ON_CHANGE_TO_READY.transit();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On a mode change into slow motion, the SD card recommendation shows unless a
                    // tutorial is due; the ready handling then runs either way.
                    if (mCallbackType == CallbackType.MODE_CHANGE
                            && mSettingsHolder.getCapturingMode().getLayoutMode()
                                    == CapturingMode.SLOW_MOTION
                            && !mController.isTutorialNeededToBeShownForCurrentMode()) {
                        mController.showHiSpeedSdCardRecommendDialogOnModeChange();
                    }
                    mController.handleChangeToReady(mSettingsHolder);
                }
            });
        }

        private void runOnUiThread(Runnable runnable) {
            mController.mActivity.runOnUiThread(runnable);
        }

        /**
         * Handles face selection and clearing of touch focus on the focus rectangles; every other
         * gesture is ignored.
         */
        private class FocusActionListenerImpl implements FocusActionListener {
            private final FragmentController mController;
            private final CameraAccessor mCameraAccessor;

            public FocusActionListenerImpl(FragmentController controller,
                    CameraAccessor accessor) {
                mController = controller;
                mCameraAccessor = mController.mCameraAccessor;
            }

            @Override
            public void onFaceSelected(Point point) {
                // After selecting the face, the metering setting is re-sent as the only named key,
                // using a holder built from the current settings.
                mCameraAccessor.selectFace(point);

                // Apply the metering setting again if touch AE is enabled
                CameraProSetting cameraProSetting =
                        CameraProSetting.getInstance();
                if (isTouchAeEnabled()) {
                    Metering metering = cameraProSetting.get(CameraSettings.METERING);
                    ArrayList<Object> settings = new ArrayList<>();
                    settings.add(Pair.create(CameraSettings.METERING, metering));
                    CameraSettingsHolder holder = CameraProSetting.getInstance()
                        .createCameraSettingsHolder();
                    ArrayList<String> settingsList = new ArrayList<String>();
                    settingsList.add(CameraSettings.METERING.getName());
                    mCameraAccessor.applyChangedSetting(settingsList, holder, null);
                }
            }

            @Override
            public void onLongPressed() {
                // Do nothing
            }

            @Override
            public void onTouched() {
                // Do nothing
            }

            @Override
            public void onReleased() {
                // Do nothing
            }

            @Override
            public void onCanceled() {
                // Do nothing
            }

            @Override
            public void onTouchFocusCleared() {
                CameraProSetting cameraProSetting =
                        CameraProSetting.getInstance();
                FocusArea focusArea = cameraProSetting.get(CameraSettings.FOCUS_AREA);
                Metering metering = cameraProSetting.get(CameraSettings.METERING);
                boolean isTouchAeEnabled = isTouchAeEnabled();
                // Clears touch focus with the current focus area and metering, and with touch AE
                // when it is enabled.
                mController.mCameraAccessor.clearTouchFocus(
                        focusArea, metering, isTouchAeEnabled);
            }

            private boolean isTouchAeEnabled() {
                CameraProSetting cameraProSetting =
                        CameraProSetting.getInstance();
                TouchIntention touchIntention =
                        cameraProSetting.get(CameraSettings.TOUCH_INTENTION);
                CameraInfo.CameraId cameraId = cameraProSetting.getCurrentCameraId();
                // Touch AE needs the focus-and-exposure intention and platform support on the
                // current camera.
                boolean isTouchAeEnabled = touchIntention
                        == TouchIntention.FOCUS_AND_EXPOSURE
                        && PlatformCapability.isTouchAeSupported(cameraId);
                return isTouchAeEnabled;
            }
        }

        private class OnFocusRectangleTouchListenerImpl implements View.OnTouchListener {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down, move and up on a rectangle are consumed; other actions return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (CamLog.DEBUG) {
                            CamLog.d("onTouch ACTION_DOWN or ACTION_MOVE");
                        }
                        // Touching the focus rectangle again cancels the touch focus.
                        mController.clearTouchFocus();
                        new IddTouchAfEvent().action(
                                IddTouchAfAction.PRESS_AGAIN_CANCEL).send();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (CamLog.DEBUG) {
                            CamLog.d("onTouch ACTION_UP");
                        }
                        // On release, focus is cleared and the object position is deselected
                        // unless the layout is ZOOMING.
                        mController.mCameraAccessor.clearFocus();

                        if (mController.mCurrentLayoutPattern != LayoutPattern.ZOOMING) {
                            mController.mCameraAccessor.deselectObjectPosition();
                        }
                        return true;
                }
                return false;
            }
        }
    }

    /**
     * Reports AF progress to the finder and the status bar; the AF-on flag decides whether a
     * finished AF locks the layout.
     */
    private static class AutoFocusCallbackImpl implements CameraAccessor.AutoFocusCallback {
        private final FragmentController mController;
        private final FragmentManager mFragmentManager;
        private final boolean mIsAfOnRequest;

        /**
         * Constructor.
         *
         * Stores references to owning controller and fragment manager.
         *
         * @param controller  The owning controller.
         * @param fragmentManager  The fragment manager.
         */
        AutoFocusCallbackImpl(FragmentController controller,
                FragmentManager fragmentManager) {
            mController = controller;
            mFragmentManager = fragmentManager;
            mIsAfOnRequest = false;
        }

        /**
         * Constructor.
         *
         * Stores references to owning controller and fragment manager, and whether an auto focus
         * was requested.
         *
         * @param isAfOnRequest  True if AF was requested
         * @param controller  The owning controller.
         * @param fragmentManager  The fragment manager.
         */
        AutoFocusCallbackImpl(boolean isAfOnRequest, FragmentController controller,
                FragmentManager fragmentManager) {
            mController = controller;
            mFragmentManager = fragmentManager;
            mIsAfOnRequest = isAfOnRequest;
        }

        @Override
        public void onAutoFocusDone(int requestId, boolean isSuccess) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            ViewFinderFragment viewFinder =
                    mController.getViewFinderFragment(mFragmentManager);
            // Focus indicators update directly on the callback thread; only the layout change
            // below is posted to the UI thread.
            viewFinder.onAutoFocusDone(isSuccess);
            viewFinder.getCameraStatusBarPresenter().onFocusStateLocked(isSuccess);
            if (mIsAfOnRequest) {
                mController.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mController.requestLayoutAutoFocusLock();
                    }
                });
            }
        }

        @Override
        public void onFocusAreaUpdated(boolean isMultiAfArea, Rect[] errorRects) {
            if (CamLog.VERBOSE) {
                CamLog.d("invoke");
            }
            ViewFinderFragment viewFinder =
                    mController.getViewFinderFragment(mFragmentManager);
            viewFinder.setMultiAutoFocusArea(isMultiAfArea, errorRects);
            viewFinder.getCameraStatusBarPresenter().onFocusAreaUpdated(isMultiAfArea);
        }

        @Override
        public void onAutoFocusCanceled() {
            ViewFinderFragment viewFinder =
                    mController.getViewFinderFragment(mFragmentManager);
            viewFinder.resetFocus();
            viewFinder.onAutoFocusCanceled();
            viewFinder.getCameraStatusBarPresenter().onFocusCanceled();
            // A cancelled AF resets the focus UI and returns to preview or AF-lock, unless a
            // snapshot cancel is pending.
            mController.changeToPreviewLayout();
        }
    }

    /**
     * Handles function buttons, menu selections and keys from the operation fragment, turning them
     * into setting changes and camera switches.
     */
    private static class UserOperationListenerImpl implements KeyEventListener, OperationFragment.FunctionButtonListener, OperationFragment.PreviewOverlayVisibilityListener {
        private final FragmentController mController;
        private final CameraAccessor mCameraAccessor;
        private final FragmentManager mFragmentManager;

        public UserOperationListenerImpl(final FragmentController controller, final CameraAccessor cameraAccessor, final FragmentManager fragmentManager) {
            mController = controller;
            mCameraAccessor = cameraAccessor;
            mFragmentManager = fragmentManager;
        }

        @Override
        public void onFacingChangeButtonClicked() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }

            CapturingMode nextCapturingMode;
            CameraId nextCameraId;
            // Picks the opposite-facing mode and camera. Example: MANUAL_S goes to I_AUTO_FRONT on
            // FRONT; from I_AUTO_FRONT the last back mode and camera return; slow motion cannot
            // flip. One-shot back modes always return to WIDE.
            switch (CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE).getLayoutMode()) {
            case VIDEO:
                nextCapturingMode = CapturingMode.VIDEO_FRONT;
                nextCameraId = CameraId.FRONT;
                break;
            case VIDEO_FRONT:
                // Video from the front keeps VIDEO but returns to the last back camera id.
                Pair<CapturingMode, CameraId> backPrimaryRecorder = CameraProSetting.getInstance().getLastBackPrimaryKey();
                nextCapturingMode = CapturingMode.VIDEO;
                nextCameraId = backPrimaryRecorder.second;
                break;
            case ONE_SHOT_PHOTO:
                nextCapturingMode = CapturingMode.ONE_SHOT_PHOTO_FRONT;
                nextCameraId = CameraId.FRONT;
                break;
            case ONE_SHOT_PHOTO_FRONT:
                nextCapturingMode = CapturingMode.ONE_SHOT_PHOTO;
                nextCameraId = CameraId.WIDE;
                break;
            case ONE_SHOT_VIDEO:
                nextCapturingMode = CapturingMode.ONE_SHOT_VIDEO_FRONT;
                nextCameraId = CameraId.FRONT;
                break;
            case SLOW_MOTION:
                // Do nothing.
                return;
            case I_AUTO:
            case MANUAL_P:
            case MANUAL_S:
            case MANUAL_M:
                nextCapturingMode = CapturingMode.I_AUTO_FRONT;
                nextCameraId = CameraId.FRONT;
                break;
            case I_AUTO_FRONT:
                Pair<CapturingMode, CameraId> backPrimaryPhoto = CameraProSetting.getInstance().getLastBackPrimaryKey();
                nextCapturingMode = backPrimaryPhoto.first;
                nextCameraId = backPrimaryPhoto.second;
                break;
            case ONE_SHOT_VIDEO_FRONT:
                // Fall-through
            default:
                nextCapturingMode = CapturingMode.ONE_SHOT_VIDEO;
                nextCameraId = CameraId.WIDE;
                break;
            }

            // Tracking stops before the camera changes.
            mController.getViewFinderFragment(mFragmentManager).stopObjectTracking();

            CameraProSetting.getInstance().changeCameraSetting(nextCapturingMode, nextCameraId);
            CameraSettingsHolder cameraSettingsHolder = CameraProSetting.getInstance().createCameraSettingsHolder();
            // WAITING_PREVIEW blocks capture until the LENS_CHANGE callbacks bring the preview
            // back.
            mController.changeToLayoutPattern(LayoutPattern.WAITING_PREVIEW);
            mCameraAccessor.switchModeAndCamera(cameraSettingsHolder, new ModeAndCameraSwitchCallbackImpl(mController, cameraSettingsHolder, CallbackType.LENS_CHANGE));
            return;
        }

        @Override
        public void onLensButtonClicked(CameraId cameraId) {
            CameraProSetting proSetting = CameraProSetting.getInstance();
            CapturingMode mode = proSetting.get(CommonSettings.CAPTURING_MODE);

            // Keeps the current mode and switches only the camera, following the same path as a
            // facing change.
            mController.getViewFinderFragment(mFragmentManager).stopObjectTracking();

            proSetting.changeCameraSetting(mode, cameraId);
            CameraSettingsHolder cameraSettingsHolder = proSetting.createCameraSettingsHolder();
            mController.changeToLayoutPattern(LayoutPattern.WAITING_PREVIEW);
            mCameraAccessor.switchModeAndCamera(cameraSettingsHolder, new ModeAndCameraSwitchCallbackImpl(mController, cameraSettingsHolder, CallbackType.LENS_CHANGE));

        }

        @Override
        public <T> void onItemSelected(Key<T> key, T item) {
            CameraProSetting proSetting = CameraProSetting.getInstance();

            T setting = proSetting.get(key);
            // Compared by reference, so an equal but separate object is still treated as a change.
            if (item == setting) {
                return;
            }

            boolean isCaptureSizeChanged = CameraSettings.ASPECT_RATIO.equals(key) || CameraSettings.RESOLUTION.equals(key);
            // No setting changes while capturing; size changes are also refused in focus lock.
            if (mController.isInSingleCapture() || mController.isInBurstCapture()) {
                return;
            }
            if (mController.isCaptureReadyWorking()) {
                if (isCaptureSizeChanged) {
                    return;
                }
            }

            // The checker enters its setting-change state before the value is stored;
            // SettingChangedListenerImpl later sends CAMERA_SETTING_CHANGED to leave it.
            mController.mUserEventAcceptChecker.occurEvent(UserEventKind.CHANGE_CAMERA_SETTING);

            proSetting.set(key, item);
            // Focus mode, focus area and face detection changes clear touch focus; the latter two
            // also re-evaluate face detection.
            if (CameraSettings.FOCUS_MODE.getName().equals(key.getName())) {
                ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
                viewFinderFragment.clearTouchFocus();
            }
            if (CameraSettings.FOCUS_AREA.getName().equals(key.getName())) {
                mController.switchFaceDetection();
                ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
                viewFinderFragment.onFocusAreaChanged();
                viewFinderFragment.clearTouchFocus();
            }
            if (CameraSettings.FACE_DETECTION.getName().equals(key.getName())) {
                mController.switchFaceDetection();
                ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
                viewFinderFragment.clearTouchFocus();
            }
            return;
        }

        @Override
        public void onModeSelected(final CapturingMode nextCapturingMode) {
            if (CamLog.DEBUG) {
                CamLog.d("nextCapturingMode:" + nextCapturingMode);
            }

            // MR launches memory recall instead of switching mode.
            if (nextCapturingMode == CapturingMode.MR) {
                mController.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mController.launchMemoryRecall();
                    }
                });
                return;
            }
            CapturingMode beforeCapturingMode = CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE);
            // Leaving MR clears touch focus on the finder and the camera.
            if (beforeCapturingMode == CapturingMode.MR) {
                ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
                viewFinderFragment.clearTouchFocus();
                mCameraAccessor.clearFocus();
            }

            // AE lock is sent as off before every mode switch.
            mController.resetAel();
            CameraProSetting proSetting = CameraProSetting.getInstance();
            CameraId beforeCameraId = proSetting.get(CommonSettings.CAMERA_ID);
            CameraId nextCameraId = proSetting.getCurrentCameraId();

            // The new mode keeps the stored camera id. If that differs from the current camera the
            // switch waits in WAITING_PREVIEW; otherwise the views are updated at once and face
            // detection is re-evaluated.
            proSetting.changeCameraSetting(nextCapturingMode, beforeCameraId);
            CameraSettingsHolder nextCameraSettingsHolder = proSetting.createCameraSettingsHolder();
            ModeAndCameraSwitchCallbackImpl nextCallback = new ModeAndCameraSwitchCallbackImpl(mController, nextCameraSettingsHolder, CallbackType.MODE_CHANGE);
            if (beforeCameraId != nextCameraId) {
                mController.changeToLayoutPattern(LayoutPattern.WAITING_PREVIEW);
                mCameraAccessor.switchModeAndCamera(nextCameraSettingsHolder, nextCallback);
            } else {
                mCameraAccessor.switchModeAndCamera(nextCameraSettingsHolder, nextCallback);
                // Called directly on this thread, unlike the paths that post through the setting
                // handler.
                mController.postCameraSettingsChanged(nextCameraSettingsHolder, mController.mCurrentLayoutPattern);
                mController.switchFaceDetection();
            }
            return;
        }

        @Override
        public void onSettingButtonClicked() {
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mController.launchCameraSettings(false);
                }
            });
        }

        @Override
        public void onWhiteBalanceSelected(WhiteBalance wb) {
            // The white balance is applied to the camera only; views and stored settings are not
            // touched here.
            List<Pair> settingGroup = new ArrayList<Pair>();
            settingGroup.add(Pair.<Key<?>, Object> create(CameraSettings.WHITE_BALANCE, wb));

            CameraProSetting proSetting = CameraProSetting.getInstance();
            CameraSettingsHolder settingsHolder = proSetting.createCameraSettingsHolder(settingGroup);
            List<String> settingKeyList = new ArrayList<String>();
            settingKeyList.add(CameraSettings.WHITE_BALANCE.getName());
            mCameraAccessor.applyChangedSetting(settingKeyList, settingsHolder, null);
        }

        @Override
        public void onZoomStepSelected(int zoomStepValue) {
            mController.setZoomStep(zoomStepValue);
        }

        @Override
        public void onZoomDialOpened() {
            // Same checks as prepareZoom, but the layout does not change to ZOOMING.
            if (!mController.isZoomAccepted()) {
                return;
            }
            if (!mController.checkAndNotifyZoomRejected()) {
                return;
            }

            ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
            viewFinderFragment.clearTouchFocus();
            mCameraAccessor.clearFocus();
        }

        @Override
        public void onWhiteBalanceAbGmChanged(float a, float b) {
            List<Pair> settingGroup = new ArrayList<Pair>();
            // Floats are truncated and b is negated. Example: a = 2.7, b = 1.2 sends {2, -1}.
            int[] setting = {(int) a, (int) -b};
            settingGroup.add(Pair.<Key<?>, Object> create(CameraSettings.ABGM, setting));

            CameraProSetting proSetting = CameraProSetting.getInstance();
            CameraSettingsHolder settingsHolder = proSetting.createCameraSettingsHolder(settingGroup);
            List<String> settingKeyList = new ArrayList<String>();
            settingKeyList.add(CameraSettings.ABGM.getName());
            mCameraAccessor.applyChangedSetting(settingKeyList, settingsHolder, null);
        }

        @Override
        public void onCustomWbReady() {
            // Applies the forced metering, EV, shutter and ISO values for sampling and shows the
            // sampling rectangle; onCustomWbStarted then begins the sampling.
            CameraProSetting proSetting = CameraProSetting.getInstance();
            CameraSettingsHolder settingsHolder = proSetting.createCameraSettingsHolder(STATIC_SETTINGS_ON_CUSTOM_WB);
            List<String> settingKeyList = new ArrayList<String>();
            for (Pair<Key<?>, Object> keyValuePair : STATIC_SETTINGS_ON_CUSTOM_WB) {
                settingKeyList.add(keyValuePair.first.getName());
            }
            mCameraAccessor.applyChangedSetting(settingKeyList, settingsHolder, null);

            ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
            viewFinderFragment.setCustomWbSamplingRectangleVisibility(true);
        }

        @Override
        public void onCustomWbStarted() {
            // Convergence or failure comes back through WbCustomStateChangedCallbackImpl.
            mCameraAccessor.startWbCustom(new WbCustomStateChangedCallbackImpl(mController));
        }

        @Override
        public void onAfLockChanged(AutoFocusLock afLockStatus) {
            // True makes the camera lock or unlock and moves the layout to searching or canceling.
            mController.changeAfLockState(afLockStatus, true);
        }

        @Override
        public void onFocusDistanceChanged(float distance) {
            mController.setFocusDistance(distance);
        }

        @Override
        public void onPreviewOverlayVisibilityChanged(boolean rectangleVisible, boolean textVisible, boolean dispButtonVisible) {
            // Rectangles, status bar texts and the display button each follow their own flag.
            ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
            if (rectangleVisible) {
                viewFinderFragment.setRectanglesVisibility(View.VISIBLE);
            } else {
                viewFinderFragment.setRectanglesVisibility(View.INVISIBLE);
            }
            if (textVisible) {
                viewFinderFragment.getSystemStatusBarPresenter().show();
                viewFinderFragment.getCameraStatusBarPresenter().show();
            } else {
                viewFinderFragment.getSystemStatusBarPresenter().hide();
                viewFinderFragment.getCameraStatusBarPresenter().hide();
            }
            viewFinderFragment = mController.getViewFinderFragment(mController.getFragmentManager());
            viewFinderFragment.setDisplayVisibility(dispButtonVisible);
        }

        @Override
        public void onSelfTimerCanceled() {
            mController.cancelSelfTimer();
        }

        @Override
        public void onAeLockChanged(AutoExposureLock aeLock) {
            List<Pair> settingGroup = new ArrayList<Pair>();
            settingGroup.add(Pair.<Key<?>, Object> create(CameraSettings.AUTO_EXPOSURE_LOCK, aeLock));

            CameraProSetting proSetting = CameraProSetting.getInstance();
            CameraSettingsHolder newSettings = proSetting.createCameraSettingsHolder(settingGroup);
            List<String> settingKeyList = new ArrayList<String>();
            settingKeyList.add(CameraSettings.AUTO_EXPOSURE_LOCK.getName());
            mCameraAccessor.applyChangedSetting(settingKeyList, newSettings, null);
            mController.applyChangedSettingsToView(settingKeyList, newSettings);
        }

        @Override
        public void onPhotoFormatChanged(PhotoFormat newPhotoFormat) {
            CameraProSetting proSetting = CameraProSetting.getInstance();
            PhotoFormat oldPhotoFormat = proSetting.createCameraSettingsHolder().getPhotoFormat();

            // Switching to any format other than JPEG resets zoom to the step for ratio 1.0.
            // Example: JPEG to RAW resets it; RAW to JPEG leaves it.
            if (oldPhotoFormat != newPhotoFormat && newPhotoFormat != PhotoFormat.JPEG) {
                mController.setZoomStep(ZoomStep.getZoomStep(1.0F));
            }
        }

        @Override
        public void onCustomWbStopped() {
            // Stops sampling and re-sends the four forced keys with their stored values, ending
            // the sampling overrides.
            mCameraAccessor.stopWbCustom();

            CameraProSetting proSetting = CameraProSetting.getInstance();
            CameraSettingsHolder settingsHolder = proSetting.createCameraSettingsHolder();
            List<String> settingKeyList = new ArrayList<String>();
            for (Pair<Key<?>, Object> keyValuePair : STATIC_SETTINGS_ON_CUSTOM_WB) {
                settingKeyList.add(keyValuePair.first.getName());
            }
            mCameraAccessor.applyChangedSetting(settingKeyList, settingsHolder, null);
            ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
            viewFinderFragment.setCustomWbSamplingRectangleVisibility(false);
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            // Long presses need both the checker and the running-event slot.
            KeyEventSource source = KeyEventSource.from(event.getKeyCode());
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(source)) {
                return false;
            }
            if (!mController.isEventAccepted(source)) {
                return false;
            }
            return mController.mEventProcedure.getKeyEventProcedure().sendKeyLongPress(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Key down consults only the checker; the slot is checked on long press and key up.
            KeyEventSource source = KeyEventSource.from(event.getKeyCode());
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(source)) {
                return false;
            }
            return mController.mEventProcedure.getKeyEventProcedure().sendKeyDown(event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            KeyEventSource source = KeyEventSource.from(event.getKeyCode());
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(source)) {
                return false;
            }
            // The slot is released after both checks and before dispatch.
            if (!mController.isEventAccepted(source)) {
                return false;
            }

            mController.stopEventHandling(source);

            // Back is swallowed while capture progress shows, steps back one level when a submenu
            // is open, and otherwise returns false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                OperationFragment control = mController.getOperationFragment(mFragmentManager);
                if (control.isCaptureProgressViewShown()) {
                    return true;
                }
                if (control.isSubmenuVisible()) {
                    control.backSubmenu();
                    return true;
                }
                return false;
            }
            return mController.mEventProcedure.getKeyEventProcedure().sendKeyUp(event);
        }

    }

    /**
     * Each finder touch is checked against FINDER_AREA and forwarded to the touch procedure if
     * there is one; move and stop do nothing.
     */
    private static class OnFinderAreaTouchListenerImpl implements OnFinderAreaTouchListener {
        private final FragmentController mController;

        private OnFinderAreaTouchListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onCaptureAreaTouched() {
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(UiComponent.FINDER_AREA)) {
                return;
            }
            TouchEventProcedure handler = mController.mEventProcedure.getTouchEventProcedure(UiComponent.FINDER_AREA);
            if (handler != null) {
                handler.doTouchDown();
            }
            FragmentManager fragmentManager = mController.getFragmentManager();
            // A touch down also clears any toast.
            mController.getViewFinderFragment(fragmentManager).clearToast();
        }

        @Override
        public void onCaptureAreaSingleTapUp(Point point) {
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(UiComponent.FINDER_AREA)) {
                return;
            }
            TouchEventProcedure handler = mController.mEventProcedure.getTouchEventProcedure(UiComponent.FINDER_AREA);
            if (handler != null) {
                handler.doClick(point);
            }
        }

        @Override
        public void onCaptureAreaLongPressed(Point point) {
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(UiComponent.FINDER_AREA)) {
                return;
            }
            TouchEventProcedure handler = mController.mEventProcedure.getTouchEventProcedure(UiComponent.FINDER_AREA);
            if (handler != null) {
                handler.doLongClick(point);
            }
        }

        @Override
        public void onCaptureAreaMoved() {
        }

        @Override
        public void onCaptureAreaReleased(Point point) {
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(UiComponent.FINDER_AREA)) {
                return;
            }
            TouchEventProcedure handler = mController.mEventProcedure.getTouchEventProcedure(UiComponent.FINDER_AREA);
            if (handler != null) {
                handler.doTouchUp(point);
            }
        }

        @Override
        public void onCaptureAreaCanceled() {
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(UiComponent.FINDER_AREA)) {
                return;
            }
            TouchEventProcedure handler = mController.mEventProcedure.getTouchEventProcedure(UiComponent.FINDER_AREA);
            if (handler != null) {
                handler.doCancel();
            }
        }

        @Override
        public void onCaptureAreaStopped() {
        }

        @Override
        public void onCaptureAreaIsReadyToScale() {
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(UiComponent.FINDER_AREA)) {
                return;
            }
            TouchEventProcedure handler = mController.mEventProcedure.getTouchEventProcedure(UiComponent.FINDER_AREA);
            if (handler != null) {
                handler.doTouchAreaScaleReady();
            }
        }

        @Override
        public void onCaptureAreaScaled(float factor) {
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(UiComponent.FINDER_AREA)) {
                return;
            }
            TouchEventProcedure handler = mController.mEventProcedure.getTouchEventProcedure(UiComponent.FINDER_AREA);
            if (handler != null) {
                handler.doTouchAreaScaling(factor);
            }
        }

    }

    /**
     * Inputs to the checker: the first ten are UI transitions, the next three classify events, the
     * neutral kind changes nothing, and the last two open and close a setting change.
     */
    public enum UserEventKind {
        FATAL_DIALOG_OPENED,
        FATAL_DIALOG_CLOSED,
        DIALOG_OPENED,
        DIALOG_CLOSED,
        WARNING_HINT_TEXT_OPENED,
        WARNING_HINT_TEXT_CLOSED,
        FAULT_DETECTION_VIEW_OPENED,
        FAULT_DETECTION_VIEW_CLOSED,
        AUTO_PREVIEW_OPENED,
        AUTO_PREVIEW_CLOSED,
        CAPTURE_BUTTON,
        CAMERA_KEY,
        VOLUME_KEY,
        NON_RELATION_EVENT_WITH_ACCEPTOR,
        CHANGE_CAMERA_SETTING,
        CAMERA_SETTING_CHANGED
        ;
    }

    /**
     * Base state: it denies every event and ignores every transition. Subclasses override the
     * hooks they react to and move the machine by replacing mUserEventAcceptChecker.
     */
    private class UserEventAcceptableChecker {

        public boolean canAcceptableEvent(EventProcedure.EventSource source) {
            CamLog.d("UserEventAcceptableChecker state = " + this);
            return false;
        }

        public void occurEvent(UserEventKind eventKind) {
            // Routes each transition kind to its hook; the classification kinds and the neutral
            // kind fall to default and change nothing.
            switch (eventKind) {
                case FATAL_DIALOG_OPENED:
                    handleFatalDialogOpened();
                    break;
                case FATAL_DIALOG_CLOSED:
                    handleFatalDialogClosed();
                    break;
                case DIALOG_OPENED:
                    handleDialogOpened();
                    break;
                case DIALOG_CLOSED:
                    handleDialogClosed();
                    break;
                case WARNING_HINT_TEXT_OPENED:
                    handleWarningHintTextOpened();
                    break;
                case WARNING_HINT_TEXT_CLOSED:
                    handleWarningHintTextClosed();
                    break;
                case FAULT_DETECTION_VIEW_OPENED:
                    handleFaultDetectionViewOpened();
                    break;
                case FAULT_DETECTION_VIEW_CLOSED:
                    handleFaultDetectionViewlosed();
                    break;
                case AUTO_PREVIEW_OPENED:
                    handleAutoReviewOpened();
                    break;
                case AUTO_PREVIEW_CLOSED:
                    handleAutoReviewClosed();
                    break;
                case CHANGE_CAMERA_SETTING:
                    handleChangeCameraSetting();
                    break;
                case CAMERA_SETTING_CHANGED:
                    handleCameraSettingChanged();
                    break;
                default:
                    break;
            }
        }

        protected void handleFatalDialogOpened() {
        }
        protected void handleFatalDialogClosed() {
        }
        protected void handleDialogOpened() {
        }
        protected void handleDialogClosed() {
        }
        protected void handleWarningHintTextOpened() {
        }
        protected void handleWarningHintTextClosed() {
        }
        protected void handleFaultDetectionViewOpened() {
        }
        protected void handleFaultDetectionViewlosed() {
        }
        protected void handleAutoReviewOpened() {
        }
        protected void handleAutoReviewClosed() {
        }
        protected void handleChangeCameraSetting() {
        }
        protected void handleCameraSettingChanged() {
        }
    }

    /**
     * Accepts everything except camera keys while paused. Fatal dialogs and auto preview deny;
     * ordinary dialogs and fault views restrict to capture keys; a setting change enters the
     * setting-change state; a thermal warning installs a fresh accepting state.
     */
    private class UserEventAccept extends UserEventAcceptableChecker {

        private UserEventAccept() {
            super();
        }

        @Override
        protected void handleFatalDialogOpened() {
            mUserEventAcceptChecker = new UserEventDeny();
        }

        @Override
        protected void handleDialogOpened() {
            mUserEventAcceptChecker = new UserEventOnlyCaptureButton();
        }

        @Override
        protected void handleWarningHintTextOpened() {
            mUserEventAcceptChecker = new UserEventAccept();
        }

        @Override
        protected void handleFaultDetectionViewOpened() {
            mUserEventAcceptChecker = new UserEventOnlyCaptureButton();
        }

        @Override
        protected void handleAutoReviewOpened() {
            mUserEventAcceptChecker = new UserEventDeny();
        }

        @Override
        protected void handleChangeCameraSetting() {
            mUserEventAcceptChecker = new UserEventSettingChange();
        }

        @Override
        public boolean canAcceptableEvent(EventProcedure.EventSource source) {
            CamLog.d("UserEventAcceptableChecker state = UserEventAccept");
            UserEventKind event = getUserEventKind(source);
            if ((event == UserEventKind.CAMERA_KEY) && (mIsPaused)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Accepts only the capture button, camera keys and volume keys. Closing a dialog, fault view
     * or auto preview returns to accepting; a fatal dialog, warning hint or auto preview opening
     * denies.
     */
    private class UserEventOnlyCaptureButton extends UserEventAcceptableChecker {

        private UserEventOnlyCaptureButton() {
            super();
        }

        @Override
        protected void handleFatalDialogOpened() {
            mUserEventAcceptChecker = new UserEventDeny();
        }

        @Override
        protected void handleDialogClosed() {
            mUserEventAcceptChecker = new UserEventAccept();
        }

        @Override
        protected void handleWarningHintTextOpened() {
            mUserEventAcceptChecker = new UserEventDeny();
        }

        @Override
        protected void handleFaultDetectionViewlosed() {
            mUserEventAcceptChecker = new UserEventAccept();
        }

        @Override
        protected void handleAutoReviewOpened() {
            mUserEventAcceptChecker = new UserEventDeny();
        }

        @Override
        protected void handleAutoReviewClosed() {
            mUserEventAcceptChecker = new UserEventAccept();
        }

        @Override
        public boolean canAcceptableEvent(EventProcedure.EventSource source) {
            UserEventKind event = getUserEventKind(source);
            CamLog.d("UserEventAcceptableChecker state = UserEventOnlyCaptureButton  event = " + event);

            if (event == UserEventKind.CAPTURE_BUTTON) {
                return true;
            }

            if (event == UserEventKind.CAMERA_KEY) {
                return true;
            }

            if (event == UserEventKind.VOLUME_KEY) {
                return true;
            }
            return false;
        }
    }

    /**
     * Active while a setting change is in flight. It keeps the base check, so every event is
     * refused, and records in mNextChecker the state to enter afterwards. Example: a dialog
     * opening mid-change makes the change end in capture-only.
     */
    private class UserEventSettingChange extends UserEventAcceptableChecker {
        private UserEventAcceptableChecker mNextChecker = new UserEventAccept();

        private UserEventSettingChange() {
            super();
        }

        @Override
        protected void handleFatalDialogOpened() {
            mNextChecker = new UserEventDeny();
        }

        @Override
        protected void handleDialogOpened() {
            if (mNextChecker instanceof UserEventAccept) {
                mNextChecker = new UserEventOnlyCaptureButton();
            }
        }

        @Override
        protected void handleDialogClosed() {
            if (mNextChecker instanceof UserEventOnlyCaptureButton) {
                mNextChecker = new UserEventAccept();
            }
        }

        @Override
        protected void handleWarningHintTextOpened() {
            // Only a capture-only next state turns into deny; an accepting next state stays
            // accepting, as in UserEventAccept.
            if (mNextChecker instanceof UserEventOnlyCaptureButton) {
                mNextChecker = new UserEventDeny();
            }
        }

        @Override
        protected void handleFaultDetectionViewOpened() {
            if (mNextChecker instanceof UserEventAccept) {
                mNextChecker = new UserEventOnlyCaptureButton();
            }
        }

        @Override
        protected void handleFaultDetectionViewlosed() {
            if (mNextChecker instanceof UserEventOnlyCaptureButton) {
                mNextChecker = new UserEventAccept();
            }
        }

        @Override
        protected void handleAutoReviewOpened() {
            mNextChecker = new UserEventDeny();
        }

        @Override
        protected void handleAutoReviewClosed() {
            if (mNextChecker instanceof UserEventOnlyCaptureButton) {
                mNextChecker = new UserEventAccept();
            }
        }

        @Override
        protected void handleCameraSettingChanged() {
            // The recorded state takes over once the change is applied.
            mUserEventAcceptChecker = mNextChecker;
        }
    }

    /**
     * Refuses every event and handles no transitions, so it stays until onResume installs an
     * accepting checker.
     */
    private class UserEventDeny extends UserEventAcceptableChecker {
        private UserEventDeny() {
            super();
        }
    }

    /**
     * Receives setting changes on the setting thread and ignores them while paused.
     */
    private class SettingChangedListenerImpl implements CameraProSettingChangedListener {

        @Override
        public <T> void onCommonSettingChanged(CommonSettings.Key<T> key, final T value) {
            if (mCameraAccessor == null || mIsPaused) {
                return;
            }

            // Of the common settings, only shutter sound is applied here, on the UI thread.
            if (CommonSettings.SHUTTER_SOUND.equals(key)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShutterSound shutterSound = (ShutterSound) value;
                        mCameraAccessor.applyShutterSoundSetting(shutterSound.isShutterSoundEnabled(), shutterSound.isFocusSoundEnabled());
                    }
                });
            }
        }

        @Override
        public void onCameraSettingChanged(final List<String> changedKeyNames) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke: " + changedKeyNames.toString());
            }
            if (mCameraAccessor == null || mIsPaused) {
                return;
            }
            // Snapshot taken on the setting thread; the UI task uses this holder even if settings
            // change again before it runs.
            final CameraSettingsHolder settings = CameraProSetting.getInstance().createCameraSettingsHolder();

            Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    if (changedKeyNames.contains(CameraSettings.FOCUS_MODE.getName())) {
                        getViewFinderFragment(getFragmentManager()).onFocusModeChanged();
                    }
                    // Video modes rebuild the recording profile on every change, so
                    // requestRecording always has one that matches the current settings.
                    if (settings.getCapturingMode().isVideo()) {
                        mCameraAccessor.setRecordingProfile(createRecordingProfile(settings));
                    }
                    if (changedKeyNames.contains(CameraSettings.PREVIEW_SIZE.getName())) {
                        // In the preview-switch path, CAMERA_SETTING_CHANGED comes later from
                        // SurfaceSwitchDoneTask once the preview restarts.
                        startPreviewSwitch(changedKeyNames, settings);
                    } else {
                        mCameraAccessor.applyChangedSetting(changedKeyNames, settings, null);
                        applyChangedSettingsToView(changedKeyNames, settings);
                        // Reapplying the current pattern refreshes both fragments for the new
                        // settings.
                        changeToLayoutPattern(mCurrentLayoutPattern);
                        mUserEventAcceptChecker.occurEvent(UserEventKind.CAMERA_SETTING_CHANGED);
                    }
                }
            };

            mActivity.runOnUiThread(updateTask);
        }
    }

    private class MessageDialogOnDismissListenerImpl implements MessageDialogController.MessageDialogOnDismissListener {

        @Override
        public void onDismiss(MessageDialogRequest request) {
            // Close events are sent only for the flash, HDR and format refusal dialogs.
            switch(request.mDialogId) {
            case FLASH_UNABLE_FOR_LONG_EXPOSURE:
            case FLASH_UNABLE_FOR_CURRENT_LENS:
            case FLASH_UNABLE_FOR_CONTINUOUS_SHOOTING:
            case HDR_UNABLE_FOR_CONTINUOUS_SHOOTING:
            case PHOTOFORMAT_UNABLE_FOR_CURRENT_ASPECT_RATIO:
                new IddCloseDialogEvent(request.mDialogId).send();
                break;
            default:
                break;
            }

            // In-use and unknown errors flag a device error and exit; restriction, one-shot
            // memory, save and recording failures exit without the flag; anything else goes to
            // onDialogClosed. The exiting dialogs never report their closing to the checker.
            switch (request.mDialogId) {
            case ERROR_IN_USE_BY_ANOTHER_APPLICATION:
            case ERROR_UNKNOWN:
                PlatformCapability.setDeviceError(true);
                exitByError();
                break;
            case ERROR_USE_OF_CAMERA_RESTRICTED:
            case MEMORY_SHORTAGE_ON_ONE_SHOT_VIDEO:
            case COULD_NOT_SAVE_PHOTO:
            case COULD_NOT_START_RECORDING:
                exitByError();
                break;
            default:
                onDialogClosed(request.mDialogId);
                break;
            }
        }

    }

    private class MessageDialogOnClickPositiveListenerImpl implements MessageDialogController.MessageDialogOnClickListener {

        @Override
        public void onClick(MessageDialogRequest request) {
            // The thermal note leads to the 4K card recommendation; the location dialog turns
            // geotag on and opens location settings; the storage proposals and the slow motion
            // card recommendation open camera settings in value-select mode.
            switch (request.mDialogId) {
            case THERMAL_NOTE:
                showHiSpeedSdCardRecommendDialogOnVideoSizeChange();
                break;
            case LOCATION_SERVICE_DISABLE_ON_LAUNCH:
                CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.ON);
                ApplicationLauncher.launchLocationSourceSettings(mActivity);
                break;
            case MEMORY_FULL_PROPOSE_CHANGE_TO_INTERNAL:
            case MEMORY_UNAVAILABLE_PROPOSE_CHANGE_TO_INTERNAL:
            case MEMORY_FULL_PROPOSE_CHANGE_TO_SD:
            case MEMORY_UNAVAILABLE_PROPOSE_CHANGE_TO_SD:
            case HIGH_SPEED_SD_RECOMMENDATION_ON_MODE_CHANGE:
                launchCameraSettings(true);
                break;
            default:
                break;
            }
        }
    }

    private class MessageDialogOnClickNegativeListenerImpl implements MessageDialogController.MessageDialogOnClickListener {

        @Override
        public void onClick(MessageDialogRequest request) {
            // Declining the location dialog turns geotag off.
            switch (request.mDialogId) {
            case LOCATION_SERVICE_DISABLE_ON_LAUNCH:
                updateLocation();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Finishes a preview switch. The view restore runs on the UI thread, while face detection is
     * re-evaluated on the calling thread.
     */
    private class SurfaceSwitchDoneTask implements CameraAccessor.PreviewCallback {

        @Override
        public void onPreviewStarted() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restoreViews();
                }
            });
            switchFaceDetection();
        }

        private void restoreViews() {
            hideBlackScreen();
            getViewFinderFragment(getFragmentManager()).layoutOverlay();
            getViewFinderFragment(mActivity.getSupportFragmentManager()).onPreviewStarted();
            // Returns to preview or AF-lock and releases the checker from its setting-change
            // state.
            changeToPreviewLayout();
            mUserEventAcceptChecker.occurEvent(UserEventKind.CAMERA_SETTING_CHANGED);
        }
    }
}
