package com.velnenor.photopro.view.focus;

import android.graphics.Point;

/**
 * User actions on the focus rectangles.
 */
public interface FocusActionListener {
    /**
     * A face frame was tapped; the point is in screen coordinates.
     */
    void onFaceSelected(Point point);

    void onLongPressed();

    void onTouched();

    void onReleased();

    void onCanceled();

    /**
     * The touch focus was cleared on the screen; the camera should drop it too.
     */
    void onTouchFocusCleared();
}
