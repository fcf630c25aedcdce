package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

/**
 * User setting with regards to Tagging.
 */
public enum Tagging implements UserSettingBooleanValue {

    /**
     * Settings On.
     */
    ON(-1, R.string.photopro_strings_settings_on_txt),

    /**
     * Settings Off.
     */
    OFF(-1, R.string.photopro_strings_settings_off_txt);

    public static final String TAG = "Tagging";

   /**
    * Icon resource id (-1 if there is no corresponding icon).
    */
   private final int mIconId;

   /**
    * Text resource id (-1 if there is no corresponding text).
    */
   private final int mTextId;

   Tagging(int iconId, int textId) {
       mIconId = iconId;
       mTextId = textId;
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
   public boolean getBooleanValue() {
       // Only two constants exist, so ON maps to true and every other value maps to false.
       return this == ON ? true : false;
   }

   public static Tagging[] getOptions() {
       // Without transfer and tagging support, the options are an empty array, never null.
       if (PlatformCapability.isTransferAndTaggingSupported()) {
           return Tagging.values();
       } else {
           return new Tagging[0];
       }
   }

   @Override
   public String getName() {
       return getClass().getName();
   }

   /**
    * Returns the default value.
    *
    * @return the default value (on or off)
    */
   public static Tagging getDefaultValue() {
       return OFF;
   }

/**
 * Code calling getSettingKey through UserSettingValue gets null here, so a lookup by key has to
 * check for it.
 */
@Override
public SettingKey.Key getSettingKey() {
	// Tagging has no setting key.
	return null;
}
}
