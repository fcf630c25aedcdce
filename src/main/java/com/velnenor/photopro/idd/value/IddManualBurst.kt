/*
 * Renders a burst count as text: a positive count n gives "n_Shorts", so 3 gives "3_Shorts", while
 * zero or a negative count gives "False".
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.idd.core.IddString

class IddManualBurst(val value: Int = 0): IddString {

    override fun toString(): String {
        return when {
            value > 0 -> "${value}_Shorts"
            else -> "False"
        }
    }
}
