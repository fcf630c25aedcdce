/*
 * Renders the launch trigger as text: Wrapper prints the wrapped LaunchTrigger's name, and UNKNOWN
 * prints the name of LaunchTrigger.OTHER.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.LaunchTrigger
import com.velnenor.photopro.idd.core.IddString

sealed class IddLauncher private constructor(): IddString {

    class Wrapper(val value: LaunchTrigger): IddLauncher() {

        override fun toString(): String {
            return value.name
        }
    }

    /**
     * UNKNOWN and Wrapper(LaunchTrigger.OTHER) produce the same string, so the output does not
     * show which of the two was used.
     */
    object UNKNOWN: IddLauncher() {

        override fun toString(): String {
            return LaunchTrigger.OTHER.name
        }
    }
}
