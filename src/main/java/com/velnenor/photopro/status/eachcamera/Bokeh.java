/*
 * Holds a per-camera on/off bokeh setting under the key "bokeh", defaulting to OFF and requiring
 * provider version 13.
 */
package com.velnenor.photopro.status.eachcamera;

import com.velnenor.photopro.status.EachCameraStatusValue;
import com.velnenor.photopro.status.EnumValue;

public class Bokeh extends EnumValue<Bokeh.Value> implements EachCameraStatusValue {
    public static final String KEY = "bokeh";
    public static final Value DEFAULT_VALUE = Value.OFF;
    private static int REQUIRED_PROVIDER_VERSION = 13;

    public Bokeh(Value value) {
        super(value);
    }

    @Override
    public int minRequiredVersion() {
        // Reports the minimum provider version this setting needs, which is 13.
        return REQUIRED_PROVIDER_VERSION;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    public enum Value {
        ON("on"),
        OFF("off");

        private final String mStringExpression;
        Value(String stringExpression) {
            mStringExpression = stringExpression;
        }

        /**
         * Returns the lowercase text "on" or "off" instead of the constant name ON or OFF.
         */
        public String toString() {
            return mStringExpression;
        }
    }
}
