/*
 * Holds one camera's maximum preview frame rate as a plain int under the key "preview_max_fps";
 * IntValue prints it in decimal, the default is 0 and minRequiredVersion reports 1.
 */
package com.velnenor.photopro.status.eachcamera;

import com.velnenor.photopro.status.EachCameraStatusValue;
import com.velnenor.photopro.status.IntValue;

public class PreviewMaxFps extends IntValue implements EachCameraStatusValue {
    public static final String KEY = "preview_max_fps";
    public static final int DEFAULT_VALUE = 0;
    private static final int REQUIRED_PROVIDER_VERSION = 1;

    public PreviewMaxFps(int value) {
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
