/*
 * Wraps one named SharedPreferences file and reads and writes typed setting values for
 * SettingKey.Key objects. The key's declared type decides how each value is stored. Enums are
 * stored by constant name and WbExtensionData as its serialized string. Integer, String, Long,
 * Boolean and Float use the native preference types. All writes go through one lazily created
 * editor: with auto-apply each write is applied at once, otherwise changes wait for an explicit
 * apply(). The static helpers build the file names for the common file, the per-mode and
 * per-camera files, and the memory-recall files.
 */
package com.velnenor.photopro.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.ExtensionData;
import com.velnenor.photopro.configuration.parameters.WbExtensionData;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.util.CamLog;

import java.util.Map;

class CameraProPreferences {
    private static final String PREFERENCE_NAME_SEPARATOR = "_";
    private static final String PREFERENCE_NAME_COMMON = "common_preferences";
    private static final String PREFERENCE_NAME_CAMERA_SETTING_SUFFIX = "_camera_preferences";
    private static final String PREFERENCE_NAME_MEMORY_RECALL_ORIGIN = "MR_ORIGIN";
    /**
     * When true, every setter and remove() applies the shared editor immediately; when false, a
     * caller must call apply() to persist the batch of pending edits.
     */
    private final boolean mIsAutoApply;
    private final SharedPreferences mPreferences;

    /**
     * Created on the first write by getEditor() and reused for every later put and remove, so
     * pending edits from different setters pile up in this one editor.
     */
    private SharedPreferences.Editor mEditor;

    static String getCommonPreferencesName() {
        return PREFERENCE_NAME_COMMON;
    }

    /**
     * The name is the mode name, the separator, the camera name and the suffix, so a mode named M
     * and a camera named C give M_C_camera_preferences, one file per pair.
     */
    static String getCameraSettingPreferencesName(CapturingMode mode, CameraInfo.CameraId cameraId) {
        return mode.name() + PREFERENCE_NAME_SEPARATOR + cameraId.name()
                + PREFERENCE_NAME_CAMERA_SETTING_SUFFIX;
    }

    /**
     * Uses the same scheme with the fixed MR_ORIGIN prefix in place of the mode, so camera C maps
     * to MR_ORIGIN_C_camera_preferences.
     */
    static String getMemoryRecallCameraSettingPreferencesName(CameraInfo.CameraId cameraId) {
        return PREFERENCE_NAME_MEMORY_RECALL_ORIGIN + PREFERENCE_NAME_SEPARATOR + cameraId.name() +
                PREFERENCE_NAME_CAMERA_SETTING_SUFFIX;
    }

    CameraProPreferences(Context context, String preferenceName, boolean isAutoApply) {
        mPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        mIsAutoApply = isAutoApply;
    }

    @SuppressWarnings("unchecked")
    <T> T get(SettingKey.Key key, T defaultValue) {
        if (mPreferences == null) {
            return null;
        }
        // An explicit default wins; otherwise the key's own default is used, which is null for a
        // plain SettingKey.Key.
        T returnDefault = (defaultValue != null) ? defaultValue : (T) key.getDefault();
        // An absent entry returns the default without any type dispatch.
        if (!mPreferences.contains(key.getName())) {
            return returnDefault;
        } else if (key.getType().isEnum()) {
            // The stored string is the constant's name, so Enum.valueOf turns it back into a
            // constant; a renamed or removed constant fails here, is logged and falls back to the
            // default.
            String enumName = getString(mPreferences, key.getName(), returnDefault.toString());
            try {
                return (T) Enum.valueOf(key.getType(), enumName);
            } catch (ClassCastException e) {
                CamLog.e("Failed to get value from preferences. key=" + key);
            } catch (IllegalArgumentException e) {
                CamLog.e("Value from preference does not exist in Enum. "
                        + "key = " + key + " value name = " + enumName);
            }
            return returnDefault;

        } else if (key.getType().getName().equals(Integer.class.getName())) {
            return (T) Integer.valueOf(getInt(mPreferences, key.getName(), (Integer) returnDefault));

        } else if (key.getType().getName().equals(String.class.getName())) {
            return (T) getString(mPreferences, key.getName(), (String) returnDefault);

        } else if (key.getType().getName().equals(Long.class.getName())) {
            return (T) Long.valueOf(getLong(mPreferences, key.getName(), (Long) returnDefault));

        } else if (key.getType().getName().equals(Boolean.class.getName())) {
            return (T) Boolean.valueOf(getBoolean(mPreferences, key.getName(), (Boolean) returnDefault));

        } else if (key.getType().getName().equals(Float.class.getName())) {
            return (T) getFloat(mPreferences, key.getName(), (Float) returnDefault);

        } else if (key.getType().getName().equals(WbExtensionData.class.getName())) {
            // The stored text is turned back into a WbExtensionData object by
            // ExtensionData.deserialize.
            return (T) ExtensionData.deserialize(getString(mPreferences, key.getName(), (String) returnDefault), WbExtensionData.class);

        }
        throw new IllegalArgumentException("Type of Key is not supported. " + key);
    }

    <T> T get(SettingKey.Key key) {
        return get(key, null);
    }

    @SuppressWarnings("unchecked")
    <T> void set(SettingKey.Key<T> key, T value) {
        if (mPreferences == null) {
            return;
        }
        // A null value deletes the entry, so a later get() returns the default rather than null.
        if (value == null) {
            remove(key);
        } else if (key.getType().isEnum()) {
            // Stores name(), the form that get() parses back with Enum.valueOf.
            setString(mPreferences, key.getName(), ((Enum) value).name());
        } else if (key.getType().getName().equals(Integer.class.getName())) {
            setInt(mPreferences, key.getName(), (Integer) value);
        } else if (key.getType().getName().equals(String.class.getName())) {
            setString(mPreferences, key.getName(), (String) value);
        } else if (key.getType().getName().equals(Long.class.getName())) {
            setLong(mPreferences, key.getName(), (Long) value);
        } else if (key.getType().getName().equals(Boolean.class.getName())) {
            setBoolean(mPreferences, key.getName(), (Boolean) value);
        } else if (key.getType().getName().equals(Float.class.getName())) {
            setFloat(mPreferences, key.getName(), (Float) value);
        } else if (key.getType().getName().equals(WbExtensionData.class.getName())) {
            setString(mPreferences, key.getName(), ((WbExtensionData) value).serialize());
        } else {
            throw new IllegalArgumentException("Type of Key is not supported. " + key);
        }
    }

    /**
     * Applies every edit pending on the shared editor asynchronously; this is needed after writes
     * when auto-apply is off.
     */
    void apply() {
        getEditor(mPreferences).apply();
    }

    void remove(SettingKey.Key key) {
        getEditor(mPreferences).remove(key.getName());
        if (mIsAutoApply) {
            apply();
        }
    }

    Map<String, ?> getAll() {
        return mPreferences.getAll();
    }

    /**
     * Each typed reader catches the ClassCastException raised when the entry exists under another
     * stored type, logs it and returns the caller's default instead of failing.
     */
    private String getString(SharedPreferences pref, String key, String defaultValue) {
        try {
            return pref.getString(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for string. key : " + key);
            return defaultValue;
        }
    }

    private void setString(SharedPreferences pref, String key, String value) {
        getEditor(pref).putString(key, value);
        if (mIsAutoApply) {
            apply();
        }
    }

    private int getInt(SharedPreferences pref, String key, int defaultValue) {
        try {
            return pref.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for int. key : " + key);
            return defaultValue;
        }
    }

    private void setInt(SharedPreferences pref, String key, int value) {
        getEditor(pref).putInt(key, value);

        if (mIsAutoApply) {
            getEditor(pref).apply();
        }
    }

    private long getLong(SharedPreferences pref, String key, long defaultValue) {
        try {
            return pref.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for long. key : " + key);
            return defaultValue;
        }
    }

    private void setLong(SharedPreferences pref, String key, long value) {
        getEditor(pref).putLong(key, value);
        if (mIsAutoApply) {
            getEditor(pref).apply();
        }
    }

    private boolean getBoolean(SharedPreferences pref, String key, boolean defaultValue) {
        try {
            return pref.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for boolean. key : " + key);
            return defaultValue;
        }
    }

    private void setBoolean(SharedPreferences pref, String key, boolean value) {
        getEditor(pref).putBoolean(key, value);
        if (mIsAutoApply) {
            getEditor(pref).apply();
        }
    }

    private Float getFloat(SharedPreferences mPreferences, String key, Float returnDefault) {
        try {
            return mPreferences.getFloat(key, returnDefault);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for boolean. key : " + key);
            return returnDefault;
        }
    }

    private void setFloat(SharedPreferences mPreferences, String key, Float value) {
        getEditor(mPreferences).putFloat(key, value);
        if (mIsAutoApply) {
            getEditor(mPreferences).apply();
        }
    }

    /**
     * Creates the single editor lazily; the pref argument only matters on the first call, because
     * later calls return the cached editor whatever preferences are passed.
     */
    private SharedPreferences.Editor getEditor(SharedPreferences pref) {
        if (mEditor == null) {
            mEditor = pref.edit();
        }
        return mEditor;
    }
}
