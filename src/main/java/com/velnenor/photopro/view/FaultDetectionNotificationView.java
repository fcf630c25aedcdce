/*
 * Shows a notification panel with a message, a photo preview and delete and close actions, and
 * sizes the preview area to the photo's aspect ratio. show binds the text, image and listeners,
 * then submits a LoadImageTask to a shared worker thread. The task queries the content URI for
 * height, width and orientation and posts them back to the UI thread through mLoadImageCallback.
 * The callback stores the values, lays out the preview area for the current device rotation, and
 * reveals the container only when every value was read. changeOrientation and onLayout redo the
 * layout as the device rotates or the message is measured, and hide cancels the pending load and
 * clears the bindings.
 */
package com.velnenor.photopro.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class FaultDetectionNotificationView extends FrameLayout {

    private static final String THREAD_NAME_FAULT_DETECTION = "FaultDetection";
    /**
     * One static single-thread executor serves every instance, so image queries run one at a time
     * in submission order.
     */
    private static final ExecutorService FAULT_DETECTION_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName(THREAD_NAME_FAULT_DETECTION);
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    });
    private FaultDetectionNotificationView mContainer;
    private LinearLayout mPreviewArea;
    private TextView mMessageView;
    private ImageView mImageView;
    private TextView mDeleteTextView;
    private TextView mCloseTextView;
    /**
     * Pixel sizes read from dimension resources in onFinishInflate; the base size is the side of
     * the preview area that stays fixed.
     */
    private int mContainerBaseSize = 0;
    private int mContainerLandscapeMinWidth = 0;
    private int mContentsMarginTotal = 0;
    private int mContentsPaddingTotal = 0;
    /**
     * All three image fields at -1 means the image info is not yet known; setImageInfo sets them
     * together.
     */
    private int mImageOrientation = -1;
    private int mImageHeight = -1;
    private int mImageWidth = -1;
    private int mDeviceOrientation = 0;
    /**
     * Message height recorded at the last size computation; onLayout compares it with the current
     * measurement to detect re-measured text.
     */
    private int mMonitoredMessageViewHeight = 0;
    private Future<?> mLoadImageTask;
    /**
     * Set once onLayout has corrected the sizes for the measured message height; cleared by show
     * and whenever the orientation changes.
     */
    private boolean mIsFixedPreviewArea = false;
    /**
     * True from show until hide or a failed load; the callback checks it to drop results that
     * arrive after hide.
     */
    private boolean mIsShown;
    private final LoadImageCallback mLoadImageCallback = new LoadImageCallback() {

        @Override
        public void onCompleted(int orientation, int height, int width) {
            if (!mIsShown) {
                return;
            }
            setImageInfo(orientation, height, width);
            setPreviewAreaLayout(mDeviceOrientation);
            // A failed query delivers -1 for each value, so the container keeps its visibility and
            // isShown turns false.
            if (mImageOrientation != -1 && mImageHeight != -1 && mImageWidth != -1) {
                mContainer.setVisibility(VISIBLE);
                if (mMessageView != null && mMessageView.getVisibility() == VISIBLE) {
                    // Moves accessibility focus to the message so it is announced when the panel
                    // appears.
                    mMessageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            } else {
                mIsShown = false;
            }
        }

    };

    public FaultDetectionNotificationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public static FaultDetectionNotificationView inflate(final Context context) {
        FaultDetectionNotificationView notificationView =
                (FaultDetectionNotificationView) inflate(context,
                        R.layout.fault_detection_notification, null);
        return notificationView;
    }

    @Override
    protected void onFinishInflate() { // NOPMD
        super.onFinishInflate();
        mContainer = (FaultDetectionNotificationView) findViewById(R.id.preview_container);
        mPreviewArea = (LinearLayout) findViewById(R.id.preview_area);
        mPreviewArea.setOnTouchListener(mOnTouchListener);
        mMessageView = (TextView) findViewById(R.id.fault_detection_message);
        mMessageView.setOnTouchListener(mOnTouchListener);
        mImageView = (ImageView) findViewById(R.id.fault_detection_image);
        mImageView.setOnTouchListener(mOnTouchListener);
        mDeleteTextView = (TextView) findViewById(R.id.fault_detection_delete);
        mCloseTextView = (TextView) findViewById(R.id.fault_detection_close);
        Resources res = getContext().getResources();
        mContainerBaseSize = res.getDimensionPixelSize(R.dimen.fault_photo_preview_container_base_size);
        mContainerLandscapeMinWidth =
                res.getDimensionPixelSize(R.dimen.fault_photo_preview_container_min_width_land);
        mContentsMarginTotal =
                res.getDimensionPixelSize(R.dimen.fault_photo_preview_title_margin_top)
                        + res.getDimensionPixelSize(R.dimen.fault_photo_preview_title_margin_bottom);
        mContentsPaddingTotal =
                res.getDimensionPixelSize(R.dimen.fault_photo_preview_container_padding_left)
                        + res.getDimensionPixelSize(R.dimen.fault_photo_preview_container_padding_right);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
            final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mPreviewArea.getVisibility() == VISIBLE) {
            // The first computation may use a message height that was still zero or stale, so one
            // recomputation runs when the measured height differs from the recorded one.
            if (!mIsFixedPreviewArea && mMonitoredMessageViewHeight !=
                    mMessageView.getMeasuredHeight()) {
                setPreviewAreaLayout(mDeviceOrientation);
                mIsFixedPreviewArea = true;
            }
        }
    }

    @SuppressWarnings("unused")
    public void changeOrientation(int orientation) {
        // While image info is pending, only the rotation is recorded and the callback lays out
        // with it later; clearing the fixed flag lets onLayout recompute once for the new
        // rotation.
        if (mImageOrientation == -1 && mImageHeight == -1 && mImageWidth == -1) {
            if (mIsFixedPreviewArea && mDeviceOrientation != orientation) {
                mIsFixedPreviewArea = false;
            }
            mDeviceOrientation = orientation;
        } else {
            setPreviewAreaLayout(orientation);
        }
    }

    private void setPreviewAreaLayout(int orientation) {
        // The rotation is applied even when the image info is still unknown, before the early
        // return below.
        mPreviewArea.setRotation(orientation);
        ViewGroup.LayoutParams layoutParams = mPreviewArea.getLayoutParams();
        // Vertical space taken by the message, the delete row and the title margins, from the last
        // measurement, so it is zero before the first measure.
        int titleHeight =
                mContentsMarginTotal + mMessageView.getMeasuredHeight()
                        + mDeleteTextView.getMeasuredHeight();
        if (mImageOrientation == -1 && mImageHeight == -1 && mImageWidth == -1) {
            return;
        }
        // Rotation -90 keeps the width at the base size and derives the height: with base 600,
        // padding 40, titleHeight 100 and a 4000x3000 image at orientation 0, the aspect is 0.75
        // and the height is (int)(560 * 0.75) + 100 = 520.
        if (orientation == -90) {
            float imageAspect;
            // Orientation 90 or 270 means the stored width and height are swapped relative to how
            // the photo is displayed, so the ratio is inverted.
            if (mImageOrientation == 90 || mImageOrientation == 270) {
                imageAspect = (float) mImageWidth / (float) mImageHeight;
            } else {
                imageAspect = (float) mImageHeight / (float) mImageWidth;
            }
            layoutParams.height =
                    (int) ((mContainerBaseSize - mContentsPaddingTotal) * imageAspect)
                            + titleHeight;
            layoutParams.width = mContainerBaseSize;
        } else {
            // Other rotations keep the height at the base size: with the same numbers the aspect
            // is 1.333 and the width is (int)(500 * 1.333) + 40 = 706.
            float imageAspect;
            if (mImageOrientation == 90 || mImageOrientation == 270) {
                imageAspect = (float) mImageHeight / (float) mImageWidth;
            } else {
                imageAspect = (float) mImageWidth / (float) mImageHeight;
            }
            layoutParams.width =
                    (int) ((mContainerBaseSize - titleHeight) * imageAspect)
                            + mContentsPaddingTotal;
            // Very narrow photos would shrink the panel below a usable width, so the width is
            // clamped to the landscape minimum.
            if (layoutParams.width < mContainerLandscapeMinWidth) {
                layoutParams.width = mContainerLandscapeMinWidth;
            }
            layoutParams.height = mContainerBaseSize;
        }
        mPreviewArea.setLayoutParams(layoutParams);
        mImageView.requestLayout();
        mPreviewArea.requestLayout();
        // A new rotation invalidates the onLayout correction so it can run once more for that
        // rotation.
        if (mIsFixedPreviewArea && mDeviceOrientation != orientation) {
            mIsFixedPreviewArea = false;
        }
        mMonitoredMessageViewHeight = mMessageView.getMeasuredHeight();
        mDeviceOrientation = orientation;
    }

    private void setImageInfo(int orientation, int height, int width) {
        mImageOrientation = orientation;
        mImageHeight = height;
        mImageWidth = width;
    }

    @SuppressWarnings("unused")
    public void show(int message, Uri uri, OnClickListener deleteClickListener,
            OnClickListener closeClickListener, int deviceOrientation,
            OnClickListener containerClickListener) {
        // Passing -1 leaves the previous message text and content description in place.
        if (message != -1) {
            mMessageView.setText(message);
            mImageView.setContentDescription(getResources().getString(message));
        }
        mImageView.setImageURI(uri);
        mDeleteTextView.setOnClickListener(deleteClickListener);
        mCloseTextView.setOnClickListener(closeClickListener);
        mContainer.setOnClickListener(containerClickListener);
        // Clears the previous image's info so the callback and changeOrientation treat this image
        // as pending.
        setImageInfo(-1, -1, -1);
        mDeviceOrientation = deviceOrientation;
        // The future is kept so hide can cancel the load.
        mLoadImageTask = FAULT_DETECTION_EXECUTOR.submit(
                new LoadImageTask(getContext(), uri, mLoadImageCallback));
        mIsFixedPreviewArea = false;
        // The callback is posted to the UI thread handler, so when show runs on that thread this
        // flag is set before the callback can check it.
        mIsShown = true;
    }

    @SuppressWarnings("unused")
    public void hide() {
        // cancel(true) interrupts the worker if the query is still running, and run then skips
        // posting the result.
        mLoadImageTask.cancel(true);
        mMessageView.setText("");
        mImageView.setImageURI(null);
        mDeleteTextView.setOnClickListener(null);
        mCloseTextView.setOnClickListener(null);
        mContainer.setVisibility(GONE);
        mIsShown = false;
    }

    @Override
    public boolean isShown() {
        return mIsShown;
    }

    private interface LoadImageCallback {
        void onCompleted(int orientation, int height, int width);
    }

    private static class LoadImageTask implements Runnable {

        private Context mContext;
        private Uri mUri;
        private int mOrientation = -1;
        private int mWidth = -1;
        private int mHeight = -1;
        private LoadImageCallback mCallback;

        public LoadImageTask(Context context, Uri uri, LoadImageCallback callback) {
            mContext = context;
            mUri = uri;
            mCallback = callback;
        }

        @Override
        public void run() {
            // Only these three columns are read from the URI's row.
            String[] projection = {"height", "width", "orientation"};
            try (Cursor cursor = mContext.getContentResolver().query(
                    mUri, projection, null, null, null)) {
                int orientationIndex = cursor.getColumnIndex("orientation");
                int widthIndex = cursor.getColumnIndex("width");
                int heightIndex = cursor.getColumnIndex("height");
                cursor.moveToFirst();
                mOrientation = cursor.getInt(orientationIndex);
                mWidth = cursor.getInt(widthIndex);
                mHeight = cursor.getInt(heightIndex);
            } catch (RuntimeException e) {
                mOrientation = -1;
                mWidth = -1;
                mHeight = -1;
            }
            // A load cancelled through hide has its interrupt flag set and posts nothing.
            if (!Thread.currentThread().isInterrupted()) {
                PhotoProApplication.getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onCompleted(mOrientation, mHeight, mWidth);
                        }
                    }
                });
            }
        }

    }

    /**
     * Attached to the preview area, message and image; returning true consumes their touches so
     * those views and their enclosing views do not handle them as clicks.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }

    };

}
