package com.velnenor.photopro.setting;

import android.content.Context;

import com.velnenor.photopro.storage.Storage;

public class SettingsFactory {

    /**
     * @param storage may be null; the stored settings do not depend on it
     */
    public static StoredSettings create(Context context, Storage storage) {
        return new StoredSettings(context.getApplicationContext());
    }
}
