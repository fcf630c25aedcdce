package com.velnenor.photopro.configuration;

/**
 * Enumerate all constants that are related with shared prefs.
 */
public class SharedPreferencesConstants {

    public static final String TAG = "SharedPreferencesConstants";

    /**
     * Android keeps each preferences file in this directory with this extension, so
     * CAMERA_SHARED_PREFERENCES_NAME maps to
     * shared_prefs/com.velnenor.photopro.shared_preferences.xml.
     */
    public static final String SHARED_PREFS_DIR_NAME = "shared_prefs";
    public static final String SHARED_PREFERENCES_FILE_EXTENSION = ".xml";

    /**
     * These strings are persisted names, so changing one makes data saved under the old name
     * unreachable.
     */
    public static final String CAMERA_SHARED_PREFERENCES_NAME =
            "com.velnenor.photopro.shared_preferences";

    public static final String CAMERA_VIEW_SHARED_PREFERENCES_NAME =
            "com.velnenor.photopro.shared_preferences_view";

    public static final String LEGACY_CAMERA_SHARED_PREFERENCES_NAME =
            "com.velnenor.photopro.shared_preferences_legacy";

    /**
     * Short names without the package prefix, unlike the three file names above.
     */
    public static final String TUTORIAL_SHARED_PREFS_NAME = "tutorial";
    public static final String MODE_SHORTCUT_SHARED_PREFS_NAME = "mode-shortcut";
    public static final String GOOGLE_LENS_SHARED_PREFS_NAME =
            "google-lens";

    public static final String SP_KEY_LAST_FAST_CAPTURE_SETTING =
            "key-last-fast-capture-setting";

    public static final String MESSAGE_SHARED_PREFS_NAME = "messages";

    public static final String IS_FIRST_RUN = "IS_FIRST_RUN";

    /** Key to add in-app-message shown status for SharedPreferences. */
    public static final String ZOOM_HELP_SHOWN_TIMES = "ZOOM_HELP_SHOWN_TIMES";

    /** Key to add in-app-message shown status for SharedPreferences. */
    public static final String FRONT_CAMERA_LOCATION_HELP_SHOWN_TIMES = "FRONT_CAMERA_LOCATION_HELP_SHOWN_TIMES";

    /** Key prefix to store the last preview size. */
    public static final String KEY_PREFIX_LAST_PREVIEW_SIZE = "last-preview-size";

    // camera
    public static final String KEY_FRONT_FAST = "FRONT_FAST";
    public static final String KEY_LAST_MODE = "KEY_LAST_MODE";
    /**
     * Key which is used to store latest imageQuality control tab
     */
    public static final String KEY_LAST_MANUAL_IQ_CONTROL_TAB_MAIN = "KEY_LAST_IMAGE_QUALITY_CONTROL_TAB_MAIN";
    /**
     * Main and front cameras keep separate last-tab keys.
     */
    public static final String KEY_LAST_MANUAL_IQ_CONTROL_TAB_FRONT = "KEY_LAST_IMAGE_QUALITY_CONTROL_TAB_FRONT";

    // mode
    public static final String KEY_PARAMS = "PARAMS_";

    /**
     * Key to store the timing when application was paused.
     */
    public static final String KEY_TIME_APP_PAUSED = "KEY_TIME_APP_PAUSED";

    /**
     * Key to store to record whether current app can display Google Lens button.
     */
    public static final String KEY_GOOGLE_LENS_AVAILABLE = "GOOGLE_LENS_AVAILABLE";

    public static final String KEY_MODE_SHORTCUT_ID = "MODE_SHORTCUT_ID";

    /**
     * Has no body, so a call only forces this class to be initialized.
     */
    public static final void preload() {
    }
}
