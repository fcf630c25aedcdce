/*
 * Provides two placeholder choices for the setting under CommonSettings.MEMORY_RECALL, each with
 * -1 for icon and text id.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

public enum MemoryRecall implements UserSettingValue {
    DUMMY_ON(-1,-1),
    DUMMY_OFF(-1,-1),
    ;

    private final int mTextId;
    private final int mIconId;

    private MemoryRecall(int iconId, int textId) {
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
        // Null for both constants, unlike enums that return their name, so a caller gets no string
        // for either choice.
        return null;
    }

    /**
     * Get options
     * @return option array
     */
    public static MemoryRecall[] getOptions() {
        // Fresh array in declaration order, DUMMY_ON first.
        return MemoryRecall.values();
    }

    @Override
    public String getName() {
        // Also null rather than the class name.
        return null;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.MEMORY_RECALL;
    }
}
