package com.velnenor.photopro.setting;

import com.velnenor.photopro.sound.SoundPlayer;

/**
 * A setting value that runs a self-timer before the capture.
 */
public interface SelfTimerInterface {
    int getDurationInMillisecond();

    SoundPlayer.Type getSoundType();

    int getCountDownIconId();
}
