/*
 * Renders a FocusArea as a label: MULTI becomes "WIDE", CENTER keeps its name, and any other area
 * gives "UNKNOWN".
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.FocusArea

class IddFocusArea(val value: FocusArea): IddSettingValue {

    override fun toString(): String {

        return when (value) {
            FocusArea.MULTI -> "WIDE"
            FocusArea.CENTER -> "CENTER"
            else -> "UNKNOWN"
        }
    }
}
