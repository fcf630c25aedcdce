package com.velnenor.photopro.view;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import androidx.fragment.app.FragmentManager;

import com.velnenor.photopro.CameraAccessor;
import com.velnenor.photopro.CameraStatusNotifier;
import com.velnenor.photopro.LaunchConditionImpl;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.SetupWizardActivity;
import com.velnenor.photopro.StorageStatusNotifier;
import com.velnenor.photopro.SystemEventNotifier;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.Ev;
import com.velnenor.photopro.configuration.parameters.Iso;
import com.velnenor.photopro.configuration.parameters.Metering;
import com.velnenor.photopro.configuration.parameters.ShutterSound;
import com.velnenor.photopro.configuration.parameters.ShutterSpeed;
import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraProSettingChangedListener;
import com.velnenor.photopro.setting.CameraProSettingResolver;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingsFactory;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.PerfLog;
import com.velnenor.photopro.util.SpiritLevelMonitor;
import com.velnenor.photopro.view.contentsview.ContentLoader;
import com.velnenor.photopro.view.contentsview.ContentPallet;
import com.velnenor.photopro.view.contentsview.contents.Content;
import com.velnenor.photopro.view.fragment.OperationFragment;
import com.velnenor.photopro.view.fragment.ViewFinderFragment;
import com.velnenor.photopro.view.hint.HintTextContent;
import com.velnenor.photopro.view.hint.HintTextThermalWarning;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.messagedialog.MessageDialogController;
import com.velnenor.photopro.view.messagedialog.MessageDialogRequest;
import com.velnenor.photopro.view.widget.CameraStatusBarPresenter;
import com.velnenor.photopro.view.widget.FinderArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the Fragment.
 *
 */
public class FragmentController implements PreferenceManager.OnActivityResultListener {

    private static final String SETTING_HANDLE_THREAD_NAME = "FcSetting";

    private static final List<Pair> STATIC_SETTINGS_ON_CUSTOM_WB;

    private final PhotoProActivity mActivity;

    private final LaunchConditionImpl mLaunchCondition;

    private final Storage mStorage;

    private final CameraAccessor mCameraAccessor;

    private final SystemEventNotifier mSystemEventNotifier;

    private final MessageSettings mMessageSettings;

    private final MessageDialogController mMessageDialogController;

    private final StorageStatusNotifier mStorageStatusNotifier;

    private InstantViewer mInstantViewer;

    private UserEventAcceptableChecker mUserEventAcceptChecker = new UserEventAccept();

    private FinderArea.OnFinderAreaTouchListener mFinderAreaTouchListener;

    private CameraProSettingChangedListener mSettingChangedListener;

    private EventProcedure mEventProcedure;

    private SelftimerHandler mSelftimerHandler;

    private ContentPallet.ThumbnailStateListener mThumbnailStateListener = new ThumbnailStateListenerImpl();

    private UserOperationListenerImpl mUserOperationListener;

    private DispButtonSelectListenerImpl mDispButtonSelectListenerImpl;

    private DialChangedListenerImpl mDialChangedListenerImpl;

    private UiStateChangedListenerImpl mUiStateChangedListenerImpl;

    private MessageControllerImpl mRequestMessageListener;

    private MainDialReleaseListener mMainDialReleaseListener;

    private FooterTextColorChangeListener mOnTextColorChangeListener;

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

    private final ViewFinderFragment.SurfaceListener mSurfaceListener = new ViewFinderFragment.SurfaceListener() {
        @Override
        public void onSurfacePrepared(Surface surface, Size size) {
            // The preview surface and its size go straight to the camera accessor. When the
            // surface is finalized, the preview is stopped.
            mCameraAccessor.setSurface(surface, size);
        }

        @Override
        public void onSurfaceFinalized() {
            mCameraAccessor.stopPreview();
        }
    };

    private final ViewFinderFragment.HistogramVisibilityChangedListener mHistogramVisibilityChangedListener =
            new ViewFinderFragment.HistogramVisibilityChangedListener() {
        @Override
        public void onHistogramVisibilityChanged(boolean isVisible) {
            // The histogram is computed only while its view is visible.
            if (isVisible) {
                mCameraAccessor.startHistogram();
            } else {
                mCameraAccessor.stopHistogram();
            }
        }
    };

    private final ViewFinderFragment.HorizontalLevelVisibilityChangedListener mHorizontalLevelVisibilityChangedListener =
            new ViewFinderFragment.HorizontalLevelVisibilityChangedListener() {
        @Override
        public void onHorizontalLevelMeterViewVisibilityChanged(boolean isVisible,
                SpiritLevelMonitor.SpiritLevelListener listener) {
            // The fetcher is set before the listener is registered, and cleared only after it is
            // unregistered. This way, a registered listener never exists without a pose rotation
            // fetcher. Keep this order in both branches.
            if (isVisible) {
                SpiritLevelMonitor.getInstance(mActivity).setPoseRotationFetcher(mPoseRotationFetcher);
                SpiritLevelMonitor.getInstance(mActivity).registerSpiritLevelListener(listener);
            } else {
                SpiritLevelMonitor.getInstance(mActivity).unregisterSpiritLevelListener(listener);
                SpiritLevelMonitor.getInstance(mActivity).setPoseRotationFetcher(null);
            }
        }
    };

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
     * Stays NOT_START until the first layout change. onResume always moves it to WAITING_PREVIEW.
     */
    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;

    private HandlerThread mSettingChangeHandlerThread;

    private Handler mSettingChangeHandler;

    private RecordingProfile mLastRecordingProfile;

    private int mZoomStep = 0;

    private boolean mIsBackFromAnotherScreen = false;

    private boolean mIsModalMenuOpened;

    private boolean mIsDeviceInSecurityLock;

    private boolean mIsPaused;

    private EventProcedure.EventSource mIsEventRunning;

    static {
        // These are the metering, EV, shutter speed and ISO values paired with their settings keys
        // for the custom white balance case: spot metering, EV zero, automatic shutter speed and
        // automatic ISO. The list is wrapped as unmodifiable, so it stays fixed after class
        // initialization.
        List list = new ArrayList<>();
        list.add(Pair.create(CameraSettings.METERING, Metering.SPOT));
        list.add(Pair.create(CameraSettings.EV, Ev.ZERO));
        list.add(Pair.create(CameraSettings.SHUTTER_SPEED, ShutterSpeed.AUTO));
        list.add(Pair.create(CameraSettings.ISO, Iso.ISO_AUTO));
        STATIC_SETTINGS_ON_CUSTOM_WB = Collections.unmodifiableList(list);
    }

    public FragmentController(PhotoProActivity activity, LaunchConditionImpl launchCondition,
            Storage storage, CameraAccessor cameraAccessor, SystemEventNotifier systemEventNotifier,
            StorageStatusNotifier storageStatusNotifier) {
        mActivity = activity;
        mLaunchCondition = launchCondition;
        mStorage = storage;
        mCameraAccessor = cameraAccessor;
        mSystemEventNotifier = systemEventNotifier;
        mMessageSettings = SettingsFactory.create(activity, mStorage).getMessageSettings();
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
        mUserOperationListener = new UserOperationListenerImpl(this, mCameraAccessor,
                getFragmentManager());
        mDispButtonSelectListenerImpl = new DispButtonSelectListenerImpl(this);
        mDialChangedListenerImpl = new DialChangedListenerImpl(this);
        mUiStateChangedListenerImpl = new UiStateChangedListenerImpl(this);
        mRequestMessageListener = new MessageControllerImpl(this, getFragmentManager());

        setupInstantViewer();

        mMainDialReleaseListener = new MainDialReleaseListener();
        mOnTextColorChangeListener = new FooterTextColorChangeListener();
        // Captured once at construction. onResume reads the lock state directly instead of this
        // field.
        mIsDeviceInSecurityLock = mActivity.isDeviceInSecurityLock();
        mIsPaused = false;
    }

    /** start SetupWizard if necessary */
    public void setupWizardRequest() {
        // The wizard is skipped for one-shot launches, Assistant launches, non-interactive state,
        // or when the user chose never to show it again.
        if (!mMessageSettings.isNeverShow(MessageType.SETUP_WIZARD) &&
                !mLaunchCondition.isOneShot() &&
                !mLaunchCondition.getLaunchCameraMode().isLaunchedByGoogleAssistant() &&
                isInteractive()) {
            // The activity result comes back to this object, since it is passed as the
            // OnActivityResultListener.
            Intent setupWizard = new Intent(mActivity, SetupWizardActivity.class);
            // 15 is the request code of the setup wizard.
            mActivity.startActivityForResult(setupWizard, 15, this);
        }
    }

    /**
     * Reset whole fragments and layout. Usually called on OnResume()
     */
    public void onResume() {
        mIsPaused = false;
        setupWizardRequest();
        // A new checker drops every open dialog, hint and review event recorded before the pause.
        // Input acceptance then starts from a clean state on each resume.
        mUserEventAcceptChecker = new UserEventAccept();
        // Assistant launches overwrite the mode, camera and parameters before the snapshot below
        // is created. Moving this block after the snapshot would start the camera with the
        // previous settings.
        if (mLaunchCondition.getLaunchCameraMode().isLaunchedByGoogleAssistant()) {
            CameraProSetting.getInstance().changeCameraSetting(mLaunchCondition.getCapturingMode(),
                    mLaunchCondition.getCameraId());
            changeParametersForGoogleAssistant();
        }

        // onPause always clears this flag. After an ordinary pause and resume, the resolver always
        // runs. It is skipped only when the flag was set to true after the last pause.
        if (!mIsBackFromAnotherScreen) {
            CameraProSettingResolver.onResume(CameraProSetting.getInstance());
        }

        final CameraSettingsHolder settingsHolder = CameraProSetting.getInstance().createCameraSettingsHolder();

        // The settings snapshot is taken on the calling thread before posting. The handler thread
        // therefore applies the state as it was at resume, even if settings change afterwards.
        mSettingChangeHandler.post(new Runnable() {
            @Override
            public void run() {
                postCameraSettingsChanged(settingsHolder, LayoutPattern.WAITING_PREVIEW);
            }
        });

        // In a secure lock state, the content list is limited to newly added items. The lock state
        // is queried again on every resume rather than taken from the value stored at
        // construction.
        getOperationFragment(getFragmentManager()).setSecurityLevel(mActivity.isDeviceInSecurityLock() ?
                ContentLoader.SecurityLevel.NEWLY_ADDED_CONTENT_ONLY : ContentLoader.SecurityLevel.NORMAL);

        // The layout switches to WAITING_PREVIEW before the mode and camera switch begins. This
        // matches the pattern posted with the settings above.
        changeToLayoutPattern(LayoutPattern.WAITING_PREVIEW);
        mCameraAccessor.switchModeAndCamera(settingsHolder,
                new ModeAndCameraSwitchCallbackImpl(this, settingsHolder, CallbackType.RESUME_PROCESS));

        ShutterSound shutterSound =
                CameraProSetting.getInstance().get(CommonSettings.SHUTTER_SOUND);
        mCameraAccessor.applyShutterSoundSetting(shutterSound.isShutterSoundEnabled(),
                shutterSound.isFocusSoundEnabled());
        getViewFinderFragment(getFragmentManager()).setHorizontalLevelVisibilityChangedListener(
                mHorizontalLevelVisibilityChangedListener);
        getViewFinderFragment(getFragmentManager()).setDisplayVisibility(true);
    }

    public void onPause() {
        // Set first, so that thumbnail clicks arriving during the rest of the pause are ignored by
        // onThumbnailClicked.
        mIsPaused = true;
        mIsBackFromAnotherScreen = false;
        clearMessageDialog();
        cancelSelfTimer();
        cancelCaptureProgress();
        // The AF lock is released on pause, so it is not still applied after the next resume.
        changeAfLockState(AutoFocusLock.OFF, false);
        getViewFinderFragment(getFragmentManager()).hideBurstFrame();
        getViewFinderFragment(getFragmentManager()).stopObjectTracking();
        getViewFinderFragment(getFragmentManager()).setDisplayVisibility(false);
        getViewFinderFragment(getFragmentManager()).setHorizontalLevelVisibilityChangedListener(null);
        // The black screen is shown last, after capture, self-timer and finder overlays have been
        // stopped.
        showBlackScreen();
    }

    /**
     * Only 4K HDR and the two slow motion modes change settings. Both slow motion modes use
     * STANDARD_SLOW_MOTION. Every other mode keeps the current settings.
     */
    private void changeParametersForGoogleAssistant() {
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
        // A capture button source always maps to CAPTURE_BUTTON, whatever its value.
        if (object instanceof EventProcedure.ButtonType) {
            return UserEventKind.CAPTURE_BUTTON;
        } else if (object instanceof EventProcedure.KeyEventSource) {
            // The key code is read from hashCode() here. CAMERA and FOCUS both map to CAMERA_KEY,
            // and VOLUME_UP and VOLUME_DOWN both map to VOLUME_KEY. Any other key, and any source
            // that is neither a button nor a key, falls through to
            // NON_RELATION_EVENT_WITH_ACCEPTOR.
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
        // Four outcomes: fatal or non-fatal, crossed with opened or closed. The dialog's own
        // isFatal() decides which pair is used.
        return dialogId.isFatal() ?
                (isOpen ? UserEventKind.FATAL_DIALOG_OPENED :
                        UserEventKind.FATAL_DIALOG_CLOSED) :
                (isOpen ? UserEventKind.DIALOG_OPENED :
                        UserEventKind.DIALOG_CLOSED);
    }

    public UserEventKind getUserEventKind(HintTextContent contentType, boolean isReleaseAcceptor,
            boolean isOpen) {
        UserEventKind userEventKind = UserEventKind.NON_RELATION_EVENT_WITH_ACCEPTOR;
        if (isOpen) {
            // A thermal warning is classified by its type alone, whatever isReleaseAcceptor says.
            // Other hints count only when isReleaseAcceptor is true. Otherwise they map to
            // NON_RELATION_EVENT_WITH_ACCEPTOR.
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
        // While a modal menu is open, its windows are left as they are. The flag is kept by
        // UiStateChangedListenerImpl through onModalMenuOpened and onModalMenuClosed.
        if (!mIsModalMenuOpened) {
            getOperationFragment(getFragmentManager()).hideAllMenuWindow();
        }
    }

    public void onDialogOpened(DialogId dialogId) {
        final UserEventKind userEventKind = getUserEventKind(dialogId, true);
        mUserEventAcceptChecker.occurEvent(userEventKind);
    }

    public void onDialogClosed(DialogId dialogId) {

        // The critical thermal and low battery dialogs end the app when closed. For these three,
        // the accept checker never receives a DIALOG_CLOSED or FATAL_DIALOG_CLOSED event.
        if (DialogId.THERMAL_CRITICAL == dialogId ||
                DialogId.LOW_BATTERY_CRITICAL_ON_PHOTO == dialogId ||
                DialogId.LOW_BATTERY_CRITICAL_ON_RECORDING == dialogId) {
            mActivity.terminateApplication();
        } else {
            final UserEventKind userEventKind = getUserEventKind(dialogId, false);
            mUserEventAcceptChecker.occurEvent(userEventKind);
        }
    }

    /**
     * Hint visibility changes are reported to the accept checker, which decides whether input is
     * accepted while the hint is shown.
     */
    public void onHintTextShown(HintTextContent contentType, boolean isReleaseAcceptor) {
        final UserEventKind userEventKind = getUserEventKind(contentType, isReleaseAcceptor, true);
        mUserEventAcceptChecker.occurEvent(userEventKind);
    }

    public void onHintTextHidden(HintTextContent contentType, boolean isReleaseAcceptor) {
        final UserEventKind userEventKind = getUserEventKind(contentType, isReleaseAcceptor, false);
        mUserEventAcceptChecker.occurEvent(userEventKind);
    }

    public void onAutoReviewShown() {
        mUserEventAcceptChecker.occurEvent(UserEventKind.AUTO_PREVIEW_OPENED);
    }

    public void onAutoReviewHidden() {
        mUserEventAcceptChecker.occurEvent(UserEventKind.AUTO_PREVIEW_CLOSED);
    }

    public boolean canEventAccept(EventProcedure.EventSource object) {
        return mUserEventAcceptChecker.canAcceptableEvent(object);
    }

    /**
     * Layout pattern of whole screen.
     */
    public enum LayoutPattern {
        NOT_START,
        PREVIEW,
        CAPTURING,
        FOCUS_LOCK,
        AUTO_FOCUS_LOCK,
        BURST_CAPTURING,
        ZOOMING,
        SELFTIMER_COUNTING_DOWN,
        WAITING_PREVIEW,
        FOCUS_CANCELING,
        FOCUS_SEARCHING,
        PREPARE_SNAPSHOT_CANCELLING,
        AUTO_FOCUS_SEARCHING,
    }

    /**
     * The listener for {@link ContentPallet}.
     */
    private class ThumbnailStateListenerImpl implements ContentPallet.ThumbnailStateListener {

        @Override
        public void onThumbnailClicked(final Content content) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke: " + content);
            }
            PerfLog.THUMBNAIL_CLICKED.transit();
            // A null content or a paused screen makes the click a no-op. The PerfLog transition
            // above still runs in both cases.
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
     * This class is static and holds the controller and fragment manager explicitly. They are
     * captured once at construction.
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

    private static class DispButtonSelectListenerImpl implements OperationFragment.DispButtonSelectListener {

        private final FragmentController mController;

        private DispButtonSelectListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onDispButtonSelected(DisplayMode mode) {
            mController.getViewFinderFragment(mController.getFragmentManager()).changeDispState(mode);
        }
    }

    private static class DialChangedListenerImpl implements OperationFragment.DialChangedListener {

        private final FragmentController mController;

        private DialChangedListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onDialChanged(CameraStatusBarPresenter.FooterTextType footerTextType) {
            mController.getViewFinderFragment(mController.getFragmentManager()).getCameraStatusBarPresenter()
                    .onValueChanged(footerTextType);
        }
    }

    private class MainDialReleaseListener implements OperationFragment.MainDialReleaseListener {
        @Override
        public void onReleased() {
            getViewFinderFragment(getFragmentManager()).getCameraStatusBarPresenter().resetTextColor();
        }
    }

    private class FooterTextColorChangeListener implements CameraStatusBarPresenter.FooterTextStateListener {
        @Override
        public void onColorChanged(boolean isChanged) {
            // A changed footer color turns on the main dial release check. MainDialReleaseListener
            // resets the color once the dial is released.
            if (isChanged) {
                getOperationFragment(getFragmentManager()).enableMainDialReleaseChecker();
            } else {
                getOperationFragment(getFragmentManager()).stopMainDialReleaseCheck();
            }
        }
    }

    private class MessageDialogOnOpenListenerImpl implements MessageDialogController.MessageDialogOnOpenListener {

        @Override
        public void onOpen(MessageDialogRequest request) {
            onDialogOpened(request.mDialogId);
        }
    }

    private class MessageDialogOnCancelListenerImpl implements MessageDialogController.MessageDialogOnCancelListener {

        @Override
        public void onCancel(MessageDialogRequest request) {
            switch (request.mDialogId) {
                // Cancelling the thermal note goes on to the high-speed SD card recommendation for
                // video size changes.
                case THERMAL_NOTE:
                    showHiSpeedSdCardRecommendDialogOnVideoSizeChange();
                    break;
                case LOCATION_SERVICE_DISABLE_ON_LAUNCH:
                    updateLocation();
                default:
                    break;
            }
        }
    }
}
