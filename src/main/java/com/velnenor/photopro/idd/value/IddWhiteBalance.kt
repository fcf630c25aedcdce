/*
 * Maps each WhiteBalance constant to a fixed label. Most labels match the constant name, but
 * CLOUDY_DAYLIGHT prints CLOUDY and CUSTOM1 to CUSTOM3 gain an underscore, as in CUSTOM_1. The
 * when has no else branch, so a new constant must be added here to compile.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.WhiteBalance

class IddWhiteBalance(val value: WhiteBalance) : IddSettingValue {
    override fun toString(): String {
        return when (this.value) {
            WhiteBalance.AUTO -> "AUTO"
            WhiteBalance.DAYLIGHT -> "DAYLIGHT"
            WhiteBalance.SHADE -> "SHADE"
            WhiteBalance.CLOUDY_DAYLIGHT -> "CLOUDY"
            WhiteBalance.INCANDESCENT -> "INCANDESCENT"
            WhiteBalance.FLUORESCENT -> "FLUORESCENT"
            WhiteBalance.CUSTOM1 -> "CUSTOM_1"
            WhiteBalance.CUSTOM2 -> "CUSTOM_2"
            WhiteBalance.CUSTOM3 -> "CUSTOM_3"
        }
    }
}
