/*
 * Turns the current camera settings into the category and item models that a settings screen
 * lists, one category per non-empty category of a contextual setting group. create() walks the
 * categories, generateCategoryItem() keeps each key that the appearance checker does not mark
 * INVISIBLE, and generateKeyItem() builds that key's value items before the key item itself. The
 * key item's selected-value text and information resource are derived from those value items, so
 * they must exist first. All fields are fixed in the constructor, and the same checker and
 * dependency resolver serve every key and value in one build.
 */
package com.velnenor.photopro.view.setting.settingitem;

import android.content.Context;

import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.AspectRatio;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.Hdr;
import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.configuration.parameters.Resolution;
import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.UserSettingBooleanValue;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.mediasaving.location.GeotagManager;
import com.velnenor.photopro.parameter.dependency.DependencyGuide;
import com.velnenor.photopro.parameter.dependency.DependencyGuideResolver;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingAppearance;
import com.velnenor.photopro.setting.SettingAppearanceChecker;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.setting.SettingKey.Key;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.setting.ContextualSettingList;
import com.velnenor.photopro.view.setting.ContextualSettingList.Group;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem.CameraSettingValueItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call to create() builds new lists from the setting object it was given, so calling it again
 * after the setting changes gives a fresh snapshot.
 */
public class CameraSettingItemBuilder {

    private final CameraProSetting mSetting;

    private final Context mContext;

    private final CapturingMode mCapturingMode;

    private final SettingAppearanceChecker mAppearanceChecker;

    private final DependencyGuideResolver mDependencyGuideResolver;

    private final Storage mStorage;

    private final Group mSettingGroup;

    /**
     * Passed unchanged to the dependency resolver for every value, so it affects which dependency
     * guides each value item carries.
     */
    private final boolean mIsOneShot;

    public CameraSettingItemBuilder(Context context, CapturingMode mode, CameraProSetting setting,
            Storage storage, boolean isOneShot) {
        // With no group given, the group is whatever a new ContextualSettingList returns from
        // get().
        this(context, mode, setting, storage, isOneShot, new ContextualSettingList().get());
    }

    public CameraSettingItemBuilder(Context context, CapturingMode mode, CameraProSetting setting,
            Storage storage, boolean isOneShot, ContextualSettingList.Group settingGroup) {
        mContext = context;
        mCapturingMode = mode;
        mStorage = storage;
        mIsOneShot = isOneShot;
        mSetting = setting;
        // The checker is built on the same setting object that this builder reads values and
        // options from, so visibility and selection come from one source.
        mAppearanceChecker = new SettingAppearanceChecker(mSetting);
        mSettingGroup = settingGroup;
        mDependencyGuideResolver = new DependencyGuideResolver();
    }

    /**
     * A category is dropped only when it has no keys at all; a category whose keys are all
     * INVISIBLE still yields a category item with an empty item list.
     */
    public List<CameraSettingCategoryItem> create() {
        List<CameraSettingCategoryItem> items = new ArrayList<CameraSettingCategoryItem>();
        for (int i = 0; i < mSettingGroup.categories.length; i++) {
            if (mSettingGroup.categories[i].keys.length > 0) {
                items.add(generateCategoryItem(i));
            }
        }
        return items;
    }

    private CameraSettingCategoryItem generateCategoryItem(int index) {
        List<CameraSettingItem> items = new ArrayList<CameraSettingItem>();

        for (Key key : mSettingGroup.categories[index].keys) {
            // Only INVISIBLE removes a key; any other appearance keeps it, and generateKeyItem
            // treats every appearance other than ENABLED as restricted.
            SettingAppearance appearance = mAppearanceChecker.checkKey(key);
            if (appearance != SettingAppearance.INVISIBLE) {
                items.add(generateKeyItem(key, appearance, mStorage));
            }
        }

        return new CameraSettingCategoryItem(
                mSettingGroup.categories[index].getDrawableResource(),
                mSettingGroup.categories[index].getTitleResId(),
                mSettingGroup.categories[index].getBackgroundColor(),
                items);
    }

    /**
     * Returns true as soon as one value item has a non-empty dependency guide list; a null or
     * empty list gives false.
     */
    private boolean checkDependencyGuideList(List<CameraSettingValueItem> items) {
        if (items != null) {
            for (CameraSettingValueItem item : items) {
                if (item.getDependencyGuideList().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The key item's options are the value items from generateChildrenSettingItem, and its summary
     * text is the name of the selected value.
     */
    private CameraSettingItem generateKeyItem(Key key, SettingAppearance keyAppearance,
            Storage storage) {
        List<CameraSettingValueItem> items = generateChildrenSettingItem(key, storage);

        // Throws IllegalArgumentException when no value item was produced, for example when every
        // option is null or INVISIBLE, so each key reaching this point needs at least one visible
        // value.
        CameraSettingValueItem selected = getSelectedSettingItem(items);
        DialogId restrictId = mAppearanceChecker.getKeyRestrictionDialogId(key);
        boolean isRestricted = (keyAppearance != SettingAppearance.ENABLED);

        int infoResId = CameraSettingResource.getInformationResId(mCapturingMode.getLayoutMode(),
                key);
        // The information resource is kept only when some value carries a dependency guide; for
        // example, a lookup result of 5 with no guides on any value becomes -1.
        if (infoResId != -1 &&
                !checkDependencyGuideList(items)) {
            infoResId = -1;
        }

        // The accessibility text is built as title, then the selected value's name, then the
        // not-configurable text when restricted, each joined by one space.
        StringBuilder additionalText = new StringBuilder();
        additionalText.append(getString(CameraSettingResource.getTitleTextId(key)));

        // Stays empty when no value item is marked selected, and then no value name is added to
        // the accessibility text.
        String valueText = "";
        if (selected != null) {
            valueText = getString(selected.getNameResId());
            additionalText.append(' ');
            additionalText.append(valueText);
        }

        if (keyAppearance != SettingAppearance.ENABLED) {
            additionalText.append(' ');
            additionalText.append(getString(R.string.photopro_strings_accessibility_not_configurable_txt));
        }

        UserSettingKeyItemBuilder builder = new UserSettingKeyItemBuilder()
                .setUserSettingKey(key)
                .setTitleResId(CameraSettingResource.getTitleTextId(key))
                .setValueText(valueText)
                .setAdditionalTextForAccessibility(additionalText.toString())
                .setSettingLayoutType(SettingLayoutType.get(key))
                .setDescriptionResId(CameraSettingResource.getDescriptionResId(key))
                .setIsExclusionInfo(CameraSettingResource
                        .isExclusiveInformationId(infoResId))
                .setInformationResId(infoResId)
                .setIsRestricted(isRestricted)
                .setRestrictMessageDialogId(restrictId)
                .setImageResId(CameraSettingResource.getImageResId(key));

        // Options are attached only when the setting reports at least one option for the key;
        // otherwise the key item is built with null options.
        if(mSetting.getOptions(key).length > 0) {
            builder.setOptions(items);
        }


        return builder.build();
    }

    /**
     * The selection shown here comes from local overrides of the current value; the setting itself
     * is never written.
     */
    private List<CameraSettingValueItem> generateChildrenSettingItem(Key key, Storage storage) {
        ArrayList<CameraSettingValueItem> itemList = new ArrayList<>();

        UserSettingValue currentValue = (UserSettingValue) mSetting.get(key);
        CapturingMode through = mCapturingMode.getLayoutMode();

        // In slow motion layout the video size offers only HD.
        if (through == CapturingMode.SLOW_MOTION && key == CameraSettings.VIDEO_SIZE) {
            // The single HD item is marked selected when HD is the current video size or when slow
            // motion is set to STANDARD_SLOW_MOTION.
            SlowMotion slowMotion = mSetting.get(CameraSettings.SLOW_MOTION);
            UserSettingValue value = VideoSize.HD;
            ArrayList<DependencyGuide> dependencyGuideList = mDependencyGuideResolver
                    .getDependencyGuideList(mSetting, through, mIsOneShot, value);

            CameraSettingValueItem item = new UserSettingValueItemBuilder()
                    .setUserSettingValue(value)
                    .setNameResId(value.getTextId())
                    .setIsSelected(currentValue == value
                                || slowMotion == SlowMotion.STANDARD_SLOW_MOTION)
                    .setAppearance(SettingAppearance.ENABLED)
                    .setDependencyGuideList(dependencyGuideList)
                    .build();

            itemList.add(item);
            return itemList;
        }

        // The array may contain null entries; the loop below skips them.
        UserSettingValue[] values = (UserSettingValue[]) mSetting.getOptions(key);

        if (key == CommonSettings.GEOTAG) {
            UserSettingValue value = currentValue;
            // When GeotagManager reports the current geotag value as not enabled for this context,
            // OFF is shown as selected instead of the stored value.
            if (!GeotagManager.isGeoTagEnabled((Geotag) value, mContext)) {
                currentValue = Geotag.OFF;
            }
        }
        if (key == CameraSettings.HDR) {
            CapturingMode mode = mSetting.get(CommonSettings.CAPTURING_MODE);
            // In I_AUTO and I_AUTO_FRONT capturing modes HDR always shows AUTO as selected,
            // whatever value is stored.
            if (mode == CapturingMode.I_AUTO || mode == CapturingMode.I_AUTO_FRONT) {
                currentValue = Hdr.AUTO;
            }
        }

        for (UserSettingValue value : values) {
            if (value == null) {
                continue;
            }
            boolean isSelected = (currentValue == value);
            SettingAppearance valueAppearance = null;
            // Only the save-destination key checks its values against the storage; every other key
            // checks the value alone.
            if (key == CommonSettings.SAVE_DESTINATION) {
                valueAppearance = mAppearanceChecker.checkValue(value, storage);
            } else {
                valueAppearance = mAppearanceChecker.checkValue(value);
            }

            if (valueAppearance != SettingAppearance.INVISIBLE) {
                // True only for boolean values whose boolean is false; every non-boolean value
                // counts as not off.
                boolean isOffValue = (value instanceof UserSettingBooleanValue) ?
                        !((UserSettingBooleanValue) value).getBooleanValue() : false;

                if (value instanceof PrivacyPolicy) {
                    // Privacy policy values are never shown as selected, even when equal to the
                    // current value.
                    isSelected = false;
                }

                // Aspect ratio values take their name from the resolution matched to the layout
                // mode, the current camera id and the ratio; other values use their own text id.
                int resId = (value instanceof AspectRatio) ? Resolution
                        .getValueFromAspectRatio(through, mSetting.getCurrentCameraId(), (AspectRatio) value)
                        .getTextId() : value.getTextId();

                StringBuilder additionalText = new StringBuilder();
                // The test uses the value's own text id, while the string appended is resId, which
                // differs from it only for aspect ratio values.
                if (value.getTextId() != -1) {
                    additionalText.append(getString(resId));
                }

                // Each value gets its own guide list, computed from the full setting, the layout
                // mode and the one-shot flag.
                ArrayList<DependencyGuide> dependencyGuideList = mDependencyGuideResolver
                        .getDependencyGuideList(mSetting, through, mIsOneShot, value);

                UserSettingValueItemBuilder itemBuilder = new UserSettingValueItemBuilder()
                        .setUserSettingValue(value)
                        .setNameResId(resId)
                        .setIsSelected(isSelected)
                        .setAppearance(valueAppearance)
                        .setIsOffValue(isOffValue)
                        .setDependencyGuideList(dependencyGuideList);

                // Slow motion values take their sub-description from the value at runtime; other
                // keys look up a sub-description resource, where -1 means none and nothing is
                // added.
                if (CameraSettings.SLOW_MOTION.equals(key)) {
                    if (value instanceof SlowMotion) {
                        SlowMotion item = (SlowMotion) value;
                        itemBuilder.setSubDescriptionText(item.getDescriptionText(mContext));
                        additionalText.append(' ');
                        additionalText.append(item.getDescriptionText(mContext));
                    }
                } else {
                    int subDescriptionResId = CameraSettingResource
                            .getSubDescriptionResId(key, value);
                    if (subDescriptionResId != -1) {
                        itemBuilder.setSubDescriptionText(getString(subDescriptionResId));
                        additionalText.append(' ');
                        additionalText.append(getString(subDescriptionResId));
                    }
                }

                itemBuilder.setAdditionalTextForAccessibility(additionalText.toString());
                itemList.add(itemBuilder.build());
            }
        }

        return itemList;
    }

    /**
     * Resolves a string resource through the context's resources; an unknown id is left to the
     * platform's resource lookup.
     */
    private String getString(int id) {
        return mContext.getResources().getString(id);
    }

    /**
     * Returns the first selected item in list order, or null when none is selected, logging an
     * error only when verbose logging is on.
     */
    private CameraSettingValueItem getSelectedSettingItem(List<CameraSettingValueItem> items) {
        if (items.isEmpty()) {
            throw new IllegalArgumentException("The specified list is empty.");
        }
        for (CameraSettingValueItem item : items) {
            if (item.isSelected()) {
                return item;
            }
        }
        if (CamLog.VERBOSE) {
            CamLog.e("The specified list doesn't have a selected item.");
        }
        return null;
    }

    /**
     * Fields that are never set keep Java defaults, so an item built without a sub-description has
     * null text and one without isOffValue is not off.
     */
    private static class UserSettingValueItemBuilder {
        private UserSettingValue mValue;
        private int mNameResId;
        private String mSubDescriptionText;
        private String mAdditionalTextForAccessibility;
        private boolean mIsSelected;
        private SettingAppearance mAppearance;
        private boolean mIsOffValue;
        private ArrayList<DependencyGuide> mDependencyGuideList;

        UserSettingValueItemBuilder setUserSettingValue(UserSettingValue value) {
            mValue = value;
            return this;
        }

        UserSettingValueItemBuilder setNameResId(int resId) {
            mNameResId = resId;
            return this;
        }

        UserSettingValueItemBuilder setSubDescriptionText(String text) {
            mSubDescriptionText = text;
            return this;
        }

        UserSettingValueItemBuilder setAdditionalTextForAccessibility(String text) {
            mAdditionalTextForAccessibility = text;
            return this;
        }

        UserSettingValueItemBuilder setIsSelected(boolean isSelected) {
            mIsSelected = isSelected;
            return this;
        }

        UserSettingValueItemBuilder setAppearance(SettingAppearance appearance) {
            mAppearance = appearance;
            return this;
        }

        UserSettingValueItemBuilder setIsOffValue(boolean isOffValue) {
            mIsOffValue = isOffValue;
            return this;
        }

        UserSettingValueItemBuilder setDependencyGuideList(ArrayList<DependencyGuide> list) {
            mDependencyGuideList = list;
            return this;
        }

        CameraSettingValueItem build() {
            return new CameraSettingValueItem(mValue, mNameResId, mSubDescriptionText,
                    mAdditionalTextForAccessibility, mIsSelected, mAppearance, mIsOffValue,
                    mDependencyGuideList);
        }
    }

    /**
     * Collects the key item's fields before build(); mOptions stays null unless setOptions is
     * called, which generateKeyItem does only for keys that have options.
     */
    private static class UserSettingKeyItemBuilder {
        private SettingKey.Key mKey;
        private int mTitleResId;
        private String mValueText;
        private int mDescriptionResId;
        private boolean mIsExclusionInfo;
        private int mInformationResId;
        private String mAdditionalTextForAccessibility;
        private SettingLayoutType mLayoutType;
        private boolean mIsRestricted;
        private DialogId mRestrictMessageDialogId;
        private List<CameraSettingValueItem> mOptions;
		private int mImageResId;

        UserSettingKeyItemBuilder setUserSettingKey(Key key) {
            mKey = key;
            return this;
        }

        UserSettingKeyItemBuilder setTitleResId(int resId) {
            mTitleResId = resId;
            return this;
        }

        UserSettingKeyItemBuilder setValueText(String text) {
            mValueText = text;
            return this;
        }

        UserSettingKeyItemBuilder setDescriptionResId(int resId) {
            mDescriptionResId = resId;
            return this;
        }

        UserSettingKeyItemBuilder setIsExclusionInfo(boolean isExclusionInfo) {
            mIsExclusionInfo = isExclusionInfo;
            return this;
        }

        UserSettingKeyItemBuilder setInformationResId(int resId) {
            mInformationResId = resId;
            return this;
        }

        UserSettingKeyItemBuilder setAdditionalTextForAccessibility(String text) {
            mAdditionalTextForAccessibility = text;
            return this;
        }

        UserSettingKeyItemBuilder setSettingLayoutType(SettingLayoutType type) {
            mLayoutType = type;
            return this;
        }

        UserSettingKeyItemBuilder setIsRestricted(boolean isRestricted) {
            mIsRestricted = isRestricted;
            return this;
        }

        UserSettingKeyItemBuilder setRestrictMessageDialogId(DialogId dialogId) {
            mRestrictMessageDialogId = dialogId;
            return this;
        }

        List<CameraSettingValueItem> getOptions() {
            return mOptions;
        }

        UserSettingKeyItemBuilder setOptions(List<CameraSettingValueItem> options) {
            mOptions = options;
            return this;
        }

        UserSettingKeyItemBuilder setImageResId(int imageResId) {
        	mImageResId = imageResId;
        	return this;
        }

        CameraSettingItem build() {
            return new CameraSettingItem(mKey, mTitleResId, mValueText, mDescriptionResId,
                    mIsExclusionInfo, mInformationResId, mAdditionalTextForAccessibility,
                    mLayoutType, mIsRestricted, mRestrictMessageDialogId, mOptions, mImageResId);
        }
    }

}
