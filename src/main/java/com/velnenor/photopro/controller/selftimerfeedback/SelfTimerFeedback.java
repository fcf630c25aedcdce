/*
 * Schedules every event on one main-looper Handler: the sound changes and the finish at absolute
 * uptimes fixed in start, and the blink loop after the start delay. The finish runnable and stop
 * both clear the Handler's whole queue, which is the only thing that ends the self-reposting blink
 * loop. setLight remembers the light's state, so the LedLight is called only when that state
 * really changes.
 */
package com.velnenor.photopro.controller.selftimerfeedback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs a self-timer countdown on the main looper: the light blinks while it runs (when enabled),
 * the listener hears when the countdown sound should change and when the countdown ends.
 */
public class SelfTimerFeedback {
    private static final long BLINK_INTERVAL_MILLIS = 500;
    /** Remaining times at which the countdown sound changes. */
    private static final long[] SOUND_CHANGE_MILLIS = {4000L, 1000L};

    public interface SelfTimerFeedbackListener {
        void onCountDownFinished();

        void onBlinkFinished();

        void onSoundTypeChange(long time);
    }

    /**
     * Runnables posted here run on the main thread, whichever thread calls start.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mDurationMillis;
    private final LedLight mLedLight;
    private final boolean mIsBlinkEnabled;
    private final SelfTimerFeedbackListener mListener;
    private long mEndTime;
    private boolean mIsLightOn;

    private final Runnable mBlink = new Runnable() {
        @Override
        public void run() {
            // Each run flips the light and posts itself again, so the light stays on for 500 ms,
            // then off for 500 ms, and so on.
            setLight(!mIsLightOn);
            mHandler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacksAndMessages(null);
            if (mIsBlinkEnabled) {
                setLight(false);
                mListener.onBlinkFinished();
            }
            mListener.onCountDownFinished();
        }
    };

    public SelfTimerFeedback(long durationMillis, LedLight ledLight, boolean isBlinkEnabled,
            SelfTimerFeedbackListener listener) {
        mDurationMillis = durationMillis;
        mLedLight = ledLight;
        mIsBlinkEnabled = isBlinkEnabled;
        mListener = listener;
    }

    /**
     * @param delayMillis time before the countdown begins
     */
    public void start(long delayMillis) {
        // Example: at uptime 5000 with delay 2000 and duration 10000, the end is 17000; the 4000
        // ms change fires at 13000, the 1000 ms change at 16000, and the finish at 17000.
        mEndTime = SystemClock.uptimeMillis() + delayMillis + mDurationMillis;
        for (final long remaining : SOUND_CHANGE_MILLIS) {
            // The test is strict: a 3000 ms timer gets only the 1000 ms change, and a 1000 ms
            // timer gets none.
            if (remaining < mDurationMillis) {
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onSoundTypeChange(remaining);
                    }
                }, mEndTime - remaining);
            }
        }
        if (mIsBlinkEnabled) {
            mHandler.postDelayed(mBlink, delayMillis);
        }
        mHandler.postAtTime(mFinish, mEndTime);
    }

    public void stop() {
        // Removes pending sound changes, blinks and the finish, so neither onBlinkFinished nor
        // onCountDownFinished is sent after stop.
        mHandler.removeCallbacksAndMessages(null);
        setLight(false);
    }

    private void setLight(boolean on) {
        if (on != mIsLightOn) {
            mIsLightOn = on;
            if (on) {
                mLedLight.turnOn();
            } else {
                mLedLight.turnOff();
            }
        }
    }
}
