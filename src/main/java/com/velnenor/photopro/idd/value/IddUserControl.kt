/*
 * Enumerates user control kinds, from FUNCTION keys to pinch gestures, plus UNKNOWN.
 */
package com.velnenor.photopro.idd.value

enum class IddUserControl {
    FUNCTION,
    DIAL_1,
    MENU,
    STANDBY,
    VOLUME_KEY,
    PINCH_IN_OUT,
    UNKNOWN
}
