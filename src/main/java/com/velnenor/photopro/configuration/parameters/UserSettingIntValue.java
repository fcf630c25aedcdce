package com.velnenor.photopro.configuration.parameters;

/**
 * A user-configurable integer setting value parameter.
 */
public interface UserSettingIntValue extends UserSettingValue {

    /**
     * Returns the initial setting value as integer.
     *
     * @return the initial setting value
     */
    int getInitialIntValue();
}
