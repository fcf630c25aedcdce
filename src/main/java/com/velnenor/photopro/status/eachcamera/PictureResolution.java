/*
 * Holds one camera's picture size under the key "picture_resolution" as a ResolutionValue built
 * from a Rect; the default is an empty Rect, which prints as "0x0", and minRequiredVersion reports
 * 1.
 */
package com.velnenor.photopro.status.eachcamera;

import android.graphics.Rect;

import com.velnenor.photopro.status.EachCameraStatusValue;
import com.velnenor.photopro.status.ResolutionValue;

public class PictureResolution extends ResolutionValue implements EachCameraStatusValue {
    public static final String KEY = "picture_resolution";
    public static final Rect DEFAULT_VALUE = new Rect();
    private static final int REQUIRED_PROVIDER_VERSION = 1;

    public PictureResolution(Rect value) {
        super(value);
    }

    @Override
    public int minRequiredVersion() {
        return REQUIRED_PROVIDER_VERSION;
    }

    @Override
    public String getKey() {
        return KEY;
    }
}
