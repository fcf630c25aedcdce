/*
 * Holds one submenu entry: resource ids for the label, the image description and the image, a
 * selected flag, the setting key and value it stands for, and the click handler the adapter
 * attaches to its row. Every field is final except itemSelectability, which can be recomputed
 * later.
 */
package com.velnenor.photopro.view.menu;

import android.view.View;

import com.velnenor.photopro.setting.SettingAppearance;
import com.velnenor.photopro.setting.SettingKey;

public class SubmenuItem<T> {
    /**
     * -1 means no label; the adapter then clears the row's text.
     */
    public final int itemStringId;

    public final int itemDescriptionStringId;

    public final int itemImageId;

    public final boolean itemSelected;

    public final SettingKey.Key<T> itemKey;

    public final T itemValue;

    public final View.OnClickListener itemClickListener;

    public SettingAppearance itemSelectability;

    public SubmenuItem(int stringId, int imageDescriptionStringId,
            int imageId, boolean selected,
            SettingAppearance selectability,
            SettingKey.Key<T> mkey,
            T value,
            View.OnClickListener listener) {
        itemStringId = stringId;
        itemDescriptionStringId = imageDescriptionStringId;
        itemImageId = imageId;
        itemSelected = selected;
        itemSelectability = selectability;
        itemKey = mkey;
        itemValue = value;
        itemClickListener = listener;
    }
}
