/*
 * White balance presets and three custom slots, whose value is the platform's white balance
 * string. getOptions keeps the values the camera's capability list contains, and only AUTO outside
 * manual layouts. The static parse helpers read the saved custom ratio and A/B–G/M shift, each
 * kept as one text holding two numbers. Any text they cannot read yields the matching entry of the
 * initial arrays.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * White balance. The value is the platform string, also used as key in WbExtensionData.
 */
public enum WhiteBalance implements UserSettingValue {

    AUTO(R.drawable.photopro_wb_auto_icn, R.string.photopro_strings_settings_auto_dnt_txt, "auto"),

    DAYLIGHT(R.drawable.photopro_wb_daylight_icn, R.string.photopro_strings_whitebalance_daylight_txt,
            "daylight"),

    SHADE(R.drawable.photopro_wb_shade_icn, R.string.photopro_strings_whitebalance_shade_txt,
            "shade"),

    CLOUDY_DAYLIGHT(R.drawable.photopro_wb_cloudy_icn,
            R.string.photopro_strings_whitebalance_cloudy_txt, "cloudy-daylight"),

    INCANDESCENT(R.drawable.photopro_wb_incandescent_icn,
            R.string.photopro_strings_whitebalance_incandescent_txt, "incandescent"),

    FLUORESCENT(R.drawable.photopro_wb_fluorescent_icn,
            R.string.photopro_strings_whitebalance_fluorescent_txt, "fluorescent"),

    CUSTOM1(R.drawable.photopro_wb_custom1_icn, R.string.photopro_strings_whitebalance_custom1_txt,
            "custom1"),

    CUSTOM2(R.drawable.photopro_wb_custom2_icn, R.string.photopro_strings_whitebalance_custom2_txt,
            "custom2"),

    CUSTOM3(R.drawable.photopro_wb_custom3_icn, R.string.photopro_strings_whitebalance_custom3_txt,
            "custom3");

    public static final String TAG = "WhiteBalance";

    /** A/B and G/M shift before any adjustment. */
    public static final int[] INITIAL_AB_GM_VALUE = {0, 0};

    /** Custom white balance ratio before any measurement. */
    public static final int[] INITIAL_WB_RATIO = {0, 0};

    private final int mIconId;
    private final int mTextId;
    /**
     * Matched against the camera's capability list in getOptions, and switched on in StateMachine
     * to pick the capture request's AWB mode.
     */
    private final String mValue;

    WhiteBalance(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.WHITE_BALANCE;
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
     * Manual layouts offer every value the camera lists, other layouts AUTO only.
     */
    public static WhiteBalance[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        List<WhiteBalance> options = new ArrayList<>();
        // A null list from the capability gives no options at all, not even AUTO.
        List<String> supported = PlatformCapability.getCameraCapability(cameraId).WHITE_BALANCE.get();
        if (supported != null) {
            for (WhiteBalance wb : values()) {
                // The camera's list is matched by these strings, e.g. "cloudy-daylight". A value
                // the camera does not list is dropped even in manual layouts.
                if ((wb == AUTO || mode.isManual()) && supported.contains(wb.getValue())) {
                    options.add(wb);
                }
            }
        }
        return options.toArray(new WhiteBalance[0]);
    }

    public static boolean isSupportedValue(CapturingMode mode, CameraInfo.CameraId cameraId,
            WhiteBalance value) {
        // Rebuilds the full option list on each call.
        return Arrays.asList(getOptions(mode, cameraId)).contains(value);
    }

    public static boolean isWhiteBalanceCustom(WhiteBalance wb) {
        // Identity checks on the three custom constants only.
        return wb == CUSTOM1 || wb == CUSTOM2 || wb == CUSTOM3;
    }

    /**
     * The values are stored as Arrays.toString text, e.g. "[3, -2]". A missing or unreadable text
     * gives the initial value.
     */
    public static int convertRatioValuesToX(String values) {
        // Index 0 of the ratio text is X.
        return parse(values, 0, INITIAL_WB_RATIO);
    }

    public static int convertRatioValuesToY(String values) {
        return parse(values, 1, INITIAL_WB_RATIO);
    }

    public static int convertAbGmValuesToAbValue(String values) {
        return parse(values, 0, INITIAL_AB_GM_VALUE);
    }

    public static int convertAbGmValuesToGmValue(String values) {
        return parse(values, 1, INITIAL_AB_GM_VALUE);
    }

    /**
     * Shared by the four converters, which differ only in the index and the fallback array.
     */
    private static int parse(String values, int index, int[] initial) {
        if (values == null) {
            return initial[index];
        }
        // Brackets are removed and the text split on commas. For example, "[3, -2]" gives "3" and
        // " -2", which the trim below turns into 3 and -2.
        String[] parts = values.replace("[", "").replace("]", "").split(",");
        // For example, "[5]" read at index 1 has only one part and falls back.
        if (parts.length <= index) {
            return initial[index];
        }
        try {
            // A part that is not an integer, e.g. "x", falls back rather than throwing.
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException e) {
            return initial[index];
        }
    }
}
