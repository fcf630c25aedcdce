/*
 * Holds one camera's HDR state under the key "hdr", defaulting to OFF and reporting 1 from
 * minRequiredVersion; fromCameraParameter turns a VideoHdr camera setting into one of its two
 * values.
 */
package com.velnenor.photopro.status.eachcamera;

import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.status.EachCameraStatusValue;
import com.velnenor.photopro.status.EnumValue;

public class Hdr extends EnumValue<Hdr.Value> implements EachCameraStatusValue {
    public static final String KEY = "hdr";
    public static final Value DEFAULT_VALUE = Value.OFF;
    private static final int REQUIRED_PROVIDER_VERSION = 1;

    public Hdr(Value value) {
        super(value);
    }

    /**
     * Only VideoHdr.HDR_ON maps to ON; every other setting, and null too since this is an identity
     * comparison, maps to OFF. It returns a bare Value, which the caller wraps itself.
     */
    public static Value fromCameraParameter(VideoHdr videoHdr) {
        return videoHdr == VideoHdr.HDR_ON ? Value.ON : Value.OFF;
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
     * toString gives "on" or "off" rather than the constant names.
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
