package com.velnenor.photopro.view.angle;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * It calculates the steps of pinch zoom position.
 */
public class PinchZoomStepCalculator implements VariableIndex.Calculator {

    /**
     * This value is multiplied by the length of the short side (pixel) of Display to adjust
     * zoom interval.
     */
    private static final float PINCH_ZOOM_COEFFICIENT = 0.7f;

    @Override
    public VariableIndex calculate(VariableIndex index, Object ... objects) {
        // objects[0] must be a Float pinch span change in pixels; a negative value zooms out.
        float pinchSpan = (float) objects[0];
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;
        // Using the short side gives the same zoom speed in either orientation. A short side of
        // 1080 px gives 756 px per full range, so with mMaxIndex 100 a span of 378 adds 50.
        int px = Math.min(heightPixels, widthPixels);
        float tempIndex = index.mIndex
                + pinchSpan * (float) index.mMaxIndex / (px * PINCH_ZOOM_COEFFICIENT);
        if (tempIndex < index.mMinIndex) {
            tempIndex = index.mMinIndex;
        } else if (tempIndex > index.mMaxIndex) {
            tempIndex = index.mMaxIndex;
        }
        // Clamped first and then rounded, so the result always stays within mMinIndex..mMaxIndex.
        index.mIndex = Math.round(tempIndex);
        return index;
    }
}
