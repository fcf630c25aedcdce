/*
 * Holds one camera's device state as an enum value under the key "device_status", for the
 * per-camera status set; it starts at POWER_OFF and reports 1 from minRequiredVersion.
 */
package com.velnenor.photopro.status.eachcamera;

import com.velnenor.photopro.status.EachCameraStatusValue;
import com.velnenor.photopro.status.EnumValue;

public class DeviceStatus extends EnumValue<DeviceStatus.Value> implements EachCameraStatusValue {
    public static final String KEY = "device_status";
    public static final Value DEFAULT_VALUE = Value.POWER_OFF;
    private static final int REQUIRED_PROVIDER_VERSION = 1;

    public DeviceStatus(Value value) {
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
     * Each constant carries its own lowercase string, and toString returns that string instead of
     * the constant name, so PICTURE_TAKING_DURING_VIDEO_RECORDING prints as
     * "picture_taking_during_video_recording".
     */
    public enum Value {
        POWER_OFF("power_off"),
        POWER_ON("power_on"),
        STILL_PREVIEW("still_preview"),
        VIDEO_PREVIEW("video_preview"),
        VIDEO_RECORDING("video_recording"),
        PICTURE_TAKING("picture_taking"),
        PICTURE_TAKING_DURING_VIDEO_RECORDING("picture_taking_during_video_recording");

        private final String mStringExpression;

        Value(String stringExpression) {
            mStringExpression = stringExpression;
        }

        public String toString() {
            return mStringExpression;
        }
    }
}
