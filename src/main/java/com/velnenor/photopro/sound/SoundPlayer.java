package com.velnenor.photopro.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.photopro.device.CameraActionSound;

/**
 * Plays the camera's sounds: the shutter and focus sounds through CameraActionSound, and the
 * self-timer count down as beeps repeated until stop().
 */
public class SoundPlayer {

    private static final int BEEP_DURATION_MILLIS = 100;

    /**
     * The sounds played during a self-timer count down.
     */
    public enum Type {
        SELF_TIMER_1SEC(1000),
        SELF_TIMER_3SEC(500),
        SELF_TIMER_4SEC(250);

        /**
         * The time between two beeps.
         */
        private final long mIntervalMillis;

        Type(long intervalMillis) {
            mIntervalMillis = intervalMillis;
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
        mBeep = new Runnable() {
            @Override
            public void run() {
                mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MILLIS);
                mHandler.postDelayed(this, type.mIntervalMillis);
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
