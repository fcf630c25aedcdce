/*
 * Choices for the common SHUTTER_SOUND setting, each fixing three flags, for the shutter, focus
 * and self-timer sounds, that callers read through the is...Enabled getters. getOptions drops OFF
 * when the sound is forced, so every value it then offers has the shutter flag set.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Audio signals: which camera sounds are played.
 */
public enum ShutterSound implements UserSettingValue {

    /**
     * Flag order is shutter, focus, self-timer: ALL sets all three, SHUTTER_ONLY only the shutter,
     * and OFF none.
     */
    ALL(-1, R.string.photopro_strings_settings_on_txt, true, true, true),

    SHUTTER_ONLY(-1, R.string.photopro_strings_audio_signals_shutter_only_txt, true, false, false),

    OFF(-1, R.string.photopro_strings_settings_off_txt, false, false, false);

    public static final String TAG = "ShutterSound";

    private final int mIconId;
    private final int mTextId;
    private final boolean mIsShutterSoundEnabled;
    private final boolean mIsFocusSoundEnabled;
    private final boolean mIsSelfTimerEnabled;

    ShutterSound(int iconId, int textId, boolean shutterSound, boolean focusSound,
            boolean selfTimerSound) {
        mIconId = iconId;
        mTextId = textId;
        mIsShutterSoundEnabled = shutterSound;
        mIsFocusSoundEnabled = focusSound;
        mIsSelfTimerEnabled = selfTimerSound;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.SHUTTER_SOUND;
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
        // The stored value is the constant name, such as "SHUTTER_ONLY".
        return toString();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    public boolean isShutterSoundEnabled() {
        return mIsShutterSoundEnabled;
    }

    public boolean isFocusSoundEnabled() {
        return mIsFocusSoundEnabled;
    }

    public boolean isSelfTimerEnabled() {
        return mIsSelfTimerEnabled;
    }

    /**
     * Where the shutter sound is forced, only the values that keep it on are offered.
     */
    public static ShutterSound[] getOptions(boolean forceSound) {
        if (forceSound) {
            return new ShutterSound[] {ALL, SHUTTER_ONLY};
        }
        // Declaration order gives ALL, SHUTTER_ONLY, OFF.
        return ShutterSound.values();
    }
}
