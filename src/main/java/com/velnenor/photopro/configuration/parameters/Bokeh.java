/*
 * Defines the bokeh choices ON, OFF and DEFAULT for the BOKEH setting, each with a text id and an
 * initial strength of 50, and offers all of them only on cameras the platform reports as
 * bokeh-capable.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

public enum Bokeh implements UserSettingIntValue {
    ON(-1, R.string.photopro_strings_settings_on_txt),
    OFF(-1, R.string.photopro_strings_settings_off_txt),
    DEFAULT(-1, R.string.photopro_strings_bokeh_default_txt);

    private final int mIconId;
    private final int mTextId;

    Bokeh(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.BOKEH;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public String getValue() {
        // The stored value is the constant name, such as "DEFAULT".
        return toString();
    }

    // The initial Bokeh strength
    private static final int INITIAL_BOKEH_STRENGTH = 50;

    @Override
    public int getInitialIntValue() {
        // Every constant shares this same initial value.
        return INITIAL_BOKEH_STRENGTH;
    }

    public static Bokeh[] getOptions(CameraInfo.CameraId cameraId) {
        // Supported cameras get every constant in declaration order, otherwise an empty array.
        if (PlatformCapability.isBokehSupported(cameraId))
            return Bokeh.values();
        else
            return new Bokeh[0];
    }
}
