/*
 * Three display states stored under the DISPLAY_MODE setting key, starting from STANDBY by
 * default. getNextState cycles through them in declaration order and wraps from the last back to
 * the first.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * The Display mode
 */
public enum DisplayMode implements UserSettingValue {
    /**
     * Declaration order matters because getNextState steps by ordinal, so reordering or adding
     * constants changes the cycle.
     */
    STANDBY, HIDDEN, SHOWN;

    public static final String TAG = DisplayMode.class.getSimpleName();

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.DISPLAY_MODE;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    /**
     * @return the default value
     */
    public static DisplayMode getDefaultValue() {
        return STANDBY;
    }

    /**
     * Get next state of given mode
     *
     * @param current DisplayMode
     * @return next DisplayMode
     */
    public static DisplayMode getNextState(DisplayMode current) {
        DisplayMode[] modes = DisplayMode.values();
        // Example: SHOWN has ordinal 2, and (2 + 1) % 3 = 0 gives STANDBY. A null current throws a
        // NullPointerException at ordinal().
        return modes[(current.ordinal() + 1) % modes.length];
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public int getTextId() {
        return -1;
    }
}
