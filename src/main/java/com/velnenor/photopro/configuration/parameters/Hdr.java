package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Each constant's value is the string matched against the camera's reported HDR capability list.
 * It is not the constant name.
 */
public enum Hdr implements UserSettingValue {

    /**
     * DRO
     */
    DRO_ON(R.drawable.cam_core_hdr_shortcut_on_icn,
            R.string.photopro_strings_dro_hdr_dro_txt, "on-still-dro"),

    /**
     * A-HDR
     */
    HDR_ON(R.drawable.cam_core_hdr_shortcut_on_icn,
            R.string.photopro_strings_dro_hdr_auto_hdr_txt, "on-still-hdr"),

    /**
     * Auto
     */
    AUTO(R.drawable.cam_core_hdr_shortcut_on_icn,
            R.string.photopro_strings_settings_auto_dnt_txt, "auto"),

    /**
     * OFF
     */
    DRO_HDR_OFF(R.drawable.cam_core_hdr_shortcut_off_icn,
            R.string.photopro_strings_settings_off_txt, "off"),

    ;

    private final int mIconId;
    /** Tag for this class */
    public static final String TAG = "Hdr";

    private final int mTextId;

    private final String mValue;

    private Hdr(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Get options
     * @param mode target mode
     * @param cameraId target camera ID
     * @return option array
     */
    public static Hdr[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        List<Hdr> values = new ArrayList<>();
        // Options are filtered by exact string match against this per-camera list. A mode the
        // camera does not report is never offered.
        List<String> modes = PlatformCapability.getCameraCapability(cameraId).HDR.get();
        CapturingMode layoutMode = mode.getLayoutMode();
        // Intelligent-auto layouts can only offer AUTO. If the camera does not list "auto", the
        // result is an empty array.
        if (layoutMode == CapturingMode.I_AUTO
                || layoutMode == CapturingMode.I_AUTO_FRONT) {
            if (modes.contains(AUTO.getValue())) {
                values.add(AUTO);
            }
        } else if (mode.isManual()) {
            if (modes.contains(DRO_ON.getValue())) {
                values.add(DRO_ON);
            }
            if (modes.contains(HDR_ON.getValue())) {
                values.add(HDR_ON);
            }
            // OFF is added only when DRO or HDR is available. A manual mode on a camera reporting
            // neither gets an empty array. Layouts that are neither intelligent-auto nor manual
            // also get an empty array.
            if (values.size() > 0) {
                // There is already at least one option so we need to add "OFF"
                values.add(DRO_HDR_OFF);
            }
        }
        return values.toArray(new Hdr[]{});
    }

    /**
     * Get default value
     * @param mode target mode
     * @param cameraId target camera ID
     * @return default value
     */
    public static Hdr getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId) {
        // Unlike getOptions, the manual branch here does not consult this list. The default is
        // chosen by layout alone.
        List<String> modes = PlatformCapability.getCameraCapability(cameraId).HDR.get();
        CapturingMode layoutMode = mode.getLayoutMode();
        if (layoutMode == CapturingMode.I_AUTO || layoutMode == CapturingMode.I_AUTO_FRONT) {
            if (modes.contains(AUTO.getValue())) {
                return AUTO;
            }
            // Intelligent-auto falls back to DRO_HDR_OFF, a value getOptions never offers in these
            // layouts.
            return DRO_HDR_OFF;
        } else if (mode.isManual()) {
            return DRO_ON;
        } else {
            return DRO_HDR_OFF;
        }
    }

    /**
     * Check if HDR mode is supported
     * @param modes mode which is HDR support information
     * @return If true, then this is supported on one or more resolutions.
     */
    public static boolean isResolutionIndependentHdrSupported(List<String> modes) {
        // Checks for a literal "hdr" entry, which matches none of this enum's values.
        return modes.contains("hdr");
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.HDR;
    }
}
