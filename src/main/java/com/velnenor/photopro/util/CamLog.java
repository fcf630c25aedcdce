package com.velnenor.photopro.util;

import android.util.Log;

/**
 * Application log. DEBUG and VERBOSE follow the log level set for the tag, e.g.
 * "adb shell setprop log.tag.PhotoPro VERBOSE".
 */
public class CamLog {
    private static final String TAG = "PhotoPro";

    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    public static final boolean VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /** Logs the two parts as one message. */
    public static void d(String msg, String more) {
        Log.d(TAG, msg + more);
    }

    public static void d(String msg, Throwable tr) {
        Log.d(TAG, msg, tr);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
