/*
 * Wraps a DriveMode and renders it as a report label through toString, renaming each of the six
 * modes, so BURST_SHOT_DEFAULT becomes CONTINUOUS.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.DriveMode

class IddDriveMode(val value: DriveMode): IddSettingValue {

    /**
     * The when is exhaustive, so any new DriveMode constant needs a label here before this
     * compiles.
     */
    override fun toString(): String {
        return when (value) {
            DriveMode.TAKE_PHOTO -> "SINGLE"
            DriveMode.BURST_SHOT_DEFAULT -> "CONTINUOUS"
            DriveMode.BURST_SHOT_HIGH -> "CONTINUOUS_HI"
            DriveMode.BURST_SHOT_LOW -> "CONTINUOUS_LOW"
            DriveMode.SELF_TIMER_10SEC -> "SELF_TIMER_10_SEC"
            DriveMode.SELF_TIMER_3SEC -> "SELF_TIMER_3_SEC"
        }
    }
}
