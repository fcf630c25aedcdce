package com.velnenor.photopro.configuration.parameters;

import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Base of structured setting values. They are stored as JSON of their @Expose fields.
 */
public abstract class ExtensionData implements Parcelable {

    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

    /**
     * @return the JSON text of this value
     */
    public String serialize() {
        return GSON.toJson(this);
    }

    /**
     * @return the value read from JSON text made by serialize(), or null for null text
     */
    public static <T extends ExtensionData> T deserialize(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
