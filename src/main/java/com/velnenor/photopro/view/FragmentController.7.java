package com.velnenor.photopro.view;
import android.graphics.Point;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import androidx.fragment.app.FragmentManager;

import com.velnenor.photopro.CameraAccessor;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.configuration.parameters.AutoExposureLock;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.WhiteBalance;
import com.velnenor.photopro.configuration.parameters.ZoomStep;
import com.velnenor.photopro.device.CameraInfo.CameraId;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey.Key;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.view.EventProcedure.KeyEventSource;
import com.velnenor.photopro.view.EventProcedure.TouchEventProcedure;
import com.velnenor.photopro.view.EventProcedure.UiComponent;
import com.velnenor.photopro.view.fragment.OperationFragment;
import com.velnenor.photopro.view.fragment.ViewFinderFragment;
import com.velnenor.photopro.view.widget.CameraStatusBarPresenter.FooterTextType;
import com.velnenor.photopro.view.widget.FinderArea.OnFinderAreaTouchListener;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class FragmentController implements OnActivityResultListener {

    /**
     * Tracks whether a modal menu is open through the controller's mIsModalMenuOpened field.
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
     * Handles hardware keys, on-screen function buttons and overlay visibility from the operation
     * fragment.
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

            // Maps each layout mode to the opposite-facing mode and camera; any layout not listed
            // here ends up in ONE_SHOT_VIDEO on WIDE via the default branch.
            CapturingMode nextCapturingMode;
            CameraId nextCameraId;
            switch (CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE).getLayoutMode()) {
            case VIDEO:
                nextCapturingMode = CapturingMode.VIDEO_FRONT;
                nextCameraId = CameraId.FRONT;
                break;
            case VIDEO_FRONT:
                // Only the camera id of the stored back pair is used here; the capturing mode is
                // always VIDEO.
                Pair<CapturingMode, CameraId> backPrimaryRecorder = CameraProSetting.getInstance().getLastBackPrimaryKey();
                nextCapturingMode = CapturingMode.VIDEO;
                nextCameraId = backPrimaryRecorder.second;
                break;
            case ONE_SHOT_PHOTO:
                nextCapturingMode = CapturingMode.ONE_SHOT_PHOTO_FRONT;
                nextCameraId = CameraId.FRONT;
                break;
            // Returns to a fixed WIDE camera rather than the stored back camera, unlike
            // VIDEO_FRONT and I_AUTO_FRONT.
            case ONE_SHOT_PHOTO_FRONT:
                nextCapturingMode = CapturingMode.ONE_SHOT_PHOTO;
                nextCameraId = CameraId.WIDE;
                break;
            case ONE_SHOT_VIDEO:
                nextCapturingMode = CapturingMode.ONE_SHOT_VIDEO_FRONT;
                nextCameraId = CameraId.FRONT;
                break;
            // Slow motion has no facing switch; returning here also leaves object tracking and the
            // layout untouched.
            case SLOW_MOTION:
                // Do nothing.
                return;
            // All manual modes go to the same front mode.
            case I_AUTO:
            case MANUAL_P:
            case MANUAL_S:
            case MANUAL_M:
                nextCapturingMode = CapturingMode.I_AUTO_FRONT;
                nextCameraId = CameraId.FRONT;
                break;
            case I_AUTO_FRONT:
                // Both the mode and the camera come from the stored back pair, so the return
                // target depends on what that pair holds.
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

            // Tracking is stopped before the camera changes underneath it.
            mController.getViewFinderFragment(mFragmentManager).stopObjectTracking();

            // The setting must change before the holder is created, or the holder would carry the
            // old mode and camera.
            CameraProSetting.getInstance().changeCameraSetting(nextCapturingMode, nextCameraId);
            CameraSettingsHolder cameraSettingsHolder = CameraProSetting.getInstance().createCameraSettingsHolder();
            // The layout enters WAITING_PREVIEW before the switch starts, so the UI is already
            // waiting when the camera closes.
            mController.changeToLayoutPattern(LayoutPattern.WAITING_PREVIEW);
            mCameraAccessor.switchModeAndCamera(cameraSettingsHolder, new ModeAndCameraSwitchCallbackImpl(mController, cameraSettingsHolder, CallbackType.LENS_CHANGE));
            return;
        }

        @Override
        public void onLensButtonClicked(CameraId cameraId) {
            CameraProSetting proSetting = CameraProSetting.getInstance();
            CapturingMode mode = proSetting.get(CommonSettings.CAPTURING_MODE);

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
            // Compares by identity; reselecting the value already stored does nothing.
            if (item == setting) {
                return;
            }

            boolean isCaptureSizeChanged = CameraSettings.ASPECT_RATIO.equals(key) || CameraSettings.RESOLUTION.equals(key);
            // Setting changes are dropped entirely during single or burst capture.
            if (mController.isInSingleCapture() || mController.isInBurstCapture()) {
                return;
            }
            // While capture-ready is working, only aspect ratio and resolution changes are
            // dropped; other keys still apply.
            if (mController.isCaptureReadyWorking()) {
                if (isCaptureSizeChanged) {
                    return;
                }
            }

            // The checker is notified before the new value is stored.
            mController.mUserEventAcceptChecker.occurEvent(UserEventKind.CHANGE_CAMERA_SETTING);

            proSetting.set(key, item);
            // Keys are matched by name. Changing focus mode invalidates any touch focus point.
            if (CameraSettings.FOCUS_MODE.getName().equals(key.getName())) {
                ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
                viewFinderFragment.clearTouchFocus();
            }
            // A new focus area also re-evaluates face detection and lets the viewfinder redraw its
            // focus frames.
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

            // Memory recall is launched as a separate screen on the UI thread; the capturing mode
            // setting is not changed.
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
            // Leaving memory recall clears both the on-screen touch focus and the camera's focus.
            if (beforeCapturingMode == CapturingMode.MR) {
                ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
                viewFinderFragment.clearTouchFocus();
                mCameraAccessor.clearFocus();
            }

            mController.resetAel();
            CameraProSetting proSetting = CameraProSetting.getInstance();
            // The stored id is read before the setting changes; it is compared with the current id
            // to decide whether a camera switch is needed.
            CameraId beforeCameraId = proSetting.get(CommonSettings.CAMERA_ID);
            CameraId nextCameraId = proSetting.getCurrentCameraId();

            // The mode changes while keeping the previously stored camera id.
            proSetting.changeCameraSetting(nextCapturingMode, beforeCameraId);
            CameraSettingsHolder nextCameraSettingsHolder = proSetting.createCameraSettingsHolder();
            ModeAndCameraSwitchCallbackImpl nextCallback = new ModeAndCameraSwitchCallbackImpl(mController, nextCameraSettingsHolder, CallbackType.LENS_CHANGE);
            // Only a camera change goes through WAITING_PREVIEW; otherwise the layout stays, and
            // the new settings are posted with the current pattern and face detection is
            // re-evaluated right away.
            if (beforeCameraId != nextCameraId) {
                mController.changeToLayoutPattern(LayoutPattern.WAITING_PREVIEW);
                mCameraAccessor.switchModeAndCamera(nextCameraSettingsHolder, nextCallback);
            } else {
                mCameraAccessor.switchModeAndCamera(nextCameraSettingsHolder, nextCallback);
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
            // The holder is built with this single override, and only its key is listed, so the
            // accessor applies just white balance. No completion callback is used.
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
            // Touch focus and camera focus are cleared only when both zoom checks pass.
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
            // Both values are truncated toward zero and b is negated, e.g. a=2.7, b=1.5 gives {2,
            // -1}.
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
            CameraProSetting proSetting = CameraProSetting.getInstance();
            // The override list supplies both the values and the key names, so every overridden
            // key is applied.
            CameraSettingsHolder settingsHolder = proSetting.createCameraSettingsHolder(STATIC_SETTINGS_ON_CUSTOM_WB);
            List<String> settingKeyList = new ArrayList<String>();
            for (Pair<Key<?>, Object> keyValuePair : STATIC_SETTINGS_ON_CUSTOM_WB) {
                settingKeyList.add(keyValuePair.first.getName());
            }
            mCameraAccessor.applyChangedSetting(settingKeyList, settingsHolder, null);

            ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
            // The sampling rectangle is shown only after the overrides are sent.
            viewFinderFragment.setCustomWbSamplingRectangleVisibility(true);
        }

        @Override
        public void onCustomWbStarted() {
            mCameraAccessor.startWbCustom(new WbCustomStateChangedCallbackImpl(mController));
        }

        @Override
        public void onAfLockChanged(AutoFocusLock afLockStatus) {
            mController.changeAfLockState(afLockStatus, true);
        }

        @Override
        public void onFocusDistanceChanged(float distance) {
            mController.setFocusDistance(distance);
        }

        @Override
        public void onPreviewOverlayVisibilityChanged(boolean rectangleVisible, boolean textVisible, boolean dispButtonVisible) {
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
            // The fragment is looked up again through the controller's own fragment manager for
            // the display button.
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
            // Unlike the white balance paths, AE lock is also applied to the view so its indicator
            // follows the new state.
            mController.applyChangedSettingsToView(settingKeyList, newSettings);
        }

        @Override
        public void onPhotoFormatChanged(PhotoFormat newPhotoFormat) {
            CameraProSetting proSetting = CameraProSetting.getInstance();
            PhotoFormat oldPhotoFormat = proSetting.createCameraSettingsHolder().getPhotoFormat();

            // Switching to any format other than JPEG, from a different format, resets zoom to the
            // 1.0 step. The format itself is not applied here.
            if (oldPhotoFormat != newPhotoFormat && newPhotoFormat != PhotoFormat.JPEG) {
                mController.setZoomStep(ZoomStep.getZoomStep(1.0F));
            }
        }

        @Override
        public void onCustomWbStopped() {
            mCameraAccessor.stopWbCustom();

            CameraProSetting proSetting = CameraProSetting.getInstance();
            CameraSettingsHolder settingsHolder = proSetting.createCameraSettingsHolder();
            List<String> settingKeyList = new ArrayList<String>();
            // Custom WB is stopped first, then the same keys are reapplied from a holder without
            // overrides, restoring the stored values.
            for (Pair<Key<?>, Object> keyValuePair : STATIC_SETTINGS_ON_CUSTOM_WB) {
                settingKeyList.add(keyValuePair.first.getName());
            }
            mCameraAccessor.applyChangedSetting(settingKeyList, settingsHolder, null);
            ViewFinderFragment viewFinderFragment = mController.getViewFinderFragment(mFragmentManager);
            viewFinderFragment.setCustomWbSamplingRectangleVisibility(false);
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            // The source comes from the event's key code, not the keyCode argument.
            KeyEventSource source = KeyEventSource.from(event.getKeyCode());
            if (!mController.mUserEventAcceptChecker.canAcceptableEvent(source)) {
                return false;
            }
            // Long press and key up need both the checker and the controller to accept the source;
            // key down needs only the checker.
            if (!mController.isEventAccepted(source)) {
                return false;
            }
            return mController.mEventProcedure.getKeyEventProcedure().sendKeyLongPress(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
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
            if (!mController.isEventAccepted(source)) {
                return false;
            }

            // Handling for this source is stopped before BACK is processed, so it happens even
            // when BACK is consumed.
            mController.stopEventHandling(source);

            // BACK is consumed while capture progress is shown or a submenu can step back;
            // otherwise false lets the activity handle it.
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
     * Forwards finder-area gestures to the FINDER_AREA touch procedure. Each is dropped when the
     * checker rejects it, and silently skipped when no procedure is registered.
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
            // The toast is cleared on touch-down even when no procedure handled it.
            FragmentManager fragmentManager = mController.getFragmentManager();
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

        /**
         * Moves are ignored; only release, cancel and scaling are forwarded.
         */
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
     * Key/value overrides applied while custom white balance is sampled; their key names also
     * choose what is restored when it stops.
     */
    private static final List<Pair> STATIC_SETTINGS_ON_CUSTOM_WB;

    private boolean mIsModalMenuOpened;
    private UserEventAcceptableChecker mUserEventAcceptChecker = new UserEventAccept();

    /**
     * Starts at NOT_START until the first layout change.
     */
    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;

    /**
     * Every switch started in this class passes LENS_CHANGE, mode selection included.
     */
    private static enum CallbackType {
        RESUME_PROCESS, MODE_CHANGE, LENS_CHANGE;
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
        AUTO_FOCUS_SEARCHING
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
    }

    private final CameraAccessor mCameraAccessor;

    private final PhotoProActivity mActivity;

    private EventProcedure mEventProcedure;

}
