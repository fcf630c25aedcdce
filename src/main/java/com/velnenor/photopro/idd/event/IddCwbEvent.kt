/*
 * Records whether custom white balance is on, takes the launcher and mode from IddContext when
 * created, and turns this into a probe message or a text dump.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode

data class IddCwbEvent(
    override val type: String = "SET_CWB",
    override var launchedBy: IddLauncher = IddContext.launchedBy,
    override var mode: IddMode = IddContext.mode,

    /** true : on, false : off  */
    var isCwbAvailable : Boolean = false
) : IddBaseEvent {

    /**
     * Fills launchedBy and mode from IddContext at call time, then sets only the flag.
     */
    constructor(isCwbAvailable: Boolean) : this() {
        this.isCwbAvailable = isCwbAvailable
    }

    override fun getProbeEvent(): PhotoPro.PhotoProCwbSet =
        try {
            val eventBuilder = PhotoPro.PhotoProCwbSet.newBuilder()
            eventBuilder.launchedBy = getProbeLaunchBy()
            eventBuilder.mode = getProbeMode()
            eventBuilder.isCwbAvailable = isCwbAvailable
            eventBuilder.build()
        } catch (e: Exception) {
            PhotoPro.PhotoProCwbSet.newBuilder().build()
        }

    override fun getProbeDump(): String =
        """
IDD: start
IDD: type: $type
IDD: launchedBy: $launchedBy
IDD: mode: $mode
IDD: isCwbAvailable: $isCwbAvailable
IDD: end"""

}
