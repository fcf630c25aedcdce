/*
 * Models the fault photo detection setting with three choices stored under the FAULT_DETECTION
 * key; the choices have text labels but no icons. getOptions offers every value only when the
 * platform supports the feature and the layout mode is I_AUTO or I_AUTO_FRONT. It offers just OFF
 * for other layouts and nothing when the feature is unsupported. getDefaultValue applies the same
 * layout test but does not check platform support.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

public enum FaultDetection implements UserSettingValue{

    /**
     * -1 means there is no resource. The values have text labels but no icons.
     */
    SNAPSHOT_AND_PREVIEW(-1, R.string.photopro_strings_fault_detection_snapshot_and_preview_txt),
    SNAPSHOT_ONLY(-1, R.string.photopro_strings_fault_detection_snapshot_only_txt),
    OFF(-1, R.string.photopro_strings_settings_off_txt);

    private final int mIconId;
    /**
     * Not final, unlike mIconId, though only the constructor assigns it.
     */
    private int mTextId;

    private FaultDetection(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    public static FaultDetection[] getOptions(CapturingMode cm) {
        if (PlatformCapability.isFaultPhotoDetectionSupported()) {
            CapturingMode realMode = cm.getLayoutMode();
            // Compares the layout mode, so any mode whose layout is I_AUTO or I_AUTO_FRONT gets
            // the full list.
            if (realMode == CapturingMode.I_AUTO || realMode == CapturingMode.I_AUTO_FRONT) {
                return FaultDetection.values();
            } else {
                return new FaultDetection[]{FaultDetection.OFF};
            }
        } else {
            // An empty array means the setting has no selectable values on this platform.
            return new FaultDetection[0];
        }
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.FAULT_DETECTION;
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
        // The stored value is the constant's name, for example "SNAPSHOT_ONLY", so renaming a
        // constant changes the persisted string.
        return toString();
    }
    
    public static FaultDetection getDefaultValue(CapturingMode cm) {
        CapturingMode realMode = cm.getLayoutMode();
        if (realMode == CapturingMode.I_AUTO || realMode == CapturingMode.I_AUTO_FRONT) {
            return FaultDetection.SNAPSHOT_AND_PREVIEW;
        } else {
            return FaultDetection.OFF;
        }
    }
}
