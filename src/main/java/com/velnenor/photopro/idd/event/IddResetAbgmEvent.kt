/*
 * Builds a reset probe message from the event's launcher and mode. It also renders the type,
 * launcher and mode as a text dump framed by start and end lines.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode

/**
 * The defaults for launchedBy and mode are read from IddContext each time an event is constructed.
 * Each event therefore keeps the values that were current at that moment.
 */
data class IddResetAbgmEvent(override val type: String = "RESET_ABGM", override var launchedBy: IddLauncher = IddContext.launchedBy, override var mode: IddMode = IddContext.mode) : IddBaseEvent {

    override fun getProbeEvent(): PhotoPro.PhotoProAbgmReset {
        return try {
            val event = PhotoPro.PhotoProAbgmReset.newBuilder()
            event.launchedBy = getProbeLaunchBy()
            event.mode = getProbeMode()
            event.build()
        } catch (e: Exception) {
            // If any exception occurs while filling the builder, the method returns a message with
            // no fields set.
            PhotoPro.PhotoProAbgmReset.newBuilder().build()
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
