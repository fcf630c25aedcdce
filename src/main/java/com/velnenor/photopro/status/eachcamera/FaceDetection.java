/*
 * Holds whether face detection is on or off for one camera, under the key "face_detection", with
 * OFF as the default and 1 reported from minRequiredVersion.
 */
package com.velnenor.photopro.status.eachcamera;

import com.velnenor.photopro.status.EachCameraStatusValue;
import com.velnenor.photopro.status.EnumValue;

public class FaceDetection extends EnumValue<FaceDetection.Value> implements EachCameraStatusValue {
    public static final String KEY = "face_detection";
    public static final Value DEFAULT_VALUE = Value.OFF;
    private static final int REQUIRED_PROVIDER_VERSION = 1;

    public FaceDetection(Value value) {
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
     * toString gives the lowercase "on" or "off" rather than the constant names ON and OFF.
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
