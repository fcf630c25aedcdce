package com.velnenor.photopro.view;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.velnenor.photopro.CameraAccessor;
import com.velnenor.photopro.CameraStatusNotifier;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.StorageStatusNotifier;
import com.velnenor.photopro.SystemEventNotifier;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.Flash;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.configuration.parameters.WbExtensionData;
import com.velnenor.photopro.configuration.parameters.WhiteBalance;
import com.velnenor.photopro.controller.ChapterThumbnail;
import com.velnenor.photopro.controller.selftimerfeedback.LedLight;
import com.velnenor.photopro.controller.selftimerfeedback.SelfTimerFeedback;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.mediasaving.StoreDataResult;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.sound.SoundPlayer;
import com.velnenor.photopro.storage.RequestFactory;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.FaceDetectUtil;
import com.velnenor.photopro.util.PerfLog;
import com.velnenor.photopro.util.PositionConverter;
import com.velnenor.photopro.view.contentsview.ContentPallet;
import com.velnenor.photopro.view.contentsview.contents.Content;
import com.velnenor.photopro.view.fragment.ViewFinderFragment;
import com.velnenor.photopro.view.hint.HintTextContent;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.messagedialog.MessageDialogController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manage View Layer.
 */
public class FragmentController implements PreferenceManager.OnActivityResultListener {
    private final PhotoProActivity mActivity;
    private final CameraAccessor mCameraAccessor;
    private final MessageDialogController mMessageDialogController;
    /**
     * Read by thumbnail clicks, which do nothing while this flag is set.
     */
    private boolean mIsPaused;

    /**
     * Runs the self-timer countdown, blinks the torch as an LED and plays the countdown sounds. At
     * most one countdown is active, held in mFeedback.
     */
    private static class SelftimerHandler {
        private final FragmentController mFragmentController;

        private SelfTimerFeedback mFeedback;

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
                // Capture readiness is requested before the capture itself, the same order the
                // smile capture uses.
                mFragmentController.requestCaptureReady();
                mFragmentController.requestCapture();
            }

            @Override
            public void onBlinkFinished() {
                recoverFlash();
            }

            @Override
            public void onSoundTypeChange(long time) {
                if (shouldPlaySelfTimerSound()) {
                    // 4000 ms remaining selects the 4 second countdown sound
                    if (time == 4000L) {
                        mFragmentController.mActivity.playSound(SoundPlayer.Type.SELF_TIMER_4SEC);
                    } else {
                        mFragmentController.mActivity.playSound(SoundPlayer.Type.SELF_TIMER_1SEC);
                    }
                }
            }
        };

        private SelftimerHandler(FragmentController fragmentController) {
            mFragmentController = fragmentController;
        }

        public void start() {
            // Starting again cancels the running countdown first, so two countdowns never drive
            // the torch or the sounds at once.
            if (mFeedback != null) {
                cancel();
            }
            CameraProSetting setting = CameraProSetting.getInstance();
            final DriveMode driveMode = setting.get(CameraSettings.DRIVE_MODE);

            mFeedback = new SelfTimerFeedback(
                    driveMode.getDurationInMillisecond(),
                    mLedLight,
                    setting.get(CameraSettings.FLASH) != Flash.OFF,
                    mListener);
            mFeedback.start(0);
            // The start sound needs both a sound type on the drive mode and the self-timer option
            // in the shutter sound setting.
            if (driveMode.getSoundType() != null && shouldPlaySelfTimerSound()) {
                mFragmentController.mActivity.playSound(driveMode.getSoundType());
            }
        }

        /**
         * Safe to call with no countdown running. The flash is still reapplied and any sound is
         * still stopped.
         */
        public void cancel() {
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

        /**
         * Reapplies the stored FLASH value to the camera, so the flash follows the setting again
         * after the torch was driven by the LED feedback. Only FLASH is listed as changed, so
         * nothing else is reapplied.
         */
        private void recoverFlash() {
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

    private static class StorageStateListenerImpl implements StorageStatusNotifier.StorageStateListener {
        /**
         * Dialogs closed once storage becomes AVAILABLE. The burst-mode full dialog and the
         * corrupt-card dialog are not in this list, so they stay open.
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
            // Face detection is stopped for any state other than AVAILABLE.
            if (state != Storage.StorageState.AVAILABLE) {
                mController.getViewFinderFragment(mController.getFragmentManager());
                mController.mCameraAccessor.stopFaceDetection();
            }

            // Both status UIs are updated for every state before any dialog is chosen.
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
                    // When the destination can be changed, the dialog offers the other storage: SD
                    // for internal, internal for the card.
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
                    // In burst mode the burst-specific dialog is shown on its own, and no change
                    // of destination is offered.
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
                    switch (type) {
                        // A corrupt internal storage shows no dialog, and only the card gets one.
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
            mController.showMessageDialog(DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);
        }
    }

    private static class CropRegionListenerImpl implements CameraStatusNotifier.CropRegionListener {
        @Override
        public void onCropRegionChanged(Rect cropRegion) {
            // The crop region is stored in the shared PositionConverter instance.
            PositionConverter.getInstance().setCropRegion(cropRegion);
        }
    }

    private static class AutoFlashListenerImpl implements CameraStatusNotifier.AutoFlashListener {
        private final FragmentController mController;

        AutoFlashListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onAutoFlashChanged(boolean isInUse) {
            ViewFinderFragment viewFinderFragment = mController
                    .getViewFinderFragment(mController.getFragmentManager());
            viewFinderFragment.getSystemStatusBarPresenter().onAutoFlashChanged(isInUse);
        }
    }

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

    private static class ObjectTrackingCallbackImpl implements CameraAccessor.ObjectTrackingCallback {
        private final FragmentController mController;
        private final FragmentManager mFragmentManager;

        ObjectTrackingCallbackImpl(FragmentController controller, FragmentManager fragmentManager) {
            mController = controller;
            mFragmentManager = fragmentManager;
        }

        @Override
        public void onObjectTracked(Rect previewSize, boolean isTracking) {
            // Uses the fragment manager captured at construction rather than asking the controller
            // for one.
            ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
            viewFinderFragment.onObjectTracked(previewSize, isTracking);
        }
    }

    private static class HistogramUpdateListenerImpl implements CameraStatusNotifier.HistogramUpdateListener {
        private final FragmentController mController;

        HistogramUpdateListenerImpl(FragmentController controller) {
            mController = controller;
        }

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

        @Override
        public void onSsIsoEvDetected(long sensitivityTimeInNano, int isoValue, int exposureValue) {
            ViewFinderFragment viewFinderFragment = mController
                    .getViewFinderFragment(mController.getFragmentManager());
            viewFinderFragment.getCameraStatusBarPresenter().onSsIsoEvDetected(sensitivityTimeInNano, isoValue,
                    exposureValue);
        }
    }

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

            // Face-ID support is decided once, from the first callback whose face list is not
            // empty. Empty lists leave it undecided. Once it is known to be unsupported, generated
            // IDs are set on every later result.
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
                // The timestamp is stored before the capture request, so smiles that arrive while
                // the capture is running are already held back.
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
            // Both icon IDs become -1 when scene recognition does not apply. The values are worked
            // out on the calling thread, and the status bar is then updated on the UI thread.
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

        /**
         * Scene recognition applies in the i-auto layout, or in video at FULL_HD with video HDR
         * not set to HDR_ON. Every other case returns false.
         */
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

    private class ThumbnailStateListenerImpl implements ContentPallet.ThumbnailStateListener {
        @Override
        public void onThumbnailCreated(Content content) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke: " + content);
            }
            PerfLog.THUMBNAIL_SHOW.transit();
        }

        @Override
        public void onThumbnailClicked(Content content) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke: " + content);
            }
            PerfLog.THUMBNAIL_CLICKED.transit();
            // Clicks are ignored while the controller is paused or when no content is attached.
            if (content != null && !mIsPaused) {
                Content.ContentInfo contentInfo = content.getContentInfo();
                clickThumbnail(contentInfo.mOriginalUri, contentInfo.mMimeType, contentInfo.mOrientation);
            }
        }
    }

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
            // These notices are shown only when no dialog is open, so they never replace one
            // already on screen.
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
        public void onThermalStateChanged(SystemEventNotifier.ThermalStatus status) {
            mController.handleThermalStateChanged(status);
        }

        @Override
        public void onPowerConnectionChanged(boolean isPlugged) {
            mController.handlePowerConnectionStateChanged(isPlugged);
        }
    }

    private static class WbCustomStateChangedCallbackImpl implements CameraAccessor.WbCustomStateChangedCallback {
        private final FragmentController mController;

        WbCustomStateChangedCallbackImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onWbCustomStateChanged(CaptureResultNotifier.WbCustomStatus status, int[] gainParams, String customColorTemperature) {
            // Only CONVERGED and FAILED are handled. Any other status is ignored.
            switch (status) {
                case CONVERGED:
                    final WhiteBalance wb;
                    // Any value that matches neither CUSTOM1 nor CUSTOM2, null included, is stored
                    // as CUSTOM3.
                    if (WhiteBalance.CUSTOM1.getValue().equals(customColorTemperature)) {
                        wb = WhiteBalance.CUSTOM1;
                    } else if (WhiteBalance.CUSTOM2.getValue().equals(customColorTemperature)) {
                        wb = WhiteBalance.CUSTOM2;
                    } else {
                        wb = WhiteBalance.CUSTOM3;
                    }
                    final CameraProSetting setting = CameraProSetting.getInstance();
                    // Built from the stored extension data, so only the chosen custom slot gets
                    // the new gains. Its AB/GM offset is reset to the initial value.
                    WbExtensionData wbExtensionData = new WbExtensionData(setting
                            .get(CameraSettings.WB_EXTENSION_DATA));
                    wbExtensionData.setCustomRatio(wb.getValue(), gainParams);
                    wbExtensionData.setAbGmValue(wb.getValue(), WhiteBalance.INITIAL_AB_GM_VALUE);

                    final List<Pair> changedParameters = new ArrayList<>();
                    changedParameters.add(Pair.create(CameraSettings.WHITE_BALANCE, wb));
                    changedParameters.add(Pair.create(CameraSettings.WB_EXTENSION_DATA,
                            wbExtensionData));
                    final CameraSettingsHolder cameraSettings = setting
                            .createCameraSettingsHolder(changedParameters);
                    final List<String> changedSettingList = new ArrayList<String>();
                    // Only WHITE_BALANCE is named as changed, though the holder also carries the
                    // new extension data.
                    changedSettingList.add(CameraSettings.WHITE_BALANCE.getName());

                    // Sampling is stopped before the new white balance is applied.
                    mController.mCameraAccessor.stopWbCustom();

                    mController.mCameraAccessor.applyChangedSetting(changedSettingList, cameraSettings, null);

                    // The sampling rectangle is hidden on both success and failure.
                    mController.getViewFinderFragment(
                            mController.getFragmentManager()).setCustomWbSamplingRectangleVisibility(false);
                    mController.getOperationFragment(
                            mController.getFragmentManager()).showWbConfirmation(gainParams);
                    break;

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

    private class ReviewWindowListenerImpl implements ReviewWindowListener {
        @Override
        public void onReviewWindowOpen() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
        }

        @Override
        public void onReviewWindowClose() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
        }
    }

    private class OnHintTextShowListenerImpl implements ViewFinderFragment.OnHintTextShowListener {
        private final FragmentController mController;

        OnHintTextShowListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onHintTextShown(HintTextContent content) {
            mController.onHintTextShown(content, false);
        }

        @Override
        public void onHintTextHidden(HintTextContent content) {
            mController.onHintTextHidden(content, false);
        }
    }
}
