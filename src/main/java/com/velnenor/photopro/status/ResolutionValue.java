package com.velnenor.photopro.status;

import android.graphics.Rect;

/**
 * A status value that is a size, published as "<width>x<height>".
 */
public abstract class ResolutionValue {
    private final int mWidth;
    private final int mHeight;

    protected ResolutionValue(Rect value) {
        mWidth = value.width();
        mHeight = value.height();
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
