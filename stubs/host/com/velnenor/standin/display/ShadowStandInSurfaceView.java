/*
 * Stand-in for the display compositor (host side, tests and the start command only). Under
 * Robolectric a SurfaceView gets no surface; this gives it one, backed by a SurfaceTexture, while
 * the view is attached, shown and laid out, as the compositor does: surfaceCreated and
 * surfaceChanged (the fixed size, or the view size) on the draw pass after that, surfaceChanged
 * when the fixed size changes, surfaceDestroyed when the view is hidden or detached.
 */
package com.velnenor.standin.display;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import com.velnenor.standin.HeldSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shadow that gives a Robolectric SurfaceView a SurfaceTexture-backed surface while the view is
 * attached, shown and non-empty, checked on each pre-draw pass, on a visibility change and on
 * detach; surfaceChanged fires only when the size differs, and a fixed size overrides the view
 * size.
 */
@Implements(SurfaceView.class)
public class ShadowStandInSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView mView;
    private final Holder mHolder = new Holder();
    private final ViewTreeObserver.OnPreDrawListener mDrawListener = () -> {
        update();
        return true;
    };
    private boolean mAttached;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        mAttached = true;
        mView.getViewTreeObserver().addOnPreDrawListener(mDrawListener);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        mView.getViewTreeObserver().removeOnPreDrawListener(mDrawListener);
        mAttached = false;
        update();
        reflector(SurfaceViewReflector.class, mView).onDetachedFromWindow();
    }

    @Implementation
    protected void setVisibility(int visibility) {
        reflector(SurfaceViewReflector.class, mView).setVisibility(visibility);
        update();
    }

    private void update() {
        if (!mAttached || !mView.isShown()) {
            mHolder.destroy();
        } else if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            mHolder.create(mHolder.mFixedWidth > 0 ? mHolder.mFixedWidth : mView.getWidth(),
                    mHolder.mFixedHeight > 0 ? mHolder.mFixedHeight : mView.getHeight());
        }
    }

    private class Holder implements SurfaceHolder {
        private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
        private final Rect mFrame = new Rect();
        private SurfaceTexture mTexture;
        private Surface mSurface = new Surface();
        private int mFormat = PixelFormat.RGB_565;
        private int mFixedWidth;
        private int mFixedHeight;

        Holder() {
            mSurface.release();
        }

        void create(int width, int height) {
            boolean created = mTexture == null;
            if (created) {
                mTexture = new SurfaceTexture(0);
                mSurface = new HeldSurface(mTexture);
                for (Callback callback : mCallbacks) {
                    callback.surfaceCreated(this);
                }
            } else if (mFrame.width() == width && mFrame.height() == height) {
                return;
            }
            mTexture.setDefaultBufferSize(width, height);
            mFrame.set(0, 0, width, height);
            for (Callback callback : mCallbacks) {
                callback.surfaceChanged(this, mFormat, width, height);
            }
        }

        void destroy() {
            if (mTexture == null) {
                return;
            }
            for (Callback callback : mCallbacks) {
                callback.surfaceDestroyed(this);
            }
            mSurface.release();
            mTexture.release();
            mTexture = null;
            mFrame.setEmpty();
        }

        @Override
        public void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        /**
         * Always false, even inside surfaceCreated callbacks, where the platform holder reports
         * true.
         */
        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            mFixedWidth = width;
            mFixedHeight = height;
            mView.requestLayout();
        }

        @Override
        public void setSizeFromLayout() {
            setFixedSize(0, 0);
        }

        /**
         * Only stored for the next surfaceChanged; the platform holder updates the surface at
         * once.
         */
        @Override
        public void setFormat(int format) {
            mFormat = format;
        }

        /**
         * Ignored, where the platform holder sets the view's keep-screen-on flag.
         */
        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        /**
         * Always null and unlockCanvasAndPost posts nothing, whereas the platform holder gives a
         * Canvas while its surface is valid.
         */
        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(mFrame);
        }

        @Override
        public Surface getSurface() {
            return mSurface;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();

        @Direct
        void setVisibility(int visibility);
    }
}
