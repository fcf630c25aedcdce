/*
 * Each constant is a checkpoint with its own begin time: begin and end log a span, and transit
 * logs a single instant. Output appears only when the PhotoProPerf tag is loggable at DEBUG, which
 * is checked once when the class loads, but begin times are recorded either way.
 */
package com.velnenor.photopro.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Performance checkpoints. Times are on the uptime clock in milliseconds.
 */
public enum PerfLog {
    AF_REQUEST,
    CAPTURE_REQUEST,
    IMAGE_CAPTURED,
    LENS_BUTTON_TAP,
    ON_CHANGE_TO_READY,
    ON_CONFIGURED,
    ON_SHUTTER_PROGRESS_START,
    ON_SHUTTER_PROGRESS_FINISH,
    PREPARE_IMAGE_READER_STREAMING,
    PREPARE_IMAGE_READER_VIDEO_THUMBNAIL,
    RECIEVE_AF_AE_LOCK,
    START_PREVIEW,
    SURFACE_CHANGED,
    SURFACE_CREATED,
    SURFACE_DESTROYED,
    THUMBNAIL_CLICKED,
    THUMBNAIL_SHOW;

    private static final String TAG = "PhotoProPerf";
    private static final boolean ENABLED = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * -1 marks no open span; end resets it to -1, so an end without a matching begin logs no
     * duration.
     */
    private long mBeginTime = -1;

    public void begin() {
        mBeginTime = SystemClock.uptimeMillis();
        if (ENABLED) {
            Log.d(TAG, name() + " begin at " + mBeginTime);
        }
    }

    public void end() {
        long now = SystemClock.uptimeMillis();
        if (ENABLED) {
            Log.d(TAG, name() + " end at " + now
                    + (mBeginTime >= 0 ? ", took " + (now - mBeginTime) + " ms" : ""));
        }
        mBeginTime = -1;
    }

    public void transit() {
        transit(SystemClock.uptimeMillis());
    }

    public void transit(long time) {
        if (ENABLED) {
            Log.d(TAG, name() + " at " + time);
        }
    }
}
