/*
 * Renders the capturing mode as a short label: Wrapper maps five CapturingMode constants to codes,
 * and the UNKNOWN singleton always prints "UNKNOWN".
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.CapturingMode

sealed class IddMode private constructor(): IddSettingValue {

    class Wrapper(val value: CapturingMode): IddMode() {

        override fun toString(): String {

            // Because of the else branch, a new CapturingMode compiles without any change here and
            // reports "UNKNOWN" until it is listed.
            return when (value) {
                CapturingMode.I_AUTO -> "AUTO"
                CapturingMode.MANUAL_P -> "P"
                CapturingMode.MANUAL_S -> "S"
                CapturingMode.MANUAL_M -> "M"
                CapturingMode.MR -> "MR"
                else -> "UNKNOWN"
            }
        }
    }

    object UNKNOWN: IddMode() {

        override fun toString(): String {
            return "UNKNOWN"
        }
    }
}
