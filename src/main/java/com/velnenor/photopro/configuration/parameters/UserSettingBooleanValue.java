package com.velnenor.photopro.configuration.parameters;

/**
 * A user-configurable boolean setting value parameter.
 */
public interface UserSettingBooleanValue extends UserSettingValue {

    /**
     * Gets the setting value as boolean.
     *
     * @return the setting value
     */
    boolean getBooleanValue();
}
