/*
 * Lists three capture triggers: the camera key, the volume key, and the self-timer.
 */
package com.velnenor.photopro.idd.value

enum class IddCaptureTrigger {
    CAMERA_KEY,
    VOLUME_KEY,
    SELF_TIMER
}
