/*
 * Captures one camera-app launch as a record, with most defaults read from the companion's shared
 * state and IddContext at construction time. Callers set that companion state (cold-boot flag,
 * boot reference time, temperature flag, battery receiver) before building an event, since the
 * defaults snapshot it once. getProbeEvent copies the fields into a PhotoProLaunched protobuf
 * message, and getProbeDump renders the same fields as text.
 */
package com.velnenor.photopro.idd.event

import android.os.SystemClock
import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode
import com.velnenor.photopro.idd.value.IddThermalStatus
import com.velnenor.photopro.systemmonitor.BatteryChangedReceiver

/**
 * IDD launch event.
 */
data class IddLaunchEvent(override val type: String = "LAUNCH",
                          override var launchedBy: IddLauncher = IddContext.launchedBy,
                          override var mode: IddMode = IddContext.mode,
                          var isColdBoot: Boolean = IddLaunchEvent.bootUpInCold,
                          var time: Int = (SystemClock.uptimeMillis() - IddLaunchEvent.bootUpTimeMillis).toInt(),
                          var thermalStatus: IddThermalStatus = IddLaunchEvent.toThermalStatus(),
                          var batteryLevel: Int = IddLaunchEvent.batteryChangedReceiver?.batteryLevel ?: 0
) : IddBaseEvent {

    /**
     * Mutable state shared by every event; bootUpTimeMillis starts at the uptime when the
     * companion initialises, and batteryLevel defaults to 0 while the receiver is null.
     */
    companion object Context {
        // whether boot up in cold
        var bootUpInCold: Boolean = true
        // boot up time in milli-seconds
        var bootUpTimeMillis: Long = SystemClock.uptimeMillis()
        // whether temperature is high
        var highTemperature: Boolean = false
        // battery status observer, holds the battery status value
        var batteryChangedReceiver: BatteryChangedReceiver? = null

        /**
         * Reset boot up time to the current uptime.
         */
        fun resetBootUpTimeMillis() {
            // Later events measure their time from this point; for example, a reset at 5000 ms
            // followed by construction at 5200 ms gives time 200.
            bootUpTimeMillis = SystemClock.uptimeMillis()
        }

        /**
         * Convert the internal temperature status to IddThermalStatus.
         */
        private fun toThermalStatus(): IddThermalStatus {
            // Reduces the boolean flag to two levels, so there is no intermediate status.
            return when (highTemperature) {
                true -> IddThermalStatus.HIGH
                false -> IddThermalStatus.NORMAL
            }
        }
    }

    override fun getProbeEvent(): PhotoPro.PhotoProLaunched {
        // Any exception while filling the builder yields an empty default message instead of
        // propagating to the caller.
        try {
            val builder = PhotoPro.PhotoProLaunched.newBuilder()
            builder.launchedBy = getProbeLaunchBy()
            builder.mode = getProbeMode()
            builder.isColdBoot = isColdBoot
            builder.time = time
            builder.thermalStatus = getProbeThermalStatus(thermalStatus)
            builder.batteryLevel = batteryLevel
            return builder.build()
        } catch (e: Exception) {
            return PhotoPro.PhotoProLaunched.newBuilder().build()
        }
    }

    /**
     * The leading newline and the start and end markers bracket the block in log output.
     */
    override fun getProbeDump(): String = "\n" +
            "IDD: start\n" +
            "IDD: type: $type\n" +
            "IDD: launchedBy: $launchedBy\n" +
            "IDD: mode: $mode\n" +
            "IDD: isColdBoot: $isColdBoot\n" +
            "IDD: time: $time\n" +
            "IDD: thermalStatus: $thermalStatus\n" +
            "IDD: batteryLevel: $batteryLevel\n" +
            "IDD: end"

    /**
     * Convert thermal status type.
     */
    private fun getProbeThermalStatus(status: IddThermalStatus) = when (status) {
        // Every status other than HIGH maps to NORMAL.
        IddThermalStatus.HIGH -> PhotoPro.PhotoProLaunched.ThermalStatus.HIGH
        else -> PhotoPro.PhotoProLaunched.ThermalStatus.NORMAL
    }
}
