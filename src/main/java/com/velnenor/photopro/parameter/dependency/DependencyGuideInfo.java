/*
 * Holds a fixed lookup table that maps, for each capturing mode, a selectable setting value to the
 * other setting keys (and optional values) that selecting it affects. Three nested holder classes
 * form a small tree. A ModeGroup lists SettingValueGroups, and each SettingValueGroup pairs one
 * value with SettingDependencyGroups that name a key and its values. The constructor builds the
 * tree once through the private factory helpers. getModeGroup then reads it from either the
 * regular map or the one-shot map.
 */
package com.velnenor.photopro.parameter.dependency;

import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.configuration.parameters.VideoCodec;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

import java.util.HashMap;
import java.util.Map;

class DependencyGuideInfo {

    /**
     * Leaf of the table: one dependent setting key plus the specific values of that key to
     * mention, which may be none.
     */
    static class SettingDependencyGroup {
        public final SettingKey.Key mKey;
        public final UserSettingValue[] mValues;

        /**
         * With no values passed, the varargs array is empty rather than null, so the resolver's
         * loop over mValues simply runs zero times.
         */
        public SettingDependencyGroup(final SettingKey.Key key, final UserSettingValue... values) {
            super();
            mKey = key;
            mValues = values;
        }
    }

    /**
     * Pairs one selectable value with every dependency group it triggers; the array order is kept
     * in the resolver's output.
     */
    static class SettingValueGroup {
        public final UserSettingValue mValue;
        public final SettingDependencyGroup[] mDependencyGroups;

        public SettingValueGroup(final UserSettingValue value,
                final SettingDependencyGroup... dependencyGroups) {
            super();
            mValue = value;
            mDependencyGroups = dependencyGroups;
        }
    }

    /**
     * All value groups for one capturing mode, searched in order by the resolver.
     */
    static class ModeGroup {
        public final SettingValueGroup[] mValueGroup;

        public ModeGroup(final SettingValueGroup... valueGroup) {
            super();
            mValueGroup = valueGroup;
        }
    }

    /**
     * Keyed by mode; a mode with no entry yields null from getModeGroup.
     */
    private final Map<CapturingMode, ModeGroup> mDependencyGuideInfoMap;

    /**
     * Consulted instead of the regular map when the caller asks for one-shot capture.
     */
    private final Map<CapturingMode, ModeGroup> mOneshotDependencyGuideInfoMap;

    DependencyGuideInfo() {
        mDependencyGuideInfoMap = new HashMap<CapturingMode, ModeGroup>();
        mOneshotDependencyGuideInfoMap = new HashMap<CapturingMode, ModeGroup>();

        // Example: in VIDEO mode, selecting VGA points to VIDEO_STABILIZER and then VIDEO_HDR. No
        // entry here gives values to a key, so every resulting guide names only a key.
        mDependencyGuideInfoMap.put(
                CapturingMode.VIDEO,
                modeGroup(settingValueGroup(VideoSize.FOUR_K_UHD_H264,
                        settingDependencyGroup(CameraSettings.SMILE_CAPTURE),
                        settingDependencyGroup(CameraSettings.OBJECT_TRACKING)),
                        settingValueGroup(VideoSize.FOUR_K_UHD_H265,
                                settingDependencyGroup(CameraSettings.SMILE_CAPTURE),
                                settingDependencyGroup(CameraSettings.OBJECT_TRACKING)),
                        settingValueGroup(VideoSize.FULL_HD_60FPS,
                                settingDependencyGroup(CameraSettings.VIDEO_HDR)),
                        settingValueGroup(VideoSize.HD,
                                settingDependencyGroup(CameraSettings.VIDEO_HDR)),
                        settingValueGroup(VideoSize.VGA,
                                settingDependencyGroup(CameraSettings.VIDEO_STABILIZER),
                                settingDependencyGroup(CameraSettings.VIDEO_HDR)),
                        settingValueGroup(VideoCodec.H264,
                                settingDependencyGroup(CameraSettings.VIDEO_HDR))));

        // The front video mode lists only HD and VGA, so any other selected value in that mode
        // produces an empty guide list.
        mDependencyGuideInfoMap.put(
                CapturingMode.VIDEO_FRONT,
                modeGroup(settingValueGroup(VideoSize.HD,
                        settingDependencyGroup(CameraSettings.VIDEO_HDR)),
                        settingValueGroup(VideoSize.VGA,
                                settingDependencyGroup(CameraSettings.VIDEO_STABILIZER))));
    }

    /**
     * Returns null when the chosen map has no entry for the mode, so callers must check before
     * reading mValueGroup.
     */
    ModeGroup getModeGroup(final CapturingMode mode, final boolean isOneshot) {
        if (isOneshot) {
            return mOneshotDependencyGuideInfoMap.get(mode);
        } else {
            return mDependencyGuideInfoMap.get(mode);
        }
    }

    /**
     * The factory helpers only wrap constructors so the nested table in the constructor reads as
     * one expression.
     */
    private ModeGroup modeGroup(final SettingValueGroup... valueGroups) {
        return new ModeGroup(valueGroups);
    }

    private SettingValueGroup settingValueGroup(final UserSettingValue value,
            final SettingDependencyGroup... dependencyGroups) {
        return new SettingValueGroup(value, dependencyGroups);
    }

    private SettingDependencyGroup settingDependencyGroup(final SettingKey.Key key,
            final UserSettingValue... values) {
        return new SettingDependencyGroup(key, values);
    }
}
