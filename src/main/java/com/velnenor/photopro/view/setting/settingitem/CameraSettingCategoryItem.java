/*
 * Holds one setting-menu category: icon and title resource IDs, a background colour, and its
 * setting rows. A mutable selected flag sits alongside them.
 */
package com.velnenor.photopro.view.setting.settingitem;

import java.util.List;

/**
 * One category of the setting menu: its icon, title, background colour and setting rows, and
 * whether it is the category shown.
 */
public class CameraSettingCategoryItem {
    private final int mDrawableResId;
    private final int mCategoryNameResId;
    private final int mBackgroundColor;
    /**
     * Stored as passed in. The getter hands back this same list, so changes made through it are
     * seen here.
     */
    private final List<CameraSettingItem> mCameraSettingItems;
    /**
     * Starts false until setSelected is called.
     */
    private boolean mIsSelected;

    public CameraSettingCategoryItem(int drawableResId, int categoryNameResId, int backgroundColor,
            List<CameraSettingItem> cameraSettingItems) {
        mDrawableResId = drawableResId;
        mCategoryNameResId = categoryNameResId;
        mBackgroundColor = backgroundColor;
        mCameraSettingItems = cameraSettingItems;
    }

    public int getDrawableResId() {
        return mDrawableResId;
    }

    public int getCategoryNameResId() {
        return mCategoryNameResId;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public List<CameraSettingItem> getCameraSettingItems() {
        return mCameraSettingItems;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }
}
