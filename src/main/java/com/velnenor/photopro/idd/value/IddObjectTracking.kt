/*
 * Reports tracking as text. It gives OBJECT_TRACKING_OFF whenever tracking is disabled, whatever
 * isTracking holds; otherwise it reports the target as on or off.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.idd.core.IddString

class IddObjectTracking : IddString {
    var isTracking: Boolean = false
    var isEnabled: Boolean = false

    override fun toString() = when {
        !isEnabled -> "OBJECT_TRACKING_OFF"
        isTracking -> "OBJECT_TRACKING_TARGET_ON"
        else -> "OBJECT_TRACKING_TARGET_OFF"
    }
}
