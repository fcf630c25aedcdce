/*
 * Stores per-message "never show" flags in a private preferences file. One Editor is held for the
 * object's life, and setNeverShow only stages a flag in it, so isNeverShow keeps returning the
 * saved value until save() commits. NO_MESSAGE is never stored or reported as suppressed.
 */
package com.velnenor.photopro.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.photopro.configuration.SharedPreferencesConstants;

/**
 * The "never show again" choices, kept by MessageType name. Changes are written by save().
 */
public class MessageSettings {

    private final SharedPreferences mPreferences;
    private final SharedPreferences.Editor mEditor;

    MessageSettings(Context context) {
        mPreferences = context.getSharedPreferences(
                SharedPreferencesConstants.MESSAGE_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    public synchronized boolean isNeverShow(MessageType type) {
        return type != MessageType.NO_MESSAGE && mPreferences.getBoolean(type.name(), false);
    }

    public synchronized void setNeverShow(MessageType type, boolean isNeverShow) {
        if (type != MessageType.NO_MESSAGE) {
            mEditor.putBoolean(type.name(), isNeverShow);
        }
    }

    public synchronized void save() {
        mEditor.commit();
    }
}
