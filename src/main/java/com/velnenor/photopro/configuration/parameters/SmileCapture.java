package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Smile shutter threshold: the smile score (0 to 100) at which a smile releases the shutter.
 */
public enum SmileCapture implements UserSettingValue {

    OFF(-1, -1, 0, -1),
    SLIGHT_SMILE(-1, -1, 30, R.dimen.smile_capture_threshold_slight),
    BIG_SMILE(-1, -1, 70, R.dimen.smile_capture_threshold_big);

    public static final String TAG = "SmileCapture";

    private final int mIconId;
    private final int mTextId;
    private final int mIntValue;
    private final int mDimenId;

    SmileCapture(int iconId, int textId, int intValue, int dimenId) {
        mIconId = iconId;
        mTextId = textId;
        mIntValue = intValue;
        mDimenId = dimenId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.SMILE_CAPTURE;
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
     * @return the smile score a face must reach
     */
    public int getIntValue() {
        return mIntValue;
    }

    /**
     * @return the dimension resource of the threshold shown with the face frame, or -1
     */
    public int getDimenId() {
        return mDimenId;
    }

    public boolean isSmileCaptureOn() {
        return this != OFF;
    }
}
