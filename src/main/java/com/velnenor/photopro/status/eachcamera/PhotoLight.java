/*
 * Holds whether the photo light is on or off for one camera, under the key "photo_light", with OFF
 * as the default and 1 reported from minRequiredVersion.
 */
package com.velnenor.photopro.status.eachcamera;

import com.velnenor.photopro.status.EachCameraStatusValue;
import com.velnenor.photopro.status.EnumValue;

public class PhotoLight extends EnumValue<PhotoLight.Value> implements EachCameraStatusValue {
    public static final String KEY = "photo_light";
    public static final Value DEFAULT_VALUE = Value.OFF;
    private static final int REQUIRED_PROVIDER_VERSION = 1;

    public PhotoLight(Value value) {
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

    /**
     * toString gives the lowercase "on" or "off" rather than the constant names.
     */
    public enum Value {
        ON("on"),
        OFF("off");

        private final String mStringExpression;

        Value(String stringExpression) {
            mStringExpression = stringExpression;
        }

        public String toString() {
            return mStringExpression;
        }
    }
}
