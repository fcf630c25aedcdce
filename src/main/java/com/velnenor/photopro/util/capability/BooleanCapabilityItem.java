package com.velnenor.photopro.util.capability;

import android.content.SharedPreferences;

public class BooleanCapabilityItem extends CapabilityItem<Boolean> {

    public BooleanCapabilityItem(String key, boolean value) {
        super(value);
    }

    /**
     * Reads the value stored under key; false when none is stored.
     */
    public BooleanCapabilityItem(String key, SharedPreferences sharedPreferences) {
        super(sharedPreferences.getBoolean(key, false));
    }
}
