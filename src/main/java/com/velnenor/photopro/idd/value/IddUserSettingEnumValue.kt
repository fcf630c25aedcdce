/*
 * Base wrapping an enum user setting: toString returns the constant's declared name, not the
 * enum's own toString.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.UserSettingValue
import com.velnenor.photopro.idd.core.IddString

abstract class IddUserSettingEnumValue<T>(open val value: T) : IddSettingValue, IddString
where T : Enum<T>, T : UserSettingValue {
    override fun toString() = value.name
}
