/*
 * Holds the data for one camera settings row (its key, title and value text, description and
 * information messages, layout type, restriction state, image, and the list of values the user can
 * choose) together with a nested type describing each of those values. Both classes only store
 * what the package-private constructors receive and expose it through getters, with no setters.
 * The one computed result is the selected option, which getSelectedValueItem finds by scanning the
 * options in order. Both implement Serializable, so serializing an item also needs every
 * non-transient field value to be serializable.
 */
package com.velnenor.photopro.view.setting.settingitem;

import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.parameter.dependency.DependencyGuide;
import com.velnenor.photopro.setting.SettingAppearance;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.view.messagedialog.DialogId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CameraSettingItem implements Serializable {
    /** key */
    private SettingKey.Key mKey;

    /** Title name. */
    private int mTitleResId;

    /** Value text */
    private String mValueText;

    /** resource id of description */
    private int mDescriptionResId;

    /** is exclusion info */
    private boolean mIsExclusionInfo;

    /** resource id of information message */
    private int mInformationResId;

    /** additional text for accessibility for info button */
    private String mAdditionalTextForAccessibility;

    /** Setting layout type */
    private SettingLayoutType mLayoutType;

    /** the flag whether the setting is restricted or not */
    private boolean mIsRestricted;

    /** The DialogId defines the shown message which explains the reason of restriction. */
    private DialogId mRestrictMessageDialogId;

    /** setting value items of this item */
    private List<CameraSettingValueItem> mOptions;

    /** drawable res id of this item */
    private int mImageResId;

    /**
     * Constructor
     */
    CameraSettingItem(final SettingKey.Key key, final int titleResId, final String valueText,
            final int descriptionResId, final boolean isExclusionInfo, final int informationResId,
            final String additionalTextForAccessibility,
            final SettingLayoutType layoutType,
            final boolean isRestricted, final DialogId restrictMessageDialogId,
            final List<CameraSettingValueItem> options, final int imageResId) {
        // Each argument is kept exactly as passed, with no null or range checks. Because the
        // constructor is package-private, only classes in this package can build an item.
        mKey = key;
        mTitleResId = titleResId;
        mValueText = valueText;
        mDescriptionResId = descriptionResId;
        mIsExclusionInfo = isExclusionInfo;
        mInformationResId = informationResId;
        mAdditionalTextForAccessibility = additionalTextForAccessibility;
        mLayoutType = layoutType;
        mIsRestricted = isRestricted;
        mRestrictMessageDialogId = restrictMessageDialogId;
        mOptions = options;
        mImageResId = imageResId;
    }

    public SettingKey.Key getKey() {
        return mKey;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public String getValueText() {
        return mValueText;
    }

    public int getDescriptionResId() {
        return mDescriptionResId;
    }

    public boolean isExclusionInfo() {
        return mIsExclusionInfo;
    }

    public int getInformationResId() {
        return mInformationResId;
    }

    public String getAdditionalTextForAccessibility() {
        return mAdditionalTextForAccessibility;
    }

    public SettingLayoutType getSettingLayoutType() {
        return mLayoutType;
    }

    public boolean isRestricted() {
        return mIsRestricted;
    }

    /**
     * Only a getter here; nothing in this class ties the returned id to isRestricted, so it may be
     * set even when the item is not restricted.
     */
    public DialogId getRestrictMessageDialogId() {
        return mRestrictMessageDialogId;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller that changes it changes this
     * item; the result may be null.
     */
    public List<CameraSettingValueItem> getOptions() {
        return mOptions;
    }

    public int getImageResId() {
        return mImageResId;
    }

    /**
     * Returns the first option in list order whose isSelected is true. For example, with options
     * [A unselected, B selected, C selected] the result is B, and C is never checked.
     */
    public CameraSettingValueItem getSelectedValueItem() {
        if (getOptions() != null) {
            for (CameraSettingValueItem item : getOptions()) {
                if (item.isSelected()) {
                    return item;
                }
            }
        }
        // Reached when the options list is null, is empty, or has no selected entry.
        return null;
    }

    /**
     * Describes one choosable value of a setting. Its selected flag is fixed at construction, so a
     * different selection means building new items.
     */
    public static class CameraSettingValueItem implements Serializable {
        /** User setting value */
        private UserSettingValue mValue;

        /** name to display */
        private int mNameResId;

        private String mSubDescriptionText;

        /** additional text for accessibility */
        private String mAdditionalTextForAccessibility;
        /** is selected */
        private boolean mIsSelected;
        /** appearance for ui */
        private SettingAppearance mAppearance;
        private boolean mIsOffValue;

        /**
         * Declared as ArrayList, while the getter exposes it only as a List.
         */
        private ArrayList<DependencyGuide> mDependencyGuideList;

        /**
         * Constructor
         */
        CameraSettingValueItem(final UserSettingValue value, final int nameResId,
                final String subDescriptionText, final String additionalTextForAccessibility,
                final boolean isSelected,
                final SettingAppearance appearance,
                final boolean isOffValue,
                final ArrayList<DependencyGuide> guideList) {
            // Stores each argument as given; like the outer constructor, it is package-private and
            // does no validation.
            mValue = value;
            mNameResId = nameResId;
            mSubDescriptionText = subDescriptionText;
            mAdditionalTextForAccessibility = additionalTextForAccessibility;
            mIsSelected = isSelected;
            mAppearance = appearance;
            mIsOffValue = isOffValue;
            mDependencyGuideList = guideList;
        }

        public UserSettingValue getValue() {
            return mValue;
        }

        public int getNameResId() {
            return mNameResId;
        }

        public String getSubDescriptionText() {
            return mSubDescriptionText;
        }

        public String getAdditionalTextForAccessibility() {
            return mAdditionalTextForAccessibility;
        }

        public boolean isSelected() {
            return mIsSelected;
        }

        public SettingAppearance getAppearance() {
            return mAppearance;
        }

        public boolean isOffValue() {
            return mIsOffValue;
        }

        /**
         * Returns the stored list itself, which may be null if the constructor was given null.
         */
        public List<DependencyGuide> getDependencyGuideList() {
            return mDependencyGuideList;
        }

    }
}
