package com.velnenor.photopro.sound;

public class SoundPlayer {

    /**
     * The sounds played during a self-timer count down.
     */
    public enum Type {
        SELF_TIMER_1SEC,
        SELF_TIMER_3SEC,
        SELF_TIMER_4SEC
    }
}
