/*
 * Packages a retry as a probe message carrying the event's launcher and mode, and falls back to a
 * message with no fields set if filling it throws. It also gives the same start-to-end text dump
 * of type, launcher and mode.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode

/**
 * The launcher and mode defaults come from IddContext at the moment of construction.
 */
class IddRetryCwbEvent(override val type: String = "RETRY_CWB", override var launchedBy: IddLauncher = IddContext.launchedBy, override var mode: IddMode = IddContext.mode) : IddBaseEvent {

    override fun getProbeEvent(): PhotoPro.PhotoProCwbRetried {
        return try {
            val event = PhotoPro.PhotoProCwbRetried.newBuilder()
            event.launchedBy = getProbeLaunchBy()
            event.mode = getProbeMode()
            event.build()
        } catch (e: Exception) {
            PhotoPro.PhotoProCwbRetried.newBuilder().build()
        }
    }

    override fun getProbeDump(): String {
        return "\nIDD: start\n" +
                "IDD: type: " + type + "\n" +
                "IDD: launchedBy: " + launchedBy + "\n" +
                "IDD: mode: " + mode + "\n" +
                "IDD: end"
    }
}
