/*
 * Models the focus mode setting stored under FOCUS_MODE and maps each app-level mode to platform
 * focus-mode strings. Each constant carries two strings picked by getAfModeValue, where true
 * selects the first and false the second, plus a separate string for video. getOptions offers only
 * AF_S, AF_C and MF, and only when the camera's reported focus modes contain both of a mode's
 * getAfModeValue strings. isSupportedValue checks against that list and also rejects MF in the
 * I_AUTO layout. getDefaultValue falls back to FIXED when focus is unsupported, though FIXED never
 * appears in the options.
 */
package com.velnenor.photopro.configuration.parameters;

import android.hardware.Camera;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum FocusMode implements UserSettingValue {
    AF_S(R.drawable.photopro_focusmode_afs, R.string.photopro_strings_focus_mode_af_s_txt,
            "af-s", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO),
    /**
     * AF_S and AF_C map to identical platform strings; they differ only in their value string,
     * their resources and isFocusSoundEnabled.
     */
    AF_C(R.drawable.photopro_focusmode_afc, R.string.photopro_strings_focus_mode_af_c_txt,
            "af-c", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO),
    AF_A(-1, -1, "af-a", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO),
    /**
     * MF uses the literal "manual" for both photo strings, so it is offered only when the platform
     * lists "manual" among its focus modes.
     */
    MF(R.drawable.photopro_focusmode_mf, R.string.photopro_strings_focus_mode_mf_txt,
            "af-s", "manual",
            "manual", Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO),
    FIXED(-1, -1, "af-s", Camera.Parameters.FOCUS_MODE_FIXED, Camera.Parameters.FOCUS_MODE_FIXED,
            Camera.Parameters.FOCUS_MODE_FIXED),
    DEFAULT(-1, -1, "af-a", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

    /**
     * Only these three constants can ever appear in getOptions; AF_A, FIXED and DEFAULT are
     * excluded whatever the platform supports.
     */
    private static final List<FocusMode> APP_SUPPORT_MODES = Arrays.asList(AF_S, AF_C, MF);

    private final int mIconId;
    private final int mTextId;

    private String mValue;
    /**
     * Platform focus mode string returned by getAfModeValue(true).
     */
    private String mAfModeValueOn;
    /**
     * Platform focus mode string returned by getAfModeValue(false).
     */
    private String mAfModeValueOff;
    private String mAfModeValueForVideo;

    private FocusMode(int iconId, int textId, String value, String afModeValueOn,
            String afModeValueOff, String afModeValueForVideo) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
        mAfModeValueOn = afModeValueOn;
        mAfModeValueOff = afModeValueOff;
        mAfModeValueForVideo = afModeValueForVideo;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.FOCUS_MODE;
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
    
    /**
     * The flag picks between the two constructor strings; for example, AF_C gives
     * "continuous-picture" for true and "auto" for false.
     */
    public  String getAfModeValue(boolean isPhotoMode) {
        if(isPhotoMode) {
            return mAfModeValueOn;
        } else {
            return mAfModeValueOff;
        }
    }
    
    public String getAfModeValueForVideo() {
        return mAfModeValueForVideo;
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    public boolean isAf() {
        // Every constant except MF counts as autofocus, FIXED included.
        return this != MF;
    }

    public boolean isFocusSoundEnabled() {
        return this == AF_S;
    }

    public static FocusMode[] getOptions(CameraInfo.CameraId cameraId) {
        List<FocusMode> result = new ArrayList<FocusMode>();
        // Focus modes the platform reports for this camera, compared as strings against each
        // mode's getAfModeValue results.
        List<String> platformSupportModes = PlatformCapability.getCameraCapability(cameraId).FOCUS_MODE.get();

        // An empty platform list yields an empty array, with no fallback entry.
        if(!platformSupportModes.isEmpty()) {
        // Iterating values() keeps declaration order, so results appear in the order AF_S, AF_C,
        // MF.
        for(FocusMode mode : FocusMode.values()) {
                if(APP_SUPPORT_MODES.contains(mode)) {
                    // Both strings must be supported. For example, a camera reporting "auto" and
                    // "continuous-picture" but not "manual" gets AF_S and AF_C but no MF.
                    if(platformSupportModes.contains(mode.getAfModeValue(true)) && 
                            platformSupportModes.contains(mode.getAfModeValue(false))) {
                        result.add(mode);
                    }
                }
            }
        }
        return result.toArray(new FocusMode[0]);
    }

    public static boolean isSupportedValue(CapturingMode capturingMode,CameraInfo.CameraId cameraId, FocusMode value) {
        // Checked before the platform list, so MF is refused in I_AUTO even when the camera
        // supports manual focus.
        if(capturingMode.getLayoutMode() == CapturingMode.I_AUTO && value == MF) {
            return false;
        }
        
        FocusMode[] modes = getOptions(cameraId);
        for(FocusMode mode : modes) {
            if(value == mode) {
                return true;
            }
        }
        return false;
    }
    
    public static FocusMode getDefaultValue(CameraInfo.CameraId cameraId) {
        // The default does not consult getOptions, so AF_C is returned whenever focus is
        // supported, even if the platform lacks one of its strings.
        if (PlatformCapability.isFocusSupported(cameraId)) {
            return AF_C;
        } else {
            return FIXED;
        }
    }
}
