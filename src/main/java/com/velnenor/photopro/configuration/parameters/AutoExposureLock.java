/*
 * Models the auto exposure lock as a two-state setting tied to the AUTO_EXPOSURE_LOCK key,
 * offering both a boolean view and a stored string value.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

public enum AutoExposureLock implements UserSettingBooleanValue {
    ON("locked"), OFF("not-locked");

    AutoExposureLock(String value) {
        mValue = value;
    }

    private final String mValue;

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.AUTO_EXPOSURE_LOCK;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public boolean getBooleanValue() {
        // Only ON reads as true.
        return this == ON;
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public int getTextId() {
        return -1;
    }

    @Override
    public String getValue() {
        // Yields "locked" or "not-locked" rather than the constant name.
        return mValue;
    }
}
