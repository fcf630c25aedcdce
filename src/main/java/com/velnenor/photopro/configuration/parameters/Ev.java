package com.velnenor.photopro.configuration.parameters;

import android.util.Range;
import android.util.Rational;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.CameraCapabilityList;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposure compensation in thirds of a stop, from -2.0 to +2.0. Keep the constants in ascending
 * order: the EV slider takes the middle option as zero.
 */
public enum Ev implements UserSettingValue {

    M6_3(-1, R.string.photopro_strings_exposure_value_negative_20_txt, -6),
    M5_3(-1, R.string.photopro_strings_exposure_value_negative_17_txt, -5),
    M4_3(-1, R.string.photopro_strings_exposure_value_negative_13_txt, -4),
    M3_3(-1, R.string.photopro_strings_exposure_value_negative_10_txt, -3),
    M2_3(-1, R.string.photopro_strings_exposure_value_negative_07_txt, -2),
    M1_3(-1, R.string.photopro_strings_exposure_value_negative_03_txt, -1),
    ZERO(-1, R.string.photopro_strings_exposure_value_positive_negative_0_txt, 0),
    P1_3(-1, R.string.photopro_strings_exposure_value_positive_03_txt, 1),
    P2_3(-1, R.string.photopro_strings_exposure_value_positive_07_txt, 2),
    P3_3(-1, R.string.photopro_strings_exposure_value_positive_10_txt, 3),
    P4_3(-1, R.string.photopro_strings_exposure_value_positive_13_txt, 4),
    P5_3(-1, R.string.photopro_strings_exposure_value_positive_17_txt, 5),
    P6_3(-1, R.string.photopro_strings_exposure_value_positive_20_txt, 6);

    public static final String TAG = "Ev";

    private final int mIconId;
    private final int mTextId;
    /** Exposure compensation in thirds of a stop. */
    private final int mThirds;

    Ev(int iconId, int textId, int thirds) {
        mIconId = iconId;
        mTextId = textId;
        mThirds = thirds;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.EV;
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
        return toString();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * @return the compensation in the camera's own steps; with a step of 1/3 this is -6..6
     */
    public int getIntValue(CameraInfo.CameraId cameraId) {
        Rational step = PlatformCapability.getCameraCapability(cameraId).EV_STEP.get();
        if (step == null || step.getNumerator() == 0) {
            return mThirds;
        }
        // thirds / 3 / step, rounded to the nearest step.
        return Math.round(mThirds * step.getDenominator() / (3.0f * step.getNumerator()));
    }

    /**
     * The values that fall within the camera's compensation range, in ascending order. A camera
     * without compensation offers ZERO only.
     */
    public static Ev[] getOptions(CameraInfo.CameraId cameraId) {
        List<Ev> options = new ArrayList<>();
        CameraCapabilityList capabilityList = PlatformCapability.getCameraCapability(cameraId);
        Range<Integer> range = capabilityList.EV_RANGE.get();
        for (Ev ev : values()) {
            if (ev == ZERO || (range != null && range.contains(ev.getIntValue(cameraId)))) {
                options.add(ev);
            }
        }
        return options.toArray(new Ev[0]);
    }
}
