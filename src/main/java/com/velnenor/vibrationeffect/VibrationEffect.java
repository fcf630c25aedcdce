/*
 * Declares integer effect identifiers 10001 through 10015 and a default amplitude of -1, next to
 * static factories typed to return android.os.VibrationEffect; as written, every factory returns
 * null and convertAndroidEffectId returns 0 for any input.
 */
package com.velnenor.vibrationeffect;

/**
 * The class for vibration effect
 */
public class VibrationEffect {
    /**
     * Identifiers are consecutive from 10001, so the fifteenth, EFFECT_TEXT_INPUT, is 10015.
     */
    public static final int EFFECT_CLICK = 10001;
    public static final int EFFECT_DOUBLE_CLICK = 10002;
    public static final int EFFECT_TICK = 10003;
    public static final int EFFECT_LONG_PRESS = 10004;
    public static final int EFFECT_LONG_PRESS_CAMERA_KEY = 10005;
    public static final int EFFECT_LONG_PRESS_POWER_KEY = 10006;
    public static final int EFFECT_VIRTUAL_KEY = 10007;
    public static final int EFFECT_AUTHENTICATION_OK = 10008;
    public static final int EFFECT_AUTHENTICATION_NG = 10009;
    public static final int EFFECT_CHANGE_MODE = 10010;
    public static final int EFFECT_SLIDER = 10011;
    public static final int EFFECT_SWITCH = 10012;
    public static final int EFFECT_RADIO_BUTTON = 10013;
    public static final int EFFECT_CHECKBOX = 10014;
    public static final int EFFECT_TEXT_INPUT = 10015;

    /**
     * Declared as -1, a value callers can pass as the amplitude argument of createOneShot.
     */
    public static final int DEFAULT_AMPLITUDE = -1;

    public static android.os.VibrationEffect createOneShot(long milliseconds, int amplitude) {
        return null;
    }

    public static android.os.VibrationEffect createWaveform(long[] timings, int[] amplitudes, int repeat) {
        return null;
    }

    public static android.os.VibrationEffect createWaveform(long[] timings, int repeat) {
        return null;
    }

    /**
     * Returns null for every effectId, including the EFFECT_ constants above.
     */
    public static android.os.VibrationEffect get(int effectId) {
        return null;
    }

    public static int convertAndroidEffectId(int app_effect_id) {
        return 0;
    }
}
