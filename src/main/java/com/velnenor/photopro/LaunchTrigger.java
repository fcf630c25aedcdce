/*
 * Names the entry points from which the camera can be started, for example the lock screen, the
 * hardware key, the power-key double tap, home and shortcuts.
 */
package com.velnenor.photopro;

/**
 * Enumeration of the launch triggers.
 */
public enum LaunchTrigger {
    LOCK_SCREEN,
    HW_CAMERA_KEY,
    HW_CAMERA_KEY_LOCK,
    HOME,
    ONE_SHOT_APP,
    SETTINGS_SECURE_LOCK,
    POWER_KEY_DOUBLE_TAP,
    ADDONS,
    GOOGLE_ASSISTANT,
    APP_SHORTCUT,
    VIEWER,
    VIDEO_EDITOR,
    DUAL_CAMERA_EFFECT,
    PORTRAIT_SELFIE,
    OTHER,
    HISTORY,
    SAME_ACTIVITY,
    MODE_SELECTOR,
    MRU_SHORTCUT
}
