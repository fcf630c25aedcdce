/*
 * Base for boolean user settings: toString prints ON when booleanValue is true, and OFF otherwise.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.UserSettingBooleanValue

abstract class IddUserSettingBooleanValue<out T : UserSettingBooleanValue>(open val value: T) : IddSettingValue {
    override fun toString() = if (value.booleanValue) "ON" else "OFF"
}
