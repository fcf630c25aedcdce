package com.velnenor.photopro.constants;

import android.content.ComponentName;

/**
 * Define camera specific intent parameters
 */
public class IntentConstants {
    /** Tag for tracking. */
    public static final String TAG = IntentConstants.class.getSimpleName();

    /** ComponentName of camera UI */
    public static final ComponentName CAMERA_UI_COMPONENT_NAME = new ComponentName(
            "com.velnenor.photopro", "com.velnenor.photopro.PhotoProActivity");

    /**
     * Component of the activity that captures a single photo. It is in the same package as
     * CAMERA_UI_COMPONENT_NAME. Both package and class strings must match the manifest entries
     * exactly, or intents built with this component will not resolve.
     */
    public static final ComponentName CAMERA_UI_ONE_SHOT_COMPONENT_NAME = new ComponentName(
            "com.velnenor.photopro",
            "com.velnenor.photopro.PhotoProActivityForCaptureOnlyPhoto");

    /** Name of permission information list. */
    public static final String EXTRA_PERMISSIONS_LIST = "permissions_list";

    /** Name of theme resource id for permissions. */
    public static final String EXTRA_PERMISSIONS_THEME_RES_ID = "permissions_theme_res_id";

    /**
     * Intent to broadcast.
     */
    public static class BroadcastIntent {

        /**
         * Inform application that picture was saved.
         */
        public static final String ACTION_CAMERA_NEW_PICT = "com.android.camera.NEW_PICTURE";

        /**
         * Cancel QR notification.
         */
        public final static String ACTION_CAMERA_QR_CNCEL_NOTIFICATION =
                "com.velnenor.photopro.intent.action.ACTION_CAMERA_QR_CNCEL_NOTIFICATION";

        /**
         * Scanning results of QR code.
         */
        public static final String ACTION_CAMERA_QR_DETECT_RESULT =
                "com.velnenor.photopro.intent.action.CAMERA_QR_SCAN_RESULT";

        /**
         * Service Command for Music Service.
         */
        public static final String ACTION_MUSICSERVICE_COMMAND = "com.android.music.musicservicecommand";
        /**
         * MusicService Command.
         */
        public static final String MUSICSERVICE_COMMAND = "command";
        /**
         * Command "pause" in music service.
         */
        public static final String MUSICSERVICE_COMMAND_PAUSE = "pause";

        /**
         * Close all camera activity.
         */
        public static final String ACTION_CAMERA_FINISH_CAMERAACTIVITY =
                "com.velnenor.photopro.intent.action.FINISH_CAMERAACTIVITY";

        /**
         * Predictive capture save completed.
         */
        public static final String PREDICTIVE_CAPTURE_SAVE_COMPLETED =
                "com.velnenor.photopro.intent.action.PREDICTIVE_CAPTURE_SAVE_COMPLETED";

        /**
         * Predictive capture directory path
         */
        public static final String EXTRA_PREDICTIVE_CAPTURE_DIRECTORY_PATH =
                "com.velnenor.photopro.extra.PREDICTIVE_CAPTURE_DIRECTORY_PATH";
    }
}
