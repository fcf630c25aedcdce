package com.velnenor.photopro.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnenor.photopro.CameraAccessor;
import com.velnenor.photopro.CameraStatusNotifier;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.StorageStatusNotifier;
import com.velnenor.photopro.SystemEventNotifier;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.configuration.parameters.VideoStabilizer;
import com.velnenor.photopro.configuration.parameters.ZoomStep;
import com.velnenor.photopro.idd.event.IddAfOnEvent;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraProSettingChangedListener;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.util.CommonUtility;
import com.velnenor.photopro.util.PositionConverter;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.contentsview.ContentLoader;
import com.velnenor.photopro.view.contentsview.ContentPallet;
import com.velnenor.photopro.view.fragment.OperationFragment;
import com.velnenor.photopro.view.fragment.ViewFinderFragment;
import com.velnenor.photopro.view.hint.HintTextContent;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.widget.FinderArea;

/**
 * Connects the view-finder and operation fragments to the camera accessor, the storage and system
 * notifiers and setting changes, and tracks which layout pattern is currently shown.
 */
public class FragmentController implements PreferenceManager.OnActivityResultListener {

    /**
     * The current layout state of the capture UI. NOT_START is the initial value and the state
     * showBaseFragment always returns to.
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

    public interface DialogMessageRequestProcessor {
        void requestShowDialog(DialogId id, String object, Object... options);
    }

    /**
     * Looks the fragment up on every callback instead of holding a reference, so it always reaches
     * the currently attached fragment.
     */
    private static class AutoFlashListenerImpl implements CameraStatusNotifier.AutoFlashListener {

        private final FragmentController mController;

        AutoFlashListenerImpl(FragmentController controller) {
            mController = controller;
        }

        @Override
        public void onAutoFlashChanged(boolean flashFired) {
            mController.getViewFinderFragment(mController.getFragmentManager())
                    .getSystemStatusBarPresenter().onAutoFlashChanged(flashFired);
        }
    }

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
     * Forwards each system event to the matching controller handler; it holds no state of its own.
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

    private final SystemEventNotifier mSystemEventNotifier;
    private SystemEventNotifier.SystemEventListener mSystemEventListener;

    private final StorageStatusNotifier mStorageStatusNotifier;
    private StorageStatusNotifier.StorageStateListener mStorageStateListener;

    private CameraStatusNotifier.DetectSceneListener mDetectSceneListener;

    private CameraStatusNotifier.DeviceListener mDeviceListener;

    private CameraStatusNotifier.FaceDetectListener mFaceDetectListener;

    private CameraStatusNotifier.SsIsoEvDetectListener mSsIsoEvDetectListener;

    private CameraStatusNotifier.HistogramUpdateListener mHistogramUpdateListener;

    private CameraStatusNotifier.AutoFlashListener mAutoFlashListener;

    private CameraStatusNotifier.CropRegionListener mCropRegionListener;

    private CameraStatusNotifier.BokehResultListener mBokehResultListener;
    private CameraProSettingChangedListener mSettingChangedListener;

    private Handler mSettingChangeHandler;
    private HandlerThread mSettingChangeHandlerThread;

    private ContentPallet.ThumbnailStateListener mThumbnailStateListener = new ThumbnailStateListenerImpl();

    private final PhotoProActivity mActivity;
    private final CameraAccessor mCameraAccessor;

    /**
     * Gates requestCaptureReady and the focus-lock requests; most changes go through
     * changeToLayoutPattern.
     */
    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;

    private FinderArea.OnFinderAreaTouchListener mFinderAreaTouchListener;
    private UserOperationListenerImpl mUserOperationListener;
    private DispButtonSelectListenerImpl mDispButtonSelectListenerImpl;
    private DialChangedListenerImpl mDialChangedListenerImpl;
    private UiStateChangedListenerImpl mUiStateChangedListenerImpl;
    private MessageControllerImpl mRequestMessageListener;
    private MainDialReleaseListener mMainDialReleaseListener;
    private FooterTextColorChangeListener mOnTextColorChangeListener;

    private RecordingProfile mLastRecordingProfile;

    /**
     * While true, requestCaptureReady refuses to start a capture.
     */
    private boolean mIsModalMenuOpened;
    /**
     * Derived from the zoom ratio on the UI thread; a value above 0 is passed on as "zoomed".
     */
    private int mZoomStep = 0;

    public void showBaseFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ViewFinderFragment viewFinderFragment = getViewFinderFragment(fragmentManager);
        // The fragment is only inserted once, but the listeners below are set on every call, so
        // calling this again rewires the fragments already attached.
        if (!viewFinderFragment.isAdded()) {
            fragmentTransaction.replace(R.id.preview_frame, viewFinderFragment, ViewFinderFragment.class.getName());
        }
        viewFinderFragment.setSurfaceListener(mSurfaceListener);
        viewFinderFragment.setOnFinderAreaTouchListener(mFinderAreaTouchListener);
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
        // Under the security lock, the thumbnail only offers content added in this session.
        ContentLoader.SecurityLevel level = mActivity.isDeviceInSecurityLock()
                ? ContentLoader.SecurityLevel.NEWLY_ADDED_CONTENT_ONLY : ContentLoader.SecurityLevel.NORMAL;
        operationFragment.setSecurityLevel(level);
        operationFragment.setThumbnailLayoutProperty(
                mActivity.getStorage(), CommonUtility.isCoreCameraApp(mActivity), mThumbnailStateListener);
        operationFragment.setStorage(mActivity.getStorage());

        // executePendingTransactions applies the replace and add right away. Without it, later
        // lookups by tag would find nothing and return fresh, unattached instances.
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        changeToLayoutPattern(LayoutPattern.NOT_START);
    }

    public void initialize() {
        registerListeners();
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        viewFinderFragment.setupFinderView();
    }

    public void release() {
        unregisterListeners();
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mUserOperationListener.onKeyLongPress(keyCode, event);
    }

    /**
     * Any key press resets the status bar text colour before the key is dispatched.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        viewFinderFragment.getCameraStatusBarPresenter().resetTextColor();
        return mUserOperationListener.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUserOperationListener.onKeyUp(keyCode, event);
    }

    /**
     * The checks run in priority order. An open modal menu blocks everything. Unwritable storage
     * closes the menus and refuses. A capture preparation already in progress counts as success
     * without starting another. Otherwise a new one starts only from preview or during the
     * self-timer countdown.
     */
    public boolean requestCaptureReady() {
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

            // The camera preparation is requested first; the view and status bar are then told
            // focusing has begun, and the menus are hidden so they do not cover the finder.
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
        mCameraAccessor.cancelCapture();
    }

    /**
     * Ignored during the self-timer countdown so the countdown layout is not replaced, and ignored
     * when already locked to avoid a redundant layout change.
     */
    public void requestLayoutFocusLock() {
        if (mCurrentLayoutPattern == LayoutPattern.FOCUS_LOCK
                || mCurrentLayoutPattern == LayoutPattern.SELFTIMER_COUNTING_DOWN) {
            return;
        }
        changeToLayoutPattern(LayoutPattern.FOCUS_LOCK);
    }

    public void requestLayoutAutoFocusLock() {
        if (mCurrentLayoutPattern == LayoutPattern.AUTO_FOCUS_LOCK) {
            return;
        }
        changeToLayoutPattern(LayoutPattern.AUTO_FOCUS_LOCK);
    }

    /**
     * The setting is always stored, even when changeStateOfViews is false. Then only the camera
     * and views are left untouched.
     */
    private void changeAfLockState(AutoFocusLock autoFocusLock, boolean changeStateOfViews) {
        CameraProSetting setting = CameraProSetting.getInstance();
        // Compared before the set below, because afterwards the stored value always equals the new
        // one.
        boolean hasChanged = (autoFocusLock != setting.get(CameraSettings.AUTO_FOCUS_LOCK));
        setting.set(CameraSettings.AUTO_FOCUS_LOCK, autoFocusLock);
        if (autoFocusLock == AutoFocusLock.ON) {
            if (changeStateOfViews) {
                mCameraAccessor.lockAutoFocus(new AutoFocusCallbackImpl(true, this, getFragmentManager()));
                changeToLayoutPattern(LayoutPattern.AUTO_FOCUS_SEARCHING);
                ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
                viewFinderFragment.onAutoFocusStarted();
                viewFinderFragment.getCameraStatusBarPresenter().onFocusStarted();
            }
            // The start time is recorded on every switch to ON, whether or not the views changed.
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
            // The event is sent only on a real transition away from ON, so repeated OFF requests
            // are not counted twice.
            if (hasChanged) {
                new IddAfOnEvent().lens(setting.getCurrentCameraId()).send();
            }
        }
    }

    /**
     * Keeps PositionConverter's crop region in step with the camera so touch and overlay
     * coordinates map onto the current crop.
     */
    private static class CropRegionListenerImpl implements CameraStatusNotifier.CropRegionListener {

        @Override
        public void onCropRegionChanged(Rect cropRegion) {
            PositionConverter.getInstance().setCropRegion(cropRegion);
        }
    }

    // Returns the fragment already attached under its tag, or a new instance if none is attached.
    private ViewFinderFragment getViewFinderFragment(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(ViewFinderFragment.class.getName());
        return (ViewFinderFragment) (fragment == null ? ViewFinderFragment.newInstance() : fragment);
    }

    // Returns the fragment already attached under its tag, or a new instance if none is attached.
    private OperationFragment getOperationFragment(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(OperationFragment.class.getName());
        return (OperationFragment) (fragment == null ? OperationFragment.newInstance() : fragment);
    }

    /**
     * Each listener is created only once and reused across initialize and release cycles; only the
     * registration is repeated.
     */
    private void registerListeners() {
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

        // Setting-change callbacks are delivered on this background thread, not the UI thread. The
        // handler is null after unregisterListeners, so a new thread is started for each
        // registration.
        if (mSettingChangeHandler == null) {
            mSettingChangeHandlerThread = new HandlerThread("FcSetting");
            mSettingChangeHandlerThread.start();
            mSettingChangeHandler = new Handler(mSettingChangeHandlerThread.getLooper());
        }
        if (mSettingChangedListener == null) {
            mSettingChangedListener = new SettingChangedListenerImpl();
        }
        CameraProSetting.getInstance().registerSettingChangedListener(mSettingChangedListener, mSettingChangeHandler);
    }

    /**
     * Camera listeners are cleared by setting null. The notifiers and setting listener are
     * unregistered only if they were ever created.
     */
    private void unregisterListeners() {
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
                // Pending setting messages are dropped before the thread quits. The handler is
                // then nulled so the next registerListeners builds a fresh thread.
                mSettingChangeHandler.removeCallbacksAndMessages(null);
                mSettingChangeHandlerThread.quit();
                mSettingChangeHandler = null;
            }
        }
    }

    /**
     * Reports false when the PowerManager service is unavailable.
     */
    private boolean isInteractive() {
        PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    private RecordingProfile createRecordingProfile(CameraSettingsHolder settings) {
        VideoSize videoSize = settings.getVideoSize();
        VideoHdr videoHdr = settings.getVideoHdr();
        VideoStabilizer videoStabilizer = settings.getVideoStabilizer();
        SlowMotion slowMotion = settings.getSlowMotion();

        // Standard slow motion records at the slow-motion mode's own video size, ignoring the
        // user's video size.
        VideoSize videoSizeForRecordingProfile = (slowMotion == SlowMotion.STANDARD_SLOW_MOTION) ? slowMotion.getVideoSize() : videoSize;
        // The built profile is also kept as the last profile used.
        mLastRecordingProfile = new RecordingProfile.Builder()
                .videoSize(videoSizeForRecordingProfile)
                .videoHdr(videoHdr)
                .videoStabilizer(videoStabilizer)
                .slowMotion(slowMotion)
                .build();

        return mLastRecordingProfile;
    }

    /**
     * Critical battery shows the dialog first, then stops recording before preview and closes the
     * camera last. Warning only shows a dialog; other states do nothing.
     */
    private void handleBatteryStateChanged(SystemEventNotifier.BatteryStatus batteryStatus) {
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
        viewFinderFragment.getSystemStatusBarPresenter().notifyBatteryStatus(level);
    }

    /**
     * On critical temperature, the finder is blacked out and its display and rectangles hidden
     * before the camera is shut down, so no stale frame stays visible.
     */
    private void handleThermalStateChanged(SystemEventNotifier.ThermalStatus thermalStatus) {
        if (thermalStatus == SystemEventNotifier.ThermalStatus.CRITICAL) {
            showBlackScreen();
            getViewFinderFragment(getFragmentManager()).setDisplayVisibility(false);
            getViewFinderFragment(getFragmentManager()).setRectanglesVisibility(View.INVISIBLE);
            showMessageDialog(DialogId.THERMAL_CRITICAL);
            mCameraAccessor.stopRecording();
            mCameraAccessor.stopPreview();
            mCameraAccessor.closeCamera();
        }

        // Runs for every state. The status bar warning flag is true only for WARNING, so CRITICAL
        // and normal both clear it.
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

    /**
     * The preview size is swapped into portrait before use. For example, 1920x1080 becomes a
     * 1080x1920 rect, and an aspect of 1080/1920 = 0.5625 is passed on to size the surface on
     * screen.
     */
    private void setupPositionConverter(CameraSettingsHolder settings) {
        getViewFinderFragment(getFragmentManager());
        Rect previewBounds = toPortraitRect(settings.getPreviewSize());
        Rect finderAreaBounds = LayoutDependencyResolver.getSurfaceViewRectOnDisplay(mActivity,
                (float) previewBounds.width() / previewBounds.height());
        // The sensor's active array size lets PositionConverter map between finder, preview and
        // sensor coordinates.
        Rect activeArraySize = PlatformCapability.getActiveArraySize(settings.getCameraId());
        PositionConverter.getInstance().init(finderAreaBounds, previewBounds, activeArraySize);
        PositionConverter.getInstance().setPreviewSize(previewBounds.width(), previewBounds.height());
    }

    // Swaps width and height of the given rect.
    private Rect toPortraitRect(Rect rect) {
        return new Rect(0, 0, rect.height(), rect.width());
    }

    /**
     * The position converter is set up on the calling thread. The zoom step, layout and view
     * updates are posted to the UI thread because they touch views.
     */
    private void postCameraSettingsChanged(final CameraSettingsHolder holder, final LayoutPattern pattern) {
        setupPositionConverter(holder);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mZoomStep = ZoomStep.getZoomStep(holder.getZoomRatio());

                changeToLayoutPattern(pattern);
                OperationFragment operationFragment = getOperationFragment(getFragmentManager());
                operationFragment.applySettingsToViews(holder);
                getViewFinderFragment(getFragmentManager()).getSystemStatusBarPresenter().applySettingsToViews(holder);
                getViewFinderFragment(getFragmentManager()).getCameraStatusBarPresenter().applySettingsToViews(holder);
                // A zoom step above 0 tells the view finder that zoom is in effect.
                getViewFinderFragment(getFragmentManager()).onCameraSettingsChanged(holder, mZoomStep > 0);
            }
        });
    }
}
