// Stand-in for an outside API: the probe messages of the usage-data client (generated message
// classes there). Plain builders with just the fields, setters and enum constants the app uses; a
// built message prints the fields that were set.
package com.sonyericsson.idd.probe.android.camera;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map-backed imitation of the usage-data probe messages. Each setter records its value under the
 * field name, in the order the fields were set, and build copies that map into the message. A
 * message's toString gives the class's simple name followed by the set fields, which is how
 * Idd.addEvent logs it; messages have no field getters. A builder getter gives the stored value,
 * or its own default (null, false or 0) when the field was never set. A field explicitly set to
 * null reads back as null.
 */
public final class PhotoPro {
    private PhotoPro() {
    }

    public abstract static class Message {
        private final Map<String, Object> mFields;

        Message(FieldBuilder<?> builder) {
            mFields = new LinkedHashMap<>(builder.mFields);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + mFields;
        }
    }

    public abstract static class FieldBuilder<B extends FieldBuilder<B>> {
        final Map<String, Object> mFields = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        B put(String name, Object value) {
            mFields.put(name, value);
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        <T> T get(String name, T unset) {
            return mFields.containsKey(name) ? (T) mFields.get(name) : unset;
        }
    }

    /** Builder of the event messages, which all carry how the app was launched and its mode. */
    public abstract static class EventBuilder<B extends EventBuilder<B>> extends FieldBuilder<B> {
        public B setLaunchedBy(PhotoProCommon.LaunchBy v) { return put("launchedBy", v); }
        public PhotoProCommon.LaunchBy getLaunchedBy() { return get("launchedBy", null); }
        public B setMode(PhotoProCommon.Mode v) { return put("mode", v); }
        public PhotoProCommon.Mode getMode() { return get("mode", null); }
    }

    public static final class PhotoProCommon {
        public enum OnOff { ON, OFF }

        public enum LaunchBy {
            VIEWER, HW_CAMERA_KEY, POWER_KEY_DOUBLE_TAP, ONE_SHOT_APP, SAME_ACTIVITY, DUAL_CAMERA_EFFECT,
            SETTINGS_SECURE_LOCK, APP_SHORTCUT, PORTRAIT_SELFIE, MODE_SELECTOR, HOME, OTHER, LOCK_SCREEN,
            VIDEO_EDITOR, HW_CAMERA_KEY_LOCK, GOOGLE_ASSISTANT, MRU_SHORTCUT, HISTORY, ADDONS
        }

        public enum Mode { AUTO, P, S, M, MR, UNKNOWN }
    }

    public static final class PhotoProLaunched extends Message {
        public enum ThermalStatus { HIGH, NORMAL }

        PhotoProLaunched(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setIsColdBoot(boolean v) { return put("isColdBoot", v); }
            public boolean getIsColdBoot() { return get("isColdBoot", false); }
            public Builder setTime(int v) { return put("time", v); }
            public int getTime() { return get("time", 0); }
            public Builder setThermalStatus(ThermalStatus v) { return put("thermalStatus", v); }
            public ThermalStatus getThermalStatus() { return get("thermalStatus", null); }
            public Builder setBatteryLevel(int v) { return put("batteryLevel", v); }
            public int getBatteryLevel() { return get("batteryLevel", 0); }
            public PhotoProLaunched build() { return new PhotoProLaunched(this); }
        }
    }

    public static final class PhotoProPhotoTaken extends Message {
        PhotoProPhotoTaken(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setEnvironment(PhotoProEnvironment v) { return put("environment", v); }
            public PhotoProEnvironment getEnvironment() { return get("environment", null); }
            public Builder setSetting(PhotoProSetting v) { return put("setting", v); }
            public PhotoProSetting getSetting() { return get("setting", null); }
            public PhotoProPhotoTaken build() { return new PhotoProPhotoTaken(this); }
        }
    }

    public static final class PhotoProEnvironment extends Message {
        public enum AfDoneKeepingTime {
            WITHIN_10_MS, WITHIN_50_MS, WITHIN_100_MS, WITHIN_200_MS, WITHIN_500_MS, WITHIN_1000_MS,
            WITHIN_1500_MS, WITHIN_2000_MS, WITHIN_2500_MS, WITHIN_3000_MS, WITHIN_3500_MS, WITHIN_4000_MS,
            WITHIN_4500_MS, WITHIN_5_S, WITHIN_6_S, WITHIN_7_S, WITHIN_8_S, WITHIN_9_S, WITHIN_10_S,
            WITHIN_11_S, WITHIN_12_S, WITHIN_13_S, WITHIN_14_S, WITHIN_15_S, OVER_15_S, CONTINUOUS_CAPTURE,
            NOT_TARGET
        }

        public enum CaptureTrigger { CAMERA_KEY, VOLUME_KEY, SELF_TIMER }
        public enum FaceRectType { HUMAN_FACE, HUMAN_BODY, ANIMAL_FACE, ANIMAL_BODY }
        public enum Orientation { ORIENTATION_0, ORIENTATION_90, ORIENTATION_180, ORIENTATION_270 }
        public enum ObjectTracking { OBJECT_TRACKING_OFF, OBJECT_TRACKING_TARGET_ON, OBJECT_TRACKING_TARGET_OFF }

        public enum RecognizedScene {
            NOT_AVAILABLE, AUTO, ACTION, PORTRAIT, LANDSCAPE, NIGHT, NIGHT_PORTRAIT, THEATRE, BEACH, SNOW,
            SUNSET, STEADYPHOTO, FIREWORKS, SPORTS, PARTY, CANDLELIGHT, DOCUMENT, BACKLIGHT,
            BACKLIGHT_PORTRAIT, DARK, BABY, SPOTLIGHT, DISH, MACRO
        }

        PhotoProEnvironment(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends FieldBuilder<Builder> {
            public Builder setAfDoneKeepingTime(AfDoneKeepingTime v) { return put("afDoneKeepingTime", v); }
            public AfDoneKeepingTime getAfDoneKeepingTime() { return get("afDoneKeepingTime", null); }
            public Builder setAutoShutterSpeed(int v) { return put("autoShutterSpeed", v); }
            public int getAutoShutterSpeed() { return get("autoShutterSpeed", 0); }
            public Builder setAssistSelfTimer(Integer v) { return put("assistSelfTimer", v); }
            public Integer getAssistSelfTimer() { return get("assistSelfTimer", 0); }
            public Builder setCaptureTrigger(CaptureTrigger v) { return put("captureTrigger", v); }
            public CaptureTrigger getCaptureTrigger() { return get("captureTrigger", null); }
            public Builder setFaceNum(String v) { return put("faceNum", v); }
            public String getFaceNum() { return get("faceNum", null); }
            public Builder setFaceRectType(FaceRectType v) { return put("faceRectType", v); }
            public FaceRectType getFaceRectType() { return get("faceRectType", null); }
            public Builder setIsEyeDetected(Boolean v) { return put("isEyeDetected", v); }
            public Boolean getIsEyeDetected() { return get("isEyeDetected", false); }
            public Builder setIsFlashIndicate(Boolean v) { return put("isFlashIndicate", v); }
            public Boolean getIsFlashIndicate() { return get("isFlashIndicate", false); }
            public Builder setManualBurst(String v) { return put("manualBurst", v); }
            public String getManualBurst() { return get("manualBurst", null); }
            public Builder setOrientation(Orientation v) { return put("orientation", v); }
            public Orientation getOrientation() { return get("orientation", null); }
            public Builder setObjectTracking(ObjectTracking v) { return put("objectTracking", v); }
            public ObjectTracking getObjectTracking() { return get("objectTracking", null); }
            public Builder setRecognizedScene(RecognizedScene v) { return put("recognizedScene", v); }
            public RecognizedScene getRecognizedScene() { return get("recognizedScene", null); }
            public Builder setZoom(String v) { return put("zoom", v); }
            public PhotoProEnvironment build() { return new PhotoProEnvironment(this); }
        }
    }

    public static final class PhotoProSetting extends Message {
        public enum AspectRatio { FOUR_TO_THREE, SIXTEEN_TO_NINE, ONE_TO_ONE, THREE_TO_TWO }
        public enum AudioSignals { ALL, SHUTTER_ONLY, OFF }
        public enum DestinationToSave { EMMC, SDCARD }
        public enum Disp { DISP_ALL, HEADER_ONLY, DISP_OFF }

        public enum DriveMode {
            SINGLE, CONTINUOUS, CONTINUOUS_HI, CONTINUOUS_LOW, SELF_TIMER_3_SEC, SELF_TIMER_10_SEC
        }

        public enum Ev {
            ZERO, P0_3, P0_7, P1_0, P1_3, P1_7, P2_0, M0_3, M0_7, M1_0, M1_3, M1_7, M2_0
        }

        public enum FileFormat { JPEG, RAW, RAWJ }
        public enum Flash { AUTO, FLASH_OFF, FILL_FLASH, RED_EYE, FLASHLIGHT }
        public enum FocusArea { UNKNOWN, WIDE, CENTER }
        public enum FocusFrameColor { WHITE, RED }
        public enum FocusMode { AF_S, AF_C, MF }
        public enum HdrDro { HDR_OFF, HDR, DRO }

        public enum Iso {
            ISO_AUTO, ISO_6, ISO_8, ISO_10, ISO_12, ISO_16, ISO_20, ISO_25, ISO_32, ISO_40, ISO_50, ISO_64,
            ISO_80, ISO_100, ISO_125, ISO_160, ISO_200, ISO_250, ISO_320, ISO_400, ISO_500, ISO_640,
            ISO_800, ISO_1000, ISO_1250, ISO_1600, ISO_2000, ISO_2500, ISO_3200, ISO_4000, ISO_5000,
            ISO_6400, ISO_8000, ISO_10000, ISO_12800
        }

        public enum Lens { LENS_16MM_F22, LENS_24MM_F18, LENS_70MM_F24, LENS_UNKNOWN }
        public enum Metering { MULTI, METERING_CENTER, SPOT }
        public enum Resolution { RESOLUTION_9MP, RESOLUTION_10MP, RESOLUTION_12MP }

        public enum ShutterSpeed {
            SHUTTERSPEED_AUTO, D30, D25, D20, D15, D13, D10, D8, D6, D5, D4, D3, D2_5, D2, D1_6,
            D1, N2, N4, N8, N15, N30, D40, D50, D60, D80, D100, D125, D160, D200, D250, D320, D400, D500,
            D640, D800, D1000, D1250, D1600, D2000, D2500, D3200, D4000, D5000, D6400, D8000, D12000, D1_25
        }

        public enum TouchToAdjust { FOCUS_AND_EXPOSURE, FOCUS_ONLY, OBJECT_TRACKING }
        public enum VolumeKey { ZOOM, VOLUME, HW_CAMERA_KEY }

        public enum WhiteBalance {
            WHITEBALANCE_AUTO, DAYLIGHT, SHADE, CLOUDY, INCANDESCENT, FLUORESCENT, CUSTOM_1, CUSTOM_2, CUSTOM_3
        }

        PhotoProSetting(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends FieldBuilder<Builder> {
            public Builder setMode(PhotoProCommon.Mode v) { return put("mode", v); }
            public Builder setAel(PhotoProCommon.OnOff v) { return put("ael", v); }
            public PhotoProCommon.OnOff getAel() { return get("ael", null); }
            public Builder setAfOn(PhotoProCommon.OnOff v) { return put("afOn", v); }
            public PhotoProCommon.OnOff getAfOn() { return get("afOn", null); }
            public Builder setAspectRatio(AspectRatio v) { return put("aspectRatio", v); }
            public AspectRatio getAspectRatio() { return get("aspectRatio", null); }
            public Builder setAudioSignals(AudioSignals v) { return put("audioSignals", v); }
            public AudioSignals getAudioSignals() { return get("audioSignals", null); }
            public Builder setDestinationToSave(DestinationToSave v) { return put("destinationToSave", v); }
            public DestinationToSave getDestinationToSave() { return get("destinationToSave", null); }
            public Builder setDisp(Disp v) { return put("disp", v); }
            public Disp getDisp() { return get("disp", null); }
            public Builder setDriveMode(DriveMode v) { return put("driveMode", v); }
            public DriveMode getDriveMode() { return get("driveMode", null); }
            public Builder setEv(Ev v) { return put("ev", v); }
            public Ev getEv() { return get("ev", null); }
            public Builder setFaceDetectionEyeAf(PhotoProCommon.OnOff v) { return put("faceDetectionEyeAf", v); }
            public PhotoProCommon.OnOff getFaceDetectionEyeAf() { return get("faceDetectionEyeAf", null); }
            public Builder setFlash(Flash v) { return put("flash", v); }
            public Flash getFlash() { return get("flash", null); }
            public Builder setFocusArea(FocusArea v) { return put("focusArea", v); }
            public FocusArea getFocusArea() { return get("focusArea", null); }
            public Builder setFocusMode(FocusMode v) { return put("focusMode", v); }
            public FocusMode getFocusMode() { return get("focusMode", null); }
            public Builder setGeoTag(PhotoProCommon.OnOff v) { return put("geoTag", v); }
            public PhotoProCommon.OnOff getGeoTag() { return get("geoTag", null); }
            public Builder setGridLine(PhotoProCommon.OnOff v) { return put("gridLine", v); }
            public PhotoProCommon.OnOff getGridLine() { return get("gridLine", null); }
            public Builder setHdrDro(HdrDro v) { return put("hdrDro", v); }
            public HdrDro getHdrDro() { return get("hdrDro", null); }
            public Builder setLens(Lens v) { return put("lens", v); }
            public Lens getLens() { return get("lens", null); }
            public Builder setLensCorrection(PhotoProCommon.OnOff v) { return put("lensCorrection", v); }
            public PhotoProCommon.OnOff getLensCorrection() { return get("lensCorrection", null); }
            public Builder setLock(PhotoProCommon.OnOff v) { return put("lock", v); }
            public PhotoProCommon.OnOff getLock() { return get("lock", null); }
            public Builder setIso(Iso v) { return put("iso", v); }
            public Iso getIso() { return get("iso", null); }
            public Builder setMetering(Metering v) { return put("metering", v); }
            public Metering getMetering() { return get("metering", null); }
            public Builder setShutterSpeed(ShutterSpeed v) { return put("shutterSpeed", v); }
            public ShutterSpeed getShutterSpeed() { return get("shutterSpeed", null); }
            public Builder setSoftSkin(PhotoProCommon.OnOff v) { return put("softSkin", v); }
            public PhotoProCommon.OnOff getSoftSkin() { return get("softSkin", null); }
            public Builder setTouchToAdjust(TouchToAdjust v) { return put("touchToAdjust", v); }
            public TouchToAdjust getTouchToAdjust() { return get("touchToAdjust", null); }
            public Builder setVolumeKey(VolumeKey v) { return put("volumeKey", v); }
            public VolumeKey getVolumeKey() { return get("volumeKey", null); }
            public Builder setWhiteBalance(WhiteBalance v) { return put("whiteBalance", v); }
            public WhiteBalance getWhiteBalance() { return get("whiteBalance", null); }
            public Builder setWhiteBalanceAb(String v) { return put("whiteBalanceAb", v); }
            public Builder setWhiteBalanceGm(String v) { return put("whiteBalanceGm", v); }
            public Builder setFileFormat(FileFormat v) { return put("fileFormat", v); }
            public FileFormat getFileFormat() { return get("fileFormat", null); }
            public Builder setBurstFeedback(PhotoProCommon.OnOff v) { return put("burstFeedback", v); }
            public PhotoProCommon.OnOff getBurstFeedback() { return get("burstFeedback", null); }
            public Builder setFocusFrameColor(FocusFrameColor v) { return put("focusFrameColor", v); }
            public FocusFrameColor getFocusFrameColor() { return get("focusFrameColor", null); }
            public Builder setResolution(Resolution v) { return put("resolution", v); }
            public Resolution getResolution() { return get("resolution", null); }
            public PhotoProSetting build() { return new PhotoProSetting(this); }
        }
    }

    public static final class PhotoProSettingChanged extends Message {
        public enum ChangeLocation { UNKNOWN, DIAL_1, FUNCTION, MENU, STANDBY, VOLUME_KEY, PINCH_IN_OUT }

        PhotoProSettingChanged(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setSetting(String v) { return put("setting", v); }
            public Builder setBefore(String v) { return put("before", v); }
            public Builder setAfter(String v) { return put("after", v); }
            public Builder setChangeLocation(ChangeLocation v) { return put("changeLocation", v); }
            public PhotoProSettingChanged build() { return new PhotoProSettingChanged(this); }
        }
    }

    public static final class PhotoProCameraNotAvailable extends Message {
        public enum ErrorType {
            OTHER, FAILED_TO_OPEN, ERROR_CAMERA_DEVICE, ERROR_CAMERA_DISABLED, ERROR_CAMERA_IN_USE,
            ERROR_CAMERA_SERVICE, ERROR_MAX_CAMERAS_IN_USE, ERROR_ON_CAMERA_DISCONNECTION,
            ERROR_ON_CAPTURE_FAILED, ERROR_ON_CONFIGURE_FAILED
        }

        public enum ErrorReason {
            UNKNOWN, LAUNCH_RESUME_TIMEOUT, SWITCH_RESUME_TIMEOUT, RECORDING_ERROR, DEVICE_ERROR
        }

        PhotoProCameraNotAvailable(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setAction(ErrorType v) { return put("action", v); }
            public Builder setReason(ErrorReason v) { return put("reason", v); }
            public Builder setIsCameraAvailable(boolean v) { return put("isCameraAvailable", v); }
            public PhotoProCameraNotAvailable build() { return new PhotoProCameraNotAvailable(this); }
        }
    }

    public static final class PhotoProThermalWarning extends Message {
        public enum ThermalAction {
            UNKNOWN, FAIL_TO_START, FORCE_QUIT, HEATED_OVER_COOLING_LOW, HEATED_OVER_COOLING_LOW_ON_STARTUP,
            HEATED_OVER_COOLING_ULTRA_LOW, HEATED_OVER_COOLING_ULTRA_LOW_ON_STARTUP
        }

        PhotoProThermalWarning(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setAction(ThermalAction v) { return put("action", v); }
            public ThermalAction getAction() { return get("action", null); }
            public PhotoProThermalWarning build() { return new PhotoProThermalWarning(this); }
        }
    }

    public static final class PhotoProDialogClosed extends Message {
        PhotoProDialogClosed(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setDlgNumber(int v) { return put("dlgNumber", v); }
            public PhotoProDialogClosed build() { return new PhotoProDialogClosed(this); }
        }
    }

    public static final class PhotoProAbgmChanged extends Message {
        PhotoProAbgmChanged(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setAb(String v) { return put("ab", v); }
            public Builder setGm(String v) { return put("gm", v); }
            public Builder setTarget(PhotoProSetting.WhiteBalance v) { return put("target", v); }
            public PhotoProAbgmChanged build() { return new PhotoProAbgmChanged(this); }
        }
    }

    public static final class PhotoProAbgmReset extends Message {
        PhotoProAbgmReset(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public PhotoProAbgmReset build() { return new PhotoProAbgmReset(this); }
        }
    }

    public static final class PhotoProCwbSet extends Message {
        PhotoProCwbSet(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setIsCwbAvailable(boolean v) { return put("isCwbAvailable", v); }
            public boolean getIsCwbAvailable() { return get("isCwbAvailable", false); }
            public PhotoProCwbSet build() { return new PhotoProCwbSet(this); }
        }
    }

    public static final class PhotoProCwbRetried extends Message {
        PhotoProCwbRetried(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public PhotoProCwbRetried build() { return new PhotoProCwbRetried(this); }
        }
    }

    public static final class PhotoProAfOnTime extends Message {
        PhotoProAfOnTime(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setDuration(long v) { return put("duration", v); }
            public long getDuration() { return get("duration", 0L); }
            public Builder setLens(PhotoProSetting.Lens v) { return put("lens", v); }
            public PhotoProSetting.Lens getLens() { return get("lens", null); }
            public PhotoProAfOnTime build() { return new PhotoProAfOnTime(this); }
        }
    }

    public static final class PhotoProTouchAfChanged extends Message {
        public enum AfAction { SET, CANCEL_BUTTON, PRESS_AGAIN_CANCEL }

        PhotoProTouchAfChanged(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setAfAction(AfAction v) { return put("afAction", v); }
            public PhotoProTouchAfChanged build() { return new PhotoProTouchAfChanged(this); }
        }
    }

    public static final class PhotoProMemory extends Message {
        public enum Action { SET, CANCEL }
        public enum Type { MEMORY, RECALL }

        PhotoProMemory(Builder b) { super(b); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends EventBuilder<Builder> {
            public Builder setSetting(PhotoProSetting v) { return put("setting", v); }
            public Builder setAction(Action v) { return put("action", v); }
            public Builder setMemoryOrRecall(Type v) { return put("memoryOrRecall", v); }
            public PhotoProMemory build() { return new PhotoProMemory(this); }
        }
    }
}
