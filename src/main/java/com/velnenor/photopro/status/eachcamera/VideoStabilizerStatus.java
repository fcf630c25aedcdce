/*
 * Holds one camera's video stabilizer state under the key "video_stabilizer", defaulting to OFF
 * and reporting 1 from minRequiredVersion; fromCameraParameter builds it straight from the
 * VideoStabilizer camera setting.
 */
package com.velnenor.photopro.status.eachcamera;

import com.velnenor.photopro.configuration.parameters.VideoStabilizer;
import com.velnenor.photopro.status.EachCameraStatusValue;
import com.velnenor.photopro.status.EnumValue;

public class VideoStabilizerStatus extends EnumValue<VideoStabilizerStatus.Value> implements EachCameraStatusValue {
    public static final String KEY = "video_stabilizer";
    public static final Value DEFAULT_VALUE = Value.OFF;
    private static final int REQUIRED_PROVIDER_VERSION = 1;

    public VideoStabilizerStatus(Value value) {
        super(value);
    }

    /**
     * Only VideoStabilizer.ON maps to ON; any other setting, or null, since this compares by
     * identity, gives OFF. The result is a new status object, not a bare Value.
     */
    public static VideoStabilizerStatus fromCameraParameter(VideoStabilizer videoStabilizer) {
        return new VideoStabilizerStatus(videoStabilizer == VideoStabilizer.ON ? Value.ON : Value.OFF);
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
