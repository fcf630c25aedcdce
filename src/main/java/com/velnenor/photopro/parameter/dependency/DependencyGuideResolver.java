/*
 * Turns a user's selected setting value into a list of DependencyGuide objects, one per affected
 * setting key, using the table in DependencyGuideInfo. getDependencyGuideList fetches the mode's
 * group and finds value groups whose value is the selected option. It passes their dependency
 * groups to generateDependencyGuide. That method filters keys by platform capability and filters
 * values by the options the current camera settings offer. The table is built once per resolver
 * instance.
 */
package com.velnenor.photopro.parameter.dependency;

import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

public class DependencyGuideResolver {

    private final DependencyGuideInfo mDependencyGuideInfo;

    public DependencyGuideResolver() {
        mDependencyGuideInfo = new DependencyGuideInfo();
    }

    /**
     * Returns the {@link ArrayList} of {@link DependencyGuide} for the selected option.
     * 
     * @param cameraSetting The camera settings
     * @param capturingMode The capturing mode
     * @param isOneshotCapture If {@code true}, the one-shot dependency guide info is used.
     * @param selectedOption The option selected by user
     * @return ArrayList of {@link DependencyGuide}
     */
    public ArrayList<DependencyGuide> getDependencyGuideList(
            final CameraProSetting cameraSetting, final CapturingMode capturingMode,
            final boolean isOneshotCapture, final UserSettingValue selectedOption) {

        // A new list is returned on each call. It stays empty when the mode has no group or no
        // value matches.
        final ArrayList<DependencyGuide> list = new ArrayList<DependencyGuide>();
        final DependencyGuideInfo.ModeGroup modeGroup = mDependencyGuideInfo.getModeGroup(capturingMode,
                isOneshotCapture);

        if (modeGroup != null && modeGroup.mValueGroup != null) {
            for (final DependencyGuideInfo.SettingValueGroup group : modeGroup.mValueGroup) {
                // Matching is by reference, and the loop does not stop at the first hit, so
                // repeated values in the table would each add their guides.
                if (group.mValue == selectedOption) {
                    generateDependencyGuide(list, group.mDependencyGroups,
                            cameraSetting, capturingMode);
                }
            }
        }
        return list;
    }

    private void generateDependencyGuide(final List<DependencyGuide> list,
            final DependencyGuideInfo.SettingDependencyGroup[] dependencyGroups,
            final CameraProSetting cameraSetting, final CapturingMode capturingMode) {
        if (dependencyGroups == null || dependencyGroups.length <= 0) {
            return;
        }

        for (final DependencyGuideInfo.SettingDependencyGroup dependencyGroup : dependencyGroups) {
            // An unsupported key is dropped entirely, while a supported key yields a guide even
            // when none of its values survive. For example, VGA in VIDEO gives a VIDEO_STABILIZER
            // guide, plus a VIDEO_HDR guide only if the platform reports HDR for that mode's
            // camera id.
            if (isSupported(dependencyGroup.mKey, capturingMode)) {
                final DependencyGuide guide = new DependencyGuide(dependencyGroup.mKey);
                for (final UserSettingValue value : dependencyGroup.mValues) {
                    // Values the current settings do not offer for their key are left out of the
                    // guide.
                    if (isSupported(value, cameraSetting)) {
                        guide.add(value);
                    }
                }
                list.add(guide);
            }
        }
    }

    private boolean isSupported(final SettingKey.Key key, final CapturingMode capturingMode) {
        // VIDEO_HDR is the only key whose support depends on the platform. Every other key counts
        // as supported.
        if (CameraSettings.VIDEO_HDR.equals(key)) {
            return PlatformCapability.isVideoHdrSupported(capturingMode.getCameraId());
        }
        return true;
    }

    private boolean isSupported(final UserSettingValue settingValue,
            final CameraProSetting cameraSetting) {
        // Reads the options currently offered for the value's own key and scans them linearly for
        // the same instance.
        final UserSettingValue[] options =
                (UserSettingValue[]) cameraSetting.getOptions(settingValue.getSettingKey());

        for (final UserSettingValue option : options) {
            if (option == settingValue) {
                return true;
            }
        }
        return false;
    }
}
