package com.velnenor.photopro.util;

import android.graphics.Rect;

public class CoordinateUtil {

    /**
     * Returns a width x height rectangle centred on (x, y), moved as little as needed to lie
     * inside bound and then inside preview.
     */
    public static Rect convertPositionToAligned(int x, int y, Rect bound, Rect preview,
            int width, int height) {
        Rect rect = new Rect(x - width / 2, y - height / 2, x - width / 2 + width,
                y - height / 2 + height);
        moveInside(rect, bound);
        moveInside(rect, preview);
        return rect;
    }

    private static void moveInside(Rect rect, Rect area) {
        if (rect.right > area.right) {
            rect.offset(area.right - rect.right, 0);
        }
        if (rect.left < area.left) {
            rect.offset(area.left - rect.left, 0);
        }
        if (rect.bottom > area.bottom) {
            rect.offset(0, area.bottom - rect.bottom);
        }
        if (rect.top < area.top) {
            rect.offset(0, area.top - rect.top);
        }
    }
}
