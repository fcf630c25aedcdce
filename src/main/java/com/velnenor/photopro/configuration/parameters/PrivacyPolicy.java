/*
 * Represents the user's accept or decline answer to a privacy policy, stored under a common
 * setting key rather than a camera one. getOptions and getDefaultValue both depend on whether
 * CommonUtility.isCtaPackageInstalled reports true for the application context. If it does, both
 * constants are offered and DECLINE is the default. Otherwise no options are offered and the
 * default is ACCEPT.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.CommonUtility;

public enum PrivacyPolicy implements UserSettingValue {
    ACCEPT(-1, -1),
    DECLINE(-1, -1);

    private final int mIconId;
    private final int mTextId;

    PrivacyPolicy(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.PRIVACY_POLICY;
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
        return this.toString();
    }

    /**
     * Returns an empty array, not null, when the package check fails, so callers can iterate
     * without a null check.
     */
    public static PrivacyPolicy[] getOptions() {
        if (CommonUtility.isCtaPackageInstalled(PhotoProApplication.getContext())) {
            return PrivacyPolicy.values();
        }
        return new PrivacyPolicy[0];
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Returns default value.
     *
     * @return default value
     */
    public static PrivacyPolicy getDefaultValue() {
        // The check runs again on every call rather than being cached, so the default follows the
        // current result of the package check.
        if (CommonUtility.isCtaPackageInstalled(PhotoProApplication.getContext())) {
            return PrivacyPolicy.DECLINE;
        }
        return PrivacyPolicy.ACCEPT;
    }
}
