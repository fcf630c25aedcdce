package com.velnenor.photopro.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velnenor.photopro.device.CameraActionSound;

/**
 * Plays the camera's sounds: the shutter and focus sounds through CameraActionSound, and the
 * self-timer count down sounds as beeps, each sound lasting the time in its name.
 */
public class SoundPlayer {

    private static final int BEEP_DURATION_MILLIS = 100;

    /**
     * The sounds played during a self-timer count down.
     */
    public enum Type {
        SELF_TIMER_1SEC(1000, 1000),
        SELF_TIMER_3SEC(500, 3000),
        SELF_TIMER_4SEC(250, 4000);

        /**
         * The time between two beeps.
         */
        private final long mIntervalMillis;
        private final long mLengthMillis;

        Type(long intervalMillis, long lengthMillis) {
            mIntervalMillis = intervalMillis;
            mLengthMillis = lengthMillis;
        }
    }

    private final CameraActionSound mCameraActionSound;
    private final ToneGenerator mToneGenerator;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mBeep;

    public SoundPlayer(Context context) {
        mCameraActionSound = new CameraActionSound(context.getApplicationContext());
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
    }

    public void play(CameraActionSound.Type type) {
        mCameraActionSound.play(type, false);
    }

    /**
     * Replaces the count down sound that is playing.
     */
    public void play(final Type type) {
        stop();
        final long end = SystemClock.uptimeMillis() + type.mLengthMillis;
        mBeep = new Runnable() {
            @Override
            public void run() {
                mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MILLIS);
                if (SystemClock.uptimeMillis() + type.mIntervalMillis < end) {
                    mHandler.postDelayed(this, type.mIntervalMillis);
                }
            }
        };
        mHandler.post(mBeep);
    }

    public void stop() {
        if (mBeep != null) {
            mHandler.removeCallbacks(mBeep);
            mBeep = null;
        }
    }

    public void release() {
        stop();
        mCameraActionSound.release();
        mToneGenerator.release();
    }
}
