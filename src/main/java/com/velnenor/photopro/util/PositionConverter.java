package com.velnenor.photopro.util;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Maps sensor (active array) coordinates onto the finder on screen. The finder and preview are
 * portrait, the sensor is landscape: the sensor image is turned 90 degrees clockwise. Only the
 * part of the crop region with the preview's aspect ratio is shown.
 */
public class PositionConverter {
    private static final PositionConverter sInstance = new PositionConverter();

    private final Rect mFinder = new Rect();
    private final Rect mActiveArray = new Rect();
    private Rect mCropRegion;
    private int mPreviewWidth;
    private int mPreviewHeight;

    private PositionConverter() {
    }

    public static PositionConverter getInstance() {
        return sInstance;
    }

    public synchronized void init(Rect finder, Rect preview, Rect activeArraySize) {
        mFinder.set(finder);
        mActiveArray.set(activeArraySize);
        mCropRegion = null;
        setPreviewSize(preview.width(), preview.height());
    }

    public synchronized void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public synchronized void setCropRegion(Rect cropRegion) {
        mCropRegion = cropRegion == null ? null : new Rect(cropRegion);
    }

    public synchronized Rect convertFromActiveArrayToView(Rect rect) {
        RectF visible = getVisibleRegion();
        float left = (rect.left - visible.left) / visible.width();
        float right = (rect.right - visible.left) / visible.width();
        float top = (rect.top - visible.top) / visible.height();
        float bottom = (rect.bottom - visible.top) / visible.height();
        return new Rect(
                mFinder.left + Math.round((1 - bottom) * mFinder.width()),
                mFinder.top + Math.round(left * mFinder.height()),
                mFinder.left + Math.round((1 - top) * mFinder.width()),
                mFinder.top + Math.round(right * mFinder.height()));
    }

    /**
     * The other way: a rect of the finder on screen in sensor coordinates.
     */
    public synchronized Rect convertFromViewToActiveArray(Rect rect) {
        RectF visible = getVisibleRegion();
        float left = (float) (rect.top - mFinder.top) / mFinder.height();
        float right = (float) (rect.bottom - mFinder.top) / mFinder.height();
        float top = 1 - (float) (rect.right - mFinder.left) / mFinder.width();
        float bottom = 1 - (float) (rect.left - mFinder.left) / mFinder.width();
        return new Rect(Math.round(visible.left + left * visible.width()),
                Math.round(visible.top + top * visible.height()),
                Math.round(visible.left + right * visible.width()),
                Math.round(visible.top + bottom * visible.height()));
    }

    private RectF getVisibleRegion() {
        RectF visible = new RectF(mCropRegion != null ? mCropRegion : mActiveArray);
        if (mPreviewWidth > 0 && mPreviewHeight > 0) {
            // The sensor-side aspect of the portrait preview is its height over its width.
            float aspect = (float) mPreviewHeight / mPreviewWidth;
            if (visible.width() / visible.height() > aspect) {
                visible.inset((visible.width() - visible.height() * aspect) / 2, 0);
            } else {
                visible.inset(0, (visible.height() - visible.width() / aspect) / 2);
            }
        }
        return visible;
    }
}
