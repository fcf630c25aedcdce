/*
 * Holds the on/off choice for pre-auto-focus and which choices each capturing mode exposes.
 * getOptions always offers ON and adds OFF only for manual modes, logging the list when debug
 * logging is enabled. getBooleanValue maps ON to true, the stored value is the constant name, and
 * ON is the default.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.CamLog;

import java.util.ArrayList;

public enum PreAutoFocus implements UserSettingBooleanValue {
    ON(R.string.photopro_strings_settings_on_txt),
    OFF(R.string.photopro_strings_settings_off_txt);

    public static final String TAG = "PreAutoFocus";

    private final int mTextId;

    PreAutoFocus(int textId) {
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.PRE_AUTO_FOCUS;
    }

    @Override
    public int getIconId() {
        // Neither constant has an icon, so -1 is returned for both.
        return -1;
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    public static PreAutoFocus[] getOptions(CapturingMode mode) {
        ArrayList<PreAutoFocus> options = new ArrayList<PreAutoFocus>();
        options.add(ON);
        // Non-manual modes get [ON] only, so the user cannot switch it off there; manual modes get
        // [ON, OFF].
        if (mode.isManual()) {
            options.add(OFF);
        }
        // The guard keeps the string concatenation from running when debug logging is off.
        if (CamLog.DEBUG) {
            CamLog.d("options: " + options);
        }
        return options.toArray(new PreAutoFocus[0]);
    }

    @Override
    public String getValue() {
        // Stored as the constant name, "ON" or "OFF".
        return this.toString();
    }

    @Override
    public boolean getBooleanValue() {
        return (this == ON) ? true : false;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Returns default value.
     *
     * @return default value
     */
    public static PreAutoFocus getDefaultValue() {
        return ON;
    }
}
