package com.velnenor.photopro.view;

import com.velnenor.photopro.R;
import com.velnenor.photopro.viewfinder.InflateItem;

/**
 * Layouts of the camera screen that are inflated in the background before they are needed.
 */
public class LayoutAsyncInflateItems {
    /**
     * The most faces drawn at once.
     */
    private static final int MAX_FACE_RECTANGLES = 10;

    public enum CameraInflateItem implements InflateItem {
        RECTANGLE_FACE(R.layout.focus_rectangle_face, MAX_FACE_RECTANGLES),
        RECTANGLE_FAST_OBJECT_TRACKING(R.layout.focus_rectangle_object_tracking, 1),
        RECTANGLE_FAST_TOUCH(R.layout.focus_rectangle_touch, 1);

        private final int mLayoutId;
        private final int mCount;

        CameraInflateItem(int layoutId, int count) {
            mLayoutId = layoutId;
            mCount = count;
        }

        @Override
        public int getLayoutId() {
            return mLayoutId;
        }

        @Override
        public int getCount() {
            return mCount;
        }
    }
}
