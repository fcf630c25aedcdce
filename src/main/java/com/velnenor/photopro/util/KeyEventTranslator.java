/*
 * Maps Android key codes to camera actions through one static switch, and the down, up and
 * long-press entry points all give the same result for a key. Only the volume keys depend on
 * state. Each lookup reads the VOLUME_KEY setting again, so a changed setting applies from the
 * next key event.
 */
package com.velnenor.photopro.util;

import android.view.KeyEvent;

import com.velnenor.photopro.configuration.parameters.VolumeKey;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;

/**
 * Turns key codes into camera functions. The volume keys follow the VOLUME_KEY setting: zoom,
 * focus and shutter (as the camera key), or plain volume. Keys with no function are IGNORED.
 */
public class KeyEventTranslator {

    /**
     * The FOCUS_AND_SHUTTER values come only from the volume keys in camera-key mode, and IGNORED
     * comes from any key code not listed in the switch.
     */
    public enum TranslatedKeyCode {
        SHUTTER,
        FOCUS,
        FOCUS_AND_SHUTTER_DOWN_KEY,
        FOCUS_AND_SHUTTER_UP_KEY,
        ZOOM_UP_KEY,
        ZOOM_DOWN_KEY,
        VOLUME,
        BACK,
        MENU,
        ENTER,
        IGNORED
    }

    public TranslatedKeyCode translateKeyCodeOnDown(int keyCode) {
        return translateKeyCode(keyCode);
    }

    public TranslatedKeyCode translateKeyCodeOnUp(int keyCode) {
        return translateKeyCode(keyCode);
    }

    public TranslatedKeyCode translateKeyCodeOnLongPress(int keyCode) {
        return translateKeyCode(keyCode);
    }

    /**
     * Several hardware keys share a result: the three enter-like keys all give ENTER, and a volume
     * key can give the same zoom values as the dedicated zoom keys.
     */
    public static TranslatedKeyCode translateKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                return TranslatedKeyCode.SHUTTER;
            case KeyEvent.KEYCODE_FOCUS:
                return TranslatedKeyCode.FOCUS;
            case KeyEvent.KEYCODE_ZOOM_IN:
                return TranslatedKeyCode.ZOOM_UP_KEY;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                return TranslatedKeyCode.ZOOM_DOWN_KEY;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return translateVolumeKey(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
            case KeyEvent.KEYCODE_BACK:
                return TranslatedKeyCode.BACK;
            case KeyEvent.KEYCODE_MENU:
                return TranslatedKeyCode.MENU;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return TranslatedKeyCode.ENTER;
            default:
                return TranslatedKeyCode.IGNORED;
        }
    }

    /**
     * The ZOOM setting gives zoom up or down, and HW_CAMERA_KEY gives the focus-and-shutter pair;
     * any other setting value returns VOLUME.
     */
    private static TranslatedKeyCode translateVolumeKey(boolean isUpKey) {
        VolumeKey volumeKey = CameraProSetting.getInstance().get(CommonSettings.VOLUME_KEY);
        if (volumeKey == VolumeKey.ZOOM) {
            return isUpKey ? TranslatedKeyCode.ZOOM_UP_KEY : TranslatedKeyCode.ZOOM_DOWN_KEY;
        } else if (volumeKey == VolumeKey.HW_CAMERA_KEY) {
            return isUpKey ? TranslatedKeyCode.FOCUS_AND_SHUTTER_UP_KEY
                    : TranslatedKeyCode.FOCUS_AND_SHUTTER_DOWN_KEY;
        }
        return TranslatedKeyCode.VOLUME;
    }
}
