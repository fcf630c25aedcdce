/*
 * Wraps a DisplayMode and reports STANDBY as HEADER_ONLY, HIDDEN as OFF, and SHOWN as ALL.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.DisplayMode

class IddDisp(val value: DisplayMode): IddSettingValue {

    override fun toString(): String {
        return when (value) {
            DisplayMode.STANDBY -> "HEADER_ONLY"
            DisplayMode.HIDDEN -> "OFF"
            DisplayMode.SHOWN -> "ALL"
        }
    }
}
