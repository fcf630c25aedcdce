/*
 * Receives a replaced category list or a single changed setting item.
 */
package com.velnenor.photopro.view.setting.settingitem;

import java.util.List;

public interface CameraSettingItemChangedListener {

    public void onItemListChanged(List<CameraSettingCategoryItem> list);

    public void onItemChanged(CameraSettingItem item);
}
