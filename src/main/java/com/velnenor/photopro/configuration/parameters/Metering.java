/*
 * Defines the metering choices a user can pick and filters them against the metering strings the
 * camera reports. getOptions reads the capability list for the given camera. Outside manual modes
 * it offers only the default MULTI. In manual modes it offers each of MULTI, CENTER and SPOT whose
 * value string appears in that list. getDefaultValue(mode, cameraId) builds on getOptions,
 * preferring MULTI, then the first offered option, then CENTER when nothing is offered.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

public enum Metering implements UserSettingValue{
    MULTI(R.drawable.photopro_metering_multi, R.string.photopro_strings_metering_multi_txt, "multi"),
    CENTER(R.drawable.photopro_metering_center, R.string.photopro_strings_metering_center_txt, "center-weighted"),
    SPOT(R.drawable.photopro_metering_spot, R.string.photopro_strings_metering_spot_txt, "spot"),
    /**
     * FACE and AVERAGE carry -1 for icon and text and are skipped by getOptions, so that method
     * never offers them.
     */
    FACE(-1, -1, "face"),
    AVERAGE(-1, -1, "frame-average");

    public static final String TAG = "Metering";

    private final int mIconId;
    private final int mTextId;
    /**
     * Compared by exact, case-sensitive equality with capability list entries, so CENTER matches
     * only "center-weighted".
     */
    private final String mValue;

    Metering(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.METERING;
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

    public static Metering[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        ArrayList<Metering> options = new ArrayList<Metering>();
        List<String> cameraCapability = PlatformCapability.getCameraCapability(cameraId).METERING.get();

        // An empty capability list yields an empty array for every mode, including non-manual
        // ones, because the default is added only inside this branch.
        if (!cameraCapability.isEmpty()) {
            if (!mode.isManual()) {
                // Non-manual modes get a one-element array holding MULTI even if the list lacks
                // "multi"; the only requirement is that the list is non-empty.
                options.add(getDefaultValue());
                return options.toArray(new Metering[0]);
            }
            // Iteration follows declaration order, so a capability list of ["spot", "multi"] gives
            // [MULTI, SPOT].
            for (Metering metering : values()) {
                if (metering == FACE || metering == AVERAGE) {
                    continue;
                }
                if (isParameterSupported(metering, cameraCapability)) {
                    options.add(metering);
                }
            }
        }
        return options.toArray(new Metering[0]);
    }

    /**
     * Linear scan that stops at the first match, so duplicate entries in the list change nothing.
     */
    private static boolean isParameterSupported(Metering metering,
            List<String> supportedParameters) {
        for (String supportedParameter : supportedParameters) {
            if (metering.getValue().equals(supportedParameter)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Returns default value.
     *
     * @return default metering
     */
    public static Metering getDefaultValue() {
        return MULTI;
    }

    /**
     * Returns default value according to Capturing mode.
     *
     * @param mode
     *            Capturing mode.
     * @return default metering
     */
    public static Metering getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId) {
        Metering[] options = getOptions(mode, cameraId);
        for (Metering option : options) {
            if (option == MULTI) {
                return option;
            }
        }
        // Only manual mode can give a non-empty list without MULTI: ["spot", "center-weighted"]
        // gives [CENTER, SPOT], so CENTER is returned here.
        if (options.length > 0) {
            return options[0];
        }
        // Reached when getOptions offers nothing, either because the capability list is empty or
        // because, in manual mode, none of its strings match. CENTER is returned even then.
        return CENTER;
    }

}
