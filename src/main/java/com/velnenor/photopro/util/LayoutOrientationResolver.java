/*
 * A single shared resolver reads the orientation from the application context's resources on each
 * call, so it follows configuration changes without keeping any state.
 */
package com.velnenor.photopro.util;

import android.content.res.Configuration;

import com.velnenor.photopro.PhotoProApplication;

/**
 * Tells how the UI is laid out, from the application's current configuration.
 */
public class LayoutOrientationResolver {

    public enum LayoutOrientationType {
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final LayoutOrientationResolver sInstance = new LayoutOrientationResolver();

    private LayoutOrientationResolver() {
    }

    public static LayoutOrientationResolver getInstance() {
        return sInstance;
    }

    /**
     * @return Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE.
     */
    public int getConfigurationOrientation() {
        return PhotoProApplication.getContext().getResources().getConfiguration().orientation;
    }

    public LayoutOrientationType getOrientation() {
        // Any value other than portrait, including ORIENTATION_UNDEFINED, counts as LANDSCAPE.
        return getConfigurationOrientation() == Configuration.ORIENTATION_PORTRAIT
                ? LayoutOrientationType.PORTRAIT : LayoutOrientationType.LANDSCAPE;
    }
}
