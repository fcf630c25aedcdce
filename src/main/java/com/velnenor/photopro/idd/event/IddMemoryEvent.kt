package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMemoryAction
import com.velnenor.photopro.idd.value.IddMemoryType
import com.velnenor.photopro.idd.value.IddMode
import com.velnenor.photopro.idd.value.IddSetting
import com.velnenor.photopro.setting.CameraSettingsHolder

/**
 * Telemetry event for saving or recalling settings memory. The launchedBy and mode defaults are
 * read from IddContext when the event is created, so later context changes do not alter an
 * existing event.
 */
class IddMemoryEvent(override val type: String = "MEMORY",
                     override var launchedBy: IddLauncher = IddContext.launchedBy,
                     override var mode: IddMode = IddContext.mode,
                     var setting: IddSetting = IddSetting(),
                     var action: IddMemoryAction = IddMemoryAction.SET,
                     var memoryOrRecall: IddMemoryType = IddMemoryType.RECALL
) : IddBaseEvent {

    /**
     * Delegates to the primary constructor first, so launchedBy and mode still come from
     * IddContext. Then it replaces the setting, action and type.
     */
    constructor(holder: CameraSettingsHolder, action: IddMemoryAction,
                isSaveMemoryRecall: Boolean): this() {
        setting = IddSetting(holder)
        this.action = action
        // A true flag records the event as MEMORY and false records it as RECALL.
        memoryOrRecall = if (isSaveMemoryRecall) {
            IddMemoryType.MEMORY
        } else {
            IddMemoryType.RECALL
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    override fun getProbeDump(): String {
        return "\nIDD: start" +
                "\nIDD: type: ${type}" +
                "\nIDD: launchedBy: $launchedBy" +
                "\nIDD: mode: ${mode}" +
                "\nIDD: setting: {${getEventData(setting.toString())}}" +
                "\nIDD: action: ${action}" +
                "\nIDD: memoryOrRecall: ${memoryOrRecall}" +
                "\nIDD: end"
    }

    /**
     * Converts the memory to Protobuf format, used as interface towards Idd/Probe.
     *
     * @return PhotoProMemory Protobuf messages.
     */
    override fun getProbeEvent(): PhotoPro.PhotoProMemory {
        // An empty message is prepared first so that a failure while building returns an empty
        // PhotoProMemory instead of throwing to the caller.
        var photoProMemory = PhotoPro.PhotoProMemory.newBuilder().build()
        try {
            photoProMemory = PhotoPro.PhotoProMemory.newBuilder()
                .setLaunchedBy(getProbeLaunchBy())
                .setMode(getProbeMode())
                .setSetting(getProbeSetting(setting))
                .setAction(getProbeAction(action))
                .setMemoryOrRecall(getProbeMemoryOrRecall(memoryOrRecall))
                .build()
        } catch (e: Exception) {
        }
        return photoProMemory
    }

    /**
     * Converts the setting to Protobuf format, used as interface towards Idd/Probe.
     *
     * @param setting IddSetting object containing the settings.
     * @return PhotoProSetting Protobuf messages.
     */
    private fun getProbeSetting(setting: IddSetting?): PhotoPro.PhotoProSetting {
        // If any single field conversion throws, every field is discarded and the default empty
        // PhotoProSetting is returned.
        var photoProSetting = PhotoPro.PhotoProSetting.newBuilder().build()
        try {
            // When setting is null, each converter receives null. The two white balance offsets
            // use nullable toString, so a null value is sent as the text "null".
            photoProSetting = PhotoPro.PhotoProSetting.newBuilder()
                .setAspectRatio(getProbeAspectRatio(setting?.aspectRatio?.toString()))
                .setBurstFeedback(getProbeCommonOnOff(setting?.burstFeedback?.toString()))
                .setDriveMode(getProbeDriveMode(setting?.driveMode?.toString()))
                .setEv(getProbeEv(setting?.ev?.toString()))
                .setFaceDetectionEyeAf(getProbeCommonOnOff(setting?.faceDetectionEyeAf?.toString()))
                .setFileFormat(getProbeFileFormat(setting?.fileFormat?.toString()))
                .setFlash(getProbeFlash(setting?.flash?.toString()))
                .setFocusArea(getProbeFocusArea(setting?.focusArea?.toString()))
                .setFocusFrameColor(getProbeFocusFrameColor(setting?.focusFrameColor?.toString()))
                .setFocusMode(getProbeFocusMode(setting?.focusMode?.toString()))
                .setHdrDro(getProbeHdrDro(setting?.hdrDro?.toString()))
                .setLens(getProbeLens(setting?.lens?.toString()))
                .setLensCorrection(getProbeCommonOnOff(setting?.lensCorrection?.toString()))
                .setIso(getProbeIso(setting?.iso?.toString()))
                .setMetering(getProbeMetering(setting?.metering?.toString()))
                .setMode(getProbeLayoutMode(setting?.layoutMode?.toString()))
                .setShutterSpeed(getProbeShutterSpeed(setting?.shutterSpeed?.toString()))
                .setSoftSkin(getProbeCommonOnOff(setting?.softSkin?.toString()))
                .setResolution(getProbeResolution(setting?.resolution?.toString()))
                .setTouchToAdjust(getProbeTouchToAdjust(setting?.touchToAdjust?.toString()))
                .setWhiteBalance(getProbeWhiteBalance(setting?.whiteBalance?.toString()))
                .setWhiteBalanceAb(setting?.whiteBalanceAB.toString())
                .setWhiteBalanceGm(setting?.whiteBalanceGm.toString())
                .build()
        } catch (e: Exception) {
        }
        return photoProSetting
    }

    /**
     * Converts the layout mode to Protobuf format, used as interface towards Idd/Probe.
     *
     * @param layoutMode String with layout mode.
     * @return PhotoProCommon.Mode Protobuf messages (AUTO, P, S, M or UNKNOWN).
     */
    private fun getProbeLayoutMode(layoutMode: String?): PhotoPro.PhotoProCommon.Mode {
        // Matching ignores case, so "auto" maps to AUTO. A null or unrecognised value maps to
        // UNKNOWN.
        return when (layoutMode?.uppercase()) {
            "AUTO" -> PhotoPro.PhotoProCommon.Mode.AUTO
            "P" -> PhotoPro.PhotoProCommon.Mode.P
            "S" -> PhotoPro.PhotoProCommon.Mode.S
            "M" -> PhotoPro.PhotoProCommon.Mode.M
            else -> PhotoPro.PhotoProCommon.Mode.UNKNOWN
        }
    }

    /**
     * Converts memory action to Protobuf format, used as interface towards Idd/Probe.
     *
     * @param action IddMemoryAction object containing the action (SET or CANCEL)
     * @return Protobuf enum Action (SET or CANCEL)
     */
    private fun getProbeAction(action: IddMemoryAction): PhotoPro.PhotoProMemory.Action {
        // This when has no else branch, so adding an IddMemoryAction constant will not compile
        // until it is mapped here.
        return when (action) {
            IddMemoryAction.SET -> PhotoPro.PhotoProMemory.Action.SET
            IddMemoryAction.CANCEL -> PhotoPro.PhotoProMemory.Action.CANCEL
        }
    }

    /**
     * Converts memory type to Protobuf format, used as interface towards Idd/Probe.
     *
     * @param memoryOrRecall IddMemoryType object containing the memory type (MEMORY or RECALL)
     * @return Protobuf enum Type (MEMORY or RECALL)
     */
    private fun getProbeMemoryOrRecall(memoryOrRecall: IddMemoryType): PhotoPro.PhotoProMemory.Type {
        // Adding an IddMemoryType constant likewise needs a mapping here before the code compiles.
        return when (memoryOrRecall) {
            IddMemoryType.MEMORY -> PhotoPro.PhotoProMemory.Type.MEMORY
            IddMemoryType.RECALL -> PhotoPro.PhotoProMemory.Type.RECALL
        }
    }


}
