/*
 * Models the focus area setting stored under FOCUS_AREA. Only CENTER and MULTI carry icons and
 * labels, and only they are ever returned by getOptions; the other constants have -1 resources.
 * Each constant also carries a value string and a count of focus rectangles: 9 for MULTI and 1 for
 * the rest. Some constants share value strings, for example FIXED and CENTER both give "center",
 * and FACE_DETECTION and OBJECT_TRACKING both give "auto", so getValue alone cannot tell them
 * apart.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

public enum FocusArea implements UserSettingValue {
    CENTER(R.drawable.photopro_focusarea_center, R.string.photopro_strings_focus_area_center_txt,"center", 1),
    MULTI(R.drawable.photopro_focusarea_wide, R.string.photopro_strings_focus_area_wide_txt, "multi", 9),
    USER_REGION(-1, -1,"user", 1),
    FIXED(-1, -1, "center", 1),
    FACE_DETECTION(-1, -1, "auto", 1),
    OBJECT_TRACKING(-1, -1, "auto", 1);

    public static final String TAG = "FocusArea";

    private final int mIconId;
    private final int mTextId;
    /**
     * Number of focus rectangles the area uses: 9 for MULTI, 1 for every other constant.
     */
    private final int mFocusRectangleCount;

    private String mValue;

    private FocusArea(int iconId, int textId,String value, int focusRectangleCount) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
        mFocusRectangleCount = focusRectangleCount;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.FOCUS_AREA;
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
        return this.getClass().getName();
    }
    
    public int getFocusRectangleCount() {
        return mFocusRectangleCount;
    }

    public static FocusArea[] getOptions(CameraInfo.CameraId cameraId) {
        List<FocusArea> result = new ArrayList<FocusArea>();
        
        // MULTI is listed first when supported. CENTER is always added, so the list is never
        // empty.
        if (PlatformCapability.isMultiAutoFocusSupported(cameraId)) {
            result.add(MULTI);
        }
        result.add(CENTER);
        
        return result.toArray(new FocusArea[0]);
    }

    public static FocusArea getDefaultValue(CameraInfo.CameraId cameraId) {
        // Mirrors getOptions: the default is always the first entry that getOptions would return.
        if (PlatformCapability.isMultiAutoFocusSupported(cameraId)) {
            return MULTI;
        } else {
            return CENTER;
        }
    }
}
