package com.velnenor.photopro;

/**
 * How the camera was launched: the lock screen state, the one-shot request and the mode asked for.
 */
public interface LaunchCondition {

    /**
     * Keyguard state at launch. Sent as an ordinal in the LOCK_MODE extra, so the order is fixed.
     */
    enum LockMode {
        SECURE,
        SWIPE,
        NONE_OR_DISMISSED
    }

    /**
     * A launch that takes one picture or video for the calling app and returns it.
     */
    enum OneShotMode {
        NONE,
        PHOTO,
        VIDEO;

        public boolean isEnabled() {
            return this != NONE;
        }
    }

    /**
     * The mode a voice request asks for.
     */
    enum LaunchCameraMode {
        NONE(false),
        PHOTO(true),
        VIDEO(true),
        FOUR_K_HDR(true),
        SUPER_SLOW_MOTION(true),
        SLOW_MOTION(true);

        private final boolean mIsLaunchedByGoogleAssistant;

        LaunchCameraMode(boolean isLaunchedByGoogleAssistant) {
            mIsLaunchedByGoogleAssistant = isLaunchedByGoogleAssistant;
        }

        public boolean isLaunchedByGoogleAssistant() {
            return mIsLaunchedByGoogleAssistant;
        }
    }
}
