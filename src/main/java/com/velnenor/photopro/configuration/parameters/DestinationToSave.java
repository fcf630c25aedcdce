/*
 * Save destinations as setting values under CommonSettings.SAVE_DESTINATION, each pairing a text
 * resource with the Storage.StorageType it writes to. The four constants map onto two storage
 * types, internal and external card, and getOptions offers one constant of each.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.storage.Storage;

/**
 * Where captured files are saved.
 */
public enum DestinationToSave implements UserSettingValue {

    /**
     * EMMC and INTERNAL_MASS_STORAGE share text and storage type, as do SDCARD and MEMORY_CARD;
     * only the pair from getOptions is offered.
     */
    EMMC(-1, R.string.photopro_strings_save_destination_internal_txt, Storage.StorageType.INTERNAL),

    SDCARD(-1, R.string.photopro_strings_save_destination_sdcard_txt, Storage.StorageType.EXTERNAL_CARD),

    INTERNAL_MASS_STORAGE(-1, R.string.photopro_strings_save_destination_internal_txt,
            Storage.StorageType.INTERNAL),

    MEMORY_CARD(-1, R.string.photopro_strings_save_destination_sdcard_txt,
            Storage.StorageType.EXTERNAL_CARD);

    public static final String TAG = "DestinationToSave";

    private final int mIconId;
    private final int mTextId;
    private final Storage.StorageType mType;

    DestinationToSave(int iconId, int textId, Storage.StorageType type) {
        mIconId = iconId;
        mTextId = textId;
        mType = type;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.SAVE_DESTINATION;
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
        return toString();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    public Storage.StorageType getType() {
        return mType;
    }

    /**
     * Only EMMC and SDCARD are offered; whether each can be chosen depends on the storage state.
     */
    public static DestinationToSave[] getOptions() {
        // A new array on each call, so a caller can change it without affecting others.
        return new DestinationToSave[] {EMMC, SDCARD};
    }
}
