package com.velnenor.photopro.view;
import android.preference.PreferenceManager;

import com.velnenor.photopro.CameraAccessor;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.ShutterSound;
import com.velnenor.photopro.controller.launcher.ApplicationLauncher;
import com.velnenor.photopro.idd.event.IddCloseDialogEvent;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraProSettingChangedListener;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.messagedialog.MessageDialogController;
import com.velnenor.photopro.view.messagedialog.MessageDialogRequest;
import java.util.List;

public class FragmentController implements PreferenceManager.OnActivityResultListener {

    /**
     * Starts accepting input; see UserEventAccept for the transitions.
     */
    private UserEventAcceptableChecker mUserEventAcceptChecker = new UserEventAccept();
    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;

    private final PhotoProActivity mActivity;
    private final CameraAccessor mCameraAccessor;
    private boolean mIsPaused;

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
        AUTO_FOCUS_SEARCHING
        ;
    }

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
     * Base state: it refuses every event source and ignores every event kind. Subclasses override
     * only the transitions they take, and each handler replaces mUserEventAcceptChecker on the
     * outer controller.
     */
    private class UserEventAcceptableChecker {

        public boolean canAcceptableEvent(EventProcedure.EventSource source) {
            CamLog.d("UserEventAcceptableChecker state = " + this);
            return false;
        }

        /**
         * CAPTURE_BUTTON, CAMERA_KEY, VOLUME_KEY and NON_RELATION_EVENT_WITH_ACCEPTOR fall to
         * default. They are sources checked by canAcceptableEvent, not state transitions.
         * FATAL_DIALOG_CLOSED has no override in any state.
         */
        public void occurEvent(UserEventKind eventKind) {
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
     * Normal state: it accepts every source except the camera key while paused.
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
            // This installs a fresh Accept, so the state is unchanged.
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
     * State while a dialog or fault view is shown: only the capture button, camera key and volume
     * key get through.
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
     * Pending state for a setting change in progress. It refuses every source, since
     * canAcceptableEvent is not overridden, while mNextChecker records what to switch to once
     * CAMERA_SETTING_CHANGED arrives. For example, a dialog that opens during the change sets the
     * target to OnlyCaptureButton, and closing it resets the target to Accept.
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
            // The instanceof guards keep a pending Deny sticky. A dialog or view closing never
            // lifts a Deny set by a fatal dialog or auto review, and a dialog opening never
            // downgrades a pending Deny.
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
            // This mirrors the outer states. A warning hint turns OnlyCaptureButton into Deny but
            // leaves Accept as it is.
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
            // This commits the pending state. Until then every source is refused, so this event
            // must follow every setting change, including the preview-size path.
            mUserEventAcceptChecker = mNextChecker;
        }
    }

    /**
     * Terminal for the events shown here. It refuses every source and has no transition out.
     */
    private class UserEventDeny extends UserEventAcceptableChecker {
        private UserEventDeny() {
            super();
        }
    }

    private class SettingChangedListenerImpl implements CameraProSettingChangedListener {

        @Override
        public <T> void onCommonSettingChanged(CommonSettings.Key<T> key, final T value) {
            if (mCameraAccessor == null || mIsPaused) {
                return;
            }

            // The value is cast to ShutterSound only under this key; other common-setting keys are
            // ignored.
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
            // The pause check runs only at notification time. A task already posted still runs if
            // a pause happens before it executes.
            if (mCameraAccessor == null || mIsPaused) {
                return;
            }
            // The settings snapshot is taken on the notifying thread, so the UI task works on the
            // values as they were at notification time.
            final CameraSettingsHolder settings = CameraProSetting.getInstance().createCameraSettingsHolder();

            Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    if (changedKeyNames.contains(CameraSettings.FOCUS_MODE.getName())) {
                        getViewFinderFragment(getFragmentManager()).onFocusModeChanged();
                    }
                    if (settings.getCapturingMode().isVideo()) {
                        mCameraAccessor.setRecordingProfile(createRecordingProfile(settings));
                    }
                    // A preview-size change goes through a surface switch. CAMERA_SETTING_CHANGED
                    // is then sent from SurfaceSwitchDoneTask.restoreViews, so input stays refused
                    // until the preview has restarted.
                    if (changedKeyNames.contains(CameraSettings.PREVIEW_SIZE.getName())) {
                        startPreviewSwitch(changedKeyNames, settings);
                    } else {
                        // A null callback is passed because no surface switch is involved. The
                        // view update and layout re-apply follow synchronously, and the checker is
                        // committed last.
                        mCameraAccessor.applyChangedSetting(changedKeyNames, settings, null);
                        applyChangedSettingsToView(changedKeyNames, settings);
                        changeToLayoutPattern(mCurrentLayoutPattern);
                        mUserEventAcceptChecker.occurEvent(UserEventKind.CAMERA_SETTING_CHANGED);
                    }
                }
            };

            mActivity.runOnUiThread(updateTask);
        }
    }

    private class MessageDialogOnOpenListenerImpl implements MessageDialogController.MessageDialogOnOpenListener {

        @Override
        public void onOpen(MessageDialogRequest request) {
            onDialogOpened(request.mDialogId);
        }
    }

    private class MessageDialogOnDismissListenerImpl implements MessageDialogController.MessageDialogOnDismissListener {

        @Override
        public void onDismiss(MessageDialogRequest request) {
            // The first switch only sends the close event for these dialogs. The second decides
            // what follows, so these dialogs still reach onDialogClosed.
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

            switch (request.mDialogId) {
            // These two also set the device error flag before exiting. The exit cases skip
            // onDialogClosed.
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

    private class MessageDialogOnCancelListenerImpl implements MessageDialogController.MessageDialogOnCancelListener {

        @Override
        public void onCancel(MessageDialogRequest request) {
            switch (request.mDialogId) {
            // Cancelling the thermal note continues the same way as confirming it.
            case THERMAL_NOTE:
                showHiSpeedSdCardRecommendDialogOnVideoSizeChange();
                break;
            // Cancel and negative both just refresh the location without changing the geotag
            // setting.
            case LOCATION_SERVICE_DISABLE_ON_LAUNCH:
                updateLocation();
                break;
            default:
                break;
            }
        }
    }

    private class MessageDialogOnClickPositiveListenerImpl implements MessageDialogController.MessageDialogOnClickListener {

        @Override
        public void onClick(MessageDialogRequest request) {
            switch (request.mDialogId) {
            case THERMAL_NOTE:
                showHiSpeedSdCardRecommendDialogOnVideoSizeChange();
                break;
            case LOCATION_SERVICE_DISABLE_ON_LAUNCH:
                // Geotag is switched on before the location settings screen is launched.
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
            switch (request.mDialogId) {
            case LOCATION_SERVICE_DISABLE_ON_LAUNCH:
                updateLocation();
                break;
            default:
                break;
            }
        }
    }

    private class SurfaceSwitchDoneTask implements CameraAccessor.PreviewCallback {

        @Override
        public void onPreviewStarted() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restoreViews();
                }
            });
            // This is called on the callback's own thread without waiting for restoreViews, which
            // is posted to the UI thread.
            switchFaceDetection();
        }

        private void restoreViews() {
            hideBlackScreen();
            getViewFinderFragment(getFragmentManager()).layoutOverlay();
            getViewFinderFragment(mActivity.getSupportFragmentManager()).onPreviewStarted();
            changeToPreviewLayout();
            // The checker is committed only after the black screen is hidden and the preview
            // layout is restored.
            mUserEventAcceptChecker.occurEvent(UserEventKind.CAMERA_SETTING_CHANGED);
        }
    }

    private class SurfaceSwitchCallbackImpl implements CameraAccessor.SurfaceSwitchCallback {
        private final List<String> mChangedKeyNames;
        private final CameraSettingsHolder mSettingsHolder;

        private SurfaceSwitchCallbackImpl(List<String> changedKeyNames, CameraSettingsHolder settings) {
            mChangedKeyNames = changedKeyNames;
            mSettingsHolder = settings;
        }

        @Override
        public void onPrepared() {
            // The settings are applied with SurfaceSwitchDoneTask as the preview callback. Surface
            // resize and position-converter setup follow in this order.
            mCameraAccessor.applyChangedSetting(mChangedKeyNames, mSettingsHolder, new SurfaceSwitchDoneTask());
            requestResizeSurface(mSettingsHolder);
            setupPositionConverter(mSettingsHolder);
        }
    }

    private enum CallbackType {
        RESUME_PROCESS,
        MODE_CHANGE,
        LENS_CHANGE,
    }

}
