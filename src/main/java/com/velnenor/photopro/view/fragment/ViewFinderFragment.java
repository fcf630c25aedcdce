/*
 * Runs the camera viewfinder screen: it places a preview surface under a black cover view, sizes
 * that surface from the requested camera settings, and passes surface readiness and teardown on to
 * a SurfaceListener. Focus, face and object-tracking events from the camera side go to a
 * FocusRectangles object. That object is built lazily from views inflated on a background
 * executor, so setupFinderView must start that inflation before inflateFocusRectanglesIfNeeded
 * joins it. Two hint text controllers share one bottom container and show timed messages. The
 * histogram and level meter are shown only when the DISPLAY_MODE setting, the current
 * LayoutPattern and an external visibility flag all allow it.
 */
package com.velnenor.photopro.view.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnenor.photopro.CameraStatusNotifier.DetectedFace;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.BurstFeedback;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.GridLine;
import com.velnenor.photopro.configuration.parameters.SmileCapture;
import com.velnenor.photopro.configuration.parameters.TouchCapture;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.device.CameraInfo.CameraId;
import com.velnenor.photopro.device.PlatformDependencyResolver;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.CommonUtility;
import com.velnenor.photopro.util.CoordinateUtil;
import com.velnenor.photopro.util.PerfLog;
import com.velnenor.photopro.util.PositionConverter;
import com.velnenor.photopro.util.ResourceUtil;
import com.velnenor.photopro.util.SpiritLevelMonitor.SpiritLevelListener;
import com.velnenor.photopro.util.ThreadUtil;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.FastLayoutAsyncInflateItems;
import com.velnenor.photopro.view.FragmentController.DialogMessageRequestProcessor;
import com.velnenor.photopro.view.FragmentController.LayoutPattern;
import com.velnenor.photopro.view.HorizontalLevelMeterView;
import com.velnenor.photopro.view.LayoutAsyncInflateItems.CameraInflateItem;
import com.velnenor.photopro.view.LayoutDependencyResolver;
import com.velnenor.photopro.view.LayoutDependencyResolver.ScreenAspect;
import com.velnenor.photopro.view.focus.FocusActionListener;
import com.velnenor.photopro.view.focus.FocusRectangles;
import com.velnenor.photopro.view.focus.FocusRectanglesViewList;
import com.velnenor.photopro.view.focus.TaggedRectangle;
import com.velnenor.photopro.view.hint.HintTextAutoPowerOff;
import com.velnenor.photopro.view.hint.HintTextContent;
import com.velnenor.photopro.view.hint.HintTextContent.HintPriority;
import com.velnenor.photopro.view.hint.HintTextThermal;
import com.velnenor.photopro.view.hint.HintTextThermalWarning;
import com.velnenor.photopro.view.hint.HintTextTimedOutMessage;
import com.velnenor.photopro.view.hint.HintTextViewController;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.widget.CameraStatusBarPresenter;
import com.velnenor.photopro.view.widget.CustomConstraintLayout;
import com.velnenor.photopro.view.widget.FinderArea;
import com.velnenor.photopro.view.widget.HistogramView;
import com.velnenor.photopro.view.widget.PreviewSurfaceView;
import com.velnenor.photopro.view.widget.SystemStatusBarPresenter;
import com.velnenor.photopro.viewfinder.InflateItem;
import com.velnenor.photopro.viewfinder.InflateTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A fragment whose view fields are rebuilt in onCreateView and dropped in onDestroyView, while
 * listeners, presenters and the layout pattern outlive each view. Methods that use
 * mPreviewSurfaceView or mFocusRectangles without a null check must only run while a view exists
 * and focus rectangles are set up.
 */
public class ViewFinderFragment extends Fragment {
    private static final String TAG = "ViewFinder";

    /**
     * The black cover view is not held in a field; showBlackScreen and hideBlackScreen find it
     * again under this tag through findViewWithTag.
     */
    private static final String BLACK_SCREEN_VIEW_TAG = "black_screen";

    /**
     * Thread name given to ThreadUtil.buildExecutor for the executor that runs each background
     * InflateTask.
     */
    private static final String INFLATE_THREAD_NAME = "InflateTask";

    /**
     * Created in onCreateView and set to null in onDestroyView. layoutOverlay, resizeSurfaceScope,
     * isTouchPositionOnPreciseFocusArea and getPreviewRectOnScreen use it without checking, so
     * they need a live view.
     */
    private PreviewSurfaceView mPreviewSurfaceView = null;
    /**
     * One callback instance for the fragment's lifetime. It is attached to each new preview view
     * in onCreateView and detached in onDestroyView before the view is removed and released.
     */
    private final PreviewSurfaceView.LifeCycleCallback SurfaceLifeCycleCallback
            = new SurfaceLifeCycleCallback();
    private View mHistogramFrame;
    private HistogramView mHistogramView;
    private HistogramVisibilityChangedListener mHistogramVisibilityChangedListener;
    private HorizontalLevelMeterView mLevelMeterView;
    private HorizontalLevelVisibilityChangedListener mHorizontalLevelVisibilityChangedListener;
    /**
     * These four views are looked up and cached by inflateOverlayIfNeeded. They stay null until it
     * runs, and every user of them checks for that.
     */
    private View mBurstFrameView;
    private FinderArea mFinderArea;
    /**
     * Kept in a field so a listener set before the view exists, or across a view rebuild, is
     * applied to each new FinderArea in onCreateView and onResume.
     */
    private FinderArea.OnFinderAreaTouchListener mFinderAreaTouchListener = null;
    /**
     * Null until inflateFocusRectanglesIfNeeded builds it, and null again after onDestroyView. The
     * many forwarding methods below check for null and do nothing while it is absent.
     */
    private FocusRectangles mFocusRectangles;
    /**
     * Each presenter is built once with the fragment and receives onViewCreated, onResume and
     * onPause from the matching lifecycle methods below.
     */
    private final SystemStatusBarPresenter mSystemStatusBarPresenter
            = new SystemStatusBarPresenter(this);
    private final CameraStatusBarPresenter mCameraStatusBarPresenter
            = new CameraStatusBarPresenter(this);
    private FocusActionListener mFocusActionListener;
    private Rect mSurfaceRect;
    private SurfaceListener mSurfaceListener;
    private OnHintTextShowListener mOnHintTextShowListener;
    private DialogMessageRequestProcessor mDialogMessageRequestProcessor;
    /**
     * Both controllers are made by setupHintText and set to null in onDestroyView, so the next
     * onCreateView builds fresh ones for the new container.
     */
    private HintTextViewController mInfoHintText;
    private HintTextViewController mBottomHintText;
    /**
     * Created with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that constructed the fragment.
     */
    private ObjectTrackingHandler mObjectTrackingHandler = new ObjectTrackingHandler();
    /**
     * Pending result of the background inflation. It is non-null only between startInflateTask and
     * joinInflateTask.
     */
    private Future<Map<InflateItem, List<View>>> mInflateFuture;
    /**
     * Views inflated in the background, keyed by item. It stays null until joinInflateTask gets a
     * result, and isInflated reports exactly that.
     */
    private Map<InflateItem, List<View>> mInflateItemMap;
    /**
     * Written by changeToLayoutPattern even when there is no view. updateDisplayVisibility reads
     * it to hide the histogram and level meter during CAPTURING and BURST_CAPTURING.
     */
    private LayoutPattern mCurrentLayoutPattern = LayoutPattern.NOT_START;
    /**
     * External gate set through setDisplayVisibility. It is combined by AND with the DISPLAY_MODE
     * setting, so either one can hide the histogram and level meter.
     */
    private boolean mIsDisplayVisible = true;

    /**
     * Receives the preview Surface once it holds a valid buffer, and a notice when it is torn
     * down. The prepared call comes either from onSurfaceSizeChanged or, when a resize finds the
     * size unchanged, straight from resizeSurface.
     */
    public interface SurfaceListener {
        void onSurfacePrepared(Surface surface, Size realSize);
        void onSurfaceFinalized();
    }

    public static ViewFinderFragment newInstance() {
        return new ViewFinderFragment();
    }

    /**
     * Writes one error-level line under the tag TraceLog holding the wall-clock time, this class's
     * tag, the current thread name and the given text.
     */
    private static void logPerformance(String log) {
        Log.e("TraceLog", "[PERFORMANCE]" + " [TIME = " + System.currentTimeMillis() + "]"
                + " [" + TAG + "] [" + Thread.currentThread().getName() + " : "
                + log +"]");
    }

    public interface HistogramVisibilityChangedListener {
        void onHistogramVisibilityChanged(boolean isVisible);
    }

    /**
     * Notified from updateDisplayVisibility with the same true or false decision that sets the
     * histogram frame visibility.
     */
    public void setHistogramVisibilityChangedListener(
            HistogramVisibilityChangedListener l) {
        mHistogramVisibilityChangedListener = l;
    }

    public interface HorizontalLevelVisibilityChangedListener {
        void onHorizontalLevelMeterViewVisibilityChanged(
                boolean isVisible, SpiritLevelListener listener);
    }

    /**
     * Notified from updateDisplayVisibility, but only while the level meter view exists, since
     * that view is passed as the SpiritLevelListener.
     */
    public void setHorizontalLevelVisibilityChangedListener(
            HorizontalLevelVisibilityChangedListener l) {
        mHorizontalLevelVisibilityChangedListener = l;
    }

    public void setSurfaceListener(SurfaceListener l) {
        mSurfaceListener = l;
    }

    /**
     * Interface definition for a callback to be invoked
     * when a hint text is shown/hidden.
     */
    public interface OnHintTextShowListener {
        /**
         * Called when a hint text is shown.
         */
        void onHintTextShown(HintTextContent textContent);

        /**
         * Called when a hint text is hidden.
         */
        void onHintTextHidden(HintTextContent textContent);
    }

    public void setOnHintTextShowListener(OnHintTextShowListener listener) {
        mOnHintTextShowListener = listener;
    }

    public void setDialogMessageRequestProcessor(DialogMessageRequestProcessor processor) {
        mDialogMessageRequestProcessor = processor;
    }

    /**
     * Builds the view in a fixed order. It inflates the layout, wires any stored finder touch
     * listener, creates and initializes the preview surface and adds it to the surface container.
     * It then stacks a black view on top and sets up the hint text controllers.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle bundle) {
        FragmentActivity activity = getActivity();
        View baseView = layoutInflater
                .inflate(R.layout.fragment_view_finder, viewGroup, false);

        ViewGroup surfaceContainer = (ViewGroup) baseView.findViewById(R.id.surface_container);
        mFinderArea = (FinderArea) baseView.findViewById(R.id.finder_area);
        // A listener set before the view existed is only stored by setOnFinderAreaTouchListener,
        // so it is applied here to the new FinderArea.
        if (mFinderAreaTouchListener != null) {
            mFinderArea.setOnFinderAreaTouchListener(mFinderAreaTouchListener);
        }

        if (CamLog.DEBUG) {
            CamLog.d("new PreviewSurfaceView : E");
        }
        mPreviewSurfaceView = new PreviewSurfaceView(activity);
        if (CamLog.DEBUG) {
            CamLog.d("new PreviewSurfaceView : X");
        }
        // The lifecycle callback is attached before initialize and before the view joins the
        // container, so the new surface's size and finalize events reach this fragment.
        mPreviewSurfaceView.setLifeCycleCallback(SurfaceLifeCycleCallback);
        mPreviewSurfaceView.initialize(activity);

        if (CamLog.DEBUG) {
            CamLog.d("addView(PreviewSurface) : E");
        }
        surfaceContainer.addView(mPreviewSurfaceView);
        if (CamLog.DEBUG) {
            CamLog.d("addView(PreviewSurface) : X");
        }

        // A plain black view that covers the preview until hideBlackScreen runs. It carries the
        // tag so it can be found later without a field.
        View blackScreenView = new View(activity);
        blackScreenView.setTag(BLACK_SCREEN_VIEW_TAG);
        blackScreenView.setBackgroundColor(Color.BLACK);

        // It is added after the preview view and then brought to the front, so it always sits
        // above the preview surface in the container. It fills the container, centered.
        surfaceContainer.addView(blackScreenView
                , new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                        , Gravity.CENTER));
        blackScreenView.setVisibility(View.VISIBLE);
        blackScreenView.bringToFront();

        // This also inflates the preview overlay stub, so the hint container exists before the
        // controllers are made.
        setupHintText(baseView);

        return  baseView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSystemStatusBarPresenter.onViewCreated(view, savedInstanceState);
        mCameraStatusBarPresenter.onViewCreated(view, savedInstanceState);
    }

    /**
     * Re-applies the finder touch listener and refreshes state that settings may have changed
     * while paused: hint visibility, grid line, smile threshold and the hidden white-balance
     * sampling rectangle.
     */
    @Override
    public void onResume() {
        if (CamLog.DEBUG) {
            CamLog.d("Invoke.");
        }
        super.onResume();

        View view = getView();
        if (view != null) {
            mFinderArea.setOnFinderAreaTouchListener(mFinderAreaTouchListener);
        }

        updateHintTextForOverlayControl();
        updateGridLine();
        applySmileFocusThreshold(true);
        setCustomWbSamplingRectangleVisibility(false);
        mSystemStatusBarPresenter.onResume();
        mCameraStatusBarPresenter.onResume();
    }

    /**
     * Hides the focus rectangles and clears the bottom hint controller's already-shown flags, so
     * hints can show again after the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSystemStatusBarPresenter.onPause();
        mCameraStatusBarPresenter.onPause();
        setRectanglesVisibility(View.GONE);
        resetHintTextAlreadyDisplayedFlags();
    }

    /**
     * The lifecycle callback is detached first, so removing and releasing the surface happens
     * without this fragment's callback attached. The references cleared at the end let the next
     * onCreateView and inflateFocusRectanglesIfNeeded build fresh objects.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPreviewSurfaceView != null) {
            mPreviewSurfaceView.setLifeCycleCallback(null);
            removeSurface();
            mPreviewSurfaceView.release();
            mPreviewSurfaceView = null;
        }
        // setupHintText and inflateFocusRectanglesIfNeeded create these only when they are null,
        // so clearing them is what lets them be rebuilt for the next view.
        mFocusRectangles = null;
        mInfoHintText = null;
        mBottomHintText = null;
    }

    public SystemStatusBarPresenter getSystemStatusBarPresenter() {
        return mSystemStatusBarPresenter;
    }

    public CameraStatusBarPresenter getCameraStatusBarPresenter() {
        return mCameraStatusBarPresenter;
    }

    /**
     * Works out the surface size from the requested settings and, if it changed, resizes the view
     * and its buffer. It then makes sure the preview is shown and hands the same size to the
     * histogram.
     */
    public void resizeSurface(CameraSettingsHolder requestedSettings) {
        Rect surfaceSize = calculateSurfaceSize(requestedSettings);
        // When the size is unchanged, notify the current surface right away.
        if (!resizeSurfaceScope(surfaceSize)) {
            notifyOnSurfacePrepared();
        }
        // Called on both paths, so a surface hidden earlier by hideSurface becomes visible again
        // after any resize request.
        showSurface();

        setPreviewSizeToHistogram(surfaceSize.width(), surfaceSize.height());
    }

    /**
     * The isShown guard means show is called only when the view is not already displayed; with no
     * view this does nothing.
     */
    public void showSurface() {
        if (mPreviewSurfaceView != null
                && !mPreviewSurfaceView.isShown()) {
            mPreviewSurfaceView.show();
        }
    }

    public void hideSurface() {
        if (mPreviewSurfaceView != null
                && mPreviewSurfaceView.isShown()) {
            mPreviewSurfaceView.hide();
        }
    }

    /**
     * Sizes the overlay and the focus rectangles container from the preview rect, then asks the
     * rectangles to recompute their positions. mFocusRectangles is used unchecked, so focus
     * rectangles must already be set up.
     */
    public void layoutOverlay() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        View overlay = rootView.findViewById(R.id.finder_overlay);
        overlay.setVisibility(View.VISIBLE);

        Rect rect = mPreviewSurfaceView.getRect();
        ViewGroup.LayoutParams overlayParams = overlay.getLayoutParams();
        // The overlay gets the preview's width and height swapped, while the rectangles container
        // below gets them as they are. For a 1080x1440 preview rect, the overlay is 1440 wide and
        // 1080 high.
        overlayParams.width = rect.height();
        overlayParams.height = rect.width();
        overlay.setLayoutParams(overlayParams);

        View rectanglesView = rootView.findViewById(R.id.focus_rectangles);
        ViewGroup.LayoutParams rectangleLayoutParams = rectanglesView.getLayoutParams();
        rectangleLayoutParams.height = rect.height();
        rectangleLayoutParams.width = rect.width();
        rectanglesView.setLayoutParams(rectangleLayoutParams);
        mFocusRectangles.updateRectanglesCoordinates();
    }

    /**
     * Recomputes the surface size from the current settings only to keep the histogram's preview
     * size in step; the surface itself is not touched.
     */
    public void onPreviewStarted() {
        CameraProSetting setting = CameraProSetting.getInstance();
        CameraSettingsHolder requestedSettings = setting.createCameraSettingsHolder();

        Rect surfaceSize = calculateSurfaceSize(requestedSettings);
        setPreviewSizeToHistogram(surfaceSize.width(), surfaceSize.height());
    }

    /**
     * Ends burst feedback by hiding the burst frame and the status bar count.
     */
    public void onBurstCaptureDone() {
        if (CamLog.DEBUG) {
            CamLog.d("invoke");
        }
        hideBurstFrame();
        getSystemStatusBarPresenter().hideBustCount();
        CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        // When the save destination is any storage type other than INTERNAL, a timed bottom
        // message is posted and all hints are re-shown.
        if (cameraProSetting.get(CommonSettings.SAVE_DESTINATION).getType()
                != Storage.StorageType.INTERNAL) {
            postBottomHintText(new HintTextTimedOutMessage(
                    HintTextTimedOutMessage.MessageType.BURST_IMAGES_ARE_SAVED_TO_INTERNAL_STORAGE));
            showAllHintText();
        }
    }

    /**
     * Posts a reason message only when the mode is manual and the shutter speed is a long
     * exposure; any other rejection shows nothing.
     */
    public void onBurstCaptureRejected() {
        CameraProSetting setting = CameraProSetting.getInstance();
        if (setting.get(CommonSettings.CAPTURING_MODE).isManual()
                && setting.get(CameraSettings.SHUTTER_SPEED).isLongExposure()) {
            postBottomHintText(new HintTextTimedOutMessage(
                    HintTextTimedOutMessage.MessageType.CANNOT_BURST_DUE_TO_SHUTTER_SPEED));
        }
    }

    /**
     * Stored even without a view, and applied at once when the FinderArea already exists.
     */
    public void setOnFinderAreaTouchListener(FinderArea.OnFinderAreaTouchListener listener) {
        mFinderAreaTouchListener = listener;

        if (mFinderArea != null) {
            mFinderArea.setOnFinderAreaTouchListener(mFinderAreaTouchListener);
        }
    }

    public void setFocusActionListener(FocusActionListener listener) {
        mFocusActionListener = listener;
    }

    /**
     * Does nothing before the view is created or once the tagged view cannot be found.
     */
    public void showBlackScreen() {
        View surfaceContainer = getView();
        if (surfaceContainer != null) {
            View view = surfaceContainer.findViewWithTag(BLACK_SCREEN_VIEW_TAG);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideBlackScreen() {
        View surfaceContainer = getView();
        if (surfaceContainer != null) {
            View view = surfaceContainer.findViewWithTag(BLACK_SCREEN_VIEW_TAG);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the pattern first, so updateDisplayVisibility sees it later even when there is no
     * view yet. The root must be a CustomConstraintLayout; it is enabled only for PREVIEW and
     * ZOOMING.
     */
    public void changeToLayoutPattern(LayoutPattern layoutPattern) {
        mCurrentLayoutPattern = layoutPattern;
        CustomConstraintLayout baseView = (CustomConstraintLayout) getView();
        if (baseView == null) {
            return;
        }
        baseView.setEnabled(layoutPattern == LayoutPattern.PREVIEW
                || layoutPattern == LayoutPattern.ZOOMING);
        // PREVIEW ends burst feedback and re-shows all hints. The capture patterns hide hints, and
        // updateDisplayVisibility then hides the histogram and level meter. AUTO_FOCUS_LOCK
        // re-shows hints. ZOOMING and self-timer hide hints only. WAITING_PREVIEW hides hints and
        // also clears their content.
        switch (layoutPattern) {
            case PREVIEW:
                hideBurstFrame();
                getSystemStatusBarPresenter().hideBustCount();
                showAllHintText();
                updateDisplayVisibility();
                break;
            case BURST_CAPTURING:
            case CAPTURING:
                hideHintText();
                updateDisplayVisibility();
                break;
            case AUTO_FOCUS_LOCK:
                showAllHintText();
                updateDisplayVisibility();
                break;
            case ZOOMING:
                hideHintText();
                break;
            case SELFTIMER_COUNTING_DOWN:
                hideHintText();
                break;
            case WAITING_PREVIEW:
                hideHintText();
                clearHintText();
                break;
            default:
                break;
        }
    }

    /**
     * Safe to call repeatedly. A ViewStub removes itself from the hierarchy when inflated, so once
     * the stub is gone the find returns null and only the view lookups and the refresh run again.
     */
    public void inflateOverlayIfNeeded() {
        View rootView = getView();
        if (rootView != null) {
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.preview_overlay_stub);
            if (stub != null) {
                stub.inflate();
            }
            mBurstFrameView = rootView.findViewById(R.id.burst_frame_view);
            mHistogramFrame = rootView.findViewById(R.id.histogram_frame);
            mHistogramView = (HistogramView) rootView.findViewById(R.id.histogram);
            mLevelMeterView = (HorizontalLevelMeterView) rootView.findViewById(R.id.level_meter);

            // These refreshes use the views just cached, so they must follow the lookups above.
            updateGridLine();
            updateDisplayVisibility();
        }
    }

    /**
     * joinInflateTask blocks the calling thread until background inflation finishes. The
     * rectangles are then built once per view and made visible on every call.
     */
    public void inflateFocusRectanglesIfNeeded(FocusActionListener focusActionListener,
                                               View.OnTouchListener touchListener) {
        if (getView() == null) {
            return;
        }
        joinInflateTask();
        if (mFocusRectangles == null) {
            setupFocusRectangles(focusActionListener, touchListener);
        }
        setRectanglesVisibility(View.VISIBLE);
    }

    /**
     * Returns false when no preview view exists.
     */
    public boolean isTouchPositionOnPreview(Point touchPoint) {
        if (mPreviewSurfaceView != null) {
            return CommonUtility.isEventContainedInView(mPreviewSurfaceView, touchPoint);
        } else {
            return false;
        }
    }

    /**
     * Converts the platform's precise focus area for the current camera from active-array to view
     * coordinates. It keeps only that rect's size and re-centers it on the preview's global
     * visible rect. The touch point must be in the same global coordinates.
     */
    public boolean isTouchPositionOnPreciseFocusArea(Point touchPoint) {
        Rect focusAreaOnActiveArray = PlatformCapability.getPreciseFocusArea(
                CameraProSetting.getInstance().getCurrentCameraId());
        Rect focusAreaOnScreen = PositionConverter.getInstance().convertFromActiveArrayToView(
                focusAreaOnActiveArray);

        // The precise focus area is centered on the visible preview.
        Rect previewRect = new Rect();
        if (mPreviewSurfaceView.getGlobalVisibleRect(previewRect)) {
            int width = focusAreaOnScreen.width();
            int height = focusAreaOnScreen.height();

            // Halves use integer division. For a visible preview (0,100)-(1080,1540) with center
            // (540,820) and a 200x300 area, the test rect is (440,670)-(640,970). A 201-wide area
            // still spans 200 pixels.
            Rect focusAreaFinder = new Rect(previewRect.centerX() - (width / 2),
                    previewRect.centerY() - (height / 2),
                    previewRect.centerX() + (width / 2),
                    previewRect.centerY() + (height / 2));

            return focusAreaFinder.contains(touchPoint.x, touchPoint.y);
        }

        // Also the result when the preview has no visible part on screen.
        return false;
    }

    /**
     * Removes only toast-style content from both controllers, whereas clearHintText removes
     * everything.
     */
    public void clearToast() {
        if (mInfoHintText != null) {
            mInfoHintText.clearToastContent();
        }
        if (mBottomHintText != null) {
            mBottomHintText.clearToastContent();
        }
    }

    public void clearHintText() {
        if (mInfoHintText != null) {
            mInfoHintText.clearAll();
        }
        if (mBottomHintText != null) {
            mBottomHintText.clearAll();
        }
    }

    /**
     * The checks run in order: front-camera mode wins over bokeh, and the generic not-available
     * message is the fallback.
     */
    public void notifyZoomOperationRejected(boolean isBokehAvailable) {
        CapturingMode currentCapturingMode = getCapturingMode();
        if (currentCapturingMode.isFront()) {
            postBottomHintText(new HintTextTimedOutMessage(
                    HintTextTimedOutMessage.MessageType.ZOOM_NOT_SUPPORTED_IN_FRONT));
        } else if (isBokehAvailable) {
            postBottomHintText(new HintTextTimedOutMessage(
                    HintTextTimedOutMessage.MessageType.ZOOM_NOT_SUPPORTED_IN_BOKEH_EFFECT));
        } else {
            postBottomHintText(new HintTextTimedOutMessage(
                    HintTextTimedOutMessage.MessageType.ZOOM_NOT_AVAILABLE));
        }
    }

    public void notifyTouchFocusRejected() {
        postBottomHintText(new HintTextTimedOutMessage(
                HintTextTimedOutMessage.MessageType.CANNOT_TOUCHFOCUS_DURING_MF));
    }

    /**
     * The controller is queried by the content class's simple name. This is the same key
     * hideAutoPowerOffHintText cancels with.
     */
    public boolean isAutoPowerOffWarningDisplayed() {
        boolean isDisplayed = false;
        if (mBottomHintText != null) {
            isDisplayed = mBottomHintText.isHintTextDisplayed(
                    HintTextAutoPowerOff.class.getSimpleName());
        }
        return isDisplayed;
    }

    public void showAutoPowerOffHintText() {
        postBottomHintText(new HintTextAutoPowerOff());
    }

    public void hideAutoPowerOffHintText() {
        if (mBottomHintText != null) {
            mBottomHintText.cancel(HintTextAutoPowerOff.class.getSimpleName());
        }
    }

    public void showHintTextTimeoutMessage(HintTextContent textContent) {
        postBottomHintText(textContent);
    }

    /**
     * Skipped when there is no bottom controller or the layout mode is SLOW_MOTION. Otherwise it
     * posts the warning to the info controller and shows the bottom controller at MIDDLE priority.
     */
    public void showThermalHintText() {
        if (mBottomHintText == null
                || getCapturingMode().getLayoutMode() == CapturingMode.SLOW_MOTION) {
            return;
        }
        postInfoHintText(new HintTextThermalWarning());
        mBottomHintText.show(HintPriority.MIDDLE);
    }

    /**
     * One instance is made per controller. The shown and hidden events are passed on to
     * mOnHintTextShowListener without a null check, so that listener must be set before any hint
     * appears.
     */
    public class HintTextListenerImpl implements HintTextViewController.HintTextContentListener {
        public HintTextListenerImpl() {
        }

        @Override
        public void onContentButtonClick(
                HintTextViewController controller, HintTextContent textContent) {
            // Only HintTextThermal content reacts to its button; clicks on any other content are
            // ignored.
            if (textContent instanceof HintTextThermal) {
                onClickThermalReadMore();
            }
        }

        @Override
        public void onStateChanged() {}

        @Override
        public void onHintTextShown(HintTextContent textContent) {
            mOnHintTextShowListener.onHintTextShown(textContent);
        }

        @Override
        public void onHintTextHidden(HintTextContent textContent) {
            mOnHintTextShowListener.onHintTextHidden(textContent);
        }

        /**
         * Show Dialog for thermal warning.
         * This dialog is built dynamically regarding of Capturing mode.
         *
         * ONLY used when "Read more" button is pressed.
         */
        private void onClickThermalReadMore() {
            StringBuilder message = new StringBuilder();
            message.append(
                    getStringFromResource(R.string.photopro_strings_focus_mode_face_detection_txt));

            // The second text is added on a new line only for the I_AUTO, I_AUTO_FRONT, VIDEO and
            // VIDEO_FRONT layout modes. mDialogMessageRequestProcessor must be set before this
            // runs.
            CapturingMode mode = getCapturingMode().getLayoutMode();
            if (mode == CapturingMode.I_AUTO || mode == CapturingMode.I_AUTO_FRONT
                    || mode == CapturingMode.VIDEO || mode == CapturingMode.VIDEO_FRONT) {
                message.append(System.lineSeparator());
                message.append(
                        getStringFromResource(R.string.photopro_strings_auto_scene_recognition_txt));
            }

            mDialogMessageRequestProcessor
                    .requestShowDialog(DialogId.COOLING_MODE, message.toString());
        }
    }

    /**
     * Each controller is created once per view and dropped when the view is destroyed. Both share
     * the same holder and bottom gravity and differ only in the last constructor flag.
     */
    private void setupHintText(View view) {
        // Inflating the stub here, during onCreateView, is what puts the hint container in place.
        // Later calls to inflateOverlayIfNeeded then find the stub already gone.
        ViewStub stub = (ViewStub) view.findViewById(R.id.preview_overlay_stub);
        if (stub != null) {
            stub.inflate();
        }

        ViewGroup holder = (ViewGroup) view.findViewById(R.id.preview_hint_text_view_container);
        // If the container is missing, both controllers stay null, and every hint method then does
        // nothing.
        if (holder != null) {
            if (mInfoHintText == null) {
                int gravityForInfo = Gravity.BOTTOM;

                mInfoHintText = new HintTextViewController(holder,
                        new HintTextListenerImpl(), gravityForInfo, true);
            }
            if (mBottomHintText == null) {
                int gravityForBottom = Gravity.BOTTOM;

                mBottomHintText = new HintTextViewController(
                        holder, new HintTextListenerImpl(), gravityForBottom, false);
            }
        }
    }

    public HintTextViewController getBottomHintTextViewController() {
        return mBottomHintText;
    }

    /**
     * Only the bottom controller keeps already-displayed flags to reset.
     */
    private void resetHintTextAlreadyDisplayedFlags() {
        if (mBottomHintText != null) {
            mBottomHintText.resetHintTextAlreadyDisplayedFlags();
        }
    }

    private void hideHintText() {
        if (mInfoHintText != null) {
            mInfoHintText.hide();
        }
        if (mBottomHintText != null) {
            mBottomHintText.hide();
        }
    }

    private void showAllHintText() {
        if (mInfoHintText != null) {
            mInfoHintText.showAll();
        }
        if (mBottomHintText != null) {
            mBottomHintText.showAll();
        }
    }

    /**
     * On resume the info controller shows everything, while the bottom controller shows only HIGH
     * priority content.
     */
    private void updateHintTextForOverlayControl() {
        if (mInfoHintText != null) {
            mInfoHintText.showAll();
        }
        if (mBottomHintText != null) {
            mBottomHintText.show(HintPriority.HIGH);
        }
    }

    /**
     * Content posted while the controller is absent, before the view exists or after it is
     * destroyed, is dropped.
     */
    private void postInfoHintText(HintTextContent textContent) {
        if (mInfoHintText != null) {
            mInfoHintText.post(textContent);
        }
    }

    private void postBottomHintText(HintTextContent textContent) {
        if (mBottomHintText != null) {
            mBottomHintText.post(textContent);
        }
    }

    /**
     * Shows the grid line view only when the GRID_LINE setting is ON; it does nothing without a
     * view or a grid view.
     */
    private void updateGridLine() {
        View view = getView();
        if (view == null) {
            return;
        }

        View gridLineView = view.findViewById(R.id.grid_line);
        if (gridLineView != null) {
            CameraProSetting cameraProSetting = CameraProSetting.getInstance();
            GridLine gridLine = cameraProSetting.get(CommonSettings.GRID_LINE);
            if (GridLine.ON.equals(gridLine)) {
                gridLineView.setVisibility(View.VISIBLE);
            } else {
                gridLineView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The burst frame is visible for any BURST_FEEDBACK value other than OFF, and explicitly
     * hidden for OFF.
     */
    public void showBurstFrame() {
        if (mBurstFrameView != null) {
            CameraProSetting cameraProSetting = CameraProSetting.getInstance();
            BurstFeedback burstFeedback = cameraProSetting.get(CameraSettings.BURST_FEEDBACK);
            if (!BurstFeedback.OFF.equals(burstFeedback)) {
                mBurstFrameView.setVisibility(View.VISIBLE);
            } else {
                mBurstFrameView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes GONE only when the frame is not already gone.
     */
    public void hideBurstFrame() {
        if (mBurstFrameView != null && mBurstFrameView.getVisibility() != View.GONE) {
            mBurstFrameView.setVisibility(View.GONE);
        }
    }

    private String getStringFromResource(int resourceId) {
        return ResourceUtil.getString(getActivity(), resourceId);
    }

    private CapturingMode getCapturingMode() {
        CameraProSetting cameraProSetting = CameraProSetting.getInstance();
        return cameraProSetting.get(CommonSettings.CAPTURING_MODE);
    }

    /**
     * Returns false and changes nothing when the surface already has the requested size. Otherwise
     * it fits the view to the display for the requested aspect ratio, fixes the buffer size and
     * updates the focus rectangles. A true result means the caller leaves the prepared notice to
     * onSurfaceSizeChanged.
     */
    private boolean resizeSurfaceScope(Rect surfaceSize) {
        Size currentSurfaceSize = mPreviewSurfaceView.getSurfaceSize();

        if (currentSurfaceSize != null
                && currentSurfaceSize.equals(new Size(surfaceSize.width(), surfaceSize.height()))) {
            CamLog.d("invoke: surfaceSize: " + surfaceSize.toShortString()
                    + "; Skipped because given size equals current size");
            return false;
        }
        CamLog.d("invoke: surfaceSize: " + surfaceSize.toShortString());

        ViewGroup.LayoutParams layoutParams;
        // Height over width. A 1440x1080 size gives 0.75, which LayoutDependencyResolver turns
        // into the on-display rect for the view.
        float aspectRatio = (float) surfaceSize.height() / (float) surfaceSize.width();

        if (getView() != null) {
            Rect surfaceRect = LayoutDependencyResolver.getSurfaceViewRectOnDisplay(
                    getActivity(), aspectRatio);

            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                    , Gravity.CENTER);
            mPreviewSurfaceView.setLayoutParams(layoutParams);

            mPreviewSurfaceView.resize(surfaceRect.width(), surfaceRect.height());
        }

        // The buffer size is fixed to the requested size even when there is no view, and even when
        // the on-screen view size differs.
        mPreviewSurfaceView.setFixedSurfaceSize(surfaceSize.width(), surfaceSize.height());

        // The rectangles get the new device preview size and the current camera's multi-AF
        // support, so focus coordinates follow the new buffer.
        if (mFocusRectangles != null) {
            mFocusRectangles.updateDevicePreviewSize(surfaceSize.width(), surfaceSize.height());
            CameraId cameraId = CameraProSetting.getInstance().getCurrentCameraId();
            boolean isMultiAfSupported = PlatformCapability.isMultiAutoFocusAreaSupported(cameraId);
            mFocusRectangles.setMultiAutoFocusAreaSupported(isMultiAfSupported);
        }
        return true;
    }

    /**
     * Does nothing until the Surface is valid. onSurfaceSizeChanged calls this again once the
     * surface exists, so the listener only ever receives a usable Surface.
     */
    private void notifyOnSurfacePrepared() {
        if (!mPreviewSurfaceView.asSurface().isValid()) {
            CamLog.d("notifySurfacePrepared : Surface does not hold a physical surface yet.");
            return;
        }
        if (mSurfaceListener != null) {
            mSurfaceListener.onSurfacePrepared(
                    mPreviewSurfaceView.asSurface(), mPreviewSurfaceView.getSurfaceSize());
        }
    }

    private void notifyOnSurfaceFinalized() {
        if (mSurfaceListener != null) {
            mSurfaceListener.onSurfaceFinalized();
        }
    }

    /**
     * Needs both the root view and the preview view, and removes the preview view from its
     * container.
     */
    private void removeSurface() {
        if (getView() != null && mPreviewSurfaceView != null) {
            ViewGroup surfaceContainer = (ViewGroup) getView()
                    .findViewById(R.id.surface_container);
            PreviewSurfaceView surfaceView = mPreviewSurfaceView;
            if (surfaceContainer != null && surfaceView != null) {
                surfaceContainer.removeView(surfaceView);
            }
        }
    }

    /**
     * Setup finder view.
     */
    public void setupFinderView() {
        if (CamLog.VERBOSE) {
            CamLog.d("setupFinderView in");
        }
        // getActivity is used unchecked, so this must run while the fragment is attached.
        FragmentActivity activity = getActivity();
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Starts background inflation of the fast item list. joinInflateTask later collects the
        // result when focus rectangles are needed.
        startInflateTask(inflater, FastLayoutAsyncInflateItems.getInflateItemsForFast());

        if (CamLog.VERBOSE) {
            CamLog.d("setupFinderView out");
        }
    }

    private void setupFocusRectangles(FocusActionListener focusActionListener,
            View.OnTouchListener touchListener) {
        // When inflation produced no map, the view list is passed on with its fields unset.
        FocusRectanglesViewList viewResource = new FocusRectanglesViewList();
        if (isInflated()) {
            viewResource.rectanglesContainer =
                    (RelativeLayout) getView().findViewById(R.id.focus_rectangles);
            // All pre-inflated face views are used, but only the first view of the tracking and
            // touch items. getPreInflatedView returns null when the map lacks an item.
            viewResource.faceViewList = getPreInflatedView(CameraInflateItem.RECTANGLE_FACE)
                    .toArray(new View[0]);
            viewResource.trackedObjectView = (TaggedRectangle) getPreInflatedView(
                    CameraInflateItem.RECTANGLE_FAST_OBJECT_TRACKING).get(0);
            viewResource.touchAfView = (RelativeLayout) getPreInflatedView(
                    CameraInflateItem.RECTANGLE_FAST_TOUCH).get(0);
        }

        CameraId cameraId = CameraProSetting.getInstance().getCurrentCameraId();
        // The rectangles take the picture size from the RESOLUTION setting, the current camera's
        // focus-area limits, and the focus area, mode and frame color settings at the time of
        // creation.
        mFocusRectangles = new FocusRectangles(getActivity(), focusActionListener,
                CameraProSetting.getInstance().get(CameraSettings.RESOLUTION).getPictureRect()
                        .width(),
                CameraProSetting.getInstance().get(CameraSettings.RESOLUTION).getPictureRect()
                        .height(),
                viewResource, mPreviewSurfaceView, touchListener,
                PlatformCapability.getMaxNumFocusAreas(cameraId),
                PlatformCapability.isMultiAutoFocusAreaSupported(cameraId),
                CameraProSetting.getInstance().get(CameraSettings.FOCUS_AREA),
                CameraProSetting.getInstance().get(CameraSettings.FOCUS_MODE),
                CameraProSetting.getInstance().get(CameraSettings.FOCUS_FRAME_COLOR));

        // Face touch capture is set from the TOUCH_CAPTURE setting only when the camera supports
        // face detection; otherwise it is left untouched.
        if (PlatformCapability.isFaceDetectionAvailable(cameraId)) {
            if (isTouchCaptureEnabled()) {
                mFocusRectangles.enableFaceTouchCapture();
            } else {
                mFocusRectangles.disableFaceTouchCapture();
            }
        }

        applySmileFocusThreshold(true);

        setRectanglesVisibility(View.VISIBLE);
    }

    private boolean isTouchCaptureEnabled() {
        return CameraProSetting.getInstance().get(
                CameraSettings.TOUCH_CAPTURE) == TouchCapture.ON;
    }

    /**
     * The threshold stays -1 unless smile capture is requested, the SHUTTER_TRIGGER smile setting
     * is not OFF, and the zoom and self-timer checks both return false. In that case it is the
     * setting's dimension resource id.
     */
    private void applySmileFocusThreshold(boolean enableSmileCapture) {
        if (mFocusRectangles != null) {
            int thresholdResId = -1;
            if (enableSmileCapture) {
                SmileCapture smileCapture = CameraProSetting.getInstance().get(
                        CameraSettings.SHUTTER_TRIGGER).getSmileCapture();
                if (smileCapture != SmileCapture.OFF && !isZooming() && !isInSelfTimerCountDown()) {
                    thresholdResId = smileCapture.getDimenId();
                }
            }
            mFocusRectangles.setSmileCaptureThreshold(thresholdResId);
        }
    }

    /**
     * Get the preview rectangle.
     *
     * @return Rect of the preview rectangle
     */
    public Rect getPreviewRectOnScreen() {
        int[] xyLocationOnScreen = new int[2];
        mPreviewSurfaceView.getLocationOnScreen(xyLocationOnScreen);
        Rect rect  = mPreviewSurfaceView.getRect();

        // Screen origin plus the view's rect size. A view at (0,200) with a 1080x1440 rect gives
        // (0,200)-(1080,1640).
        return new Rect(xyLocationOnScreen[0], xyLocationOnScreen[1],
                xyLocationOnScreen[0] + rect.width(),
                xyLocationOnScreen[1] + rect.height());
    }

    /**
     * Setup object tracking.
     */
    public void startObjectTracking() {
        if (mFocusRectangles != null) {
            // Any existing focus is cleared before tracking support is turned on and the start
            // event is sent.
            mFocusRectangles.clearAllFocus();
            mFocusRectangles.setObjectTrackingRectSupported(true);
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_OBJECT_TRACKING_STARTED);
        }
    }

    /**
     * A null rect clears all focus. Otherwise the timeout timers run only while the object is
     * reported as auto-focused, and the rect is forwarded either way.
     */
    public void onObjectTracked(Rect detectedRect, boolean beAutoFocused) {
        if (mFocusRectangles == null) {
            CamLog.w("FocusRectAngles is not ready yet.");
            return;
        }
        if (detectedRect == null) {
            mFocusRectangles.clearAllFocus();
        } else {
            if (beAutoFocused) {
                // Each call queues one more pair of delayed messages; stopTimeoutCount removes all
                // pending ones of both kinds.
                mObjectTrackingHandler.startTimeoutCount();
            } else {
                mObjectTrackingHandler.stopTimeoutCount();
            }
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_ON_OBJECT_TRACKED, detectedRect,
                    beAutoFocused);
        }
    }

    public void stopObjectTracking() {}

    public void onFaceDetected(DetectedFace deviceDetectedFace, boolean beAutoFocused) {
        if (mFocusRectangles != null) {
            mFocusRectangles.sendEvent(
                    FocusRectangles.Event.EVENT_ON_FACE_DETECTED, deviceDetectedFace, beAutoFocused);
        }
    }

    public void onFaceLost(boolean beAutoFocused) {
        if (mFocusRectangles != null) {
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_ON_FACE_LOST, beAutoFocused);
        }
    }

    /**
     * Data is dropped while the histogram frame is missing or not VISIBLE.
     */
    public void onHistogramUpdated(int[] histogramData) {
        if (mHistogramFrame != null && mHistogramFrame.getVisibility() == View.VISIBLE) {
            mHistogramView.setHistogram(histogramData);
        }
    }

    /**
     * Stores the flag and re-evaluates visibility right away.
     */
    public void setDisplayVisibility(boolean isVisible) {
        mIsDisplayVisible = isVisible;
        updateDisplayVisibility();
    }

    /**
     * The sampling rectangle is looked up each time, so this does nothing before the view or the
     * rectangle exists.
     */
    public void setCustomWbSamplingRectangleVisibility(boolean visible) {
        if (getView() == null) {
            return;
        }
        View children = getView().findViewById(R.id.center_rectangle);

        if (children != null) {
            children.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setRectanglesVisibility(int visible) {
        if (mFocusRectangles != null) {
            mFocusRectangles.setVisibility(visible);
        }
    }

    /**
     * Set the position of the rectangle to touch.
     *
     * @param surfaceCoordinates the position of the tap (relative to the surface)
     */
    public void setFocusPosition(Point surfaceCoordinates) {
        if (mFocusRectangles != null) {
            // The preview's screen location is sent along with the surface-relative point.
            int[] xyLocationOnScreen = new int[2];
            mPreviewSurfaceView.getLocationOnScreen(xyLocationOnScreen);
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_SET_FOCUS_POSITION,
                    xyLocationOnScreen, surfaceCoordinates);
        }
    }

    /**
     * Get the position of touch rectangle.
     *
     * @param windowCoordinates the position of the tap (relative to the screen)
     * @return position of rectangle
     */
    public Rect getPosition(Point windowCoordinates) {
        // The rectangle size comes from the single focus rect dimensions. The preview's screen
        // rect is used both as the bound and as the preview rect passed to the conversion.
        Rect rectangleSize = new Rect(0, 0,
                getActivity().getResources().getDimensionPixelSize(R.dimen.focus_rect_single_width),
                getActivity().getResources().getDimensionPixelSize(
                        R.dimen.focus_rect_single_height));
        Rect previewRect = getPreviewRectOnScreen();

        Rect bound = getPreviewRectOnScreen();
        return CoordinateUtil.convertPositionToAligned(windowCoordinates.x, windowCoordinates.y,
                bound, previewRect, rectangleSize.width(), rectangleSize.height());
    }

    private List<View> getPreInflatedView() {
        return getPreInflatedView();
    }

    /**
     * True only after joinInflateTask has stored a result.
     */
    private boolean isInflated() {
        return mInflateItemMap != null;
    }

    /**
     * Returns null before inflation, and also for an item missing from the map.
     */
    private List<View> getPreInflatedView(InflateItem inflateItem) {
        if (mInflateItemMap != null) {
            return mInflateItemMap.get(inflateItem);
        } else {
            return null;
        }
    }

    /**
     * A task that is still running or queued is left alone and no new one starts. A finished or
     * cancelled one is replaced.
     */
    private void startInflateTask(LayoutInflater inflater, List<InflateItem> inflateList) {
        if (CamLog.VERBOSE) {
            CamLog.d("startInflateTask in");
        }
        if (mInflateFuture != null
                && !mInflateFuture.isCancelled()
                && !mInflateFuture.isDone()) {
            return;
        }
        // Each task gets its own executor. shutdown right after submit lets the submitted task run
        // to completion and then lets the executor end, since no more work can be queued.
        ExecutorService executor = ThreadUtil.buildExecutor(INFLATE_THREAD_NAME);
        mInflateFuture = executor.submit(new InflateTask(inflater, inflateList));
        executor.shutdown();

        if (CamLog.VERBOSE) {
            CamLog.d("startInflateTask out");
        }
    }

    /**
     * Blocks until the background inflation completes. On interruption or a task failure it only
     * logs, leaving the map as it was, so setupFocusRectangles may then run without pre-inflated
     * views.
     */
    private void joinInflateTask() {
        if (CamLog.VERBOSE) {
            CamLog.d("joinInflateTask in");
        }
        if (mInflateFuture != null) {
            try {
                mInflateItemMap = mInflateFuture.get();
            } catch (InterruptedException e) {
                CamLog.e("join", e);
            } catch (ExecutionException e) {
                CamLog.e("join", e);
            }
            // Cleared on every outcome, so a later startInflateTask can submit a new task.
            mInflateFuture = null;
        }

        if (CamLog.VERBOSE) {
            CamLog.d("joinInflateTask out");
        }
    }

    public void setMultiAutoFocusArea(boolean isMultiAutoFocus, Rect[] autoFocusAreas) {
        if (mFocusRectangles != null) {
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_ON_AUTO_FOCUS_AREA_CHANGED,
                    isMultiAutoFocus, autoFocusAreas);
        }
    }

    public void onAutoFocusStarted() {
        if (mFocusRectangles != null) {
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_AUTO_FOCUS_STARTED);
        }
    }

    /**
     * Sends the clear event only when the current focus is a touch focus; other focus states are
     * left alone.
     */
    public void clearTouchFocus() {
        if (mFocusRectangles != null && mFocusRectangles.isTouchFocus()) {
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_CLEAR_FOCUS);
        }
    }

    /**
     * Returns null until the focus rectangles exist.
     */
    public Rect getTouchFocusIconSize() {
        if (mFocusRectangles != null) {
            return mFocusRectangles.getTouchFocusIconSize();
        } else {
            return null;
        }
    }

    public void onAutoFocusDone(boolean isSuccess) {
        if (mFocusRectangles != null) {
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_ON_AUTO_FOCUS_DONE, isSuccess);
        }
    }

    /**
     * The rectangles are reset before the cancel event is sent.
     */
    public void onAutoFocusCanceled() {
        if (mFocusRectangles != null) {
            mFocusRectangles.reset();
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_ON_AUTO_FOCUS_CANCELED);
        }
    }

    public void resetFocus() {
        if (mFocusRectangles != null) {
            mFocusRectangles.reset();
        }
    }

    public void clearFaceDetection() {
        if (mFocusRectangles != null) {
            mFocusRectangles.clearFaceDetection();
        }
    }

    public void clearTouched() {
        if (mFinderArea != null) {
            mFinderArea.clearTouched();
        }
    }

    /**
     * Without a view the DISPLAY_MODE setting is not written either. Otherwise the setting is
     * saved, then the overlay visibility and the status bar are refreshed from it.
     */
    public void changeDispState(DisplayMode value) {
        if (getView() == null) {
            return;
        }

        CameraProSetting.getInstance().set(CameraSettings.DISPLAY_MODE, value);

        updateDisplayVisibility();
        getSystemStatusBarPresenter().handleVisibility();
    }

    /**
     * Compares the window's long side to its short side against 21:9, 18:9 and 16:9 within 0.01.
     * For example, 2520x1080 gives 2.333, which is TWENTYONE_NINE, while 2400x1080 gives 2.222 and
     * stays NOT_DEFINED.
     */
    private ScreenAspect getScreenAspect() {
        ScreenAspect aspect = ScreenAspect.NOT_DEFINED;

        WindowManager wm =
                (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
        Rect screenRect = windowMetrics.getBounds();

        float aspectRatio = (float) Math.max(screenRect.height(), screenRect.width())
                / (float) Math.min(screenRect.height(), screenRect.width());
        if (Math.abs(aspectRatio - 21f / 9f) < 0.01f) {
            aspect = ScreenAspect.TWENTYONE_NINE;
        } else if (Math.abs(aspectRatio - 18f / 9f) < 0.01f) {
            aspect = ScreenAspect.EIGHTEEN_NINE;
        } else if (Math.abs(aspectRatio - 16f / 9f) < 0.01f) {
            aspect = ScreenAspect.SIXTEEN_NINE;
        }
        return aspect;
    }

    /**
     * The returned size comes from PlatformDependencyResolver for the requested preview size,
     * placed at the origin. HDR is passed as on only for video that is not slow motion with
     * VideoHdr HDR_ON.
     */
    private Rect calculateSurfaceSize(CameraSettingsHolder requestedSettings) {
        CapturingMode capturingMode = requestedSettings.getCapturingMode();
        boolean isHdrOn = false;

        if (capturingMode.isVideo()) {
            VideoSize videoSize = requestedSettings.getVideoSize();
            if (capturingMode.getLayoutMode() == CapturingMode.SLOW_MOTION) {
                requestedSettings.getSlowMotion().getVideoSize().getVideoRect();
            } else {
                videoSize.getVideoRect();
                isHdrOn = requestedSettings.getVideoHdr() == VideoHdr.HDR_ON;
            }
        } else {
            requestedSettings.getResolution().getPictureRect();
        }

        Size resultSize = PlatformDependencyResolver.getSurfaceSize(
                requestedSettings.getPreviewSize(), isHdrOn);
        return new Rect(0, 0, resultSize.getWidth(), resultSize.getHeight());
    }

    /**
     * False when smile capture is OFF. Otherwise the selected face's smile score must reach the
     * setting's integer value, and mFocusRectangles is used unchecked.
     */
    public boolean canShootSmileCapture() {
        CameraProSetting setting = CameraProSetting.getInstance();
        SmileCapture threshold =
                setting.get(CameraSettings.SHUTTER_TRIGGER).getSmileCapture();
        if (threshold == SmileCapture.OFF) {
            return false;
        }
        return mFocusRectangles.getSelectedFaceSmileScore() >= threshold.getIntValue();
    }

    /**
     * The histogram is found by id on each call rather than through the cached field, so this
     * works even before inflateOverlayIfNeeded has run.
     */
    private void setPreviewSizeToHistogram(int width, int height) {
        if (getView() == null) {
            return;
        }
        HistogramView histogramView = (HistogramView) getView().findViewById(R.id.histogram);
        if (histogramView == null) {
            return;
        }
        histogramView.setPreviewSize(width, height);
    }

    /**
     * The histogram and level meter show only when DISPLAY_MODE is SHOWN, the pattern is not
     * CAPTURING or BURST_CAPTURING, and mIsDisplayVisible is true. Listeners hear the decision
     * before the views change.
     */
    private void updateDisplayVisibility() {
        if (getView() == null) {
            return;
        }

        if ((CameraProSetting.getInstance().get(CameraSettings.DISPLAY_MODE)
                == DisplayMode.SHOWN)
                && mCurrentLayoutPattern != LayoutPattern.CAPTURING
                && mCurrentLayoutPattern != LayoutPattern.BURST_CAPTURING
                && mIsDisplayVisible) {
            if (mHistogramVisibilityChangedListener != null) {
                mHistogramVisibilityChangedListener.onHistogramVisibilityChanged(true);
            }
            if (mHistogramFrame != null) {
                mHistogramFrame.setVisibility(View.VISIBLE);
            }
            // The level listener is told only while the meter view exists, because that view is
            // passed as the SpiritLevelListener.
            if (mHorizontalLevelVisibilityChangedListener != null && mLevelMeterView != null) {
                mHorizontalLevelVisibilityChangedListener
                        .onHorizontalLevelMeterViewVisibilityChanged(true, mLevelMeterView);
            }
            if (mLevelMeterView != null) {
                mLevelMeterView.enable();
            }
        } else {
            if (mHistogramVisibilityChangedListener != null) {
                mHistogramVisibilityChangedListener.onHistogramVisibilityChanged(false);
            }
            if (mHistogramFrame != null) {
                mHistogramFrame.setVisibility(View.GONE);
            }
            if (mHorizontalLevelVisibilityChangedListener != null && mLevelMeterView != null) {
                mHorizontalLevelVisibilityChangedListener
                        .onHorizontalLevelMeterViewVisibilityChanged(false, mLevelMeterView);
            }
            if (mLevelMeterView != null) {
                mLevelMeterView.disable();
            }
        }
    }

    /**
     * Sends the FOCUS_AREA setting as it is at the time of the call.
     */
    public void onFocusAreaChanged() {
        if (mFocusRectangles != null) {
            mFocusRectangles.sendEvent(
                    FocusRectangles.Event.EVENT_ON_FOCUS_AREA_CHANGED,
                    CameraProSetting.getInstance().get(CameraSettings.FOCUS_AREA));
        }
    }

    /**
     * Sends the FOCUS_MODE setting as it is at the time of the call.
     */
    public void onFocusModeChanged() {
        if (mFocusRectangles != null) {
            mFocusRectangles.sendEvent(
                    FocusRectangles.Event.EVENT_ON_FOCUS_MODE_CHANGED,
                    CameraProSetting.getInstance().get(CameraSettings.FOCUS_MODE));
        }
    }

    public void setZooming(boolean isZooming) {
        if (mFocusRectangles != null) {
            mFocusRectangles.sendEvent(FocusRectangles.Event.EVENT_ON_ZOOM_STEP_CHANGED, isZooming);
        }
    }

    /**
     * Settings are forwarded as given, together with the flag saying whether the change came from
     * resuming.
     */
    public void onCameraSettingsChanged(
            CameraSettingsHolder settings, boolean settingChangedByResumed) {
        if (mFocusRectangles != null) {
            mFocusRectangles.onCameraSettingsChanged(settings, settingChangedByResumed);
        }
    }

    private boolean isInSelfTimerCountDown() {
        return false;
    }

    private boolean isZooming() {
        return false;
    }

    /**
     * Maps the preview view's surface lifecycle onto the fragment's SurfaceListener. Creation is
     * only logged, a size change reports the surface as prepared, and finalization reports
     * teardown. Each step also marks a PerfLog stage.
     */
    private class SurfaceLifeCycleCallback implements PreviewSurfaceView.LifeCycleCallback {

        @Override
        public void onSurfaceInitialized(PreviewSurfaceView view,
                int width, int height) {
            PerfLog.SURFACE_CREATED.transit();
            if (CamLog.DEBUG) {
                CamLog.d("onSurfaceInitialized() : E");
            }
            if (CamLog.VERBOSE) {
                CamLog.d("onSurfaceInitialized():[IN]"
                        + " width=" + width + ", height=" + height);
            }
            // Do nothing. Wait until onSurfaceSizeChanged() is called.
            if (CamLog.VERBOSE) {
                CamLog.d("onSurfaceInitialized():[OUT]");
            }
            if (CamLog.DEBUG) {
                CamLog.d("onSurfaceInitialized() : X");
            }
        }

        @Override
        public void onSurfaceSizeChanged(PreviewSurfaceView view,
                int width, int height) {
            // notifyOnSurfacePrepared runs on every size change, so the listener may receive the
            // prepared call more than once for one surface.
            PerfLog.SURFACE_CHANGED.transit();
            if (CamLog.DEBUG) {
                CamLog.d("onSurfaceSizeChanged() : E");
            }
            if (CamLog.VERBOSE) {
                CamLog.d("surfaceChanged():[IN]"
                        + " width=" + width + ", height=" + height);
            }
            notifyOnSurfacePrepared();
            if (CamLog.VERBOSE) {
                CamLog.d("surfaceChanged():[OUT]");
            }
            if (CamLog.DEBUG) {
                CamLog.d("onSurfaceSizeChanged() : X");
            }
        }

        @Override
        public void onSurfaceFinalized(PreviewSurfaceView view) {
            // Forwarded without a validity check, so the listener hears teardown whenever the
            // preview view reports it.
            PerfLog.SURFACE_DESTROYED.transit();
            if (CamLog.DEBUG) {
                CamLog.d("onSurfaceFinalized() : E");
            }
            notifyOnSurfaceFinalized();
            if (CamLog.DEBUG) {
                CamLog.d("onSurfaceFinalized() : X");
            }
        }
    }

    /**
     * Times object tracking after an auto-focused hit. Both messages are ignored once the focus
     * rectangles are gone, and MSG_TIMEOUT_LOST leads to stopObjectTracking.
     */
    private class ObjectTrackingHandler extends Handler {

        private static final int MSG_TIMEOUT_LOST = 1;
        private static final int MSG_TIMEOUT_INVISIBLE = 2;
        /**
         * After startTimeoutCount, the invisible message is due after 500 ms and the lost message
         * after 3000 ms, unless stopTimeoutCount removes them first.
         */
        private static final int TIMEOUT_LOST_MILLIS = 3000;
        private static final int TIMEOUT_INVISIBLE_MILLIS = 500;

        public void startTimeoutCount() {
            sendEmptyMessageDelayed(MSG_TIMEOUT_LOST, TIMEOUT_LOST_MILLIS);
            sendEmptyMessageDelayed(MSG_TIMEOUT_INVISIBLE, TIMEOUT_INVISIBLE_MILLIS);
        }

        public void stopTimeoutCount() {
            removeMessages(MSG_TIMEOUT_LOST);
            removeMessages(MSG_TIMEOUT_INVISIBLE);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFocusRectangles == null) {
                return;
            }
            switch (msg.what) {
                case MSG_TIMEOUT_LOST:
                    stopObjectTracking();
                    break;
                case MSG_TIMEOUT_INVISIBLE:
                    break;
                default:
                    break;
            }
        }
    }

}
