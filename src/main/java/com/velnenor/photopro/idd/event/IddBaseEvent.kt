package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro.PhotoProCommon
import com.sonyericsson.idd.probe.android.camera.PhotoPro.PhotoProSetting
import com.velnenor.photopro.idd.core.IddEvent
import com.velnenor.photopro.idd.core.IddManager
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode
import java.util.Locale

/**
 * Event contract that turns setting strings into probe enums. Every mapper accepts null and never
 * throws, because unmatched input falls back to a fixed default.
 */
interface IddBaseEvent : IddEvent {

    /**
     * Implementers must supply these. Unlisted values make getProbeLaunchBy and getProbeMode fall
     * back to OTHER and UNKNOWN.
     */
    var launchedBy: IddLauncher
    var mode: IddMode

    /**
     * Get event data from method call of event.
     *
     * @param event the info of event
     * @return the text between the first "(" and the first ")"
     */
    fun getEventData(event: String): String {
        // Returns the text between the first "(" and the first ")", so "setFlash(AUTO)" gives
        // "AUTO" and "a(b(c))" gives "b(c". With no "(" the start index is 0, so "x)" gives "x".
        // With no ")", or a ")" before the first "(", substring throws
        // StringIndexOutOfBoundsException.
        return event.substring(event.indexOf("(") + 1, event.indexOf(")"))
    }

    /**
     * Get Apect Ratio cofiguration
     *
     * @param ratio the aspect ratio
     * @return ProbeAspectRatio the aspect ratio config of probe
     */
    fun getProbeAspectRatio(ratio: String?): PhotoProSetting.AspectRatio {
        // Input is upper-cased first, so case does not matter. The root locale's case rules
        // apply, so a lowercase "i" becomes "I" whatever the device locale is.
        // Null or unknown input gives FOUR_TO_THREE.
        return when (ratio?.uppercase(Locale.ROOT)) {
            "SIXTEEN_TO_NINE" -> PhotoProSetting.AspectRatio.SIXTEEN_TO_NINE
            "ONE_TO_ONE" -> PhotoProSetting.AspectRatio.ONE_TO_ONE
            "THREE_TO_TWO" -> PhotoProSetting.AspectRatio.THREE_TO_TWO
            else -> PhotoProSetting.AspectRatio.FOUR_TO_THREE
        }
    }

    /**
     * Get audio signals cofiguration
     *
     * @param signals the audio signals mode
     * @return ProbeAudioSignals the audio signals config of probe
     */
    fun getProbeAudioSignals(signals: String?): PhotoProSetting.AudioSignals {
        // Null or unknown input gives ALL, not OFF.
        return when (signals?.uppercase(Locale.ROOT)) {
            "OFF" -> PhotoProSetting.AudioSignals.OFF
            "SHUTTER_ONLY" -> PhotoProSetting.AudioSignals.SHUTTER_ONLY
            else -> PhotoProSetting.AudioSignals.ALL
        }
    }

    /**
     * Get on-off cofiguration
     *
     * @param onOff the on/off value
     * @return ProbeOnOffs the onOff config of probe
     */
    fun getProbeCommonOnOff(onOff: String?): PhotoProCommon.OnOff {
        // Only "ON" in any case gives ON. Null, empty or any other text gives OFF.
        return when (onOff?.uppercase(Locale.ROOT)) {
            "ON" -> PhotoProCommon.OnOff.ON
            else -> PhotoProCommon.OnOff.OFF
        }
    }

    /**
     * Get destination save cofiguration
     *
     * @param saveTo the save destination
     * @return ProbeDestinationToSave the destination save config of probe
     */
    fun getProbeDestinationToSave(saveTo: String?): PhotoProSetting.DestinationToSave {
        // Only "SDCARD" gives SDCARD. Null or any other text gives EMMC.
        return when (saveTo?.uppercase(Locale.ROOT)) {
            "SDCARD" -> PhotoProSetting.DestinationToSave.SDCARD
            else -> PhotoProSetting.DestinationToSave.EMMC
        }
    }

    /**
     * Get display cofiguration
     *
     * @param disp the display setting
     * @return ProbeDisp the display config of probe
     */
    fun getProbeDisp(disp: String?): PhotoProSetting.Disp {
        // Input names differ from the enum names: "ALL" gives DISP_ALL and "OFF" gives DISP_OFF.
        // Null or anything else gives HEADER_ONLY.
        return when (disp?.uppercase(Locale.ROOT)) {
            "ALL" -> PhotoProSetting.Disp.DISP_ALL
            "OFF" -> PhotoProSetting.Disp.DISP_OFF
            else -> PhotoProSetting.Disp.HEADER_ONLY
        }
    }

    /**
     * Get drive mode cofiguration
     *
     * @param mode the drive mode
     * @return ProbeDriveMode the drive mode config of probe
     */
    fun getProbeDriveMode(mode: String?): PhotoProSetting.DriveMode {
        // Null or unknown input gives SINGLE.
        return when (mode?.uppercase(Locale.ROOT)) {
            "SELF_TIMER_10_SEC" -> PhotoProSetting.DriveMode.SELF_TIMER_10_SEC
            "CONTINUOUS_LOW" -> PhotoProSetting.DriveMode.CONTINUOUS_LOW
            "SELF_TIMER_3_SEC" -> PhotoProSetting.DriveMode.SELF_TIMER_3_SEC
            "CONTINUOUS" -> PhotoProSetting.DriveMode.CONTINUOUS
            "CONTINUOUS_HI" -> PhotoProSetting.DriveMode.CONTINUOUS_HI
            else -> PhotoProSetting.DriveMode.SINGLE
        }
    }

    /**
     * Get Ev cofiguration
     *
     * @param ev the exposure value
     * @return ProbeEv the ev config of probe
     */
    fun getProbeEv(ev: String?): PhotoProSetting.Ev {
        // Null or any text outside these twelve keys gives ZERO.
        return when (ev?.uppercase(Locale.ROOT)) {
            "M0_3" -> PhotoProSetting.Ev.M0_3
            "M0_7" -> PhotoProSetting.Ev.M0_7
            "M1_0" -> PhotoProSetting.Ev.M1_0
            "M1_3" -> PhotoProSetting.Ev.M1_3
            "M1_7" -> PhotoProSetting.Ev.M1_7
            "M2_0" -> PhotoProSetting.Ev.M2_0
            "P0_3" -> PhotoProSetting.Ev.P0_3
            "P0_7" -> PhotoProSetting.Ev.P0_7
            "P1_0" -> PhotoProSetting.Ev.P1_0
            "P1_3" -> PhotoProSetting.Ev.P1_3
            "P1_7" -> PhotoProSetting.Ev.P1_7
            "P2_0" -> PhotoProSetting.Ev.P2_0
            else -> PhotoProSetting.Ev.ZERO
        }
    }

    /**
     * Get flash cofiguration
     *
     * @param flash the flash mode
     * @return ProbeFlash the flash config of probe
     */
    fun getProbeFlash(flash: String?): PhotoProSetting.Flash {
        // Null or unknown input gives FLASH_OFF.
        return when (flash?.uppercase(Locale.ROOT)) {
            "FLASHLIGHT" -> PhotoProSetting.Flash.FLASHLIGHT
            "AUTO" -> PhotoProSetting.Flash.AUTO
            "FILL_FLASH" -> PhotoProSetting.Flash.FILL_FLASH
            "RED_EYE" -> PhotoProSetting.Flash.RED_EYE
            else -> PhotoProSetting.Flash.FLASH_OFF
        }
    }

    /**
     * Get focus area cofiguration
     *
     * @param area the focus area
     * @return ProbeFocusArea the focus area config of probe
     */
    fun getProbeFocusArea(area: String?): PhotoProSetting.FocusArea {
        // Here the fallback for null or unknown input is UNKNOWN rather than a real area.
        return when (area?.uppercase(Locale.ROOT)) {
            "WIDE" -> PhotoProSetting.FocusArea.WIDE
            "CENTER" -> PhotoProSetting.FocusArea.CENTER
            else -> PhotoProSetting.FocusArea.UNKNOWN
        }
    }

    /**
     * Get focus frame color cofiguration
     *
     * @param focuscolor the focus frame color
     * @return ProbeFocusFrameColor the focus frame color config of probe
     */
    fun getProbeFocusFrameColor(focuscolor: String?): PhotoProSetting.FocusFrameColor {
        // Only "RED" gives RED. Null or any other text gives WHITE.
        return when (focuscolor?.uppercase(Locale.ROOT)) {
            "RED" -> PhotoProSetting.FocusFrameColor.RED
            else -> PhotoProSetting.FocusFrameColor.WHITE
        }
    }

    /**
     * Get focus mode cofiguration
     *
     * @param mode the focus mode
     * @return ProbeFocusMode the focus mode config of probe
     */
    fun getProbeFocusMode(mode: String?): PhotoProSetting.FocusMode {
        // Null or unknown input gives AF_C.
        return when (mode?.uppercase(Locale.ROOT)) {
            "MF" -> PhotoProSetting.FocusMode.MF
            "AF_S" -> PhotoProSetting.FocusMode.AF_S
            else -> PhotoProSetting.FocusMode.AF_C
        }
    }

    /**
     * Get HDR DRO cofiguration
     *
     * @param hdr the HDR/DRO setting
     * @return ProbeHdrDro the HDR/DRO config of probe
     */
    fun getProbeHdrDro(hdr: String?): PhotoProSetting.HdrDro {
        // Null or unknown input gives HDR_OFF.
        return when (hdr?.uppercase(Locale.ROOT)) {
            "DRO" -> PhotoProSetting.HdrDro.DRO
            "HDR" -> PhotoProSetting.HdrDro.HDR
            else -> PhotoProSetting.HdrDro.HDR_OFF
        }
    }

    /**
     * Get Lens cofiguration
     *
     * @param lens the lens
     * @return ProbeLens the lens config of probe
     */
    fun getProbeLens(lens: String?): PhotoProSetting.Lens {
        // Only the literal "UNKNOWN" gives LENS_UNKNOWN. Null or any other unlisted text gives
        // LENS_24MM_F18.
        return when (lens?.uppercase(Locale.ROOT)) {
            "16MM_F22" -> PhotoProSetting.Lens.LENS_16MM_F22
            "70MM_F24" -> PhotoProSetting.Lens.LENS_70MM_F24
            "UNKNOWN" -> PhotoProSetting.Lens.LENS_UNKNOWN
            else -> PhotoProSetting.Lens.LENS_24MM_F18
        }
    }

    /**
     * Get ISO cofiguration
     *
     * @param iso the ISO value
     * @return ProbeIso the iso config of probe
     */
    fun getProbeIso(iso: String?): PhotoProSetting.Iso {
        // Branches are not in numeric order. This is harmless because each key matches the whole
        // string. Null or unknown input gives ISO_AUTO.
        return when (iso?.uppercase(Locale.ROOT)) {
            "ISO_10" -> PhotoProSetting.Iso.ISO_10
            "ISO_12" -> PhotoProSetting.Iso.ISO_12
            "ISO_16" -> PhotoProSetting.Iso.ISO_16
            "ISO_20" -> PhotoProSetting.Iso.ISO_20
            "ISO_25" -> PhotoProSetting.Iso.ISO_25
            "ISO_32" -> PhotoProSetting.Iso.ISO_32
            "ISO_40" -> PhotoProSetting.Iso.ISO_40
            "ISO_50" -> PhotoProSetting.Iso.ISO_50
            "ISO_64" -> PhotoProSetting.Iso.ISO_64
            "ISO_80" -> PhotoProSetting.Iso.ISO_80
            "ISO_100" -> PhotoProSetting.Iso.ISO_100
            "ISO_125" -> PhotoProSetting.Iso.ISO_125
            "ISO_160" -> PhotoProSetting.Iso.ISO_160
            "ISO_200" -> PhotoProSetting.Iso.ISO_200
            "ISO_250" -> PhotoProSetting.Iso.ISO_250
            "ISO_320" -> PhotoProSetting.Iso.ISO_320
            "ISO_400" -> PhotoProSetting.Iso.ISO_400
            "ISO_500" -> PhotoProSetting.Iso.ISO_500
            "ISO_640" -> PhotoProSetting.Iso.ISO_640
            "ISO_800" -> PhotoProSetting.Iso.ISO_800
            "ISO_10000" -> PhotoProSetting.Iso.ISO_10000
            "ISO_12800" -> PhotoProSetting.Iso.ISO_12800
            "ISO_6" -> PhotoProSetting.Iso.ISO_6
            "ISO_8" -> PhotoProSetting.Iso.ISO_8
            "ISO_1000" -> PhotoProSetting.Iso.ISO_1000
            "ISO_1250" -> PhotoProSetting.Iso.ISO_1250
            "ISO_1600" -> PhotoProSetting.Iso.ISO_1600
            "ISO_2000" -> PhotoProSetting.Iso.ISO_2000
            "ISO_2500" -> PhotoProSetting.Iso.ISO_2500
            "ISO_3200" -> PhotoProSetting.Iso.ISO_3200
            "ISO_4000" -> PhotoProSetting.Iso.ISO_4000
            "ISO_5000" -> PhotoProSetting.Iso.ISO_5000
            "ISO_6400" -> PhotoProSetting.Iso.ISO_6400
            "ISO_8000" -> PhotoProSetting.Iso.ISO_8000
            else -> PhotoProSetting.Iso.ISO_AUTO
        }
    }

    /**
     * Get metering cofiguration
     *
     * @param meter the metering mode
     * @return ProbeMetering the metering config of probe
     */
    fun getProbeMetering(meter: String?): PhotoProSetting.Metering {
        // Null or unknown input gives METERING_CENTER.
        return when (meter?.uppercase(Locale.ROOT)) {
            "SPOT" -> PhotoProSetting.Metering.SPOT
            "MULTI" -> PhotoProSetting.Metering.MULTI
            else -> PhotoProSetting.Metering.METERING_CENTER
        }
    }

    /**
     * Get shutter speed cofiguration
     *
     * @param speed the shutter speed
     * @return ProbeShutterSpeed the shutter speed config of probe
     */
    fun getProbeShutterSpeed(speed: String?): PhotoProSetting.ShutterSpeed {
        // Keys must match the whole string, so "D1", "D1_6" and "D1_25" do not clash. Branch order
        // has no effect. Null or unknown input gives SHUTTERSPEED_AUTO.
        return when (speed?.uppercase(Locale.ROOT)) {
            "D1" -> PhotoProSetting.ShutterSpeed.D1
            "D2" -> PhotoProSetting.ShutterSpeed.D2
            "D3" -> PhotoProSetting.ShutterSpeed.D3
            "D4" -> PhotoProSetting.ShutterSpeed.D4
            "D5" -> PhotoProSetting.ShutterSpeed.D5
            "D6" -> PhotoProSetting.ShutterSpeed.D6
            "D8" -> PhotoProSetting.ShutterSpeed.D8
            "N2" -> PhotoProSetting.ShutterSpeed.N2
            "N4" -> PhotoProSetting.ShutterSpeed.N4
            "N8" -> PhotoProSetting.ShutterSpeed.N8
            "D10" -> PhotoProSetting.ShutterSpeed.D10
            "D13" -> PhotoProSetting.ShutterSpeed.D13
            "D15" -> PhotoProSetting.ShutterSpeed.D15
            "D20" -> PhotoProSetting.ShutterSpeed.D20
            "D25" -> PhotoProSetting.ShutterSpeed.D25
            "D30" -> PhotoProSetting.ShutterSpeed.D30
            "D40" -> PhotoProSetting.ShutterSpeed.D40
            "D50" -> PhotoProSetting.ShutterSpeed.D50
            "D60" -> PhotoProSetting.ShutterSpeed.D60
            "D80" -> PhotoProSetting.ShutterSpeed.D80
            "N15" -> PhotoProSetting.ShutterSpeed.N15
            "N30" -> PhotoProSetting.ShutterSpeed.N30
            "D100" -> PhotoProSetting.ShutterSpeed.D100
            "D125" -> PhotoProSetting.ShutterSpeed.D125
            "D160" -> PhotoProSetting.ShutterSpeed.D160
            "D200" -> PhotoProSetting.ShutterSpeed.D200
            "D250" -> PhotoProSetting.ShutterSpeed.D250
            "D1_6" -> PhotoProSetting.ShutterSpeed.D1_6
            "D320" -> PhotoProSetting.ShutterSpeed.D320
            "D2_5" -> PhotoProSetting.ShutterSpeed.D2_5
            "D400" -> PhotoProSetting.ShutterSpeed.D400
            "D500" -> PhotoProSetting.ShutterSpeed.D500
            "D640" -> PhotoProSetting.ShutterSpeed.D640
            "D800" -> PhotoProSetting.ShutterSpeed.D800
            "D1000" -> PhotoProSetting.ShutterSpeed.D1000
            "D1250" -> PhotoProSetting.ShutterSpeed.D1250
            "D1600" -> PhotoProSetting.ShutterSpeed.D1600
            "D2000" -> PhotoProSetting.ShutterSpeed.D2000
            "D2500" -> PhotoProSetting.ShutterSpeed.D2500
            "D1_25" -> PhotoProSetting.ShutterSpeed.D1_25
            "D3200" -> PhotoProSetting.ShutterSpeed.D3200
            "D4000" -> PhotoProSetting.ShutterSpeed.D4000
            "D5000" -> PhotoProSetting.ShutterSpeed.D5000
            "D6400" -> PhotoProSetting.ShutterSpeed.D6400
            "D8000" -> PhotoProSetting.ShutterSpeed.D8000
            "D12000" -> PhotoProSetting.ShutterSpeed.D12000
            else -> PhotoProSetting.ShutterSpeed.SHUTTERSPEED_AUTO
        }
    }

    /**
     * Get touch to adjust cofiguration
     *
     * @param adjust the touch to adjust setting
     * @return ProbeTouchToAdjust the touch to adjust config of probe
     */
    fun getProbeTouchToAdjust(adjust: String?): PhotoProSetting.TouchToAdjust {
        // Null or unknown input gives FOCUS_AND_EXPOSURE.
        return when (adjust?.uppercase(Locale.ROOT)) {
            "FOCUS_ONLY" -> PhotoProSetting.TouchToAdjust.FOCUS_ONLY
            "OBJECT_TRACKING" -> PhotoProSetting.TouchToAdjust.OBJECT_TRACKING
            else -> PhotoProSetting.TouchToAdjust.FOCUS_AND_EXPOSURE
        }
    }

    /**
     * Get volume key cofiguration
     *
     * @param key the volume key setting
     * @return ProbeVolumeKey the volume key config of probe
     */
    fun getProbeVolumeKey(key: String?): PhotoProSetting.VolumeKey {
        // Null or unknown input gives ZOOM.
        return when (key?.uppercase(Locale.ROOT)) {
            "HW_CAMERA_KEY" -> PhotoProSetting.VolumeKey.HW_CAMERA_KEY
            "VOLUME" -> PhotoProSetting.VolumeKey.VOLUME
            else -> PhotoProSetting.VolumeKey.ZOOM
        }
    }

    /**
     * Get white balance cofiguration
     *
     * @param whiteBalance the white balance
     * @return ProbewhiteBalance the white balance config of probe
     */
    fun getProbeWhiteBalance(whiteBalance: String?): PhotoProSetting.WhiteBalance {
        // Null or unknown input gives WHITEBALANCE_AUTO.
        return when (whiteBalance?.uppercase(Locale.ROOT)) {
            "DAYLIGHT" -> PhotoProSetting.WhiteBalance.DAYLIGHT
            "FLUORESCENT" -> PhotoProSetting.WhiteBalance.FLUORESCENT
            "SHADE" -> PhotoProSetting.WhiteBalance.SHADE
            "INCANDESCENT" -> PhotoProSetting.WhiteBalance.INCANDESCENT
            "CUSTOM_1" -> PhotoProSetting.WhiteBalance.CUSTOM_1
            "CUSTOM_2" -> PhotoProSetting.WhiteBalance.CUSTOM_2
            "CUSTOM_3" -> PhotoProSetting.WhiteBalance.CUSTOM_3
            "CLOUDY" -> PhotoProSetting.WhiteBalance.CLOUDY
            else -> PhotoProSetting.WhiteBalance.WHITEBALANCE_AUTO
        }
    }

    /**
     * Get file format cofiguration
     *
     * @param format the file format
     * @return ProbeShootingFileFormat the shooting file format config of probe
     */
    fun getProbeFileFormat(format: String?): PhotoProSetting.FileFormat {
        // "RAW" and "RAWJ" are matched as whole strings, so neither catches the other. Null or
        // unknown input gives JPEG.
        return when (format?.uppercase(Locale.ROOT)) {
            "RAW" -> PhotoProSetting.FileFormat.RAW
            "RAWJ" -> PhotoProSetting.FileFormat.RAWJ
            else -> PhotoProSetting.FileFormat.JPEG
        }
    }

    /**
     * Get Resolution cofiguration
     *
     * @param resolution the resolution
     * @return ProbeResolution the resolution config of probe
     */
    fun getProbeResolution(resolution: String?): PhotoProSetting.Resolution {
        // Several input names collapse to one value. Four names give RESOLUTION_12MP and two give
        // RESOLUTION_10MP, so the result cannot tell them apart. Null or unknown input gives
        // RESOLUTION_9MP.
        return when (resolution?.uppercase(Locale.ROOT)) {
            "TWELVE_MP" -> PhotoProSetting.Resolution.RESOLUTION_12MP
            "TWELVE_MP_MILVUS" -> PhotoProSetting.Resolution.RESOLUTION_12MP
            "FILM_TEN_MP" -> PhotoProSetting.Resolution.RESOLUTION_10MP
            "WIDE_TEN_MP" -> PhotoProSetting.Resolution.RESOLUTION_10MP
            "SQUARE_TWELVE_MP" -> PhotoProSetting.Resolution.RESOLUTION_12MP
            "WIDE_TWELVE_MP" -> PhotoProSetting.Resolution.RESOLUTION_12MP
            else -> PhotoProSetting.Resolution.RESOLUTION_9MP
        }
    }

    /**
     * Get message of launch by
     *
     * @return ProbeLaunchBy the message of launch by
     */
    fun getProbeLaunchBy(): PhotoProCommon.LaunchBy {
        // Compares launchedBy.toString() exactly, without upper-casing, so it matches only when
        // that text equals a key here. Null launchedBy, "OTHER" and any unlisted text all give
        // OTHER.
        return when (launchedBy?.toString()) {
            "VIEWER" -> PhotoProCommon.LaunchBy.VIEWER
            "HW_CAMERA_KEY" -> PhotoProCommon.LaunchBy.HW_CAMERA_KEY
            "POWER_KEY_DOUBLE_TAP" -> PhotoProCommon.LaunchBy.POWER_KEY_DOUBLE_TAP
            "ONE_SHOT_APP" -> PhotoProCommon.LaunchBy.ONE_SHOT_APP
            "SAME_ACTIVITY" -> PhotoProCommon.LaunchBy.SAME_ACTIVITY
            "DUAL_CAMERA_EFFECT" -> PhotoProCommon.LaunchBy.DUAL_CAMERA_EFFECT
            "SETTINGS_SECURE_LOCK" -> PhotoProCommon.LaunchBy.SETTINGS_SECURE_LOCK
            "APP_SHORTCUT" -> PhotoProCommon.LaunchBy.APP_SHORTCUT
            "PORTRAIT_SELFIE" -> PhotoProCommon.LaunchBy.PORTRAIT_SELFIE
            "MODE_SELECTOR" -> PhotoProCommon.LaunchBy.MODE_SELECTOR
            "HOME" -> PhotoProCommon.LaunchBy.HOME
            "OTHER" -> PhotoProCommon.LaunchBy.OTHER
            "LOCK_SCREEN" -> PhotoProCommon.LaunchBy.LOCK_SCREEN
            "VIDEO_EDITOR" -> PhotoProCommon.LaunchBy.VIDEO_EDITOR
            "HW_CAMERA_KEY_LOCK" -> PhotoProCommon.LaunchBy.HW_CAMERA_KEY_LOCK
            "GOOGLE_ASSISTANT" -> PhotoProCommon.LaunchBy.GOOGLE_ASSISTANT
            "MRU_SHORTCUT" -> PhotoProCommon.LaunchBy.MRU_SHORTCUT
            "HISTORY" -> PhotoProCommon.LaunchBy.HISTORY
            "ADDONS" -> PhotoProCommon.LaunchBy.ADDONS
            else -> PhotoProCommon.LaunchBy.OTHER
        }
    }

    /**
     * Get mode
     *
     * @return ProbeMode the launch mode
     */
    fun getProbeMode(): PhotoProCommon.Mode {
        // Compares mode.toString() exactly and is case-sensitive. Null mode or unlisted text gives
        // UNKNOWN.
        return when (mode?.toString()) {
            "M" -> PhotoProCommon.Mode.M
            "P" -> PhotoProCommon.Mode.P
            "S" -> PhotoProCommon.Mode.S
            "MR" -> PhotoProCommon.Mode.MR
            "AUTO" -> PhotoProCommon.Mode.AUTO
            else -> PhotoProCommon.Mode.UNKNOWN
        }
    }

    /**
     * Send probe event to the manager.
     */
    fun send() {
        // Passes this object, so the manager reads launchedBy and mode as they are when send() is
        // called. Set them before calling.
        IddManager.send(this)
    }
}
