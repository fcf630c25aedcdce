/*
 * Chooses shutter sound timing and shot handling for a capture from the remaining capture time in
 * milliseconds. create picks one of the Type presets by comparing that time with two thresholds.
 * createDefault gives the preset that plays its sound when the shutter is done. The getters return
 * the chosen preset's values and the stored time.
 */
package com.velnenor.photopro.view.feedback;

import com.velnenor.photopro.device.CameraActionSound;

/**
 * To help to decide feedback information.
 */
public class ShutterFeedback {
    private final Type mType;

    private enum Type {
        ON_SHUTTER_DONE(null, CameraActionSound.Type.SHUTTER_CLICK, true, false, false),
        ON_CAPTURE_REQUEST(CameraActionSound.Type.SHUTTER_CLICK, null, true, false, false),
        DIVIDE_SOUND(CameraActionSound.Type.SHUTTER_CLICK, null, false, false, true),
        DIVIDE_SOUND_LONG(CameraActionSound.Type.SHUTTER_CLICK, null, false, true, true),
        ;

        private final boolean isContinuousShotAcceptable;
        private final boolean isSoundDivided;
        private final boolean isLongExposure;
        private final CameraActionSound.Type soundOnCaptureRequest;
        private final CameraActionSound.Type soundOnShutterDone;

        /**
         * The arguments come in a different order from the field declarations: the two sounds,
         * then the continuous-shot, long-exposure and divided-sound flags. Each preset sets
         * exactly one of the two sounds and leaves the other null.
         */
        Type(CameraActionSound.Type soundOnCaptureRequest,
             CameraActionSound.Type soundOnShutterDone,
             boolean isContinuousShotAcceptable,
             boolean isLongExposure,
             boolean isSoundDivided) {
            this.isContinuousShotAcceptable = isContinuousShotAcceptable;
            this.isLongExposure = isLongExposure;
            this.isSoundDivided = isSoundDivided;
            this.soundOnCaptureRequest = soundOnCaptureRequest;
            this.soundOnShutterDone = soundOnShutterDone;
        }
    }

    private final int mRemainingCapturingTime;

    public CameraActionSound.Type getSoundOnCaptureRequest() {
        return mType.soundOnCaptureRequest;
    }

    public CameraActionSound.Type getSoundOnShutterDone() {
        return mType.soundOnShutterDone;
    }

    public boolean isContinuousShotAcceptable() {
        return mType.isContinuousShotAcceptable;
    }

    /**
     * Gets whether this shutter feedback is for long exposure capture or not.
     * NOTE: long exposure is captured if this flag is true.
     *
     * @return {@code true} if the shutter feedback is for long exposure capture
     */
    public boolean isLongExposure() {
        return mType.isLongExposure;
    }

    public boolean isSoundDivided() {
        return mType.isSoundDivided;
    }

    public int getRemainingCapturingTime() {
        return mRemainingCapturingTime;
    }

    private ShutterFeedback(Type type, int remainingCapturingTime) {
        mType = type;
        mRemainingCapturingTime = remainingCapturingTime;
    }

    public static ShutterFeedback create(int remainingCapturingTime) {
        // Both comparisons are strict: 160 ms gives ON_CAPTURE_REQUEST, 500 or 1000 gives
        // DIVIDE_SOUND, and 1001 gives DIVIDE_SOUND_LONG. Of these three, only ON_CAPTURE_REQUEST
        // accepts continuous shots.
        Type type = remainingCapturingTime > CAPTURING_TIME_THRESHOLD_LONG_UI_MILLIS
                ? Type.DIVIDE_SOUND_LONG
                : remainingCapturingTime > CAPTURING_TIME_THRESHOLD_DIVIDE_SOUND_MILLIS
                        ? Type.DIVIDE_SOUND
                        : Type.ON_CAPTURE_REQUEST;
        return new ShutterFeedback(type, remainingCapturingTime);
    }

    public static ShutterFeedback createDefault() {
        // The remaining time is zero here, and the shutter click waits for shutter done instead of
        // sounding on the capture request.
        return new ShutterFeedback(Type.ON_SHUTTER_DONE, 0);
    }

    private static final int CAPTURING_TIME_THRESHOLD_LONG_UI_MILLIS = 1000;
    private static final int CAPTURING_TIME_THRESHOLD_DIVIDE_SOUND_MILLIS = 160;
}
