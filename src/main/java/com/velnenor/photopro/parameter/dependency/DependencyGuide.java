package com.velnenor.photopro.parameter.dependency;

import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.setting.SettingKey;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A setting that an option depends on, with the values of it that the option needs.
 */
public class DependencyGuide implements Serializable {
    private final SettingKey.Key mKey;
    private final ArrayList<UserSettingValue> mValues = new ArrayList<>();

    public DependencyGuide(SettingKey.Key key) {
        mKey = key;
    }

    public void add(UserSettingValue value) {
        mValues.add(value);
    }

    public UserSettingValue[] getDependencyValues() {
        return mValues.toArray(new UserSettingValue[0]);
    }
}
