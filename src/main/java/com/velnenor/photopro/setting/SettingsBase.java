/*
 * Routes get, set and option lookups for a setting key to command objects that each concrete
 * settings class supplies per key. Each command receives this settings object and so can reach the
 * shared preferences wrapper held here. A key with no command yields the key's default on get,
 * false on set and null for options.
 */
package com.velnenor.photopro.setting;

import android.os.Handler;

import com.velnenor.photopro.util.CamLog;

import java.util.Map;

abstract class SettingsBase {
    /**
     * Assigned by subclasses; commands read and write stored values through it.
     */
    protected CameraProPreferences mPreferences;

    @SuppressWarnings("unchecked")
    <T> T get(SettingKey.Key key) {
        T result;
        // getGetCommand is called twice per lookup, once to test for null and once to use the
        // result.
        if (getGetCommand(key) != null) {
            result = (T) getGetCommand(key).getValue(this, key);
            if (CamLog.VERBOSE) {
                CamLog.d("get " + key.getName() + " value: " + result);
            }
        } else {
            result = (T) key.getDefault();
        }
        return result;
    }

    abstract <T> GetCommand getGetCommand(SettingKey.Key<T> key);

    abstract <T> GetOptionsCommand getGetOptionsCommand(SettingKey.Key<T> key);

    abstract <T> SetCommand getSetCommand(SettingKey.Key<T> key);


    <T> boolean set(SettingKey.Key<T> key, T value, Map<CameraProSettingChangedListener, Handler> changeListeners) {
        SetCommand setCommand = getSetCommand(key);
        if (setCommand != null) {
            if (CamLog.DEBUG) {
                CamLog.d("set " + key.getName() + " value: " + value);
            }
            // The listener map is passed through unchanged, and the boolean result comes from the
            // command.
            return setCommand.setValue(this, key, value, changeListeners);
        }

        return false;
    }

    /**
     * Gets setting available options.
     *
     * @param key setting key
     * @param <T> type of key
     * @return array of available option
     */
    <T> T[] getOptions(SettingKey.Key<T> key) {
        GetOptionsCommand getOptionsCommand = getGetOptionsCommand(key);
        if (getOptionsCommand != null) {
            return getOptionsCommand.getOptions(this, key);
        } else {
            return null;
        }
    }

    protected interface GetCommand {
        <T> T getValue(SettingsBase settings, SettingKey.Key<T> key);
    }

    protected interface GetOptionsCommand {
        <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key);
    }

    protected interface SetCommand {
        <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value, Map<CameraProSettingChangedListener, Handler> changeListeners);
    }
}
