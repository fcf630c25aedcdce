package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * User setting with regards to Tutorial.
 */
public enum Tutorial implements UserSettingValue {

    /**
     * Pseudo-value without icon or text.
     */
    DUMMY_ON,

    /**
     * Pseudo-value without icon or text.
     */
    DUMMY_OFF;

    public static final String TAG = "Tutorial";

   @Override
   public SettingKey.Key getSettingKey() {
       return CommonSettings.TUTORIAL;
   }

   @Override
   public int getIconId() {
       // Neither constant carries an icon or text, so -1 is returned without per-constant fields.
       return -1;
   }

   @Override
   public int getTextId() {
       return -1;
   }

   @Override
   public String getValue() {
       // The constant name, such as "DUMMY_OFF", is the value string.
       return toString();
   }

   public static Tutorial[] getOptions() {
       // This always returns both constants, in declaration order, with no capability check.
       return Tutorial.values();
   }

   @Override
   public String getName() {
       return getClass().getName();
   }

   /**
    * Returns the default setting value.
    *
    * @return the default setting value
    */
   public static Tutorial getDefaultValue() {
       return DUMMY_OFF;
   }
}
