package com.velnenor.photopro.view;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.Surface;
import androidx.fragment.app.FragmentManager;

import com.velnenor.photopro.CameraAccessor;
import com.velnenor.photopro.CameraSettingsActivity;
import com.velnenor.photopro.LaunchConditionImpl;
import com.velnenor.photopro.MemoryRecallActivity;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.configuration.IntentReader;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.Bokeh;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DestinationToSave;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.MaxVideoSize;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.fragment.OperationFragment;
import com.velnenor.photopro.view.fragment.ViewFinderFragment;
import com.velnenor.photopro.view.hint.HintTextContent;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.messagedialog.MessageDialogController;
import com.velnenor.photopro.view.messagedialog.MessageDialogRequest;
import com.velnenor.photopro.view.widget.CameraStatusBarPresenter;
import java.util.Collections;
import java.util.List;

public class FragmentController implements PreferenceManager.OnActivityResultListener {
    private static final int ACTIVITY_REQUEST_CODE_CAMERA_SETTING = 22;
    private static final int ACTIVITY_REQUEST_CODE_MEMORY_RECALL_SETTING = 27;
    private static final int ACTIVITY_REQUEST_CODE_MOVIE_EDITOR_APP = 15;
    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;
    private boolean mIsBackFromAnotherScreen = false;
    private final LaunchConditionImpl mLaunchCondition;
    private final CameraAccessor mCameraAccessor;
    private final MessageDialogController mMessageDialogController;
    private final MessageSettings mMessageSettings;
    private RecordingProfile mLastRecordingProfile;
    private boolean mIsDeviceInSecurityLock;
    private final PhotoProActivity mActivity;
    private boolean mIsPaused;
    private final Storage mStorage;

    public boolean prepareZoom() {
        if (!isZoomAccepted()) {
            return false;
        }

        if (!checkAndNotifyZoomRejected()) {
            return false;
        }

        // Touch focus, camera focus and open menus are cleared before entering ZOOMING.
        getViewFinderFragment(getFragmentManager()).clearTouchFocus();
        mCameraAccessor.clearFocus();
        getOperationFragment(mActivity.getSupportFragmentManager()).hideAllMenuWindow();

        changeToLayoutPattern(LayoutPattern.ZOOMING);
        return true;
    }

    private boolean checkAndNotifyZoomRejected() {
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        // Bokeh rejects with true and RAW with false. The true result means zoom may proceed.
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
        changeToPreviewLayout();
    }

    public void setFocusDistance(float distance) {
        // The value is stored first so the holder built from it carries the new distance. The
        // camera gets it with no completion task, and then the views get it.
        CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        cameraProSetting.set(CameraSettings.FOCUS_DISTANCE, distance);
        List<String> changedKeyNames = Collections.singletonList(CameraSettings.FOCUS_DISTANCE.getName());
        List<Pair<CameraSettings, Object>> changedSettings = Collections.<Pair<CameraSettings, Object>>singletonList
                (Pair.<CameraSettings, Object>create(CameraSettings.FOCUS_DISTANCE, distance));
        CameraSettingsHolder settingsHolder = cameraProSetting.createCameraSettingsHolder(changedSettings);
        mCameraAccessor.applyChangedSetting(changedKeyNames, settingsHolder, null);
        getOperationFragment(mActivity.getSupportFragmentManager()).applySettingsToViews(settingsHolder,
                changedKeyNames);
        getViewFinderFragment(getFragmentManager()).clearTouchFocus();
    }

    private void handleChangeToReady(CameraSettingsHolder settingsHolder) {
        changeToPreviewLayout();
        switchFaceDetection();
        if (!settingsHolder.getCapturingMode().isVideo()) {
            getViewFinderFragment(getFragmentManager()).resetFocus();
        } else {
            IntentReader.VideoQualityConfigurations configuration = mLaunchCondition.getVideoQualityConfigurations();
            VideoSize videoSize = settingsHolder.getVideoSize();
            if (!isEnoughStorageSizeAvailableForOneShotVideo()) {
                return;
            }
            // A one-shot launch using MMS size without a low-quality request stops here, before
            // the video HDR check.
            if ((mLaunchCondition.isOneShot()) && (VideoSize.MMS == videoSize) && !configuration.isQualityLow()) {
                return;
            }
            SlowMotion old = settingsHolder.getSlowMotion();
            SlowMotion current = SlowMotion.STANDARD_SLOW_MOTION;
            // doShow is false, so this call never opens the HDR caution dialog.
            updateVideoHdrCondition(settingsHolder, false);
        }
    }

    private boolean isEnoughStorageSizeAvailableForOneShotVideo() {
        if (!mLaunchCondition.isOneShotVideo()) {
            return true;
        }
        final Storage.StorageType type = CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION).getType();
        MaxVideoSize maxVideoSize = MaxVideoSize.create(CameraProSetting.getInstance().getConfiguration(),
                mLastRecordingProfile, mStorage, type);
        // A positive duration limit is checked first and wins over the size limit. Below 1000 the
        // storage counts as too small, so 999 gives false and 1000 gives true.
        if (maxVideoSize.getMaxDuration() > 0) {
            return (maxVideoSize.getMaxDuration() < 1 * 1000) ? false : true;
        } else if (maxVideoSize.getMaxFileSize() > 0) {
            // The minimum size is scaled by 1000 as a long, so a minimum of 500 needs at least
            // 500000. The L keeps the product from overflowing int.
            return (maxVideoSize.getMaxFileSize() < mLastRecordingProfile.getMinFileSize() * 1000L) ? false : true;
        }
        // When neither limit is positive, recording is allowed.
        return true;
    }

    private void updateVideoHdrCondition(CameraSettingsHolder settingsHolder, boolean doShow) {
        final VideoHdr videoHdr = settingsHolder.getVideoHdr();
        if (CamLog.VERBOSE) {
            CamLog.d("updateVideoHdrCondition : " + videoHdr);
        }
        boolean isVideoHdrSupported = PlatformCapability.isVideoHdrSupported(settingsHolder.getCameraId());
        // The caution applies only to video modes other than slow motion, outside one-shot video,
        // on cameras that support video HDR.
        if (isVideoHdrSupported
                && settingsHolder.getCapturingMode().isVideo()
                && settingsHolder.getCapturingMode().getLayoutMode() != CapturingMode.SLOW_MOTION
                && !mLaunchCondition.isOneShotVideo()) {
            boolean isCaution = (videoHdr == VideoHdr.HDR_ON);
            // The caution appears only when the user could pick another value, meaning more than
            // one option is offered.
            boolean isSelectable =
                    CameraProSetting.getInstance().getOptions(settingsHolder.getCapturingMode(),
                            settingsHolder.getCameraId(), CameraSettings.VIDEO_HDR).length > 1;
            // An already open dialog is never stacked over.
            if (isCaution && isSelectable && doShow && !mMessageDialogController.isOpened()) {
                showMessageDialog(DialogId.VIDEO_HDR_CAUTION);
            }
        }
    }

    private void changeToPreviewLayout() {
        changeToPreviewLayout(false);
    }

    private void changeToPreviewLayout(boolean isOnSnapshotCancelled) {
        // While a snapshot-prepare cancel is in flight, only the cancel-finished path, which
        // passes true, may leave PREPARE_SNAPSHOT_CANCELLING. Every other caller returns here, so
        // the cancelling layout cannot be overwritten before the camera confirms the cancel.
        if (!isOnSnapshotCancelled && mCurrentLayoutPattern == LayoutPattern.PREPARE_SNAPSHOT_CANCELLING) {
            return;
        }
        // The AF lock setting decides which preview variant is shown. isPreview treats both as
        // preview.
        if (CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK) == AutoFocusLock.OFF) {
            changeToLayoutPattern(LayoutPattern.PREVIEW);
        } else {
            changeToLayoutPattern(LayoutPattern.AUTO_FOCUS_LOCK);
        }
    }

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

    public interface DialogMessageRequestProcessor {
        void requestShowDialog(DialogId dialogId, String messageList, Object... params);
    }

    private synchronized void changeToLayoutPattern(LayoutPattern layout) {
        CamLog.d("LayoutPattern change: " + mCurrentLayoutPattern + " -> " + layout);
        getOperationFragment(getFragmentManager()).changeToLayoutPattern(layout);
        getViewFinderFragment(getFragmentManager()).changeToLayoutPattern(layout);
        mCurrentLayoutPattern = layout;
    }

    private void setupStatusBar() {
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        if (viewFinderFragment != null) {
            viewFinderFragment.getSystemStatusBarPresenter()
                    .setupSystemStatusBar(mActivity.getGeoTagManager(), mStorage);
        }
    }

    boolean isPreview() {
        return (LayoutPattern.PREVIEW == mCurrentLayoutPattern)
                || (LayoutPattern.AUTO_FOCUS_LOCK == mCurrentLayoutPattern);
    }

    public boolean isZooming() {
        return LayoutPattern.ZOOMING == mCurrentLayoutPattern;
    }

    boolean isCaptureReadyWorking() {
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

    /**
     * Capture is accepted in preview, AF-lock preview, FOCUS_LOCK, burst and FOCUS_SEARCHING.
     * AUTO_FOCUS_SEARCHING, CAPTURING, ZOOMING and the waiting or cancelling patterns reject it.
     */
    boolean canCaptureAccepted() {
        return isPreview() || isCaptureReadyWorking()
                || LayoutPattern.BURST_CAPTURING == mCurrentLayoutPattern
                || LayoutPattern.FOCUS_SEARCHING == mCurrentLayoutPattern;
    }

    private void clearTouchFocus() {
        getViewFinderFragment(getFragmentManager()).clearTouchFocus();
    }

    public void launchCameraSettings(final boolean valueSelect) {
        // The launch action is copied, so the VIDEO_CAPTURE check below reflects how this activity
        // was started. The size, duration and quality limits are forwarded with -1 when absent.
        Intent intent = new Intent(mActivity.getIntent().getAction());
        intent.setClass(mActivity, CameraSettingsActivity.class);
        intent.putExtra("capturing_mode", CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE).toString());
        intent.putExtra("OneShotMode", mLaunchCondition.getOneShotMode().toString());
        intent.putExtra("DeviceInSecurityLock", mIsDeviceInSecurityLock);
        intent.putExtra("shouldNotRemainRecentTask", mLaunchCondition.shouldNotRemainRecentTask());
        intent.putExtra("valueSelect", Boolean.valueOf(valueSelect));
        intent.setData(mLaunchCondition.getExtraOutput());
        if (MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())) {
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, mActivity.getIntent().getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, -1L));
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mActivity.getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, mActivity.getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        }
        mActivity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CAMERA_SETTING, this);
    }

    private void launchMemoryRecall() {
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

        // Returning true marks the request code as consumed. Unknown codes return false so other
        // listeners can handle them.
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_CAMERA_SETTING:
                return handleSettingResult(resultCode, data);
            case ACTIVITY_REQUEST_CODE_MEMORY_RECALL_SETTING:
                return handleMemoryRecallAppResult(resultCode, data);
            case ACTIVITY_REQUEST_CODE_MOVIE_EDITOR_APP:
                return handleMovieEditorAppResult(resultCode, data);
            default:
                break;
        }
        return false;
    }

    private boolean handleSettingResult(int resultCode, Intent data) {
        // A null result is reported as handled but returns before the auto power-off timer is
        // reset.
        if (data == null) {
            CamLog.d("null intent was received unexpectedly");
            return true;
        }

        if (resultCode == Activity.RESULT_OK) {
            mIsBackFromAnotherScreen = true;
            CapturingMode capturingMode = CapturingMode.convertFrom(
                    data.getStringExtra("capturing_mode"), CapturingMode.getDefaultValue());

            String cameraId = data.getStringExtra("camera_id");
            CameraInfo.CameraId id = CameraInfo.CameraId.getDefaultValue();
            // The null check is needed because Enum.valueOf throws on null. An unknown name throws
            // IllegalArgumentException and leaves the default camera in place.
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
            if (!resetRequested) {
                mLaunchCondition.setCapturingModeAndCameraId(capturingMode, id);
            } else {
                // A reset moves both mode and camera to their defaults, but only when the returned
                // mode is not already the default.
                if (capturingMode != CapturingMode.getDefaultValue()) {
                    mLaunchCondition.setCapturingModeAndCameraId(CapturingMode.getDefaultValue(),
                            CameraInfo.CameraId.getDefaultValue());
                }
                // After a reset, the activity closes if data consent must be asked for again.
                if (mActivity.requireCtaDataConsent()) {
                    mActivity.finish();
                }
            }
        }
        // Any non-null result, whether OK or cancelled, restarts auto power-off with a freshly
        // read duration.
        mActivity.setupAutoPowerOffTimeOutDuration();
        mActivity.restartAutoPowerOffTimer();
        return true;
    }

    private boolean handleMemoryRecallAppResult(int resultCode, Intent resultData) {
        // Any memory-recall result, including cancel, counts as a return from another screen.
        mIsBackFromAnotherScreen = true;
        return true;
    }

    private boolean handleMovieEditorAppResult(int resultCode, Intent resultData) {
        // The result is ignored but still reported as handled.
        return true;
    }

    /**
     * One-shot launches never show tutorials. Front modes pick the video or still tutorial, and
     * the rear camera shows one only for standard slow motion.
     */
    private boolean isTutorialNeededToBeShownForCurrentMode() {
        if (mLaunchCondition.isOneShot()) {
            return false;
        }
        Pair<CapturingMode, CameraInfo.CameraId> modeConfig = CameraProSetting.getInstance().getCurrentPrimaryKey();
        CapturingMode mode = modeConfig.first;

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
        if (isNeedToShowHiSpeedSdCardRecommendation()) {
            if (size.is4KVideo()) {
                showMessageDialog(DialogId.FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_VIDEOSIZE_CHANGE);
            }
        }
    }

    /**
     * Slow motion takes precedence over 4K, so at most one recommendation is shown.
     */
    private void showHiSpeedSdCardRecommendDialogOnDestinationChange() {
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

    /**
     * The recommendation applies only when saving to an external card that is currently AVAILABLE.
     */
    private boolean isNeedToShowHiSpeedSdCardRecommendation() {
        DestinationToSave destinationToSave = CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION);
        if (destinationToSave.getType() != Storage.StorageType.EXTERNAL_CARD) {
            return false;
        }
        return (mStorage.getCurrentState(destinationToSave.getType()) == Storage.StorageState.AVAILABLE);
    }

    /**
     * Geotag is turned off in both the manager and the stored setting, keeping the two in step.
     */
    private void updateLocation() {
        mActivity.getGeoTagManager().updateLocation(Geotag.OFF);
        CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.OFF);
    }

    private void exitByError() {
        // On a device error the process is ended, not just the activity. Otherwise the activity
        // finishes only while it is not paused.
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
        mMessageDialogController.setSensorOrientation(Surface.ROTATION_180);
        // A refused request normally ends here. Only a refused THERMAL_NOTE falls back to checking
        // the 4K SD card recommendation.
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

    /**
     * The black screen and WAITING_PREVIEW go up before the views change, and the camera gets the
     * new settings only after the surface reports it is prepared.
     */
    private void startPreviewSwitch(List<String> changedKeyNames, CameraSettingsHolder settingsHolder) {
        showBlackScreen();
        changeToLayoutPattern(LayoutPattern.WAITING_PREVIEW);
        applyChangedSettingsToView(changedKeyNames, settingsHolder);
        mCameraAccessor.prepareSurfaceSwitch(new SurfaceSwitchCallbackImpl(changedKeyNames, settingsHolder));
    }

    private class SurfaceSwitchCallbackImpl implements CameraAccessor.SurfaceSwitchCallback {
        private final List<String> mChangedKeyNames;
        private final CameraSettingsHolder mSettingsHolder;

        private SurfaceSwitchCallbackImpl(List<String> mChangedKeyNames, CameraSettingsHolder mSettingsHolder) {
            this.mChangedKeyNames = mChangedKeyNames;
            this.mSettingsHolder = mSettingsHolder;
        }

        @Override
        public void onPrepared() {
            // The settings reach the camera only once the surface is ready. The resize and
            // position converter then use the same holder, so view and camera agree.
            mCameraAccessor.applyChangedSetting(mChangedKeyNames, mSettingsHolder, new SurfaceSwitchDoneTask());
            requestResizeSurface(mSettingsHolder);
            setupPositionConverter(mSettingsHolder);
        }
    }

    private class FooterTextColorChangeListener implements CameraStatusBarPresenter.FooterTextStateListener {
        @Override
        public void onColorChanged(boolean isBlack) {
            // A black footer text arms the main dial release check. The release then resets the
            // text colour through MainDialReleaseListener.
            if (isBlack) {
                getOperationFragment(getFragmentManager()).enableMainDialReleaseChecker();
            } else {
                getOperationFragment(getFragmentManager()).stopMainDialReleaseCheck();
            }
        }
    }

    private class MainDialReleaseListener implements OperationFragment.MainDialReleaseListener {
        @Override
        public void onReleased() {
            getViewFinderFragment(getFragmentManager()).getCameraStatusBarPresenter().resetTextColor();
        }
    }

    /**
     * This class is static and holds its controller and manager explicitly, so every call goes
     * through the given instances.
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
        public void showHintText(HintTextContent content) {
            mController.getViewFinderFragment(mManager).showHintTextTimeoutMessage(content);
        }
    }

    private static class PrepareCaptureCallbackImpl implements CameraAccessor.PrepareCaptureCallback {
        private final FragmentController mController;

        PrepareCaptureCallbackImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onCancelPrepareSnapshot() {
            // The camera is told whether AF lock is on so the lock can be kept through the cancel.
            mController.mCameraAccessor.cancelPrepareCapture(
                    (CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK) == AutoFocusLock.ON));
            // This layout holds until onPrepareSnapshotCancelled, because
            // changeToPreviewLayout(false) refuses to leave it.
            mController.changeToLayoutPattern(LayoutPattern.PREPARE_SNAPSHOT_CANCELLING);
        }

        @Override
        public void onPrepareSnapshotCancelled() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // With AF lock on, focus is left alone. Otherwise focus is reset and the cancel is
            // reported to the viewfinder and the status bar before preview returns.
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
}
