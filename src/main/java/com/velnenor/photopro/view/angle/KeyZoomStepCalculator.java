package com.velnenor.photopro.view.angle;

/**
 * Moves the zoom step while a zoom key is held, at a constant speed in zoom ratio: the ratio
 * doubles (or halves) every {@link #DOUBLING_MILLIS} ms. objects[0] is the current uptime in ms.
 */
public class KeyZoomStepCalculator implements VariableIndex.Calculator {
    private static final float DOUBLING_MILLIS = 1000f;

    private final boolean mZoomIn;
    private long mStartTime = -1;
    private int mStartIndex;

    public KeyZoomStepCalculator(boolean zoomIn) {
        mZoomIn = zoomIn;
    }

    @Override
    public VariableIndex calculate(VariableIndex index, Object... objects) {
        long now = (long) objects[0];
        if (mStartTime < 0) {
            mStartTime = now;
            mStartIndex = index.mIndex;
        }
        // Steps per doubling of the ratio: transfer * log10(2) / coefficient.
        double stepsPerDoubling = index.mTransferConstant * Math.log10(2) / index.mCoefficient;
        int delta = (int) Math.round((now - mStartTime) / DOUBLING_MILLIS * stepsPerDoubling);
        int next = mZoomIn ? mStartIndex + delta : mStartIndex - delta;
        index.mIndex = Math.max(index.mMinIndex, Math.min(index.mMaxIndex, next));
        return index;
    }
}
