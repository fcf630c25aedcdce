/*
 * Lists the multi-frame noise reduction modes and checks them against the mode strings the camera
 * reports. getOptions keeps each of OFF and AUTO whose value string appears in the capability
 * list, in declaration order. getDefaultValue picks AUTO for the I_AUTO layout. Otherwise it asks
 * platform capability checks, preferring OFF, then AUTO, and returns null when neither passes.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

public enum MultiFrameNrMode implements UserSettingValue {
    /**
     * Both constants use -1 for icon and text ids, so neither names a drawable or label resource.
     */
    OFF(-1, -1, "off"),
    AUTO(-1, -1, "auto");

    private final int mIconId;
    private final int mTextId;
    private final String mValue;

    MultiFrameNrMode(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.MULTI_FRAME_NR_MODE;
    }

    @Override
    public String getName() {
        return getClass().getName();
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

    public static MultiFrameNrMode[] getOptions(CameraInfo.CameraId cameraId) {
        ArrayList<MultiFrameNrMode> options = new ArrayList<MultiFrameNrMode>();
        List<String> supportedOptions =
                PlatformCapability.getCameraCapability(cameraId).MULTI_FRAME_NR_MODE.get();
        // A null or empty capability list gives an empty array rather than an exception.
        if (supportedOptions != null && !supportedOptions.isEmpty()) {
            for (MultiFrameNrMode option : values()) {
                // contains compares with equals, so entries must match exactly; a list of ["auto"]
                // yields [AUTO].
                if (supportedOptions.contains(option.getValue())) {
                    options.add(option);
                }
            }
        }
        return options.toArray(new MultiFrameNrMode[0]);
    }

    /**
     * Returns default value.
     *
     * @param mode
     *            CapturingMode.
     * @param cameraId
     *            Target camera ID
     * @return default value
     */
    public static MultiFrameNrMode getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId) {
        // I_AUTO returns AUTO without any capability check, so it is returned even for a camera
        // whose getOptions is empty.
        switch (mode.getLayoutMode()) {
            case I_AUTO:
                return MultiFrameNrMode.AUTO;
            // Every other layout mode falls through to the capability checks below.
            default:
        }
        if (PlatformCapability.isMultiFameNrOffSupported(cameraId)) {
            return MultiFrameNrMode.OFF;
        } else if (PlatformCapability.isMultiFameNrModesSupported(cameraId)) {
            return MultiFrameNrMode.AUTO;
        }
        // Reached when neither check passes; callers must handle null.
        return null;
    }
}
