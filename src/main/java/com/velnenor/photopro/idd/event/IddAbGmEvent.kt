/*
 * Records an amber/blue and green/magenta white-balance shift as an event whose fields are filled
 * through chained setters, then turned into a PhotoPro probe message or a text dump. The launcher
 * and mode defaults are read from IddContext when the event is built. abgm stores the shifts as
 * signed text, and target stores the white balance that getProbeEvent maps to a probe enum by
 * name.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.configuration.parameters.WhiteBalance
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode
import com.velnenor.photopro.idd.value.IddWhiteBalance
import kotlin.math.sign

/**
 * @param ab Value of amber/blue, prefixed with "A" or "B" by sign. Defaults to "0".
 * @param gm Value of green/magenta, prefixed with "G" or "M" by sign. Defaults to "0".
 * @param target White balance the adjustment applies to.
 **/
public data class IddAbGmEvent(
        override val type: String = "CHANGE_ABGM",
        override var launchedBy: IddLauncher = IddContext.launchedBy,
        override var mode: IddMode = IddContext.mode,
        public var ab: String = "0",
        public var gm: String = "0",
        public var target: IddWhiteBalance? = null
) : IddBaseEvent {
    /**
     * Returns this, so calls can be chained with target before the event is sent.
     */
    public fun abgm(ab: Int, gm: Int): IddAbGmEvent {
        // The sign picks the prefix and the magnitude follows, so -3 becomes "B3" and 5 becomes
        // "A5". Zero gets no prefix and stays "0".
        this.ab = when (ab.sign) {
            -1 -> "B"
            0 -> ""
            1 -> "A"
            else -> ""
        } + Math.abs(ab).toString()
        // Same encoding on the green/magenta axis: -2 becomes "M2" and 4 becomes "G4".
        this.gm = when (gm.sign) {
            -1 -> "M"
            0 -> ""
            1 -> "G"
            else -> ""
        } + Math.abs(gm).toString()

        return this
    }

    public fun target(value: WhiteBalance): IddAbGmEvent {
        // Only the wrapper is kept here; getProbeEvent later matches its toString text against the
        // enum names.
        this.target = IddWhiteBalance(value)

        return this
    }

    override fun getProbeEvent(): PhotoPro.PhotoProAbgmChanged {
        try {

            return PhotoPro.PhotoProAbgmChanged.newBuilder()
                    .setLaunchedBy(this.getProbeLaunchBy())
                    .setMode(this.getProbeMode())
                    .setAb(this.ab)
                    .setGm(this.gm)
                    .setTarget(getProbeTarget(target?.toString()))
                    .build();
        } catch (e: Exception) {
            // If building throws, an empty message with default fields is returned in place of the
            // exception.
            return PhotoPro.PhotoProAbgmChanged.newBuilder()
                    .build();
        }
    }

    override fun getProbeDump(): String {
        // Each field goes on its own "IDD: " line between the start and end markers.
        return "\n" +
                "IDD: start\n" +
                "IDD: type: ${this.type}\n" +
                "IDD: launchedBy: ${this.launchedBy}\n" +
                "IDD: mode: ${this.mode}\n" +
                "IDD: ab: ${this.ab}\n" +
                "IDD: gm: ${this.gm}\n" +
                "IDD: target: ${this.target}\n" +
                "IDD: end"
    }

    private fun getProbeTarget(target: String?): PhotoPro.PhotoProSetting.WhiteBalance {
        when (target) {
            "DAYLIGHT" -> return PhotoPro.PhotoProSetting.WhiteBalance.DAYLIGHT
            "FLUORESCENT" -> return PhotoPro.PhotoProSetting.WhiteBalance.FLUORESCENT
            "SHADE" -> return PhotoPro.PhotoProSetting.WhiteBalance.SHADE
            "INCANDESCENT" -> return PhotoPro.PhotoProSetting.WhiteBalance.INCANDESCENT
            "CUSTOM_1" -> return PhotoPro.PhotoProSetting.WhiteBalance.CUSTOM_1
            "CUSTOM_2" -> return PhotoPro.PhotoProSetting.WhiteBalance.CUSTOM_2
            "CUSTOM_3" -> return PhotoPro.PhotoProSetting.WhiteBalance.CUSTOM_3
            "CLOUDY" -> return PhotoPro.PhotoProSetting.WhiteBalance.CLOUDY
        }

        // Reached for a null target or any name not listed above.
        return PhotoPro.PhotoProSetting.WhiteBalance.WHITEBALANCE_AUTO
    }
}
