package com.velnenor.photopro.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Layout helpers that depend on the device's screen.
 */
public class LayoutDependencyResolver {

    /**
     * Long side over short side of the screen.
     */
    public enum ScreenAspect {
        NOT_DEFINED, SIXTEEN_NINE, EIGHTEEN_NINE, TWENTYONE_NINE
    }

    /**
     * Hides the status and navigation bars of the window holding the view; a swipe shows them
     * for a while.
     */
    public static void requestToRemoveSystemUi(View view) {
        WindowInsetsController controller = view.getWindowInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }

    /**
     * The viewfinder covers the window: its long side as the width, its short side as the
     * height.
     */
    public static Rect getViewFinderSize(Context context) {
        Rect window = getWindowBounds(context);
        return new Rect(0, 0, Math.max(window.width(), window.height()),
                Math.min(window.width(), window.height()));
    }

    /**
     * The largest rectangle of the given aspect (either height over width or its inverse) that
     * fits the window, laid the same way as the window and centred in it, in screen coordinates.
     */
    public static Rect getSurfaceViewRectOnDisplay(Context context, float aspect) {
        Rect window = getWindowBounds(context);
        float ratio = Math.max(aspect, 1f / aspect);
        int longSide = Math.max(window.width(), window.height());
        int shortSide = Math.min(window.width(), window.height());
        int surfaceLong = Math.min(longSide, Math.round(shortSide * ratio));
        int surfaceShort = Math.min(shortSide, Math.round(surfaceLong / ratio));
        int width = window.width() >= window.height() ? surfaceLong : surfaceShort;
        int height = window.width() >= window.height() ? surfaceShort : surfaceLong;
        int left = window.left + (window.width() - width) / 2;
        int top = window.top + (window.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    private static Rect getWindowBounds(Context context) {
        return context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
    }
}
