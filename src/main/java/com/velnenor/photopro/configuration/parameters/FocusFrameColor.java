/*
 * Models the focus frame color setting, WHITE or RED, stored under FOCUS_FRAME_COLOR; the colors
 * have text labels but no icons. The options are fixed and do not depend on the camera or mode,
 * and WHITE is the default.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

public enum FocusFrameColor implements UserSettingValue {
    WHITE(-1, R.string.photopro_strings_focus_frame_color_white_txt),
    RED(-1, R.string.photopro_strings_focus_frame_color_red_txt);

    /**
     * Label resource for the setting as a whole, as opposed to each color's own label in mTextId.
     */
    private static final int sParameterTextId = R.string.photopro_strings_focus_frame_color_txt;

    private final int mIconId;
    private final int mTextId;

    private FocusFrameColor(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.FOCUS_FRAME_COLOR;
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
        // Persisted as the constant name, "WHITE" or "RED", so renaming a constant changes the
        // stored value.
        return toString();
    }

    public static FocusFrameColor[] getOptions() {
        return new FocusFrameColor[] { WHITE, RED };
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }
    
    public static FocusFrameColor getDefaultValue() {
        return WHITE;
    }
}
