package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.SettingKey;

/**
 * Wind noise reduction
 */
public enum WindNoiseReduction implements UserSettingValue {

    /** Dummy ON. */
    DUMMY_ON(-1, -1),

    /** Dummy OFF. */
    DUMMY_OFF(-1, -1);

    /** Log tag. */
    public static final String TAG = WindNoiseReduction.class.getSimpleName();

    /** Icon id. */
    private final int mIconId;

    /** Text id. */
    private final int mTextId;

    /**
     * Constructor.
     *
     * @param iconId a icon resource id.
     * @param textId a text resource id.
     */
    private WindNoiseReduction(final int iconId, final int textId) {
        // Both constants pass -1 for the icon and text ids, so neither value points at a resource.
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public String getValue() {
        // toString is not overridden, so this is the constant name, e.g. "DUMMY_OFF".
        return toString();
    }

    @Override
    public String getName() {
        // The constants have no bodies, so both return the same fully qualified enum class name.
        return this.getClass().getName();
    }

    /**
     * @return array
     */
    public static WindNoiseReduction[] getOptions() {
        return WindNoiseReduction.values();
    }

    /**
     * Returns setting key.
     * @return setting key.
     */
    @Override
    public SettingKey.Key getSettingKey() {
        return null;
    }

    /**
     * Returns default value.
     * @return default value.
     */
    public static WindNoiseReduction getDefaultValue() {
        return DUMMY_OFF;
    }
}
