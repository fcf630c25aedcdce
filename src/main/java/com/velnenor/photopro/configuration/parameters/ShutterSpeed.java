/*
 * Defines the shutter speeds of the camera SHUTTER_SPEED setting, each holding a label, an AE mode
 * string and an exposure time in nanoseconds. getOptions builds the offered list from the camera's
 * AE mode list and, in the MANUAL_S and MANUAL_M layouts, from its exposure time range.
 * getDefaultValue, isSupportedValue and adjustToSupportedValue each call getOptions afresh, so
 * their answers follow the current capability. adjustToSupportedValue maps an unsupported speed to
 * the offered one nearest in stops.
 */
package com.velnenor.photopro.configuration.parameters;

import android.util.Range;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.CameraCapabilityList;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shutter speed. Dn is 1/n second (D1_25 is 1/1.25, D1_6 is 1/1.6, D2_5 is 1/2.5), Nn is n
 * seconds. Every manual constant shares the AE mode "shutter-prio" as its value; AUTO carries no
 * exposure time. Keep the manual constants from the slowest to the fastest.
 */
public enum ShutterSpeed implements UserSettingValue {

    /**
     * AUTO's -1 never reaches a range check or distance, because getOptions and
     * adjustToSupportedValue both skip AUTO before using the exposure time.
     */
    AUTO(-1, R.string.photopro_strings_settings_auto_dnt_txt, "auto", -1L),
    N30(-1, R.string.photopro_strings_shutter_speed_30_txt, "shutter-prio", 30_000_000_000L),
    N15(-1, R.string.photopro_strings_shutter_speed_15_txt, "shutter-prio", 15_000_000_000L),
    N8(-1, R.string.photopro_strings_shutter_speed_8_txt, "shutter-prio", 8_000_000_000L),
    N4(-1, R.string.photopro_strings_shutter_speed_4_txt, "shutter-prio", 4_000_000_000L),
    N2(-1, R.string.photopro_strings_shutter_speed_2_txt, "shutter-prio", 2_000_000_000L),
    D1(-1, R.string.photopro_strings_shutter_speed_1_txt, "shutter-prio", 1_000_000_000L),
    /**
     * 1/1.25 s is 0.8 s, or 800,000,000 ns, and D1_6 is 1/1.6 s, or 0.625 s, which gives
     * 625,000,000 ns.
     */
    D1_25(-1, R.string.photopro_strings_shutter_speed_0_8_txt, "shutter-prio", 800_000_000L),
    D1_6(-1, R.string.photopro_strings_shutter_speed_0_6_txt, "shutter-prio", 625_000_000L),
    D2(-1, R.string.photopro_strings_shutter_speed_0_5_txt, "shutter-prio", 500_000_000L),
    D2_5(-1, R.string.photopro_strings_shutter_speed_0_4_txt, "shutter-prio", 400_000_000L),
    /**
     * Long division truncates, so D3 holds 333,333,333 ns and D6 166,666,666 ns, and the range
     * checks use these truncated times.
     */
    D3(-1, R.string.photopro_strings_shutter_speed_denominator_3_txt, "shutter-prio", 1_000_000_000L / 3),
    D4(-1, R.string.photopro_strings_shutter_speed_denominator_4_txt, "shutter-prio", 1_000_000_000L / 4),
    D5(-1, R.string.photopro_strings_shutter_speed_denominator_5_txt, "shutter-prio", 1_000_000_000L / 5),
    D6(-1, R.string.photopro_strings_shutter_speed_denominator_6_txt, "shutter-prio", 1_000_000_000L / 6),
    D8(-1, R.string.photopro_strings_shutter_speed_denominator_8_txt, "shutter-prio", 1_000_000_000L / 8),
    D10(-1, R.string.photopro_strings_shutter_speed_denominator_10_txt, "shutter-prio", 1_000_000_000L / 10),
    D13(-1, R.string.photopro_strings_shutter_speed_denominator_13_txt, "shutter-prio", 1_000_000_000L / 13),
    D15(-1, R.string.photopro_strings_shutter_speed_denominator_15_txt, "shutter-prio", 1_000_000_000L / 15),
    D20(-1, R.string.photopro_strings_shutter_speed_denominator_20_txt, "shutter-prio", 1_000_000_000L / 20),
    D25(-1, R.string.photopro_strings_shutter_speed_denominator_25_txt, "shutter-prio", 1_000_000_000L / 25),
    D30(-1, R.string.photopro_strings_shutter_speed_denominator_30_txt, "shutter-prio", 1_000_000_000L / 30),
    D40(-1, R.string.photopro_strings_shutter_speed_denominator_40_txt, "shutter-prio", 1_000_000_000L / 40),
    D50(-1, R.string.photopro_strings_shutter_speed_denominator_50_txt, "shutter-prio", 1_000_000_000L / 50),
    D60(-1, R.string.photopro_strings_shutter_speed_denominator_60_txt, "shutter-prio", 1_000_000_000L / 60),
    D80(-1, R.string.photopro_strings_shutter_speed_denominator_80_txt, "shutter-prio", 1_000_000_000L / 80),
    D100(-1, R.string.photopro_strings_shutter_speed_denominator_100_txt, "shutter-prio", 1_000_000_000L / 100),
    D125(-1, R.string.photopro_strings_shutter_speed_denominator_125_txt, "shutter-prio", 1_000_000_000L / 125),
    D160(-1, R.string.photopro_strings_shutter_speed_denominator_160_txt, "shutter-prio", 1_000_000_000L / 160),
    D200(-1, R.string.photopro_strings_shutter_speed_denominator_200_txt, "shutter-prio", 1_000_000_000L / 200),
    D250(-1, R.string.photopro_strings_shutter_speed_denominator_250_txt, "shutter-prio", 1_000_000_000L / 250),
    D320(-1, R.string.photopro_strings_shutter_speed_denominator_320_txt, "shutter-prio", 1_000_000_000L / 320),
    D400(-1, R.string.photopro_strings_shutter_speed_denominator_400_txt, "shutter-prio", 1_000_000_000L / 400),
    D500(-1, R.string.photopro_strings_shutter_speed_denominator_500_txt, "shutter-prio", 1_000_000_000L / 500),
    D640(-1, R.string.photopro_strings_shutter_speed_denominator_640_txt, "shutter-prio", 1_000_000_000L / 640),
    D800(-1, R.string.photopro_strings_shutter_speed_denominator_800_txt, "shutter-prio", 1_000_000_000L / 800),
    D1000(-1, R.string.photopro_strings_shutter_speed_denominator_1000_txt, "shutter-prio", 1_000_000_000L / 1000),
    D1250(-1, R.string.photopro_strings_shutter_speed_denominator_1250_txt, "shutter-prio", 1_000_000_000L / 1250),
    D1600(-1, R.string.photopro_strings_shutter_speed_denominator_1600_txt, "shutter-prio", 1_000_000_000L / 1600),
    D2000(-1, R.string.photopro_strings_shutter_speed_denominator_2000_txt, "shutter-prio", 1_000_000_000L / 2000),
    D2500(-1, R.string.photopro_strings_shutter_speed_denominator_2500_txt, "shutter-prio", 1_000_000_000L / 2500),
    D3200(-1, R.string.photopro_strings_shutter_speed_denominator_3200_txt, "shutter-prio", 1_000_000_000L / 3200),
    D4000(-1, R.string.photopro_strings_shutter_speed_denominator_4000_txt, "shutter-prio", 1_000_000_000L / 4000),
    D5000(-1, R.string.photopro_strings_shutter_speed_denominator_5000_txt, "shutter-prio", 1_000_000_000L / 5000),
    D6400(-1, R.string.photopro_strings_shutter_speed_denominator_6400_txt, "shutter-prio", 1_000_000_000L / 6400),
    D8000(-1, R.string.photopro_strings_shutter_speed_denominator_8000_txt, "shutter-prio", 1_000_000_000L / 8000),
    /**
     * 1,000,000,000 / 12000 truncates to 83,333 ns, the shortest time here.
     */
    D12000(-1, R.string.photopro_strings_shutter_speed_denominator_12000_txt, "shutter-prio", 1_000_000_000L / 12000),
    /**
     * The lone semicolon ends the constant list, so new speeds can be added after the last comma.
     */
    ;

    public static final String TAG = "ShutterSpeed";

    /** Exposures from this length on are long exposures. */
    private static final long LONG_EXPOSURE_NS = 1_000_000_000L;

    private final int mIconId;
    private final int mTextId;
    /**
     * The string returned by getValue, "auto" or "shutter-prio".
     */
    private final String mAeMode;
    /**
     * Exposure time in nanoseconds for manual speeds, compared against the camera range and used
     * in distance.
     */
    private final long mExposureTimeNs;

    ShutterSpeed(int iconId, int textId, String aeMode, long exposureTimeNs) {
        mIconId = iconId;
        mTextId = textId;
        mAeMode = aeMode;
        mExposureTimeNs = exposureTimeNs;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.SHUTTER_SPEED;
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
        // Returns the AE mode, so all manual speeds yield the same "shutter-prio" and the stored
        // string alone does not identify one.
        return mAeMode;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /** The exposure time in ns; -1 for AUTO. */
    public long getExposureTime() {
        return mExposureTimeNs;
    }

    public boolean isLongExposure() {
        // At a 1 s threshold D1 and every N constant count as long, D1_25 at 0.8 s does not, and
        // AUTO's -1 never does.
        return mExposureTimeNs >= LONG_EXPOSURE_NS;
    }

    /**
     * AUTO when the camera has the "auto" AE mode; in the S and M layouts also every speed within
     * the camera's exposure time range.
     */
    public static ShutterSpeed[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        List<ShutterSpeed> values = new ArrayList<>();
        CameraCapabilityList capabilityList = PlatformCapability.getCameraCapability(cameraId);
        List<String> aeList = capabilityList.AE.get();
        // An empty AE list yields no options, not even AUTO, so getDefaultValue falls back to AUTO
        // and adjustToSupportedValue returns null.
        if (aeList.isEmpty()) {
            return new ShutterSpeed[0];
        }
        // AUTO.getValue() is "auto", so AUTO is offered only when the camera lists that AE mode.
        if (aeList.contains(AUTO.getValue())) {
            values.add(AUTO);
        }
        // Compares the layout mode, so every mode sharing the MANUAL_S or MANUAL_M layout gets
        // manual speeds.
        CapturingMode layoutMode = mode.getLayoutMode();
        if (layoutMode == CapturingMode.MANUAL_S || layoutMode == CapturingMode.MANUAL_M) {
            Range<Long> range = capabilityList.EXPOSURE_TIME_RANGE.get();
            // Without a range only AUTO, if listed, is offered.
            if (range != null) {
                for (ShutterSpeed speed : values()) {
                    // Range.contains includes both ends, for example a range of 100,000 ns to 30 s
                    // keeps N30 but drops D12000 at 83,333 ns. values() runs slowest to fastest,
                    // so the manual options follow AUTO in that order.
                    if (speed != AUTO && range.contains(speed.mExposureTimeNs)) {
                        values.add(speed);
                    }
                }
            }
        }
        return values.toArray(new ShutterSpeed[0]);
    }

    /**
     * AUTO if offered, otherwise the first option, otherwise AUTO.
     */
    public static ShutterSpeed getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId) {
        ShutterSpeed[] options = getOptions(mode, cameraId);
        // An empty list also gives AUTO, even though AUTO is then not offered.
        if (options.length == 0 || Arrays.asList(options).contains(AUTO)) {
            return AUTO;
        }
        // Without AUTO the first option is the slowest speed inside the camera range.
        return options[0];
    }

    public static boolean isSupportedValue(CapturingMode mode, CameraInfo.CameraId cameraId,
            ShutterSpeed value) {
        return Arrays.asList(getOptions(mode, cameraId)).contains(value);
    }

    /**
     * A supported value is kept. Otherwise the offered speed of the nearest exposure time is
     * taken, or the first option when no manual speed is offered. Null when nothing is offered.
     */
    public static ShutterSpeed adjustToSupportedValue(ShutterSpeed value, CapturingMode mode,
            CameraInfo.CameraId cameraId) {
        ShutterSpeed[] options = getOptions(mode, cameraId);
        if (options.length == 0) {
            // The only case that yields null, an empty AE list.
            return null;
        }
        if (Arrays.asList(options).contains(value)) {
            return value;
        }
        ShutterSpeed nearest = null;
        // An unsupported AUTO skips the search, leaving nearest null, so options[0], the slowest
        // offered speed, is returned.
        if (value != AUTO) {
            for (ShutterSpeed option : options) {
                // The strict < keeps the earlier, slower option on a tie. For D2_5 at 0.4 s
                // against D2 at 0.5 s and D3 at 0.333 s, the distances are ln 1.25 ≈ 0.223 and ln
                // 1.2 ≈ 0.182, so D3 wins.
                if (option != AUTO && (nearest == null
                        || distance(option, value) < distance(nearest, value))) {
                    nearest = option;
                }
            }
        }
        // The options[0] fallback also covers a list that holds only AUTO.
        return nearest != null ? nearest : options[0];
    }

    /** Distance as the log of the exposure time ratio, i.e. in stops rather than in time. */
    private static double distance(ShutterSpeed a, ShutterSpeed b) {
        // abs makes the measure symmetric, so twice and half the time both score ln 2 ≈ 0.693.
        // Both times are positive here, so the log is finite.
        return Math.abs(Math.log((double) a.mExposureTimeNs / b.mExposureTimeNs));
    }
}
