/*
 * Builds one photo-taken analytics record from shared capture state and turns it into probe
 * protobuf messages. Callers first store the current camera settings through Context.setSetting
 * and may adjust the shared env and lock. Each new IddPhotoEvent takes copies of env and set, and
 * its init block clears fields that do not apply to the stored capturing mode. getProbeEvent
 * passes the launcher, mode, environment and setting through the private getProbe helpers, which
 * map local enums or their string forms to probe enums, with a fallback value for anything
 * unmatched. getProbeDump renders the same data as IDD-prefixed text.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro.PhotoProEnvironment
import com.sonyericsson.idd.probe.android.camera.PhotoPro.PhotoProPhotoTaken
import com.sonyericsson.idd.probe.android.camera.PhotoPro.PhotoProSetting
import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.idd.value.IddAfDoneKeepingTime
import com.velnenor.photopro.idd.value.IddCaptureTrigger
import com.velnenor.photopro.idd.value.IddEnvironment
import com.velnenor.photopro.idd.value.IddFaceRectType
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddLock
import com.velnenor.photopro.idd.value.IddMode
import com.velnenor.photopro.idd.value.IddOrientation
import com.velnenor.photopro.idd.value.IddRecognizedScene
import com.velnenor.photopro.idd.value.IddSetting
import com.velnenor.photopro.setting.CameraSettingsHolder

/**
 * IDD photo capturing event.
 *
 * @param launchedBy App launched by.
 * @param mode Mode.
 */
data class IddPhotoEvent(
    override val type: String = "PHOTO",
    override var launchedBy: IddLauncher = IddContext.launchedBy,
    override var mode: IddMode = IddContext.mode,
    var environment: IddEnvironment = env.copy(),
    var setting: IddSetting = set.copy()
) : IddBaseEvent {
    /**
     * Shared state that every event reads when it is constructed. env is a single val instance, so
     * it changes only through its own fields, while set and lock can be reassigned. Because the
     * constructor defaults and init read these values, they must be updated before an event is
     * created.
     */
    companion object Context {
        val env = IddEnvironment()
        var set = IddSetting()
        var lock = IddLock.OFF

        /**
         * Only setSetting writes this. Until then it stays UNKNOWN, and init keeps ael, afOn, ev
         * and autoShutterSpeed but clears recognizedScene.
         */
        private var capturingMode: CapturingMode = CapturingMode.UNKNOWN
        /**
         * Keep current setting for the future IDD Photo event.
         */
        fun setSetting(value: CameraSettingsHolder) {
            // Replaces set and capturingMode together, so the copy taken by the next event and the
            // pruning in init work from the same settings snapshot.
            set = IddSetting(value)
            capturingMode = value.capturingMode
        }
    }

    /**
     * Writes only to this event's environment and setting, which the defaults obtained via copy()
     * rather than using the companion instances directly.
     */
    init {
        // In manual S and M modes autoShutterSpeed is dropped, and getProbeEnvironment then leaves
        // that probe field unset.
        if (capturingMode == CapturingMode.MANUAL_S || capturingMode == CapturingMode.MANUAL_M) {
            environment.autoShutterSpeed = null
        }

        // Recognized scene is kept only for MR and I_AUTO. For example, MANUAL_M clears both
        // autoShutterSpeed above and recognizedScene here.
        if (capturingMode != CapturingMode.MR && capturingMode != CapturingMode.I_AUTO) {
            environment.recognizedScene = null
        }

        // In I_AUTO, AEL, AF-on and EV are cleared, so getProbeSetting leaves those three probe
        // fields unset.
        if (capturingMode == CapturingMode.I_AUTO) {
            setting.ael = null
            setting.afOn = null
            setting.ev = null
        }

        // Always overwrites the copied lock with the companion lock that is current at
        // construction time.
        setting.lock = lock
    }

    /**
     * Any exception while building gives an empty PhotoProPhotoTaken instead of propagating. The
     * environment and setting helpers also catch their own failures and return empty sub-messages.
     */
    override fun getProbeEvent(): PhotoProPhotoTaken {
        try {
            val builder = PhotoProPhotoTaken.newBuilder()
            builder.launchedBy = getProbeLaunchBy()
            builder.mode = getProbeMode()
            builder.environment = getProbeEnvironment(environment)
            builder.setting = getProbeSetting(setting)
            return builder.build()
        } catch (e: Exception) {
            return PhotoProPhotoTaken.newBuilder().build()
        }
    }

    /**
     * Each line is prefixed with IDD:, and environment and setting are passed through getEventData
     * as their toString text, wrapped in braces.
     */
    override fun getProbeDump(): String {
        return "\nIDD: start\nIDD: type: $type\nIDD: launchedBy: $launchedBy\nIDD: mode: $mode" +
            "\nIDD: environment: {${getEventData(environment.toString())}}" +
            "\nIDD: setting: {${getEventData(setting.toString())}}\nIDD: end"
    }

    /**
     * The !! on afDoneKeepingTime, captureTrigger, orientation and objectTracking throws when any
     * of them is null. The catch then returns an empty environment, so one missing required value
     * drops every environment field.
     */
    private fun getProbeEnvironment(environment: IddEnvironment?): PhotoProEnvironment {
        try {
            val builder = PhotoProEnvironment.newBuilder()
            builder.afDoneKeepingTime = getProbeAfDoneKeepingTime(environment?.afDoneKeepingTime!!)
            // autoShutterSpeed here and recognizedScene below are set only when non-null, matching
            // what init clears for the capturing mode.
            environment.autoShutterSpeed?.let { builder.autoShutterSpeed = it }
            builder.assistSelfTimer = environment?.assistSelfTimer
            builder.captureTrigger = getProbeCaptureTrigger(environment?.captureTrigger!!)
            // faceNum, manualBurst and zoom are sent as their toString text rather than as
            // numbers.
            builder.faceNum = environment?.faceNum?.toString()
            builder.faceRectType = getProbeFaceRectType(environment?.faceRectType)
            builder.isEyeDetected = environment?.isEyeDetected
            builder.isFlashIndicate = environment?.isFlashIndicate
            builder.manualBurst = environment?.manualBurst?.toString()
            builder.orientation = getProbeOrientation(environment?.orientation!!)
            // objectTracking is compared by its string form, so its toString must produce the
            // exact names that getProbeObjectTracking matches.
            builder.objectTracking = getProbeObjectTracking(environment?.objectTracking?.toString()!!)
            environment?.recognizedScene?.let { builder.recognizedScene = getProbeRecognizedScene(it) }
            return builder.setZoom(environment?.zoom?.toString()).build()
        } catch (e: Exception) {
            return PhotoProEnvironment.newBuilder().build()
        }
    }

    /**
     * Maps each listed value to the probe value of the same name. Any other value falls to
     * NOT_TARGET.
     */
    private fun getProbeAfDoneKeepingTime(afTime: IddAfDoneKeepingTime): PhotoProEnvironment.AfDoneKeepingTime = when (afTime) {
        IddAfDoneKeepingTime.WITHIN_10_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_10_MS
        IddAfDoneKeepingTime.WITHIN_50_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_50_MS
        IddAfDoneKeepingTime.WITHIN_100_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_100_MS
        IddAfDoneKeepingTime.WITHIN_200_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_200_MS
        IddAfDoneKeepingTime.WITHIN_500_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_500_MS
        IddAfDoneKeepingTime.WITHIN_1000_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_1000_MS
        IddAfDoneKeepingTime.WITHIN_1500_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_1500_MS
        IddAfDoneKeepingTime.WITHIN_2000_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_2000_MS
        IddAfDoneKeepingTime.WITHIN_2500_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_2500_MS
        IddAfDoneKeepingTime.WITHIN_3000_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_3000_MS
        IddAfDoneKeepingTime.WITHIN_3500_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_3500_MS
        IddAfDoneKeepingTime.WITHIN_4000_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_4000_MS
        IddAfDoneKeepingTime.WITHIN_4500_MS -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_4500_MS
        IddAfDoneKeepingTime.WITHIN_5_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_5_S
        IddAfDoneKeepingTime.WITHIN_6_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_6_S
        IddAfDoneKeepingTime.WITHIN_7_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_7_S
        IddAfDoneKeepingTime.WITHIN_8_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_8_S
        IddAfDoneKeepingTime.WITHIN_9_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_9_S
        IddAfDoneKeepingTime.WITHIN_10_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_10_S
        IddAfDoneKeepingTime.WITHIN_11_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_11_S
        IddAfDoneKeepingTime.WITHIN_12_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_12_S
        IddAfDoneKeepingTime.WITHIN_13_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_13_S
        IddAfDoneKeepingTime.WITHIN_14_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_14_S
        IddAfDoneKeepingTime.WITHIN_15_S -> PhotoProEnvironment.AfDoneKeepingTime.WITHIN_15_S
        IddAfDoneKeepingTime.OVER_15_S -> PhotoProEnvironment.AfDoneKeepingTime.OVER_15_S
        IddAfDoneKeepingTime.CONTINUOUS_CAPTURE -> PhotoProEnvironment.AfDoneKeepingTime.CONTINUOUS_CAPTURE
        else -> PhotoProEnvironment.AfDoneKeepingTime.NOT_TARGET
    }

    /**
     * Only VOLUME_KEY and SELF_TIMER are told apart. Every other trigger is reported as
     * CAMERA_KEY.
     */
    private fun getProbeCaptureTrigger(trigger: IddCaptureTrigger): PhotoProEnvironment.CaptureTrigger = when (trigger) {
        IddCaptureTrigger.VOLUME_KEY -> PhotoProEnvironment.CaptureTrigger.VOLUME_KEY
        IddCaptureTrigger.SELF_TIMER -> PhotoProEnvironment.CaptureTrigger.SELF_TIMER
        else -> PhotoProEnvironment.CaptureTrigger.CAMERA_KEY
    }

    /**
     * Accepts null, which maps to HUMAN_FACE, as does any unlisted type.
     */
    private fun getProbeFaceRectType(type: IddFaceRectType?): PhotoProEnvironment.FaceRectType = when (type) {
        IddFaceRectType.HUMAN_BODY -> PhotoProEnvironment.FaceRectType.HUMAN_BODY
        IddFaceRectType.ANIMAL_FACE -> PhotoProEnvironment.FaceRectType.ANIMAL_FACE
        IddFaceRectType.ANIMAL_BODY -> PhotoProEnvironment.FaceRectType.ANIMAL_BODY
        else -> PhotoProEnvironment.FaceRectType.HUMAN_FACE
    }

    /**
     * ORIENTATION_0 is the fallback for anything other than 90, 180 or 270.
     */
    private fun getProbeOrientation(orientation: IddOrientation): PhotoProEnvironment.Orientation = when (orientation) {
        IddOrientation.ORIENTATION_90 -> PhotoProEnvironment.Orientation.ORIENTATION_90
        IddOrientation.ORIENTATION_180 -> PhotoProEnvironment.Orientation.ORIENTATION_180
        IddOrientation.ORIENTATION_270 -> PhotoProEnvironment.Orientation.ORIENTATION_270
        else -> PhotoProEnvironment.Orientation.ORIENTATION_0
    }

    /**
     * Matches on text rather than on an enum. "OBJECT_TRACKING_TARGET_ON" maps to the ON target
     * value and "OBJECT_TRACKING_TARGET_OFF" to the OFF target value. Any other string, including
     * a differently cased one, maps to OBJECT_TRACKING_OFF.
     */
    private fun getProbeObjectTracking(track: String): PhotoProEnvironment.ObjectTracking = when (track) {
        "OBJECT_TRACKING_TARGET_ON" -> PhotoProEnvironment.ObjectTracking.OBJECT_TRACKING_TARGET_ON
        "OBJECT_TRACKING_TARGET_OFF" -> PhotoProEnvironment.ObjectTracking.OBJECT_TRACKING_TARGET_OFF
        else -> PhotoProEnvironment.ObjectTracking.OBJECT_TRACKING_OFF
    }

    /**
     * Called only from a let on a non-null scene. Unlisted scenes, and null, map to NOT_AVAILABLE.
     */
    private fun getProbeRecognizedScene(scene: IddRecognizedScene?): PhotoProEnvironment.RecognizedScene = when (scene) {
        IddRecognizedScene.AUTO -> PhotoProEnvironment.RecognizedScene.AUTO
        IddRecognizedScene.ACTION -> PhotoProEnvironment.RecognizedScene.ACTION
        IddRecognizedScene.PORTRAIT -> PhotoProEnvironment.RecognizedScene.PORTRAIT
        IddRecognizedScene.LANDSCAPE -> PhotoProEnvironment.RecognizedScene.LANDSCAPE
        IddRecognizedScene.NIGHT -> PhotoProEnvironment.RecognizedScene.NIGHT
        IddRecognizedScene.NIGHT_PORTRAIT -> PhotoProEnvironment.RecognizedScene.NIGHT_PORTRAIT
        IddRecognizedScene.THEATRE -> PhotoProEnvironment.RecognizedScene.THEATRE
        IddRecognizedScene.BEACH -> PhotoProEnvironment.RecognizedScene.BEACH
        IddRecognizedScene.SNOW -> PhotoProEnvironment.RecognizedScene.SNOW
        IddRecognizedScene.SUNSET -> PhotoProEnvironment.RecognizedScene.SUNSET
        IddRecognizedScene.STEADYPHOTO -> PhotoProEnvironment.RecognizedScene.STEADYPHOTO
        IddRecognizedScene.FIREWORKS -> PhotoProEnvironment.RecognizedScene.FIREWORKS
        IddRecognizedScene.SPORTS -> PhotoProEnvironment.RecognizedScene.SPORTS
        IddRecognizedScene.PARTY -> PhotoProEnvironment.RecognizedScene.PARTY
        IddRecognizedScene.CANDLELIGHT -> PhotoProEnvironment.RecognizedScene.CANDLELIGHT
        IddRecognizedScene.DOCUMENT -> PhotoProEnvironment.RecognizedScene.DOCUMENT
        IddRecognizedScene.BACKLIGHT -> PhotoProEnvironment.RecognizedScene.BACKLIGHT
        IddRecognizedScene.BACKLIGHT_PORTRAIT -> PhotoProEnvironment.RecognizedScene.BACKLIGHT_PORTRAIT
        IddRecognizedScene.DARK -> PhotoProEnvironment.RecognizedScene.DARK
        IddRecognizedScene.BABY -> PhotoProEnvironment.RecognizedScene.BABY
        IddRecognizedScene.SPOTLIGHT -> PhotoProEnvironment.RecognizedScene.SPOTLIGHT
        IddRecognizedScene.DISH -> PhotoProEnvironment.RecognizedScene.DISH
        IddRecognizedScene.MACRO -> PhotoProEnvironment.RecognizedScene.MACRO
        else -> PhotoProEnvironment.RecognizedScene.NOT_AVAILABLE
    }

    /**
     * As in getProbeEnvironment, a thrown exception replaces the whole setting with an empty
     * message. Most values are handed to the converters as toString text through ?., so a null
     * field arrives as null and the converter decides its result.
     */
    private fun getProbeSetting(setting: IddSetting?): PhotoProSetting {
        try {
            val builder = PhotoProSetting.newBuilder()
            // ael and afOn here, and ev below, may have been nulled by init for I_AUTO. They are
            // written only when present, so those probe fields stay unset instead of receiving a
            // converted null.
            setting?.ael?.let { builder.ael = getProbeCommonOnOff(it.toString()) }
            setting?.afOn?.let { builder.afOn = getProbeCommonOnOff(it.toString()) }
            builder.aspectRatio = getProbeAspectRatio(setting?.aspectRatio?.toString())
            builder.audioSignals = getProbeAudioSignals(setting?.audioSignals?.toString())
            builder.destinationToSave = getProbeDestinationToSave(setting?.destinationToSave?.toString())
            builder.disp = getProbeDisp(setting?.disp.toString())
            builder.driveMode = getProbeDriveMode(setting?.driveMode?.toString())
            setting?.ev?.let { builder.ev = getProbeEv(it.toString()) }
            builder.faceDetectionEyeAf = getProbeCommonOnOff(setting?.faceDetectionEyeAf?.toString())
            builder.flash = getProbeFlash(setting?.flash?.toString())
            builder.focusArea = getProbeFocusArea(setting?.focusArea?.toString())
            builder.focusMode = getProbeFocusMode(setting?.focusMode?.toString())
            builder.geoTag = getProbeCommonOnOff(setting?.geoTag?.toString())
            builder.gridLine = getProbeCommonOnOff(setting?.gridLine?.toString())
            builder.hdrDro = getProbeHdrDro(setting?.hdrDro?.toString())
            builder.lens = getProbeLens(setting?.lens?.toString())
            builder.lensCorrection = getProbeCommonOnOff(setting?.lensCorrection?.toString())
            // lock holds the companion value that init copied in, and it is converted as a common
            // on/off value like geoTag and gridLine.
            builder.lock = getProbeCommonOnOff(setting?.lock?.toString())
            builder.iso = getProbeIso(setting?.iso?.toString())
            builder.metering = getProbeMetering(setting?.metering?.toString())
            builder.shutterSpeed = getProbeShutterSpeed(setting?.shutterSpeed?.toString())
            builder.softSkin = getProbeCommonOnOff(setting?.softSkin?.toString())
            builder.touchToAdjust = getProbeTouchToAdjust(setting?.touchToAdjust?.toString())
            builder.volumeKey = getProbeVolumeKey(setting?.volumeKey?.toString())
            builder.whiteBalance = getProbeWhiteBalance(setting?.whiteBalance?.toString())
            builder.fileFormat = getProbeFileFormat(setting?.fileFormat?.toString())
            builder.burstFeedback = getProbeCommonOnOff(setting?.burstFeedback?.toString())
            builder.focusFrameColor = getProbeFocusFrameColor(setting?.focusFrameColor?.toString())
            builder.resolution = getProbeResolution(setting?.resolution?.toString())
            return builder.build()
        } catch (e: Exception) {
            return PhotoProSetting.newBuilder().build()
        }
    }
}
