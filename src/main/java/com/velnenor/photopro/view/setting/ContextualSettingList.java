/*
 * Defines the fixed contents of the settings menu: four tabs, each with an icon, a title, a
 * background colour resource and an ordered list of setting keys. The debug layout reuses the same
 * tabs and puts one extra tab for exposure and white-balance keys in front of them. The
 * constructor builds the debug group from mPhoto, so mPhoto must already be set when the
 * constructor body runs. get and getDebug hand out the same two Group objects every time. A Group
 * has either a high-priority/common pair or a category array, and the other form is left null.
 */
package com.velnenor.photopro.view.setting;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

public class ContextualSettingList {

    /**
     * Tabs in display order: shooting, exposure and colour, focus, setup. The field initializer
     * runs before the constructor body, so mPhoto.categories is ready when the constructor copies
     * it.
     */
    private final Group mPhoto = group(
            category(R.drawable.photopro_menu_tab_shooting_icn,
                    R.string.photopro_strings_menu_tab_shooting_txt,
                    R.color.photopro_setting_menu_shooting,
                    CameraSettings.PHOTO_FORMAT,
                    CameraSettings.ASPECT_RATIO,
                    CameraSettings.DISTORTION_CORRECTION,
                    CameraSettings.DRIVE_MODE,
                    CameraSettings.SHUTTER_TRIGGER,
                    CameraSettings.BURST_FEEDBACK,
                    CameraSettings.FAULT_DETECTION,
                    CameraSettings.BOKEH,
                    CommonSettings.MEMORY_RECALL),
            category(R.drawable.photopro_menu_tab_exposure_color_icn,
                    R.string.photopro_strings_menu_tab_exposure_color_txt,
                    R.color.photopro_setting_menu_exposure,
                    CameraSettings.METERING,
                    CameraSettings.FLASH,
                    CameraSettings.HDR,
                    CameraSettings.BACK_SOFT_SKIN,
                    CameraSettings.AWB_PRIORITY),
            category(R.drawable.photopro_menu_tab_focus_icn,
                    R.string.photopro_strings_menu_tab_focus_txt,
                    R.color.photopro_setting_menu_focus,
                    CameraSettings.FOCUS_MODE,
                    CameraSettings.FOCUS_AREA,
                    CameraSettings.FOCUS_FRAME_COLOR,
                    CameraSettings.FACE_DETECTION),
            category(R.drawable.photopro_menu_tab_setup_icn,
                    R.string.photopro_strings_menu_tab_setup_txt,
                    R.color.photopro_setting_menu_setup,
                    CameraSettings.TOUCH_INTENTION,
                    CommonSettings.GRID_LINE,
                    CommonSettings.HORIZONTAL_LEVEL_METER,
                    CommonSettings.VOLUME_KEY,
                    CommonSettings.SHUTTER_SOUND,
                    CommonSettings.SAVE_DESTINATION,
                    CommonSettings.GEOTAG,
                    CommonSettings.TUTORIAL,
                    CommonSettings.SOFTWARE_LICENSE,
                    CommonSettings.PRIVACY_POLICY,
                    CommonSettings.RESET_SETTINGS));

    /**
     * Set once in the constructor. It holds mPhoto's categories with the debug tab at index 0.
     */
    private final Group mPhotoDebug;

    public ContextualSettingList() {
        // One slot longer than mPhoto's array so the debug tab can sit at index 0. For example,
        // the four photo tabs give an array of length 5, with the photo tabs at indexes 1 to 4.
        Category[] categories = new Category[mPhoto.categories.length + 1];
        // The debug tab passes 0 for both the drawable and the background colour, so only its
        // title resource is set.
        categories[0] = category(0,
                R.string.debug_setting_camera_setting_group_title_txt,
                0,
                CameraSettings.EV, CameraSettings.ISO,
                CameraSettings.SHUTTER_SPEED,
                CameraSettings.WHITE_BALANCE);
        // System.arraycopy copies references, so the debug group and mPhoto share the same
        // Category objects and key arrays.
        System.arraycopy(mPhoto.categories, 0, categories, 1, mPhoto.categories.length);
        mPhotoDebug = group(categories);
    }

    /**
     * Returns the same Group on every call, and its public final fields expose the shared Category
     * objects.
     */
    public Group get() {
        return mPhoto;
    }

    public Group getDebug() {
        return mPhotoDebug;
    }

    /**
     * The varargs array is stored as it is, so the order of the keys listed here is the order held
     * in the Category.
     */
    private static Category category(int drawableResource,
                                     int titleResource,
                                     int backgroundColor,
                                     SettingKey.Key... keys) {
        return new Category(drawableResource, titleResource, backgroundColor, keys);
    }

    /**
     * Builds the pair form of Group, whose categories array is null.
     */
    private static Group group(Category priorityHigh, Category common) {
        return new Group(priorityHigh, common);
    }

    private static Group group(Category... categories) {
        return new Group(categories);
    }

    /**
     * One menu tab: icon, title and background colour as resource IDs, plus the setting keys it
     * contains.
     */
    public static class Category {

        public final int drawableResource;
        public final int titleResource;
        public final int backgroundColor;
        /**
         * The array passed to the constructor, not copied, so changes to its elements are seen by
         * every holder of this Category.
         */
        public final SettingKey.Key[] keys;

        public Category(int drawableResource,
                int titleResource, int backgroundColor, SettingKey.Key... keys) {
            this.drawableResource = drawableResource;
            this.titleResource = titleResource;
            this.backgroundColor = backgroundColor;
            this.keys = keys;
        }

        public int getDrawableResource() {
            return drawableResource;
        }

        public int getTitleResId() {
            return titleResource;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }
    }

    /**
     * Only one form is filled in: either priorityHigh and common, or categories. The unused fields
     * are null, so readers must check which form they have.
     */
    public static class Group {
        public final Category priorityHigh;
        public final Category common;
        public final Category[] categories;

        Group(Category priorityHigh, Category common) {
            this.priorityHigh = priorityHigh;
            this.common = common;
            this.categories = null;
        }

        Group(Category... categories) {
            this.priorityHigh = null;
            this.common = null;
            this.categories = categories;
        }
    }
}
