package com.velnenor.photopro.setting;

import java.util.List;

/**
 * Observe notification of setting changed.
 */
public interface CameraProSettingChangedListener {

    /**
     * Notified by the settings of Capturing-mode changes
     *
     * @param changedKeys changed keys
     */
    void onCameraSettingChanged(List<String> changedKeys);

    /**
     * Notified by the common setting values are changed.
     *
     * @param key     setting key
     * @param changed value of the setting after setting
     * @param <T>     type of key
     */
    <T> void onCommonSettingChanged(CommonSettings.Key<T> key, T changed);
}
