/*
 * Records how long autofocus stayed on and turns that into a PhotoPro probe message or a text
 * dump. Callers stamp times through the companion's setters, then construct the event. The default
 * duration is read from those shared timestamps once, at construction. launchedBy and mode default
 * to the current IddContext values.
 */
package com.velnenor.photopro.idd.event

import android.os.SystemClock

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddLens
import com.velnenor.photopro.idd.value.IddMode

// Events

data class IddAfOnEvent(override val type: String = "AF_ON_TIME",
                        override var launchedBy: IddLauncher = IddContext.launchedBy,
                        override var mode: IddMode = IddContext.mode,
                        var duration: Long = (afOnEndTime - afOnStartTime)/1000,
                        var lens: IddLens? = null) : IddBaseEvent {

    /**
     * Returns this so the lens can be chained onto the constructor call.
     */
    fun lens(cameraId: CameraInfo.CameraId) : IddAfOnEvent {
        lens = IddLens(cameraId)
        return this
    }

    override fun getProbeEvent(): PhotoPro.PhotoProAfOnTime {
        try {
            val probe = PhotoPro.PhotoProAfOnTime.newBuilder().apply {
                launchedBy = getProbeLaunchBy()
                mode = getProbeMode()
                duration = this@IddAfOnEvent.duration
                lens = getProbeLens(this@IddAfOnEvent.lens?.toString())
            }.build()
            return probe
        } catch (e: Exception){
            // Any builder failure yields an empty probe instead of propagating.
            return PhotoPro.PhotoProAfOnTime.newBuilder().build()
        }
    }

    override fun getProbeDump(): String {
        var dump = ""
        dump += "\nIDD: start"
        dump += "\nIDD: type: $type"
        dump += "\nIDD: launchedBy: $launchedBy"
        dump += "\nIDD: mode: $mode"
        dump += "\nIDD: duration: $duration"
        dump += "\nIDD: lens: $lens"
        dump += "\nIDD: end"
        return dump
    }

    /**
     * These timestamps are shared by every instance. If neither is set, the default duration is
     * Long.MAX_VALUE/1000. For example, start 5000 and end 7500 give 2500/1000 = 2 whole seconds,
     * truncated.
     */
    companion object Context {
        var afOnStartTime : Long = 0
        var afOnEndTime : Long = Long.MAX_VALUE

        fun setAfOnStartTime() {
            this.afOnStartTime = SystemClock.uptimeMillis()
        }

        fun setAfOnEndTime() {
            this.afOnEndTime = SystemClock.uptimeMillis()
        }
    }
}
