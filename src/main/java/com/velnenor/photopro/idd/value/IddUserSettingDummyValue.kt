/*
 * Base for string-backed setting values whose toString returns the string unchanged.
 */
package com.velnenor.photopro.idd.value

abstract class IddUserSettingDummyValue(open val value: String) : IddSettingValue {
    override fun toString() = value
}
