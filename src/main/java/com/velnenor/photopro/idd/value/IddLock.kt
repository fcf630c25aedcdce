/*
 * Enum with two values, ON and OFF, that serves as an IddSettingValue.
 */
package com.velnenor.photopro.idd.value

enum class IddLock: IddSettingValue {

    ON,

    OFF
}
