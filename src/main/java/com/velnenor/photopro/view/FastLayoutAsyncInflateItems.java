package com.velnenor.photopro.view;

import com.velnenor.photopro.view.LayoutAsyncInflateItems.CameraInflateItem;
import com.velnenor.photopro.viewfinder.InflateItem;

import java.util.Arrays;
import java.util.List;

/**
 * The pre-inflated layouts the finder needs as soon as the preview starts: the focus rectangles.
 */
public class FastLayoutAsyncInflateItems {
    public static List<InflateItem> getInflateItemsForFast() {
        return Arrays.<InflateItem>asList(CameraInflateItem.RECTANGLE_FACE,
                CameraInflateItem.RECTANGLE_FAST_OBJECT_TRACKING,
                CameraInflateItem.RECTANGLE_FAST_TOUCH);
    }
}
