package com.velnenor.photopro.setting;

/**
 * The messages a user can choose never to see again. NO_MESSAGE is never suppressed.
 */
public enum MessageType {
    NO_MESSAGE,
    SETUP_WIZARD,
    CTA_DATA_CONSENT,
    TUTORIAL_EYE_GUIDE,
    TUTORIAL_HAND_SHUTTER,
    TUTORIAL_STANDARD_SLOW_MOTION,
    THERMAL_NOTE,
    HIGH_SPEED_SD_RECOMMENDATION,
    VIDEO_HDR_CAUTION
}
