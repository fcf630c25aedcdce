package com.velnenor.photopro.configuration.parameters;

import android.graphics.Rect;
import android.util.Range;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.CameraCapabilityList;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Every manual constant shares the AE mode "iso-prio" as its value, so getValue cannot tell them
 * apart; use getIsoValue. ISO_AUTO carries the ISO value -1.
 */
public enum Iso implements UserSettingValue {

    /**
     * Auto
     */
    ISO_AUTO(-1, R.string.photopro_strings_settings_auto_dnt_txt, "auto", -1),
    /**
     * ISO 6
     */
    ISO_6(-1, R.string.photopro_strings_iso_6_txt, "iso-prio", 6),
    /**
     * ISO 8
     */
    ISO_8(-1, R.string.photopro_strings_iso_8_txt, "iso-prio", 8),
    /**
     * ISO 10
     */
    ISO_10(-1, R.string.photopro_strings_iso_10_txt, "iso-prio", 10),
    /**
     * ISO 12
     */
    ISO_12(-1, R.string.photopro_strings_iso_12_txt, "iso-prio", 12),
    /**
     * ISO 16
     */
    ISO_16(-1, R.string.photopro_strings_iso_16_txt, "iso-prio", 16),
    /**
     * ISO 20
     */
    ISO_20(-1, R.string.photopro_strings_iso_20_txt, "iso-prio", 20),
    /**
     * ISO 25
     */
    ISO_25(-1, R.string.photopro_strings_iso_25_txt, "iso-prio", 25),
    /**
     * ISO 32
     */
    ISO_32(-1, R.string.photopro_strings_iso_32_txt, "iso-prio", 32),
    /**
     * ISO 40
     */
    ISO_40(-1, R.string.photopro_strings_iso_40_txt, "iso-prio", 40),
    /**
     * ISO 50
     */
    ISO_50(-1, R.string.photopro_strings_iso_50_txt, "iso-prio", 50),
    /**
     * ISO 64
     */
    ISO_64(-1, R.string.photopro_strings_iso_64_txt, "iso-prio", 64),
    /**
     * ISO 80
     */
    ISO_80(-1, R.string.photopro_strings_iso_80_txt, "iso-prio", 80),
    /**
     * ISO 100
     */
    ISO_100(-1, R.string.photopro_strings_iso_100_txt, "iso-prio", 100),

    /**
     * ISO 125
     */
    ISO_125(-1, R.string.photopro_strings_iso_125_txt, "iso-prio", 125),
    /**
     * ISO 160
     */
    ISO_160(-1, R.string.photopro_strings_iso_160_txt, "iso-prio", 160),
    /**
     * ISO 200
     */
    ISO_200(-1, R.string.photopro_strings_iso_200_txt, "iso-prio", 200),
    /**
     * ISO 250
     */
    ISO_250(-1, R.string.photopro_strings_iso_250_txt, "iso-prio", 250),
    /**
     * ISO 320
     */
    ISO_320(-1, R.string.photopro_strings_iso_320_txt, "iso-prio", 320),
    /**
     * ISO 400
     */
    ISO_400(-1, R.string.photopro_strings_iso_400_txt, "iso-prio", 400),
    /**
     * ISO 500
     */
    ISO_500(-1, R.string.photopro_strings_iso_500_txt, "iso-prio", 500),
    /**
     * ISO 640
     */
    ISO_640(-1, R.string.photopro_strings_iso_640_txt, "iso-prio", 640),
    /**
     * ISO 800
     */
    ISO_800(-1, R.string.photopro_strings_iso_800_txt, "iso-prio", 800),
    /**
     * ISO 1000
     */
    ISO_1000(-1, R.string.photopro_strings_iso_1000_txt, "iso-prio", 1000),
    /**
     * ISO 1250
     */
    ISO_1250(-1, R.string.photopro_strings_iso_1250_txt, "iso-prio", 1250),
    /**
     * ISO 1600
     */
    ISO_1600(-1, R.string.photopro_strings_iso_1600_txt, "iso-prio", 1600),
    /**
     * ISO 2000
     */
    ISO_2000(-1, R.string.photopro_strings_iso_2000_txt, "iso-prio", 2000),
    /**
     * ISO 2500
     */
    ISO_2500(-1, R.string.photopro_strings_iso_2500_txt, "iso-prio", 2500),
    /**
     * ISO 3200
     */
    ISO_3200(-1, R.string.photopro_strings_iso_3200_txt, "iso-prio", 3200),
    /**
     * ISO 4000
     */
    ISO_4000(-1, R.string.photopro_strings_iso_4000_txt, "iso-prio", 4000),
    /**
     * ISO 5000
     */
    ISO_5000(-1, R.string.photopro_strings_iso_5000_txt, "iso-prio", 5000),
    /**
     * ISO 6400
     */
    ISO_6400(-1, R.string.photopro_strings_iso_6400_txt, "iso-prio", 6400),
    /**
     * ISO 8000
     */
    ISO_8000(-1, R.string.photopro_strings_iso_8000_txt, "iso-prio", 8000),
    /**
     * ISO 10000
     */
    ISO_10000(-1, R.string.photopro_strings_iso_10000_txt, "iso-prio", 10000),

    /**
     * ISO 12800
     */
    ISO_12800(-1, R.string.photopro_strings_iso_12800_txt, "iso-prio", 12800),


    /**
     * Keep the manual constants in ascending ISO order after ISO_AUTO. getOptions copies
     * declaration order, and adjustToSupportedValue treats the first and last entries as the
     * minimum and maximum.
     */
    ;

    /** Tag for this class */
    public static final String TAG = "Iso";

    private static final Iso DEFAULT_VALUE = ISO_AUTO;

    private final int mIconId;
    private final int mTextId;

    private final String mAeMode;

    private final int mIsoValue;

    private Iso(int iconId, int textId, String aeMode, int isoValue) {
        mIconId = iconId;
        mTextId = textId;
        mAeMode = aeMode;
        mIsoValue = isoValue;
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
        return mAeMode;
    }

    public int getIsoValue() {
        return mIsoValue;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Get default value
     * @return default value
     */
    public static Iso getDefaultValue() {
        return DEFAULT_VALUE;
    }

    /**
     * Get options
     * @param mode target CapturingMode
     * @param cameraId target camera info
     * @param resolution target resolution
     * @return option array
     */
    public static Iso[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId, Resolution resolution) {
        List<Iso> values = new ArrayList<>();
        CameraCapabilityList capabilityList = PlatformCapability.getCameraCapability(cameraId);
        List<String> aeList = capabilityList.AE.get();
        // An empty AE list yields an empty array; not even ISO_AUTO is offered.
        if (aeList.isEmpty()) {
            return values.toArray(new Iso[]{});
        }
        // ISO_AUTO, when present, is always index 0. adjustToSupportedValue depends on that
        // position.
        if (aeList.contains(ISO_AUTO.getValue())) {
            values.add(ISO_AUTO);
        }
        CapturingMode layoutMode = mode.getLayoutMode();
        if (layoutMode == CapturingMode.I_AUTO
                || layoutMode == CapturingMode.I_AUTO_FRONT
                || layoutMode == CapturingMode.MANUAL_S
                || layoutMode.isVideo()) {
            // these modes cannot support values other than `auto'
            return values.toArray(new Iso[]{});
        }
        // ISO_6's value is "iso-prio", so this tests whether manual ISO priority is supported at
        // all.
        if (!aeList.contains(Iso.ISO_6.getValue())) {
            return values.toArray(new Iso[]{});
        }
        // Manual values are offered only if the picture size matches a manual-ISO size.
        if (Iso.canBeManuallySetWith(cameraId, resolution)) {
            Range<Integer> range = capabilityList.ISO_RANGE.get();
            for (Iso i : Iso.values()) {
                // Both bounds are inclusive. For example, a range of 100 to 3200 adds the sixteen
                // constants from ISO_100 through ISO_3200.
                if (range.getLower() <= i.getIsoValue()
                        && i.getIsoValue() <= range.getUpper()) {
                    values.add(i);
                }
            }
        }
        return values.toArray(new Iso[]{});
    }

    /**
     * Query whether or not "iso-prio" can be used with a given resolution.
     * @param cameraId target camera info
     * @param resolution target resolution
     * @return true if supported
     */
    public static boolean canBeManuallySetWith(CameraInfo.CameraId cameraId, Resolution resolution) {
        // We have to check whether the currently selected resolution supports manual iso
        // setting.
        List<Rect> manualIsoSupportedRectList = PlatformCapability.getCameraCapability(
                cameraId).MANUAL_ISO_SUPPORTED_PICTURE_SIZE.get();
        // Only width and height are compared, not the rectangle's position. An empty size list
        // returns false.
        for (Rect rect : manualIsoSupportedRectList) {
            if (rect.width() == resolution.getPictureRect().width() &&
                    rect.height() == resolution.getPictureRect().height()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the adjusted value from the Iso list.
     * @param iso target ISO
     * @param isoList ISO list
     * @return adjusted value
     */
    public static Iso adjustToSupportedValue(Iso iso, Iso[] isoList) {
        // Clamps iso into the span of isoList. A value inside the span is returned unchanged even
        // if it is not itself in the list. isoList must be non-empty and ascending. With
        // [ISO_AUTO, ISO_100 … ISO_3200], ISO_50 becomes ISO_100, ISO_6400 becomes ISO_3200, and
        // ISO_400 stays ISO_400.
        Iso newValue = iso;
        // A one-entry list of [ISO_AUTO] always returns ISO_AUTO, whatever was asked for.
        if (newValue == Iso.ISO_AUTO || isoList.length == 1) {
            // keep "ISO_AUTO" when it is selectable
            if (isoList[0] == Iso.ISO_AUTO) {
                return Iso.ISO_AUTO;
            }
        }
        // Skipping index 0 when it is ISO_AUTO keeps its -1 from acting as the minimum. A
        // requested ISO_AUTO missing from the list is therefore clamped to the lowest manual
        // value.
        int minIndex = isoList[0] == Iso.ISO_AUTO ? 1 : 0;
        if (newValue.getIsoValue() < isoList[minIndex].getIsoValue()) {
            // if ISO value is less than minimum value from the Iso list.
            // get minimum value(except for "ISO_AUTO") from the Iso list.
            newValue = isoList[minIndex];
        } else if (newValue.getIsoValue() > isoList[isoList.length - 1].getIsoValue()) {
            // if ISO value is more than maximum value from the Iso list.
            // get maximum value from the Iso list.
            newValue = isoList[isoList.length - 1];
        }
        return newValue;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.ISO;
    }
}
