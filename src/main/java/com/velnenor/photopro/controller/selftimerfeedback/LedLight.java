package com.velnenor.photopro.controller.selftimerfeedback;

/**
 * The light the self-timer blinks.
 */
public interface LedLight {
    void turnOn();

    void turnOff();
}
