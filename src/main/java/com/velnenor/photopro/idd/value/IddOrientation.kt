/*
 * Names the four right-angle orientations, and valueOf converts a degree count into the matching
 * constant.
 */
package com.velnenor.photopro.idd.value

enum class IddOrientation {

    ORIENTATION_0,

    ORIENTATION_90,

    ORIENTATION_180,

    ORIENTATION_270;

    companion object {
        fun valueOf(value: Int): IddOrientation {
            // Only exactly 90, 180 and 270 match; any other value, such as 0, 360, -90 or 45,
            // falls back to ORIENTATION_0.
            return when (value) {
                90 -> ORIENTATION_90
                180 -> ORIENTATION_180
                270 -> ORIENTATION_270
                else -> ORIENTATION_0
            }
        }
    }
}
