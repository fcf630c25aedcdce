package com.velnenor.photopro.view;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.FragmentManager;

import com.velnenor.photopro.CameraAccessor;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.Metering;
import com.velnenor.photopro.configuration.parameters.TouchIntention;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.idd.event.IddLaunchEvent;
import com.velnenor.photopro.idd.event.IddTouchAfEvent;
import com.velnenor.photopro.idd.value.IddTouchAfAction;
import com.velnenor.photopro.mediasaving.StoreDataResult;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.storage.SavingTaskManager;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.PerfLog;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.feedback.CaptureProgressCircleView;
import com.velnenor.photopro.view.focus.FocusActionListener;
import com.velnenor.photopro.view.fragment.OperationFragment;
import com.velnenor.photopro.view.fragment.ViewFinderFragment;
import com.velnenor.photopro.view.hint.HintTextTimedOutMessage;
import com.velnenor.photopro.view.messagedialog.DialogId;

import java.util.ArrayList;

public class FragmentController implements PreferenceManager.OnActivityResultListener {
    /**
     * The layout states the UI can be in. mCurrentLayoutPattern holds the active one.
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
     * Tells a ModeAndCameraSwitchCallbackImpl which kind of switch it serves.
     */
    private enum CallbackType {
        RESUME_PROCESS, MODE_CHANGE, LENS_CHANGE
    }

    private final CameraAccessor mCameraAccessor;
    private final PhotoProActivity mActivity;
    private Handler mSettingChangeHandler;
    /**
     * Starts as NOT_START. It is read by the settings-change runnable and the focus rectangle
     * release handler.
     */
    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;

    /**
     * Receives capture, burst and storage events from the camera accessor. Most UI work is posted
     * to the activity's UI thread before fragments are touched.
     */
    private static class CaptureCallbackImpl implements CameraAccessor.CaptureCallback {
        private final FragmentController mController;
        /**
         * Holds the number of burst shots taken since the last onPrepareBurstDone. It is written
         * in the callbacks and read inside the runnables they post to the UI thread.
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
            mController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = mController.getFragmentManager();
                    OperationFragment operationFragment = mController.getOperationFragment(
                            fragmentManager);
                    // The thumbnail is set from the bitmap before the request is marked done in
                    // the operation fragment.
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
            // The reset happens here, before posting, so the first burst shutter action after a
            // prepare always counts from 1.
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
            // The count is read when the posted runnable runs, not when it is posted. If two
            // shutter actions arrive before the first runnable runs, both runnables show 2.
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

                    // Only the last file of a saving group ends the request in the UI and may set
                    // the thumbnail from the stored URI. Earlier files in the group reach the else
                    // branch.
                    if (result.isFinalInSavingGroup()) {
                        operationFragment.onStoreFinished(result.getRequestedId());
                        if (result.isSuccess()) {
                            operationFragment.updateThumbnail(result.getRequestedId(),
                                    result.getUri());
                        }

                        ViewFinderFragment viewFinderFragment =
                                mController.getViewFinderFragment(fragmentManager);
                        viewFinderFragment.getSystemStatusBarPresenter()
                                .onStoreFinished(result.getRequestedId());
                        CameraProSetting cameraProSetting =
                                CameraProSetting.getInstance();
                        // When long exposure and burst drive mode are both set, this hint is shown
                        // again after every completed saving group.
                        if (cameraProSetting.get(CameraSettings.SHUTTER_SPEED).isLongExposure()
                            && cameraProSetting.get(CameraSettings.DRIVE_MODE).isBurstMode()) {
                            HintTextTimedOutMessage timedOutMessage =
                                    new HintTextTimedOutMessage(HintTextTimedOutMessage.MessageType
                                            .CANNOT_BURST_DUE_TO_SHUTTER_SPEED);
                            viewFinderFragment.showHintTextTimeoutMessage(timedOutMessage);
                        }
                    } else {
                        // For a non-final file, the thumbnail is updated only for a DNG photo
                        // while the device is in security lock. It uses request id -1, so the
                        // update is not tied to a pending request.
                        boolean isPhotoFileDngStore = result.getSavedFileType()
                                == SavingTaskManager.SavedFileType.PHOTO
                                && "image/x-adobe-dng".equals(result.getMimeType());
                        if (isPhotoFileDngStore && mController.mActivity.isDeviceInSecurityLock()) {
                            // Request id -1 is passed because the file is not the group's final
                            // result.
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
            // The error dialog is requested before the request is marked finished in the operation
            // fragment and status bar.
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
                    CaptureProgressCircleView.AnimationProgressListener listener =
                            new CaptureProgressCircleView.AnimationProgressListener() {
                        @Override
                        public void onProgressUpdate(long progress) {
                            // Each progress tick of a long exposure restarts the auto power-off
                            // timer, so the app does not power off mid-exposure. Ticks may still
                            // arrive after the activity is destroyed, so they are ignored then.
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
                    // A fresh holder is built from the current settings each time, so ready
                    // handling sees the values in effect when the runnable runs.
                    CameraProSetting cameraPropSetting =
                            CameraProSetting.getInstance();
                    CameraSettingsHolder settingsHolder =
                            cameraPropSetting.createCameraSettingsHolder();
                    mController.handleChangeToReady(settingsHolder);
                }
            });
        }
    }

    /**
     * Reacts to a mode change, lens change or resume. mCallbackType decides which UI steps each
     * callback performs. mSettingsHolder is the settings snapshot the switch was requested with.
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
            // The cover frame is shown only while resuming. It stays visible until
            // onSavingMediaCompleted hides it.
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

            // Resume only needs the surface resized. Mode and lens changes instead clear the face
            // state and cover the view finder with the black screen until onPreviewStarted hides
            // it.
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
            // Denial only reports the restriction. No UI state is changed here.
            mController.showMessageDialog(DialogId.ERROR_USE_OF_CAMERA_RESTRICTED);
        }

        @Override
        public void onPreviewStopped() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mController.requestHideSurface();
                }
            });
        }

        @Override
        public void onNewSettingsApplied() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }

            // On resume, the surface was already resized in onAccepted and no layout pattern
            // change is reported. The settings are therefore not applied a second time here.
            if (mCallbackType == CallbackType.RESUME_PROCESS) {
                return;
            }

            // Resize the surface on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mController.requestResizeSurface(mSettingsHolder);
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
                    mController.postCameraSettingsChanged(
                            mSettingsHolder, mController.mCurrentLayoutPattern);
                }
            });
        }

        /**
         * Shown when the resume did not finish in time.
         */
        @Override
        public void onResumeTimeout() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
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
                    // Overlay and focus rectangle inflation, status bar setup and the launch event
                    // happen only on resume. A mode or lens change reuses the views already
                    // inflated.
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
                    }
                    // A mode change skips the overlay relayout here. Resume and lens change both
                    // relayout it.
                    if (mCallbackType != CallbackType.MODE_CHANGE) {
                        viewFinderFragment.layoutOverlay();
                    }
                    viewFinderFragment.onPreviewStarted();
                    // The black screen is removed last, so the preview is revealed only after the
                    // overlay has been laid out and notified.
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
                    // The slow-motion recommendation is shown only on a mode change into the
                    // slow-motion layout. It is skipped when a tutorial is due for the mode, so
                    // the two are not shown together.
                    if (mCallbackType == CallbackType.MODE_CHANGE
                            && mSettingsHolder.getCapturingMode().getLayoutMode()
                                    == CapturingMode.SLOW_MOTION
                            && !mController.isTutorialNeededToBeShownForCurrentMode()) {
                        mController.showHiSpeedSdCardRecommendDialogOnModeChange();
                    }
                    // Ready handling runs after the optional dialog request, using the settings
                    // captured when the switch was requested.
                    mController.handleChangeToReady(mSettingsHolder);
                }
            });
        }

        private void runOnUiThread(Runnable runnable) {
            mController.mActivity.runOnUiThread(runnable);
        }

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
                mCameraAccessor.selectFace(point);

                // Apply the metering setting again if touch AE is enabled
                CameraProSetting cameraProSetting =
                        CameraProSetting.getInstance();
                // After a face is chosen, metering is reapplied only when touch AE is in effect.
                // Only the METERING name is listed as changed, together with a holder of the
                // current settings.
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
                // The current focus area, metering and touch AE state are passed so the accessor
                // can restore them once touch focus is cleared.
                mController.mCameraAccessor.clearTouchFocus(
                        focusArea, metering, isTouchAeEnabled);
            }

            /**
             * Touch AE needs both the focus-and-exposure touch intention and platform support for
             * the camera currently in use. Either condition alone gives false.
             */
            private boolean isTouchAeEnabled() {
                CameraProSetting cameraProSetting =
                        CameraProSetting.getInstance();
                TouchIntention touchIntention =
                        cameraProSetting.get(CameraSettings.TOUCH_INTENTION);
                CameraInfo.CameraId cameraId = cameraProSetting.getCurrentCameraId();
                boolean isTouchAeEnabled = touchIntention
                        == TouchIntention.FOCUS_AND_EXPOSURE
                        && PlatformCapability.isTouchAeSupported(cameraId);
                return isTouchAeEnabled;
            }
        }

        private class OnFocusRectangleTouchListenerImpl implements View.OnTouchListener {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move both cancel touch focus, so every move event repeats the clear and
                // sends another cancel event. Up clears the focus. Both return true to consume the
                // event, and any other action returns false.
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
                        mController.mCameraAccessor.clearFocus();

                        // While zooming, the selected object position is kept on release.
                        if (mController.mCurrentLayoutPattern != LayoutPattern.ZOOMING) {
                            mController.mCameraAccessor.deselectObjectPosition();
                        }
                        return true;
                }
                return false;
            }
        }
    }

    private static class AutoFocusCallbackImpl implements CameraAccessor.AutoFocusCallback {
        /**
         * The fragment manager is captured at construction and used for every later callback.
         */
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
            // With this constructor, a finished auto focus never triggers the auto focus lock
            // layout.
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
            viewFinder.onAutoFocusDone(isSuccess);
            viewFinder.getCameraStatusBarPresenter().onFocusStateLocked(isSuccess);
            // Only an AF that was explicitly requested moves the layout to auto focus lock. This
            // happens whether or not focusing succeeded. The layout change is posted to the UI
            // thread.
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
            // This is logged only at verbose level, unlike the other callbacks, which log at debug
            // level.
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
            // The focus display is reset before returning to the preview layout.
            mController.changeToPreviewLayout();
        }
    }
}
