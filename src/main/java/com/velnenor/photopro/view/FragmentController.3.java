package com.velnenor.photopro.view;

import static com.velnenor.photopro.util.CamLog.DEBUG;
import static com.velnenor.photopro.util.CamLog.VERBOSE;

import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import androidx.fragment.app.FragmentManager;

import com.velnenor.photopro.CameraAccessor;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.AutoExposureLock;
import com.velnenor.photopro.configuration.parameters.AutoFocusLock;
import com.velnenor.photopro.configuration.parameters.Bokeh;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.FaceDetection;
import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.ShutterTrigger;
import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.TouchCapture;
import com.velnenor.photopro.configuration.parameters.TouchIntention;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.configuration.parameters.ZoomStep;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.MaxVideoSize;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.EventProcedure.EventSource;
import com.velnenor.photopro.view.contentsview.contents.Content;
import com.velnenor.photopro.view.fragment.ViewFinderFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the current layout pattern, whether a modal menu is open and the one event source allowed
 * to run. Capture, self-timer, focus and zoom requests are checked against these and against
 * storage state before anything reaches the camera.
 */
public class FragmentController implements PreferenceManager.OnActivityResultListener {

    /**
     * Indicates the current layout status.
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
        AUTO_FOCUS_SEARCHING
    }

    private boolean mIsModalMenuOpened;

    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;

    private final PhotoProActivity mActivity;

    private final Storage mStorage;

    private final CameraAccessor mCameraAccessor;

    private EventSource mIsEventRunning;

    private InstantViewer mInstantViewer;

    private int mZoomStep = 0;

    private RecordingProfile mLastRecordingProfile;

    private SelftimerHandler mSelftimerHandler;

    /**
     * Both callbacks only log. Opening and closing the review window changes no controller state.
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

        @Override
        public void onObjectTracked(Rect displayedPosition, boolean result) {
            // The view finder fragment is looked up on each callback, not stored when tracking
            // starts.
            mController.getViewFinderFragment(mFragmentManager).onObjectTracked(
                    displayedPosition, result);
        }
    }

    /**
     * Every path ends in either start or stop, so this can be called again at any time to bring
     * face detection back in line with the settings. Video follows isFaceDetectionAvailable. Bokeh
     * ON always starts it. Photo starts it only for face-and-eye detection with a focus area other
     * than CENTER.
     */
    private void switchFaceDetection() {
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
        // The checks use the layout mode, so every slow-motion variant is refused here.
        CapturingMode capturingMode = currentMode.getLayoutMode();

        if (capturingMode == CapturingMode.SLOW_MOTION) {
            return false;
        }

        // Back and front video lose face detection at 4K or with HDR on. All other modes allow it.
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
        // Only one event source holds the slot at a time, and the first caller gets it.
        if (mIsEventRunning == null) {
            mIsEventRunning = event;
            return true;
        } else if ((mIsEventRunning.hashCode() == 80) && (event.hashCode() == 27)) {
            // Event 27 started while event 80 is running: event 27 takes over.
            mIsEventRunning = event;
            return true;
        }
        // Any other event is refused while one is running. The caller must not treat it as
        // started.
        return false;
    }

    /**
     * Called when an event finishes.
     * @param event Finished event
     */
    private void stopEventHandling(EventSource event) {
        if (mIsEventRunning == null) {
            // There is no event in progress, do nothing
            return;
        }
        // Only the running event can release the slot. Stopping any other event changes nothing,
        // except for the case handled below.
        if (mIsEventRunning.equals(event)) {
            if (event.hashCode() == 27) {
                // Event 27 took over from event 80, so event 80 is running again.
                mIsEventRunning = EventProcedure.KeyEventSource.from(80);
            } else {
                mIsEventRunning = null;
            }
        } else if (mIsEventRunning.hashCode() == 27 && (event.hashCode() == 80)) {
            // When event 80 stops after event 27 took over, the slot is cleared. A later stop of
            // event 27 then returns early at the null check.
            mIsEventRunning = null;
        }
    }

    /**
     * Check whether the event may be handled now.
     * @param eventSource Event to check
     * @return True if no event is running, the event is the running one,
     *         or the event is 80 while event 27 is running.
     */
    private boolean isEventAccepted(EventSource eventSource) {
        if (mIsEventRunning == null) {
            // There is no event in progress, pass through
            return true;
        }
        if (mIsEventRunning.equals(eventSource)) {
            return true;
        }
        // Event 80 stays accepted while event 27 has taken over from it.
        if (eventSource.hashCode() == 80 && (mIsEventRunning.hashCode() == 27)) {
            return true;
        }
        return false;
    }

    /**
     * Check the start handling the event.
     */
    private boolean isStartEventHandling(EventSource eventSource) {
        // Unlike isEventAccepted, an empty slot gives false. This is true only when this exact
        // event holds the slot.
        if (mIsEventRunning == null) {
            return false;
        }
        if (mIsEventRunning.equals(eventSource)) {
            return true;
        } else {
            return false;
        }
    }

    private void setupInstantViewer() {
        // The viewer is inflated once and reused. If it is already attached, adding it again would
        // throw, so attaching is skipped.
        if (mInstantViewer != null && mInstantViewer.getParent() != null) {
            return;
        }
        if (mInstantViewer == null) {
            mInstantViewer = (InstantViewer)LayoutInflater.from(mActivity).inflate(
                    R.layout.instant_viewer, null);
            // setup runs only on first inflation, not on every reattach.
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
        // mInstantViewer is only created in setupInstantViewer, so that must have run first.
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
        // When a thumbnail bitmap is already set, the URI is passed as null so the viewer uses the
        // bitmap.
        if (mInstantViewer.isAlbumBitmapSetting()) {
            useImageUri = null;
        }
        mInstantViewer.open(useImageUri, mimetype, 0, rotationInImageData,
                isFront(), new ReviewWindowListenerImpl(), requestId);
    }

    private boolean isFront() {
        CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        CapturingMode currentMode = cameraProSetting.get(CommonSettings.CAPTURING_MODE);
        return currentMode.isFront();
    }

    private int getCurrentRequestId() {
        return getOperationFragment(getFragmentManager()).getContentRequestId();
    }

    private void clickThumbnail(Uri thumbnailUri, String mimetype, int orientation) {
        if (DEBUG) {
            // thumbnailUri must be non-null here when DEBUG logging is on.
            CamLog.d("invoke: Uri=" + thumbnailUri.toString() + ", mimeType=" + mimetype + ", orientation=" + orientation);
        }
        // Under the security lock, the album opens in secure mode with all locally held content
        // instead of only the tapped thumbnail. An empty list launches nothing.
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
                    // A grouped burst adds every media store id, while other content adds one id.
                    // The id array can therefore be longer than the URI list. For example, one
                    // single photo plus one burst of 5 gives 2 URIs, 2 MIME types and 6 ids.
                    if (contentInfo.mContentType == Content.ContentsType.BURST
                            && contentInfo.mGroupedImage > 0) {
                        for (Long id : contentInfo.mMediaStoreIds) {
                            idList.add(id);
                        }
                    } else {
                        idList.add(Long.valueOf(contentInfo.mId));
                    }
                }
                // Unboxing into long[] throws NullPointerException if any id is null.
                long[] idArray = new long[idList.size()];
                for (int i = 0; i < idList.size(); ++i) {
                    idArray[i] = idList.get(i);
                }
                InstantViewer.launchAlbumSecure(mActivity, originalUriList, mimeTypeList, idArray);
            }
        } else {
            InstantViewer.launchAlbum(mActivity, thumbnailUri, mimetype);
        }
    }

    /**
     * Do capture.
     */
    void requestCapture() {
        // Nothing is sent to the camera and the layout is unchanged when any check fails.
        if (!isStorageWritable()) {
            return;
        }
        // Unlike burst capture, single capture is also allowed during the self-timer countdown.
        if (!isPreview() && !isCaptureReadyWorking() && mCurrentLayoutPattern
                != LayoutPattern.SELFTIMER_COUNTING_DOWN) {
            return;
        }
        if (mIsModalMenuOpened) {
            return;
        }

        int contentRequestId = getOperationFragment(getFragmentManager()).prepareThumbnailId();
        mCameraAccessor.startCapture(new CameraAccessor.RequestCaptureParam(contentRequestId),
                new CaptureCallbackImpl(this));
        // The layout changes only after the capture request has been issued with its reserved
        // thumbnail id.
        changeToLayoutPattern(LayoutPattern.CAPTURING);
    }

    /**
     * Do burst capture.
     */
    void requestBurstCapture() {
        // Burst capture is refused during the self-timer countdown.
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
        // Long exposure falls back to requestCapture. That repeats the checks and ends in
        // CAPTURING, not BURST_CAPTURING.
        if (pro.get(CameraSettings.SHUTTER_SPEED).isLongExposure()) {
            // Redirect request long exposure burst capture to single capture
            requestCapture();
            return;
        }
        int contentRequestId = getOperationFragment(getFragmentManager()).prepareThumbnailId();
        mCameraAccessor.startBurstCaptures(
                new CameraAccessor.RequestCaptureParam(contentRequestId),
                new CaptureCallbackImpl(this));
        changeToLayoutPattern(LayoutPattern.BURST_CAPTURING);
    }

    /**
     * Start or cancel the self timer.
     */
    void toggleSelfTimer() {
        // A second toggle during the countdown is treated as a cancel.
        if (mCurrentLayoutPattern == LayoutPattern.SELFTIMER_COUNTING_DOWN) {
            // Cancel SelfTimer
            cancelSelfTimer();
            return;
        }
        if (isPreview() || isCaptureReadyWorking()) {
            if (!mIsModalMenuOpened && isStorageWritable()) {
                // The layout is switched to the countdown before the handler starts.
                // requestCapture accepts that layout.
                changeToLayoutPattern(LayoutPattern.SELFTIMER_COUNTING_DOWN);
                mSelftimerHandler.start();
                getOperationFragment(getFragmentManager()).hideAllMenuWindow();
            }
        }
    }

    private void cancelSelfTimer() {
        final CameraProSetting pro = CameraProSetting.getInstance();
        // Cancelling needs a 3 s or 10 s self-timer drive mode as well as the countdown layout.
        // Otherwise nothing is cancelled and the layout is left as it is.
        if (pro.get(CameraSettings.DRIVE_MODE) != DriveMode.SELF_TIMER_3SEC &&
                pro.get(CameraSettings.DRIVE_MODE) != DriveMode.SELF_TIMER_10SEC) {
            return;
        }
        if (mCurrentLayoutPattern != LayoutPattern.SELFTIMER_COUNTING_DOWN) {
            // Not counting down, nothing to cancel.
            return;
        }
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
        getOperationFragment(getFragmentManager()).hideCaptureProgressView();
    }

    /**
     * Do touch focus.
     * @param touchPosition
     */
    void touchFocus(Point touchPosition) {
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

        // Touches are ignored in AF-C, and in MF when the touch is meant for focus only.
        if (focusMode == FocusMode.AF_C) {
            return;
        }
        // Touches outside the precise focus area are dropped before any tracking or focus.
        if (!viewFinderFragment.isTouchPositionOnPreciseFocusArea(touchPosition)) {
            return;
        }

        // Object tracking is checked before the shutter trigger, so it still starts when a shutter
        // trigger is on.
        if (canObjectTracking()) {
            //Object Tracking
            viewFinderFragment.startObjectTracking();
            mCameraAccessor.startObjectTracking(viewFinderFragment.getPosition(touchPosition),
                    cameraProSetting.get(CameraSettings.FOCUS_MODE),
                    new ObjectTrackingCallbackImpl(this, getFragmentManager()));
            return;
        }
        if (cameraProSetting.get(CameraSettings.SHUTTER_TRIGGER) != ShutterTrigger.OFF) {
            //if it's in the shutter trigger on, ignore touch event
            return;
        }

        // This does not return. setTouchedPosition makes the same check and stops there.
        if (!CameraProSetting.getInstance().get(CameraSettings.FOCUS_MODE).isAf() &&
            CameraProSetting.getInstance().get(CameraSettings.TOUCH_INTENTION) !=
                TouchIntention.FOCUS_AND_EXPOSURE &&
            CameraProSetting.getInstance().get(CameraSettings.TOUCH_CAPTURE) !=
                TouchCapture.ON) {
            getViewFinderFragment(getFragmentManager()).notifyTouchFocusRejected();
        }

        // With smile capture or gesture shutter on, the touched position is not applied.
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
        // Requires object tracking support for the current camera id, writable storage, tracking
        // allowed, touch capture ON, and preview or capture-ready state.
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
        return CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION).getType();
    }

    private boolean isStorageWritable() {
        // Photo formats other than JPEG are checked against the internal storage
        Storage.StorageType storageType =
                CameraProSetting.getInstance().get(CameraSettings.PHOTO_FORMAT) != PhotoFormat.JPEG
                ? Storage.StorageType.INTERNAL : getCurrentStorage();
        return mStorage.getCurrentState(storageType) == Storage.StorageState.AVAILABLE;
    }

    private void resetAel() {
        final CameraProSetting setting = CameraProSetting.getInstance();
        ArrayList<Pair> settingValueList = new ArrayList<>();
        settingValueList.add(Pair.create(CameraSettings.AUTO_EXPOSURE_LOCK, AutoExposureLock.OFF));
        CameraSettingsHolder settingsHolder = setting.createCameraSettingsHolder(settingValueList);
        List<String> changedList = new ArrayList<String>();
        changedList.add(CameraSettings.AUTO_EXPOSURE_LOCK.getName());
        mCameraAccessor.applyChangedSetting(changedList, settingsHolder, null);
    }

    private void setTouchedPosition(Point touchPosition) {
        ViewFinderFragment viewFinderFragment = getViewFinderFragment(getFragmentManager());
        // The rectangles are hidden first and shown again only after the focus position has been
        // sent. On an early return they stay hidden.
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

        // Any AF mode uses the AF-S path. AE lock is requested only when the touch intention is
        // FOCUS_AND_EXPOSURE.
        boolean useAFSLogic = cameraProSetting.get(CameraSettings.FOCUS_MODE).isAf();
        boolean useAEL = cameraProSetting.get(CameraSettings.TOUCH_INTENTION) ==
                TouchIntention.FOCUS_AND_EXPOSURE;
        mCameraAccessor.setFocusPosition(
                viewFinderFragment.getPosition(touchPosition), useAFSLogic, useAEL,
                cameraProSetting.get(CameraSettings.METERING),
                cameraProSetting.get(CameraSettings.FOCUS_AREA), null);
        viewFinderFragment.setRectanglesVisibility(View.VISIBLE);
    }


    /**
     * Check if object tracking is currently enabled or not.
     * @return True if preconditions of object tracking execution are all met.
     */
    private boolean canObjectTracking() {
        // Tracking needs the OBJECT_TRACKING intention, no thermal warning on cameras with power
        // saving, and an AF focus mode.
        if (!isObjectTrackingEnabled()) {
            return false;
        }

        if (PlatformCapability.isPowerSavingSupported(CameraProSetting.getInstance()
                .getCurrentCameraId()) && mActivity.isThermalWarningReceived()) {
            return false;
        }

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
        CameraAccessor.RequestRecordingParam.Builder builder =
                new CameraAccessor.RequestRecordingParam.Builder();
        final CameraProSetting setting = CameraProSetting.getInstance();
        VideoSize videoSize = setting.get(CameraSettings.VIDEO_SIZE);
        SlowMotion slowMotion = setting.get(CameraSettings.SLOW_MOTION);
        // In any slow-motion layout the request is flagged as slow motion. Only
        // STANDARD_SLOW_MOTION replaces the video size with its own. Other values keep VIDEO_SIZE.
        if (setting.get(CommonSettings.CAPTURING_MODE).getLayoutMode()
                == CapturingMode.SLOW_MOTION) {
            if (slowMotion == SlowMotion.STANDARD_SLOW_MOTION) {
                videoSize = slowMotion.getVideoSize();
            }
            builder.setSlowMotion(true);
        }
        Storage.StorageType storageType = setting.get(CommonSettings.SAVE_DESTINATION).getType();
        MaxVideoSize maxVideoSize = MaxVideoSize.create(setting.getConfiguration(),
                mLastRecordingProfile, mStorage, storageType);
        // mLastRecordingProfile must be set before recording is requested, or this throws
        // NullPointerException.
        String mimeType = mLastRecordingProfile.getMime();
        String fileExtension = mLastRecordingProfile.getExtension();
        long maxFileSize = maxVideoSize.getMaxFileSize();
        long maxDuration = maxVideoSize.getMaxDuration();
        // The callback is registered before recording starts, so it is in place for the first
        // recording events.
        mCameraAccessor.registerCallback(new RecordingCallbackImpl(this));
        CameraAccessor.RequestRecordingParam param = builder.setProfile(mLastRecordingProfile)
                .setVideoRect(videoSize.getVideoRect()).setMimeType(mimeType)
                .setFileExtension(fileExtension).setMaxFileSizeBytes(maxFileSize)
                .setMaxDurationMills(maxDuration).build();
        mCameraAccessor.startRecording(param);
    }

    public void setZoomStep(int step) {
        final CameraProSetting setting = CameraProSetting.getInstance();
        // Only ZOOM_RATIO is listed as changed. The ratio for the step goes to the camera first,
        // then to the views.
        List<String> changedList = Collections.singletonList(CameraSettings.ZOOM_RATIO.getName());
        CameraSettingsHolder settingsHolder = setting.createCameraSettingsHolder(
                Collections.singletonList(Pair.create(CameraSettings.ZOOM_RATIO,
                        Float.valueOf(ZoomStep.getZoomRatio(step)))));
        mCameraAccessor.applyChangedSetting(changedList, settingsHolder, null);
        applyChangedSettingsToView(changedList, settingsHolder);
    }

    private void applyChangedSettingsToView(List<String> changedList,
                                            CameraSettingsHolder settingsHolder) {
        if (changedList.contains(CameraSettings.ZOOM_RATIO.getName())) {
            // The step is derived back from the holder's ratio, not taken from the argument.
            // getZoomStep therefore reports what the ratio maps to.
            mZoomStep = ZoomStep.getZoomStep(settingsHolder.getZoomRatio());
            // Step 0 means no zoom. Any step above 0 marks the view finder as zooming.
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

    /**
     * Zoom is refused outside preview or capture-ready state, while a modal menu is open, or while
     * AF lock is ON.
     */
    private boolean isZoomAccepted() {
        if (!isPreview() && !isCaptureReadyWorking()) {
            return false;
        }
        if (mIsModalMenuOpened) {
            return false;
        }
        return CameraProSetting.getInstance().get(CameraSettings.AUTO_FOCUS_LOCK)
                != AutoFocusLock.ON;
    }

}
