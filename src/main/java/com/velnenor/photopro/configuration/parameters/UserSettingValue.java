package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.SettingKey;

/**
 * A user-configurable setting value parameter.
 */
public interface UserSettingValue {

    /**
     * Gets the corresponding camera setting key.
     *
     * @return the corresponding application setting key
     */
    SettingKey.Key getSettingKey();

    /**
     * Gets the icon resource number corresponding to the mode. If there is no corresponding icon,
     * -1 is returned.
     *
     * @return the resource number of the corresponding icon, otherwise -1
     */
    int getIconId();

    /**
     * Gets the text resource number corresponding to the mode. If there is no corresponding text,
     * -1 is returned.
     *
     * @return the resource number of the corresponding text, otherwise -1
     */
    int getTextId();

    /**
     * Gets the setting value as a string.
     *
     * @return the setting value
     */
    String getValue();

    /**
     * Gets the name of the value.
     *
     * @return the name
     */
    String getName();
}
