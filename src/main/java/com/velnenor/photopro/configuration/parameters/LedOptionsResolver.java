package com.velnenor.photopro.configuration.parameters;

/**
 * Decides the LED-related flash defaults.
 */
public class LedOptionsResolver {

    private static final LedOptionsResolver sInstance = new LedOptionsResolver();

    private LedOptionsResolver() {
    }

    public static LedOptionsResolver getInstance() {
        return sInstance;
    }

    /**
     * The flash default never turns the LED on.
     */
    public Flash getDefaultFlash() {
        return Flash.getDefaultValue();
    }
}
