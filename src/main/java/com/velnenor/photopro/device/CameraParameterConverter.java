package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;

/**
 * Converts between the values of CameraParameters and the HAL, and the other way for the values
 * the HAL reports.
 */
public class CameraParameterConverter {

    private CameraParameterConverter() {
    }

    /**
     * "on" always fires, "auto" and "red-eye" let AE decide; "off" and "torch" (which lights the
     * flash as a lamp instead) keep AE from firing it.
     */
    public static int toAeMode(String flashMode) {
        if ("on".equals(flashMode)) {
            return CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        } else if ("auto".equals(flashMode)) {
            return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        } else if ("red-eye".equals(flashMode)) {
            return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
        }
        return CaptureRequest.CONTROL_AE_MODE_ON;
    }

    public static int toFlashMode(String flashMode) {
        return "torch".equals(flashMode)
                ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
    }

    /**
     * The AF drive mode of a focus mode value: 1 focuses once per AF request ("af-s"), 0 keeps
     * focusing ("af-c" and the others).
     */
    public static int toAfDriveMode(String focusMode) {
        return "af-s".equals(focusMode) ? 1 : 0;
    }

    /**
     * The HAL reports the recognized scene as an index of SceneMode. An unknown index is AUTO.
     */
    public static SceneMode toSceneMode(int value) {
        SceneMode[] modes = SceneMode.values();
        return (value >= 0 && value < modes.length) ? modes[value] : SceneMode.AUTO;
    }

    public enum SceneMode {
        AUTO,
        PORTRAIT,
        NIGHT_PORTRAIT,
        LANDSCAPE,
        NIGHT,
        SNOW,
        SPORTS,
        PARTY,
        BEACH,
        FIREWORKS,
        ACTION,
        THEATRE,
        SUNSET,
        STEADYPHOTO,
        CANDLELIGHT,
        DOCUMENT,
        BACKLIGHT,
        BACKLIGHT_PORTRAIT,
        DARK,
        BABY,
        SPOTLIGHT,
        DISH,
        BARCODE
    }
}
