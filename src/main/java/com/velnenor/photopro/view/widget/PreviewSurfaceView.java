package com.velnenor.photopro.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * The camera preview surface. The view size (resize) and the buffer size (setFixedSurfaceSize)
 * are set apart; the life of the surface is reported to the {@link LifeCycleCallback}.
 */
public class PreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface LifeCycleCallback {
        void onSurfaceInitialized(PreviewSurfaceView view, int width, int height);

        void onSurfaceSizeChanged(PreviewSurfaceView view, int width, int height);

        void onSurfaceFinalized(PreviewSurfaceView view);
    }

    private LifeCycleCallback mLifeCycleCallback;
    private int mViewWidth;
    private int mViewHeight;
    /**
     * The buffer size last reported by the surface; null while it has none.
     */
    private Size mSurfaceSize;

    public PreviewSurfaceView(Context context) {
        super(context);
    }

    public void setLifeCycleCallback(LifeCycleCallback callback) {
        mLifeCycleCallback = callback;
    }

    /**
     * Starts listening to the surface. The view takes the window size until resize() is called.
     */
    public void initialize(Activity activity) {
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        mViewWidth = bounds.width();
        mViewHeight = bounds.height();
        getHolder().addCallback(this);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the view destroys its surface.
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * The view size, from the origin.
     */
    public Rect getRect() {
        return new Rect(0, 0, mViewWidth, mViewHeight);
    }

    public Size getSurfaceSize() {
        return mSurfaceSize;
    }

    public void resize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
    }

    public void setFixedSurfaceSize(int width, int height) {
        getHolder().setFixedSize(width, height);
    }

    public Surface asSurface() {
        return getHolder().getSurface();
    }

    public void release() {
        getHolder().removeCallback(this);
        mLifeCycleCallback = null;
        mSurfaceSize = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Rect frame = holder.getSurfaceFrame();
        if (mLifeCycleCallback != null) {
            mLifeCycleCallback.onSurfaceInitialized(this, frame.width(), frame.height());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceSize = new Size(width, height);
        if (mLifeCycleCallback != null) {
            mLifeCycleCallback.onSurfaceSizeChanged(this, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceSize = null;
        if (mLifeCycleCallback != null) {
            mLifeCycleCallback.onSurfaceFinalized(this);
        }
    }
}
