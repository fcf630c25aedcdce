/*
 * Draws and moves the focus marks over the camera preview inside one RelativeLayout container. The
 * constructor adds the frame views to the container, hidden. sendEvent then updates the stored
 * focus state from each camera event and ends, like the settings and reset calls, by recomputing
 * the single AF frame in updateSingleFrame. Camera rectangles pass through PositionConverter to
 * screen coordinates and through toLocal to the container's coordinates before a view is placed.
 * Taps on face frames go out through the FocusActionListener.
 */
package com.velnenor.photopro.view.focus;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velnenor.photopro.CameraStatusNotifier.DetectedFace;
import com.velnenor.photopro.CameraStatusNotifier.ExtFace;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.FocusFrameColor;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.util.CoordinateUtil;
import com.velnenor.photopro.util.PositionConverter;
import com.velnenor.photopro.view.focus.SingleFocusFrameView.FocusColor;
import com.velnenor.photopro.view.focus.SingleFocusFrameView.FocusState;
import com.velnenor.photopro.view.widget.PreviewSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The focus marks over the preview: the AF frame (centre or touched position) with its focus
 * state, the multi-area AF frames, the face frames with the eye of the selected face, the tracked
 * object frame and the touch-focus cancel mark. It is driven by {@link #sendEvent}. Positions from the camera are in sensor (active
 * array) or screen coordinates and are drawn relative to the preview surface.
 * Without a rectangle container (nothing was pre-inflated) it draws nothing.
 */
public class FocusRectangles {

    /**
     * sendEvent reads args by position, as listed on each constant; other types, or too few
     * arguments, throw at the cast or the array access.
     */
    public enum Event {
        /** no argument */
        EVENT_OBJECT_TRACKING_STARTED,
        /** Rect on screen (empty when lost), boolean auto-focused */
        EVENT_ON_OBJECT_TRACKED,
        /** DetectedFace, boolean auto-focused */
        EVENT_ON_FACE_DETECTED,
        /** boolean auto-focused */
        EVENT_ON_FACE_LOST,
        /** int[] preview location on screen, Point touched on screen */
        EVENT_SET_FOCUS_POSITION,
        /** boolean multi-area AF, Rect[] areas in sensor coordinates */
        EVENT_ON_AUTO_FOCUS_AREA_CHANGED,
        /** no argument */
        EVENT_AUTO_FOCUS_STARTED,
        /** no argument */
        EVENT_CLEAR_FOCUS,
        /** boolean success */
        EVENT_ON_AUTO_FOCUS_DONE,
        /** no argument */
        EVENT_ON_AUTO_FOCUS_CANCELED,
        /** FocusArea */
        EVENT_ON_FOCUS_AREA_CHANGED,
        /** FocusMode */
        EVENT_ON_FOCUS_MODE_CHANGED,
        /** boolean zooming */
        EVENT_ON_ZOOM_STEP_CHANGED
    }

    /**
     * Used as a parameter type only.
     */
    public enum FocusSetType {
    }

    private final Context mContext;
    private final FocusActionListener mFocusActionListener;
    private final RelativeLayout mContainer;
    /**
     * Each view must be a TaggedRectangle, because clearFaceDetection and showFaces cast them. An
     * empty array is used when the list gives none, so the loops over it never see null.
     */
    private final View[] mFaceViews;
    private final TaggedRectangle mTrackedObjectView;
    /**
     * Created here rather than taken from the list; it marks the eye of the selected face with a
     * fixed small green frame.
     */
    private final TaggedRectangle mEyeView;
    private final RelativeLayout mTouchAfView;
    private final PreviewSurfaceView mPreviewSurfaceView;
    /**
     * Upper bound on the multi-area frames drawn; areas past it are dropped.
     */
    private final int mMaxNumFocusAreas;
    /**
     * Size in pixels of both the single AF frame and the touch-focus mark, read from dimension
     * resources.
     */
    private final int mFrameWidth;
    private final int mFrameHeight;
    /**
     * Stay null when no container was given; every use of them is behind a container check.
     */
    private SingleFocusFrameView mSingleFrame;
    private MultiFocusFrameView mMultiFrame;
    /**
     * Last size given to updateDevicePreviewSize; it is only compared to detect a change, while
     * drawing uses the container size.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mIsMultiAfSupported;
    private FocusArea mFocusArea;
    private FocusMode mFocusMode;
    private FocusColor mFocusColor;
    /**
     * Passed to the single frame as its zoom flag when it is coloured.
     */
    private boolean mInZoom;
    private FocusState mFocusState = FocusState.NORMAL;
    /**
     * The touch-focus frame relative to the preview, or null without touch focus.
     */
    private Rect mTouchFocusRect;
    private boolean mIsFaceTouchCaptureEnabled;
    private boolean mIsObjectTrackingRectSupported;
    /**
     * Set only by a tracking start when the rect is supported, and reset by clearAllFocus; while
     * true the single AF frame stays hidden.
     */
    private boolean mIsTracking;
    /**
     * Smile score at which a face frame turns green, or -1.
     */
    private int mSmileThreshold = -1;
    /**
     * Latest detection, read by showFaces and getSelectedFaceSmileScore; null once the face is
     * lost or cleared.
     */
    private DetectedFace mDetectedFace;

    /**
     * Every setting is stored before the container check, so the fields stay current even when
     * nothing can be drawn. pictureWidth and pictureHeight seed the preview size that
     * updateDevicePreviewSize compares against.
     */
    public FocusRectangles(Context context, FocusActionListener focusActionListener,
            int pictureWidth, int pictureHeight, FocusRectanglesViewList views,
            PreviewSurfaceView previewSurfaceView, View.OnTouchListener touchAfListener,
            int maxNumFocusAreas, boolean isMultiAfSupported, FocusArea focusArea,
            FocusMode focusMode, FocusFrameColor focusFrameColor) {
        mContext = context;
        mFocusActionListener = focusActionListener;
        mContainer = views.rectanglesContainer;
        mFaceViews = views.faceViewList == null ? new View[0] : views.faceViewList;
        mTrackedObjectView = views.trackedObjectView;
        mEyeView = new TaggedRectangle(context, null);
        mTouchAfView = views.touchAfView;
        mPreviewSurfaceView = previewSurfaceView;
        mPreviewWidth = pictureWidth;
        mPreviewHeight = pictureHeight;
        mMaxNumFocusAreas = maxNumFocusAreas;
        mIsMultiAfSupported = isMultiAfSupported;
        mFocusArea = focusArea;
        mFocusMode = focusMode;
        mFocusColor = toFocusColor(focusFrameColor);
        mFrameWidth = context.getResources().getDimensionPixelSize(R.dimen.focus_rect_single_width);
        mFrameHeight =
                context.getResources().getDimensionPixelSize(R.dimen.focus_rect_single_height);
        if (mContainer == null) {
            return;
        }
        mSingleFrame = new SingleFocusFrameView(context);
        mMultiFrame = new MultiFocusFrameView(context);
        // Added in this order so the single frame draws over the multi-area frames, and the face,
        // tracking, eye and touch views draw over both, since later children of a RelativeLayout
        // draw on top.
        addToContainer(mMultiFrame, true);
        addToContainer(mSingleFrame, true);
        // Both frames start empty; updateSingleFrame at the end shows the centre frame if the mode
        // and area call for it.
        mSingleFrame.clear();
        mMultiFrame.clear();
        for (View face : mFaceViews) {
            addToContainer(face, false);
            face.setOnTouchListener(mFaceTouchListener);
        }
        addToContainer(mTrackedObjectView, false);
        addToContainer(mEyeView, false);
        mEyeView.setFrame(R.drawable.photopro_af_small_box_green_icn);
        addToContainer(mTouchAfView, false);
        // Touches on the touch-focus mark go to the caller's listener, not to this class.
        mTouchAfView.setOnTouchListener(touchAfListener);
        updateSingleFrame();
    }

    private void addToContainer(View view, boolean fill) {
        // A view can have only one parent, and addView throws for a view still attached elsewhere,
        // so it is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The two frame views fill the container. The others are sized and placed later by layout
        // params from setRect or setTouchFocusPosition, and start hidden.
        int size = fill ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        mContainer.addView(view, new RelativeLayout.LayoutParams(size, size));
        if (!fill) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each event updates the stored state, and the single AF frame is then always recomputed, so
     * an event that only changes mFocusState still recolours the frame.
     */
    public void sendEvent(Event event, Object... args) {
        if (mContainer == null) {
            return;
        }
        switch (event) {
            case EVENT_OBJECT_TRACKING_STARTED:
                // Tracking starts only if the device draws a tracking rect; otherwise the later
                // object-tracked events are ignored.
                mIsTracking = mIsObjectTrackingRectSupported;
                break;
            case EVENT_ON_OBJECT_TRACKED:
                // An empty rect: the object is lost.
                if (mIsTracking && ((Rect) args[0]).isEmpty()) {
                    mTrackedObjectView.clear();
                } else if (mIsTracking) {
                    // args[1] true (auto-focused) picks the green frame and false the white one;
                    // the screen rect is shifted into the preview's coordinates.
                    mTrackedObjectView.setFrame((Boolean) args[1]
                            ? R.drawable.photopro_af_scriber_green_icn
                            : R.drawable.photopro_af_scriber_white_icn);
                    mTrackedObjectView.setRect(toLocal((Rect) args[0]));
                }
                break;
            case EVENT_ON_FACE_DETECTED:
                mDetectedFace = (DetectedFace) args[0];
                showFaces((Boolean) args[1]);
                break;
            case EVENT_ON_FACE_LOST:
                clearFaceDetection();
                break;
            case EVENT_SET_FOCUS_POSITION:
                setTouchFocusPosition((int[]) args[0], (Point) args[1]);
                break;
            case EVENT_ON_AUTO_FOCUS_AREA_CHANGED:
                showMultiAutoFocusAreas((Boolean) args[0], (Rect[]) args[1]);
                break;
            case EVENT_AUTO_FOCUS_STARTED:
                mFocusState = FocusState.FOCUSING;
                break;
            case EVENT_CLEAR_FOCUS:
                clearTouchFocus();
                mFocusState = FocusState.NORMAL;
                // Unlike clearAllFocus, this path also tells the listener so the camera drops its
                // touch focus.
                mFocusActionListener.onTouchFocusCleared();
                break;
            case EVENT_ON_AUTO_FOCUS_DONE:
                // true gives FOCUSED and false OUT_OF_FOCUS, which setFocusRectangleColor then
                // uses for the frame colour.
                mFocusState = (Boolean) args[0] ? FocusState.FOCUSED : FocusState.OUT_OF_FOCUS;
                break;
            case EVENT_ON_AUTO_FOCUS_CANCELED:
                mFocusState = FocusState.NORMAL;
                break;
            case EVENT_ON_FOCUS_AREA_CHANGED:
                mFocusArea = (FocusArea) args[0];
                // Area frames placed under the previous area setting no longer apply.
                mMultiFrame.clear();
                break;
            case EVENT_ON_FOCUS_MODE_CHANGED:
                mFocusMode = (FocusMode) args[0];
                // A new mode drops a focused or failed state left from the old one.
                mFocusState = FocusState.NORMAL;
                break;
            case EVENT_ON_ZOOM_STEP_CHANGED:
                mInZoom = (Boolean) args[0];
                break;
            default:
                break;
        }
        updateSingleFrame();
    }

    /**
     * Takes the focus settings of the holder; zoomed frames are drawn with broken lines.
     */
    public void onCameraSettingsChanged(CameraSettingsHolder settings, boolean isZoomed) {
        // The settings are kept even without a container, so they are current for any later call.
        mFocusArea = settings.getFocusArea();
        mFocusMode = settings.getFocusMode();
        mFocusColor = toFocusColor(settings.getFocusFrameColor());
        mInZoom = isZoomed;
        if (mContainer != null) {
            updateSingleFrame();
        }
    }

    /**
     * Marks placed for an earlier preview size no longer fit, so they are cleared on a change.
     */
    public void updateDevicePreviewSize(int width, int height) {
        // Nothing happens when the size is unchanged, so repeated calls with the same size keep
        // the marks.
        if (width != mPreviewWidth || height != mPreviewHeight) {
            mPreviewWidth = width;
            mPreviewHeight = height;
            clearAllFocus();
        }
    }

    /**
     * Places the marks again after the container was resized.
     */
    public void updateRectanglesCoordinates() {
        if (mContainer != null) {
            updateSingleFrame();
        }
    }

    public void setMultiAutoFocusAreaSupported(boolean isSupported) {
        mIsMultiAfSupported = isSupported;
    }

    public void enableFaceTouchCapture() {
        mIsFaceTouchCaptureEnabled = true;
    }

    public void disableFaceTouchCapture() {
        mIsFaceTouchCaptureEnabled = false;
    }

    public void setSmileCaptureThreshold(int thresholdResId) {
        // A positive id is read as a dimension in pixels and used as the smile score threshold.
        // Zero or a negative id gives -1, which showFaces treats as no smile colouring.
        mSmileThreshold = thresholdResId > 0
                ? mContext.getResources().getDimensionPixelSize(thresholdResId) : -1;
    }

    public void setObjectTrackingRectSupported(boolean isSupported) {
        mIsObjectTrackingRectSupported = isSupported;
    }

    public void setVisibility(int visibility) {
        if (mContainer != null) {
            mContainer.setVisibility(visibility);
        }
    }

    public boolean isTouchFocus() {
        return mTouchFocusRect != null;
    }

    public Rect getTouchFocusIconSize() {
        // Only the size is meaningful; the rect starts at the origin.
        return new Rect(0, 0, mFrameWidth, mFrameHeight);
    }

    /**
     * Back to the unfocused frame, without the multi-area frames.
     */
    public void reset() {
        // Touch focus, faces and tracking are left as they are.
        mFocusState = FocusState.NORMAL;
        if (mContainer != null) {
            mMultiFrame.clear();
            updateSingleFrame();
        }
    }

    /**
     * Removes every mark (touch focus, tracking, faces, areas) without telling the camera.
     */
    public void clearAllFocus() {
        // These two are reset even without a container, so later events start from a clean state.
        mIsTracking = false;
        mFocusState = FocusState.NORMAL;
        if (mContainer != null) {
            clearTouchFocus();
            mTrackedObjectView.clear();
            mMultiFrame.clear();
            clearFaceDetection();
            updateSingleFrame();
        }
    }

    public void clearFaceDetection() {
        mDetectedFace = null;
        // Each face view is cast to TaggedRectangle, so faceViewList must hold only those.
        for (View face : mFaceViews) {
            ((TaggedRectangle) face).clear();
        }
        mEyeView.clear();
    }

    public int getSelectedFaceSmileScore() {
        if (mDetectedFace == null) {
            return 0;
        }
        // An index outside the face list gives 0, the same as having no detection.
        int index = mDetectedFace.getSelectedFaceIndex();
        List<ExtFace> faces = mDetectedFace.getFaceList();
        return index >= 0 && index < faces.size() ? faces.get(index).getSmileScore() : 0;
    }

    private void setTouchFocusPosition(int[] previewLocationOnScreen, Point pointOnScreen) {
        // The container size is both the bounds the frame must stay in and the area it is aligned
        // in.
        Rect bound = new Rect(0, 0, getContainerWidth(), getContainerHeight());
        // The touch point is made relative to the preview by subtracting the preview's screen
        // position: a tap at (540, 900) with the preview at (0, 200) becomes (540, 700).
        // CoordinateUtil turns that point into a frame-sized rect inside those bounds.
        mTouchFocusRect = CoordinateUtil.convertPositionToAligned(
                pointOnScreen.x - previewLocationOnScreen[0],
                pointOnScreen.y - previewLocationOnScreen[1],
                bound, bound, mFrameWidth, mFrameHeight);
        // A new touch position starts unfocused until the next auto-focus result.
        mFocusState = FocusState.NORMAL;
        // The touch mark is placed by its margins inside the RelativeLayout container and gets the
        // single frame's size.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(mFrameWidth, mFrameHeight);
        params.leftMargin = mTouchFocusRect.left;
        params.topMargin = mTouchFocusRect.top;
        mTouchAfView.setLayoutParams(params);
        mTouchAfView.setVisibility(View.VISIBLE);
    }

    private void clearTouchFocus() {
        mTouchFocusRect = null;
        mTouchAfView.setVisibility(View.INVISIBLE);
    }

    private void showMultiAutoFocusAreas(boolean isMultiAf, Rect[] areas) {
        // Areas are drawn only when the event reports multi-area AF, the device supports it and
        // areas were given; otherwise the old frames are removed.
        if (!isMultiAf || !mIsMultiAfSupported || areas == null) {
            mMultiFrame.clear();
            return;
        }
        List<Rect> frames = new ArrayList<>();
        for (Rect area : areas) {
            // With a maximum of 0 the list stays empty; beyond the maximum, later areas in array
            // order are dropped.
            if (frames.size() >= mMaxNumFocusAreas) {
                break;
            }
            // Areas arrive in active-array coordinates: PositionConverter maps them to the screen
            // and toLocal maps them into the container.
            frames.add(toLocal(PositionConverter.getInstance().convertFromActiveArrayToView(area)));
        }
        mMultiFrame.setFocusFrames(frames);
    }

    /**
     * The selected face gets the AF frame (green once focused or smiling past the threshold) and,
     * where the camera found it, a mark on its eye; the others a grey frame. Faces beyond the
     * pre-inflated views are not drawn.
     */
    private void showFaces(boolean isFocused) {
        // Needs mDetectedFace to be set, which sendEvent does just before calling this.
        List<ExtFace> faces = mDetectedFace.getFaceList();
        for (int i = 0; i < mFaceViews.length; i++) {
            TaggedRectangle view = (TaggedRectangle) mFaceViews[i];
            // A view without a face, or a face without a rect, is hidden so frames from earlier
            // detections do not linger.
            if (i >= faces.size() || faces.get(i).getRect() == null) {
                view.clear();
                continue;
            }
            ExtFace face = faces.get(i);
            int frame = R.drawable.photopro_af_square_gray_icn;
            if (i == mDetectedFace.getSelectedFaceIndex()) {
                // With the threshold at -1 no face counts as smiling; otherwise a score equal to
                // the threshold is enough.
                boolean isSmiling = mSmileThreshold >= 0 && face.getSmileScore() >= mSmileThreshold;
                frame = isFocused || isSmiling ? R.drawable.photopro_af_scriber_green_icn
                        : R.drawable.photopro_af_scriber_white_icn;
            }
            view.setFrame(frame);
            view.setRect(toLocal(
                    PositionConverter.getInstance().convertFromActiveArrayToView(face.getRect())));
        }
        int selected = mDetectedFace.getSelectedFaceIndex();
        // The eye is drawn only for a selected face that also has a view; any other index clears
        // the eye mark.
        Point eye = selected >= 0 && selected < Math.min(faces.size(), mFaceViews.length)
                ? faces.get(selected).getEyePosition() : null;
        if (eye == null) {
            mEyeView.clear();
            return;
        }
        // A square a fifth of the face's width around the eye.
        int half = Math.max(1, faces.get(selected).getRect().width() / 10);
        // The square is built in active-array coordinates, like the eye position, and converted
        // only afterwards.
        mEyeView.setRect(toLocal(PositionConverter.getInstance().convertFromActiveArrayToView(
                new Rect(eye.x - half, eye.y - half, eye.x + half, eye.y + half))));
    }

    /**
     * The AF frame is at the touched position, or at the centre for the centre and fixed areas.
     * It is hidden while tracking, and in manual focus unless touched.
     */
    private void updateSingleFrame() {
        // A touch frame takes precedence; the centre frame is only the fallback when there is
        // none.
        Rect frame = mTouchFocusRect;
        if (frame == null && mFocusMode != null && mFocusMode.isAf()
                && (mFocusArea == FocusArea.CENTER || mFocusArea == FocusArea.FIXED)) {
            // A 1080 x 1440 container with a 200 x 200 frame gives centre (540, 720) and the rect
            // (440, 620, 640, 820). Right and bottom are the left and top plus the full size, so
            // an odd frame size keeps its exact width and height.
            int centerX = getContainerWidth() / 2;
            int centerY = getContainerHeight() / 2;
            frame = new Rect(centerX - mFrameWidth / 2, centerY - mFrameHeight / 2,
                    centerX - mFrameWidth / 2 + mFrameWidth, centerY - mFrameHeight / 2 + mFrameHeight);
        }
        if (frame == null || mIsTracking) {
            mSingleFrame.clear();
            return;
        }
        // The colour combines the zoom flag, the focus state set by sendEvent and the configured
        // frame colour.
        mSingleFrame.setFocusRectangleColor(mInZoom, mFocusState, mFocusColor);
        mSingleFrame.setFocusFrame(frame);
    }

    /**
     * The preview's screen position is read on each call, so a moved preview is followed. Example:
     * (100, 300, 200, 400) with the preview at (0, 200) becomes (100, 100, 200, 200); the rect
     * passed in is copied, not changed.
     */
    private Rect toLocal(Rect rectOnScreen) {
        int[] location = new int[2];
        mPreviewSurfaceView.getLocationOnScreen(location);
        Rect rect = new Rect(rectOnScreen);
        rect.offset(-location[0], -location[1]);
        return rect;
    }

    private int getContainerWidth() {
        ViewGroup.LayoutParams params = mContainer.getLayoutParams();
        // An explicit layout width wins over the measured width, which is 0 before the first
        // layout. MATCH_PARENT and WRAP_CONTENT are negative, so they fall through to the measured
        // width.
        return params != null && params.width > 0 ? params.width : mContainer.getWidth();
    }

    private int getContainerHeight() {
        ViewGroup.LayoutParams params = mContainer.getLayoutParams();
        return params != null && params.height > 0 ? params.height : mContainer.getHeight();
    }

    private static FocusColor toFocusColor(FocusFrameColor color) {
        // Only RED maps to the red frame; every other value, null included, gives the normal
        // colour.
        return color == FocusFrameColor.RED ? FocusColor.RED : FocusColor.NORMAL;
    }

    private final View.OnTouchListener mFaceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the down event unconsumed, so while face touch capture is
            // disabled the rest of the gesture is not delivered here.
            if (!mIsFaceTouchCaptureEnabled) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mFocusActionListener.onTouched();
                    break;
                case MotionEvent.ACTION_UP:
                    // Release is reported before the selection. Raw coordinates are screen
                    // coordinates, which is what onFaceSelected expects.
                    mFocusActionListener.onReleased();
                    mFocusActionListener.onFaceSelected(
                            new Point((int) event.getRawX(), (int) event.getRawY()));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mFocusActionListener.onCanceled();
                    break;
                default:
                    break;
            }
            // Consuming the down event is what makes the later up or cancel arrive at this
            // listener.
            return true;
        }
    };
}
