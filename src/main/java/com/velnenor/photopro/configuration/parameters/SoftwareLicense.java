package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.CtaUtils;

/**
 * User setting with regards to Software License.
 */
public enum SoftwareLicense implements UserSettingValue {

    /**
     * Pseudo-value without icon or text.
     */
    DUMMY_ON(-1, -1),

    /**
     * Pseudo-value without icon or text.
     */
    DUMMY_OFF(-1, -1);

    public static final String TAG = "SoftwareLicense";
    /**
    * Icon resource id for mode settings. (-1 if there is no corresponding icon.)
    */
   private final int mIconId;

   /**
    * Text resource id for mode settings. (-1 if there is no corresponding text.)
    */
   private final int mTextId;

   SoftwareLicense(int iconId, int textId) {
       mIconId = iconId;
       mTextId = textId;
   }

   @Override
   public SettingKey.Key getSettingKey() {
       return CommonSettings.SOFTWARE_LICENSE;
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
       // The value is the constant's name, such as "DUMMY_OFF". Renaming a constant changes this
       // string.
       return toString();
   }

   /**
    * Options are offered only when the CTA package is installed. Otherwise the result is an empty
    * array rather than null, so callers see no selectable values.
    */
   public static SoftwareLicense[] getOptions() {
       if (CtaUtils.isCtaPackageInstalled(PhotoProApplication.getContext())) {
           return SoftwareLicense.values();
       } else {
           return new SoftwareLicense[0];
       }
   }

   @Override
   public String getName() {
       // This returns the enum class name, which both constants share, not the constant name.
       return getClass().getName();
   }

   /**
    * Returns the default setting value.
    *
    * @return the default setting value
    */
   public static SoftwareLicense getDefaultValue() {
       return DUMMY_OFF;
   }
}
