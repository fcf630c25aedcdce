/*
 * Display sizing helpers: an aspect-ratio comparison with a fixed tolerance, a cached ratio of the
 * display's real pixel size to its largest supported physical mode, and the current window size
 * less navigation bar and display cutout insets.
 */
package com.velnenor.photopro.util;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

/**
 * Utility for dealing with a display.
 */
public class ViewUtility {

    /**
     * Example: 1.7778 and 1.7771 differ by 0.0007 and count as similar.
     */
    private static final float ASPECT_TOLERANCE = 0.001f;

    /**
     * Computed on the first call and returned as the same object afterwards; later display changes
     * do not refresh it.
     */
    private static PointF sDisplayScalePhysicalToReal = null;

    /**
     * Check if 2 aspect ratio is similar.<br>
     *
     * @param a aspectRatio1
     * @param b aspectRatio2
     * @return 'true'if the two aspectRatio is similar
     */
    public static boolean isSimilarAspect(float a, float b) {
        return Math.abs(a - b) <= ASPECT_TOLERANCE;
    }

    /**
     * Return conversion coefficient between physical size and real size in display.
     *
     * @param context is Context
     * @return scale(x,y)
     */
    public static synchronized PointF getDisplayScalePhysicalToReal(Context context) {
        Point matrixSize = new Point();
        Point displaySize = new Point();
        if (sDisplayScalePhysicalToReal == null) {
            sDisplayScalePhysicalToReal = new PointF();
            Display display = context.getDisplay();
            Display.Mode maxMode;
            Display.Mode[] modes = display.getSupportedModes();
            maxMode = display.getMode();
            for (Display.Mode tmpMode : modes) {
                // Starting from the current mode, a mode replaces the maximum only if it is larger
                // in both width and height.
                if (maxMode.getPhysicalHeight() < tmpMode.getPhysicalHeight() && maxMode.getPhysicalWidth() < tmpMode.getPhysicalWidth()) {
                    maxMode = tmpMode;
                }
            }
            matrixSize.set(maxMode.getPhysicalWidth(), maxMode.getPhysicalHeight());
            display.getRealSize(displaySize);
            // Example: real size 1080x2400 with a largest mode of 1440x3200 gives 0.75 on both
            // axes.
            sDisplayScalePhysicalToReal.x = displaySize.x / (float) matrixSize.x;
            sDisplayScalePhysicalToReal.y = displaySize.y / (float) matrixSize.y;
        }
        return sDisplayScalePhysicalToReal;
    }

    public static Rect getDisplayRectSize(Context context) {
        WindowMetrics windowMetrics =
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getCurrentWindowMetrics();

        // Insets are taken ignoring visibility, so hidden navigation bars still reduce the size.
        Insets insets = windowMetrics.getWindowInsets()
                .getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars()
                                | WindowInsets.Type.displayCutout());

        int insetsWidth = insets.right + insets.left;
        int insetsHeight = insets.top + insets.bottom;
        Rect bounds = windowMetrics.getBounds();
        // Example: bounds 1080x2400 with top inset 100 and bottom 130 give a 1080x2170 rectangle
        // at the origin.
        return new Rect(0, 0, bounds.width() - insetsWidth,
                bounds.height() - insetsHeight);
    }
}
