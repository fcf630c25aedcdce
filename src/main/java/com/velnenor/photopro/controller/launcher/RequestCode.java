/*
 * Holds static int request codes for screens, features and permission requests; every value here
 * is distinct, so a received code matches at most one constant.
 */
package com.velnenor.photopro.controller.launcher;

/**
 * Common class for holding some request codes used to trigger various events.
 */
public class RequestCode {
    /**
     * NONE is the only negative value, outside the positive range every other code uses.
     */
    public static final int NONE = -1;

    public static final int PLAYBACK = 1;

    public static final int VIEWER = 8;

    public static final int VIEWER_SECURE = 9;

    public static final int BACKGROUND_DEFOCUS = 16;
    public static final int MONOCHROME = 17;
    public static final int PORTRAIT_SELFIE = 18;
    public static final int ADDONS = 19;
    public static final int REQUEST_FEATURE_LIST = 21;
    public static final int REQUEST_SETTINGS = 22;
    public static final int REQUEST_WIFI_SETTINGS = 23;
    public static final int REQUEST_SPIRIT_LEVEL_CALIBRATION = 24;
    public static final int PHOTO_PRO = 25;
    public static final int PHOTO_PRO_ON_LOCK_SCREEN = 26;
    public static final int REQUEST_MEMORY_RECALL = 27;

    /**
     * Codes 12 to 15 fill the gap between VIEWER_SECURE (9) and BACKGROUND_DEFOCUS (16); new codes
     * must avoid taken values.
     */
    public static final int REQUEST_MANDATORY_PERMISSIONS = 12;
    public static final int REQUEST_OPTIONAL_PERMISSIONS = 13;
    public static final int VIDEO_EDITOR = 14;
    public static final int SETUP_WIZARD = 15;
}
