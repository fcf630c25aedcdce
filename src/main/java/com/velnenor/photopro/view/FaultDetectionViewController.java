/*
 * Turns fault-detector results into camera UI hints: live preview faults (focus, finger covering)
 * and per-shot snapshot faults (eye blink, hand blur, finger covering). A snapshot hint can open a
 * full-screen notification that offers to delete the stored photo. Detector callbacks are posted
 * to the UI thread handler, where the flags, the data holder and the hint objects are used. A
 * snapshot request sets a restriction that drops preview hints. The restriction is lifted once the
 * shot's detection result and its stored request id line up, whichever of the two arrives last. A
 * device motion monitor runs only while some preview hint type is not yet rejected by the user,
 * and hides lingering preview hints when the device starts moving.
 */
package com.velnenor.photopro.view;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.camera.faultdetector.DetectorManager;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.R;
import com.velnenor.photopro.debug.DebugParameterUtils;
import com.velnenor.photopro.faultdetection.DetectionType;
import com.velnenor.photopro.faultdetection.FaultDetector;
import com.velnenor.photopro.mediasaving.updator.CrQueryParameter;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.ThreadUtil;
import com.velnenor.photopro.view.contentsview.PhotoStackQueryHelper;
import com.velnenor.photopro.view.hint.HintTextFaultDetectionPreview;
import com.velnenor.photopro.view.hint.HintTextFaultDetectionSnapshot;
import com.velnenor.photopro.view.hint.HintTextViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Listener the fault detector reports to; it also gets store, capture and orientation events from
 * its owner.
 */
class FaultDetectionViewController implements FaultDetector.FaultPhotoDetectionListener {

    /**
     * Finger-covering hints are dropped below this illuminance, for example 1.5 < 2.0. It is also
     * the starting value, so such hints are allowed until a reading arrives.
     */
    private static final float ILLUMINANCE_VALUE_THRESHOLD = 2.0f;
    private static final String DELETE_MEDIA_FILE_THREAD_NAME = "DelFile";
    /**
     * A preview hint stays at least this long once posted. A clearing result that comes sooner
     * schedules the hide for the remaining time.
     */
    private static final long MIN_DISPLAY_TIME_MILLIS = 2000L;
    /** The request id of preview detections. */
    private static final int PREVIEW_REQUEST_ID = -1;
    private final PhotoProActivity mActivity;
    private FaultDetectionNotificationView mFaultDetectionNotificationView;
    private FaultDetectionDataHolder mFaultDetectionDataHolder;
    private DeviceMotionMonitor mDeviceMotionMonitor;
    private HintTextViewController mHintTextViewController;
    private HintTextFaultDetectionSnapshot mHintTextFaultDetectionSnapshot;
    private HintTextFaultDetectionPreview mHintTextFaultDetectionPreview;
    private boolean mIsBlurRestricted;
    /**
     * Set when a no-fault snapshot result arrives before setStoredPhotoInfo has recorded that
     * request id. setStoredPhotoInfo then lifts the restriction.
     */
    private boolean mNeedResetFaultDetectionRestriction;
    /**
     * While true, every preview update is dropped. It is set on snapshot request and cleared when
     * the snapshot result is resolved.
     */
    private boolean mIsRestrictedFaultDetection;
    private boolean mIsDuringSnapshot;
    /**
     * elapsedRealtime when the current preview hint was posted; needToHideHintTextPreview measures
     * against it.
     */
    private long mDisplayStartTime;

    /**
     * Tapping outside the notification closes it, as its close button does.
     */
    private final View.OnClickListener mOutSideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideFaultPreview();
        }
    };

    /**
     * When the user closes a preview hint, its type is marked rejected and is not shown again
     * until initialize re-seeds the map. Once no type is left unrejected, the motion monitor is
     * torn down, since it exists only to hide preview hints.
     */
    private final HintTextViewController.HintTextFaultDetectionPreviewEventLister
            mHintTextPreviewEventListener =
            new HintTextViewController.HintTextFaultDetectionPreviewEventLister() {
                @Override
                public void onClose() {
                    if (CamLog.DEBUG) {
                        CamLog.d("Close preview hinttext type:"
                                + mHintTextFaultDetectionPreview.getType());
                    }
                    mFaultPreviewHintUserRejectionMap.put(
                            mHintTextFaultDetectionPreview.getType(), HintRejection.REJECT);
                    if (!mFaultPreviewHintUserRejectionMap.containsValue(
                            HintRejection.NOT_REJECT)) {
                        if (CamLog.DEBUG) {
                            CamLog.d("Unregister MotionChangedListener");
                        }
                        unregisterDeviceMotionMonitor();
                    }
                }
            };

    /**
     * Per preview hint type, whether the user has dismissed it. It is empty until initialize runs.
     */
    private Map<HintTextFaultDetectionPreview.Type, HintRejection>
            mFaultPreviewHintUserRejectionMap
            = new HashMap<HintTextFaultDetectionPreview.Type, HintRejection>();

    /**
     * onIlluminanceReceived writes this without posting to the UI thread, so volatile makes the
     * latest reading visible to the UI-thread checks.
     */
    private volatile float mIlluminanceValue = ILLUMINANCE_VALUE_THRESHOLD;

    /**
     * The notification view is inflated once and laid over the whole window, hidden (GONE) until a
     * snapshot hint's button opens it. Registering the listener first lets preview hint close
     * events reach this controller.
     */
    FaultDetectionViewController(PhotoProActivity activity,
            HintTextViewController hintTextViewController) {
        mActivity = activity;
        mHintTextViewController = hintTextViewController;
        mHintTextViewController.setHintTextFaultDetectionPreviewEventLister(
                mHintTextPreviewEventListener);
        mFaultDetectionDataHolder = new FaultDetectionDataHolder();
        mHintTextFaultDetectionSnapshot = new HintTextFaultDetectionSnapshot();
        mHintTextFaultDetectionPreview = new HintTextFaultDetectionPreview();
        mFaultDetectionNotificationView = FaultDetectionNotificationView.inflate(activity);
        mFaultDetectionNotificationView.setVisibility(View.GONE);
        activity.getWindow().addContentView(mFaultDetectionNotificationView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The detector calls from its own threads; the results are handled on the UI thread, on a copy
     * of the list, which the detector reuses for its next snapshot.
     */
    @Override
    public void onDetect(List<DetectionType> list, final int requestId) {
        final List<DetectionType> types = new ArrayList<DetectionType>(list);
        PhotoProApplication.getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The preview id marks a live preview result; any other id is a captured shot's
                // request id.
                if (requestId == PREVIEW_REQUEST_ID) {
                    onFaultNotificationPreviewUpdate(types);
                } else {
                    onFaultDetectionNotificationSnapshotUpdate(types, requestId);
                }
            }
        });
    }

    @Override
    public void onDetectorStateChanged(DetectorManager.DetectorType detectorType,
            final boolean enabled) {
        // When enabled, this starts motion monitoring, subject to the rejection map. When
        // disabled, it stops monitoring and cancels a preview hint of any type.
        PhotoProApplication.getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    registerDeviceMotionMonitor();
                } else {
                    unregisterDeviceMotionMonitor();
                    hidePreviewHintText();
                }
            }
        });
    }

    @Override
    public void onSnapshotRequested() {
        // From here until the shot's result is handled, onFaultNotificationPreviewUpdate drops
        // every preview result.
        PhotoProApplication.getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                setDuringSnapshot(true);
                restrictFaultDetection();
            }
        });
    }

    /**
     * Deletes one stored photo through the activity's storage, off the UI thread.
     */
    private class DeleteMediaFileTask implements Runnable {
        private Uri mStoreUri;

        DeleteMediaFileTask(Uri uri) {
            mStoreUri = uri;
        }

        @Override
        public void run() {
            if (mActivity.getStorage().deleteFile(mStoreUri)) {
                if (CamLog.DEBUG) {
                    CamLog.d("Deleted " + mStoreUri);
                }
                PhotoProApplication.getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Hides a preview fault detection hint text.
     */
    void hidePreviewHintText() {
        // Covers every preview type, so whichever preview hint is displayed is cancelled.
        hidePreviewHintText(HintTextFaultDetectionPreview.Type.values());
    }

    /**
     * Hides an auto focus preview fault detection hint text.
     */
    void hideAutoFocusPreviewHintText() {
        // Only the focus hints; a displayed finger-covering hint stays.
        hidePreviewHintText(HintTextFaultDetectionPreview.Type.OUT_OF_FOCUS_NEAR,
                HintTextFaultDetectionPreview.Type.OUT_OF_FOCUS_DARK);
    }

    /**
     * This cancels only when the displayed preview hint's type is in the given set. It also
     * removes a pending delayed hide, so that hide cannot later cancel a newer hint.
     */
    private void hidePreviewHintText(HintTextFaultDetectionPreview.Type... types) {
        String tag = HintTextFaultDetectionPreview.class.getSimpleName();
        if (!mHintTextViewController.isFaultDetectionHintDisplayed(tag)) {
            return;
        }

        boolean isMatchedType =
                Arrays.asList(types).contains(mHintTextFaultDetectionPreview.getType());
        if (isMatchedType) {
            PhotoProApplication.getUiThreadHandler().removeCallbacks(mHideHintTextPreviewTask);
            mHintTextViewController.cancel(tag);
        }
    }

    /**
     * Posted with a delay by needToHideHintTextPreview to end a preview hint once its minimum
     * display time has passed.
     */
    private Runnable mHideHintTextPreviewTask = new Runnable() {
        @Override
        public void run() {
            if (mHintTextViewController != null) {
                mHintTextViewController.cancel(HintTextFaultDetectionPreview.class.getSimpleName());
            }
        }
    };

    /**
     * isShown is true only when the view and all its ancestors are visible, so a GONE view counts
     * as closed.
     */
    boolean isFaultPreviewShown() {
        return mFaultDetectionNotificationView != null && mFaultDetectionNotificationView.isShown();
    }

    void hideFaultPreview() {
        if (isFaultPreviewShown()) {
            mFaultDetectionNotificationView.hide();
        }
    }

    void updateUiOrientation() {
        if (isFaultPreviewShown()) {
            changeFaultPreviewOrientation();
        }
    }

    /**
     * Re-enables every preview hint type and discards the previous snapshot's request ids by
     * replacing the holder. It also clears the snapshot and restriction flags.
     */
    void initialize() {
        initFaultPreviewHintShowingHistoryMap();
        initFaultDetectionDataHolder();
        setDuringSnapshot(false);
        setFaultDetectionRestriction(false);
    }

    private void initFaultPreviewHintShowingHistoryMap() {
        mFaultPreviewHintUserRejectionMap.put(HintTextFaultDetectionPreview.Type.FINGER_COVERING,
                HintRejection.NOT_REJECT);
        mFaultPreviewHintUserRejectionMap.put(HintTextFaultDetectionPreview.Type.OUT_OF_FOCUS_NEAR,
                HintRejection.NOT_REJECT);
        mFaultPreviewHintUserRejectionMap.put(HintTextFaultDetectionPreview.Type.OUT_OF_FOCUS_DARK,
                HintRejection.NOT_REJECT);
    }

    private void initFaultDetectionDataHolder() {
        mFaultDetectionDataHolder = new FaultDetectionDataHolder();
    }

    /**
     * The monitor is not started when every type has been rejected. It is also skipped when the
     * in-house detect-while-moving debug setting is on; the monitor then stays null, so motion
     * never blocks or hides preview hints. The monitor is created once and reused, and
     * startMonitoring runs on every call.
     */
    void registerDeviceMotionMonitor() {
        if (!mFaultPreviewHintUserRejectionMap.containsValue(
                HintRejection.NOT_REJECT)) {
            if (CamLog.DEBUG) {
                CamLog.d("Do not register MotionChangedListener");
            }
            return;
        }

        if (!DebugParameterUtils.INSTANCE.isInHouseDetectWhileMovingEnabled(
                PhotoProApplication.getContext())) {
            if (mDeviceMotionMonitor == null) {
                mDeviceMotionMonitor = new DeviceMotionMonitor(PhotoProApplication.getContext());
                mDeviceMotionMonitor.registerListener(mMotionChangedListener);
            }
            mDeviceMotionMonitor.startMonitoring();
        }
    }

    /**
     * This is a full teardown; the next register call builds a new monitor and registers the
     * listener again.
     */
    void unregisterDeviceMotionMonitor() {
        if (mDeviceMotionMonitor == null) {
            return;
        }

        mDeviceMotionMonitor.unregisterListener(mMotionChangedListener);
        mDeviceMotionMonitor.stopMonitoring();
        mDeviceMotionMonitor.release();
        mDeviceMotionMonitor = null;
    }

    /**
     * Records which request's photo was stored and where. A snapshot hint is shown only when this
     * id equals the id of the latest fault result. If a no-fault result for the shot came first,
     * the deferred restriction reset happens here.
     */
    void setStoredPhotoInfo(int requestId, Uri uri, String path) {
        mFaultDetectionDataHolder.mStoreRequestId = requestId;
        mFaultDetectionDataHolder.mStoreUri = uri;
        if (mNeedResetFaultDetectionRestriction) {
            mNeedResetFaultDetectionRestriction = false;
            setDuringSnapshot(false);
            setFaultDetectionRestriction(false);
        }
    }

    void onFaultDetectionNotificationSnapshotUpdate(List<DetectionType> list, int requestId) {
        // With blur hints restricted, HAND_BLUR is dropped. NONE is put in its place when nothing
        // remains, so getHighestPriorityType still has an entry to read. The list is the UI-thread
        // copy, so mutating it here is local.
        if (isBlurRestricted()) {
            list.remove(DetectionType.HAND_BLUR);
            if (list.isEmpty()) {
                list.add(DetectionType.NONE);
            }

            if (CamLog.DEBUG) {
                CamLog.d("request id:" + requestId + ", detection list:"
                        + Arrays.toString(list.toArray()));
            }
        }

        // Sorts the list in place by ascending priority field; the lowest number is taken.
        DetectionType type = getHighestPriorityType(list);
        HintTextFaultDetectionSnapshot.Type hintTextType;
        switch (type) {
            case EYE_BLINK:
                hintTextType = HintTextFaultDetectionSnapshot.Type.EYE_BLINK;
                break;
            case HAND_BLUR:
                hintTextType = HintTextFaultDetectionSnapshot.Type.HAND_BLUR;
                break;
            case FINGER_COVERING:
                hintTextType = HintTextFaultDetectionSnapshot.Type.FINGER_COVERING;
                break;
            // No reportable fault. If this request's photo is already stored, the snapshot is
            // finished and the restriction is lifted now. Otherwise setStoredPhotoInfo lifts it
            // later.
            default:
                if (mFaultDetectionDataHolder.mStoreRequestId == requestId) {
                    setDuringSnapshot(false);
                    setFaultDetectionRestriction(false);
                }
                else {
                    mNeedResetFaultDetectionRestriction = true;
                }
                return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("type: " + hintTextType + " requestId: "
                    + mFaultDetectionDataHolder.mFaultRequestId + ", " + requestId);
        }

        // A notification is already open, so this result is discarded and preview hints are
        // allowed again.
        if (isFaultPreviewShown()) {
            if (CamLog.DEBUG) {
                CamLog.d("Fault Notification was already shown: type = " + hintTextType);
            }
            setDuringSnapshot(false);
            setFaultDetectionRestriction(false);
            return;
        }

        // The first result for a new request id replaces the held fault. A further result for the
        // same id replaces it only when isPriorityHigh says it outranks the held type; otherwise
        // the result is ignored. For example, with EYE_BLINK held for request 7, a later HAND_BLUR
        // for 7 is kept only if HAND_BLUR outranks EYE_BLINK.
        if (mFaultDetectionDataHolder.mFaultRequestId != requestId) {
            mFaultDetectionDataHolder.mFaultRequestId = requestId;
            mFaultDetectionDataHolder.mType = hintTextType;
        }
        else {
            if (mFaultDetectionDataHolder.mType != null
                    && !hintTextType.isPriorityHigh(mFaultDetectionDataHolder.mType)) {
                if (mFaultDetectionDataHolder.mStoreRequestId == requestId) {
                    setDuringSnapshot(false);
                    setFaultDetectionRestriction(false);
                }
                return;
            }
            mFaultDetectionDataHolder.mType = hintTextType;
        }

        // An older snapshot hint is removed so the new one does not stack on it.
        if (mHintTextViewController.isFaultDetectionHintDisplayed(
                HintTextFaultDetectionSnapshot.class.getSimpleName())) {
            mHintTextViewController.cancel(HintTextFaultDetectionSnapshot.class.getSimpleName());
        }

        // Shown now only if the photo for this request is already stored. Otherwise
        // onStoreCompleted shows it once the ids match.
        if (mFaultDetectionDataHolder.mStoreRequestId == mFaultDetectionDataHolder.mFaultRequestId) {
            showHintTextFaultDetectionSnapshot(hintTextType);
        }
    }

    void onFaultNotificationPreviewUpdate(List<DetectionType> list) {
        // A displayed snapshot hint takes precedence over any preview hint.
        if (mHintTextViewController.isFaultDetectionHintDisplayed(
                HintTextFaultDetectionSnapshot.class.getSimpleName())) {
            if (CamLog.DEBUG) {
                CamLog.d("Snapshot HintText is displayed");
            }
            return;
        }

        if (isRestrictedFaultDetection()) {
            if (CamLog.VERBOSE) {
                CamLog.d("during snapshot.");
            }
            return;
        }

        HintTextFaultDetectionPreview.Type type;
        // Only the first entry is read, so the detector's ordering decides the type, and the list
        // must hold at least one entry.
        DetectionType detectionType = list.get(0);
        switch (detectionType) {
            case OUT_OF_FOCUS_NEAR:
                type = HintTextFaultDetectionPreview.Type.OUT_OF_FOCUS_NEAR;
                break;
            case OUT_OF_FOCUS_DARK:
                type = HintTextFaultDetectionPreview.Type.OUT_OF_FOCUS_DARK;
                break;
            case FINGER_COVERING:
                type = HintTextFaultDetectionPreview.Type.FINGER_COVERING;
                break;
            // NONE can clear a finger-covering hint and OUT_OF_FOCUS_NONE a focus hint.
            // needToHideHintTextPreview may defer the clear until the minimum display time has
            // passed.
            case NONE:
            case OUT_OF_FOCUS_NONE:
                if (needToHideHintTextPreview(detectionType)) {
                    mHintTextViewController.cancel(HintTextFaultDetectionPreview.class
                            .getSimpleName());
                }
                return;
            default:
                return;
        }

        // A type missing from the map yields null here, which does not block it.
        if (mFaultPreviewHintUserRejectionMap.get(type) == HintRejection.REJECT) {
            return;
        }

        // No new preview hint is posted while the device is moving.
        if (mDeviceMotionMonitor != null && mDeviceMotionMonitor.isMoving()) {
            if (CamLog.DEBUG) {
                CamLog.d("device is moving.");
            }
            return;
        }

        if (mHintTextViewController.isFaultDetectionHintDisplayed(
                HintTextFaultDetectionPreview.class.getSimpleName())) {
            // On UI, if new hint text has higher priority than
            // currently showed hint text, replace it.
            if (type == mHintTextFaultDetectionPreview.getType()) {
                // The same type is still detected, so the pending delayed hide is dropped and the
                // hint stays up.
                PhotoProApplication.getUiThreadHandler().removeCallbacks(mHideHintTextPreviewTask);
                return;
            }
            else if (type.isPriorityHigh(mHintTextFaultDetectionPreview.getType())) {
                PhotoProApplication.getUiThreadHandler().removeCallbacks(mHideHintTextPreviewTask);
                mHintTextViewController.cancel(HintTextFaultDetectionPreview.class.getSimpleName());
            }
            else {
                return;
            }
        }

        // No preview hint is posted over an open notification.
        if (isFaultPreviewShown()) {
            return;
        }

        if (type == HintTextFaultDetectionPreview.Type.FINGER_COVERING) {
            if (mIlluminanceValue < ILLUMINANCE_VALUE_THRESHOLD) {
                return;
            }
        }

        // The one hint object is reused. Its type is set before the visibility check, so the next
        // update compares against this type even when nothing is posted.
        mHintTextFaultDetectionPreview.setMessageResourceId(type);
        mHintTextFaultDetectionPreview.setType(type);
        // The hint controller may be suppressing hints at this priority; the hint is then not
        // posted and the display time is not reset.
        if (!mHintTextViewController.isHintTextVisible(
                mHintTextFaultDetectionPreview.getPriority())) {
            if (CamLog.VERBOSE) {
                CamLog.d("Hint text is hidden.");
            }
            return;
        }
        mHintTextViewController.post(mHintTextFaultDetectionPreview);
        // Starts the minimum display window used when a clearing result arrives.
        mDisplayStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onIlluminanceReceived(float illuminance) {
        setIlluminance(illuminance);
    }

    void setIlluminance(float illuminanceValue) {
        mIlluminanceValue = illuminanceValue;
    }

    /**
     * Returns true only when the displayed hint is the kind this result clears: NONE clears finger
     * covering and OUT_OF_FOCUS_NONE clears the focus types. The hint must also have been up for
     * at least 2000 ms. If it was shown 800 ms ago, a delayed cancel is posted for 1200 ms and
     * false is returned. Repeat calls replace that pending task instead of adding another.
     */
    private boolean needToHideHintTextPreview(DetectionType type) {
        if (!mHintTextViewController.isFaultDetectionHintDisplayed(
                HintTextFaultDetectionPreview.class.getSimpleName())) {
            return false;
        }

        HintTextFaultDetectionPreview.Type currentType = mHintTextFaultDetectionPreview.getType();
        boolean isDisplayedType =
                (type == DetectionType.NONE)
                        ? currentType == HintTextFaultDetectionPreview.Type.FINGER_COVERING
                        : currentType == HintTextFaultDetectionPreview.Type.OUT_OF_FOCUS_NEAR
                        || currentType == HintTextFaultDetectionPreview.Type.OUT_OF_FOCUS_DARK;
        if (isDisplayedType) {
            long displayDuration = SystemClock.elapsedRealtime() - mDisplayStartTime;
            if (displayDuration < MIN_DISPLAY_TIME_MILLIS) {
                PhotoProApplication.getUiThreadHandler().removeCallbacks(mHideHintTextPreviewTask);
                PhotoProApplication.getUiThreadHandler().postDelayed(mHideHintTextPreviewTask,
                        MIN_DISPLAY_TIME_MILLIS - displayDuration);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Second chance to show the snapshot hint when the detection result arrived before the store
     * finished. The type held in the data holder is used.
     */
    void onStoreCompleted() {
        if (CamLog.DEBUG) {
            CamLog.d("mFaultRequestId:" + mFaultDetectionDataHolder.mFaultRequestId
                    + ", mStoreRequestId:" + mFaultDetectionDataHolder.mStoreRequestId);
        }

        HintTextFaultDetectionSnapshot.Type type = mFaultDetectionDataHolder.mType;
        if (isFaultPreviewShown()) {
            if (CamLog.DEBUG) {
                CamLog.d("Fault Notification was already shown: type = " + type);
            }
            return;
        }

        if (mFaultDetectionDataHolder.mFaultRequestId == mFaultDetectionDataHolder.mStoreRequestId) {
            showHintTextFaultDetectionSnapshot(type);
        }
    }

    /**
     * The text and Uri are captured now, so the listeners act on this shot even if a later shot
     * replaces the data holder.
     */
    private void showHintTextFaultDetectionSnapshot(HintTextFaultDetectionSnapshot.Type type) {
        final int resId = getNotificationTextResId(type);

        final Uri uri = mFaultDetectionDataHolder.mStoreUri;
        final View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh executor per tap. shutdown right after submitting still lets the queued
                // deletion run, and the executor ends after it.
                ExecutorService executor =
                        ThreadUtil.buildExecutor(DELETE_MEDIA_FILE_THREAD_NAME);
                executor.execute(new DeleteMediaFileTask(uri));
                executor.shutdown();
                hideFaultPreview();
            }
        };
        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFaultPreview();
            }
        };
        // A finger covering hint is not shown in a dark scene.
        if (type != HintTextFaultDetectionSnapshot.Type.FINGER_COVERING
                || !(mIlluminanceValue < ILLUMINANCE_VALUE_THRESHOLD)) {
            // This block posts the hint; the restriction reset at the end runs whether or not it
            // was posted.
            mHintTextFaultDetectionSnapshot.setMessageResourceId(type);
            mHintTextFaultDetectionSnapshot.setShowContentButtonClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the hint's content button removes the hint and queries the media
                    // store for the Uri's _id. The notification opens only when the query returns
                    // at least one row, and the cursor is closed either way.
                    mHintTextViewController.cancel(
                            HintTextFaultDetectionSnapshot.class.getSimpleName());
                    CrQueryParameter param = new CrQueryParameter();
                    param.projection = new String[] {
                            "_id"
                    };
                    ContentResolver resolver = mActivity.getContentResolver();
                    Cursor c = PhotoStackQueryHelper.crQuery(resolver,
                            uri, param);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            showFaultPreview(resId, uri, deleteListener, closeListener);
                        }
                        c.close();
                    }
                }
            });
            mHintTextViewController.post(mHintTextFaultDetectionSnapshot);
        }
        // The snapshot is resolved here, so preview hints are allowed again.
        setDuringSnapshot(false);
        setFaultDetectionRestriction(false);
    }

    /**
     * Portrait layout turns the notification by -90 degrees; every other orientation uses 0.
     */
    private void showFaultPreview(int messageResId,
            Uri uri, View.OnClickListener deleteListener,
            View.OnClickListener closeListener) {
        if (mFaultDetectionNotificationView == null) {
            return;
        }

        int rotation = 0;
        switch (mActivity.getLayoutOrientation()) {
            case Portrait:
                rotation = -90;
                break;
            default:
                break;
        }

        mFaultDetectionNotificationView.show(messageResId, uri, deleteListener,
                closeListener, rotation, mOutSideClickListener);
        if (CamLog.DEBUG) {
            CamLog.d("Show FaultPreview");
        }
    }

    /**
     * Uses the same rotation rule as showFaultPreview, applied to an already open notification.
     */
    private void changeFaultPreviewOrientation() {
        if (mFaultDetectionNotificationView == null) {
            return;
        }

        int rotation = 0;
        switch (mActivity.getLayoutOrientation()) {
            case Portrait:
                rotation = -90;
                break;
            default:
                break;
        }

        mFaultDetectionNotificationView.changeOrientation(rotation);
    }

    /**
     * Maps a snapshot hint type to its notification string; any other type gives -1.
     */
    private int getNotificationTextResId(HintTextFaultDetectionSnapshot.Type type) {
        switch (type) {
            case FINGER_COVERING:
                return R.string.photopro_strings_fault_detection_finger_covering_txt;
            case HAND_BLUR:
                return R.string.photopro_strings_fault_detection_hand_blur_txt;
            case EYE_BLINK:
                return R.string.photopro_strings_fault_detection_eye_blink_txt;
            default:
                return -1;
        }
    }

    /**
     * While set, HAND_BLUR is removed from snapshot results before a type is chosen.
     */
    void setHandBlurDisplayRestricted(boolean restricted) {
        if (CamLog.DEBUG) {
            CamLog.d("restricted:" + restricted);
        }
        mIsBlurRestricted = restricted;
    }

    private boolean isBlurRestricted() {
        return mIsBlurRestricted;
    }

    /**
     * This sorts the caller's list in place, so its order changes as a side effect.
     */
    private DetectionType getHighestPriorityType(List<DetectionType> list) {
        list.sort(mAscDetectionType);
        return list.get(0);
    }

    /**
     * Ascending by priority: with priorities 1 and 3, 1 - 3 is negative, so the type with 1 comes
     * first.
     */
    private Comparator<DetectionType> mAscDetectionType = new Comparator<DetectionType>() {
        @Override
        public int compare(DetectionType o1, DetectionType o2) {
            return o1.priority - o2.priority;
        }
    };

    /**
     * Ids of the latest stored photo and the latest fault result, with that result's hint type.
     * Both ids start at 0, so they count as matching before either is set.
     */
    private static class FaultDetectionDataHolder {
        int mStoreRequestId = 0;
        Uri mStoreUri = null;
        int mFaultRequestId = 0;
        HintTextFaultDetectionSnapshot.Type mType;
    }

    void restrictFaultDetection() {
        setFaultDetectionRestriction(true);
    }

    /**
     * The restriction is lifted only when the latest fault result belongs to the stored photo.
     */
    void setFaultDetectionRestrictionIfNeeded() {
        if (mFaultDetectionDataHolder.mFaultRequestId == mFaultDetectionDataHolder.mStoreRequestId) {
            setFaultDetectionRestriction(false);
        }
    }

    /**
     * A cancelled capture lifts the restriction unless a snapshot was requested; that case is
     * lifted when its result is handled.
     */
    void onCaptureCancel() {
        if (!isDuringSnapshot()) {
            setFaultDetectionRestriction(false);
        }
    }

    void setFaultDetectionRestriction(boolean isRestricted) {
        if (CamLog.DEBUG) {
            CamLog.d("isRestricted:" + isRestricted);
        }
        mIsRestrictedFaultDetection = isRestricted;
    }

    private boolean isRestrictedFaultDetection() {
        return mIsRestrictedFaultDetection;
    }

    void setDuringSnapshot(boolean duringSnapshot) {
        mIsDuringSnapshot = duringSnapshot;
    }

    private boolean isDuringSnapshot() {
        return mIsDuringSnapshot;
    }

    /**
     * Reacts only when motion starts and a preview hint is displayed. Focus hints are checked as
     * OUT_OF_FOCUS_NONE and finger covering as NONE. The hint is cancelled only if it has met the
     * minimum display time; otherwise a delayed hide is scheduled.
     */
    private DeviceMotionMonitor.MotionChangedListener mMotionChangedListener =
            new DeviceMotionMonitor.MotionChangedListener() {
                @Override
                public void onMotionChanged(boolean isMoving) {
                    if (!isMoving) {
                        return;
                    }

                    if (!mHintTextViewController.isFaultDetectionHintDisplayed(
                            HintTextFaultDetectionPreview.class.getSimpleName())) {
                        return;
                    }

                    boolean needToHide = false;
                    switch (mHintTextFaultDetectionPreview.getType()) {
                        case OUT_OF_FOCUS_NEAR:
                        case OUT_OF_FOCUS_DARK:
                            needToHide = needToHideHintTextPreview(DetectionType.OUT_OF_FOCUS_NONE);
                            break;
                        case FINGER_COVERING:
                            needToHide = needToHideHintTextPreview(DetectionType.NONE);
                            break;
                        default:
                            break;
                    }

                    if (needToHide) {
                        mHintTextViewController.cancel(HintTextFaultDetectionPreview.class
                                .getSimpleName());
                    }
                }
            };

    /**
     * Whether the user has dismissed a preview hint type.
     */
    private enum HintRejection {
        NOT_REJECT,
        REJECT
    }
}
