package com.velnenor.photopro.setting;

import android.content.Context;

import com.velnenor.photopro.configuration.SharedPreferencesConstants;
import com.velnenor.photopro.storage.Storage;

import java.io.File;

/**
 * The settings kept in the app's preference files: the common and per-camera settings and the
 * message settings.
 */
public class StoredSettings {

    private static final String CAMERA_SETTING_PREFERENCES_SUFFIX = "_camera_preferences";

    private final Context mContext;
    private final MessageSettings mMessageSettings;

    StoredSettings(Context context) {
        mContext = context;
        mMessageSettings = new MessageSettings(context);
    }

    public MessageSettings getMessageSettings() {
        return mMessageSettings;
    }

    /**
     * Empties every settings file, those of modes and lenses not loaded yet included. The open
     * preference objects see the change at once.
     */
    public void clearAllSettings(Storage storage) {
        File dir = new File(mContext.getDataDir(), SharedPreferencesConstants.SHARED_PREFS_DIR_NAME);
        String[] files = dir.list();
        if (files == null) {
            return;
        }
        String extension = SharedPreferencesConstants.SHARED_PREFERENCES_FILE_EXTENSION;
        for (String file : files) {
            if (!file.endsWith(extension)) {
                continue;
            }
            String name = file.substring(0, file.length() - extension.length());
            if (name.equals(CameraProPreferences.getCommonPreferencesName())
                    || name.endsWith(CAMERA_SETTING_PREFERENCES_SUFFIX)
                    || name.equals(SharedPreferencesConstants.MESSAGE_SHARED_PREFS_NAME)) {
                mContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
            }
        }
    }
}
