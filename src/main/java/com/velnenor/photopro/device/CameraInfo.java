/*
 * Holds the details of one camera: public orientation, shutter-sound flag and facing, plus a
 * sensor name and two camera id strings that are set only by the three-argument constructor. The
 * no-argument constructor leaves those strings null. CameraId names the logical cameras and looks
 * up each one's CameraInfo in the map from PlatformCapability.
 */
package com.velnenor.photopro.device;

import com.velnenor.photopro.util.capability.PlatformCapability;

public class CameraInfo {
    public int orientation;
    public boolean canDisableShutterSound;
    public CameraId facing;

    private String mSensorName;
    private String mOpenCameraId;
    private String mLensCameraId;

    public CameraInfo() {}

    public CameraInfo(String sensorName, String openCameraId, String lensCameraId) {
        mSensorName = sensorName;
        mOpenCameraId = openCameraId;
        mLensCameraId = lensCameraId;
    }

    public String getSensorName() {
        return mSensorName;
    }

    public String getOpenCameraId() {
        return mOpenCameraId;
    }

    public String getLensCameraId() {
        return mLensCameraId;
    }

    public enum CameraId {
        /**
         * Only FRONT is marked as front facing.
         */
        BACK(false),
        FRONT(true),
        TELE(false),
        WIDE(false),
        ULTRA_WIDE(false);

        private boolean mIsFront;

        CameraId(boolean isFront) {
            this.mIsFront = isFront;
        }

        public boolean isFront() {
            return mIsFront;
        }

        public CameraId getFacingId() {
            // Every non-front id maps to WIDE; for example, TELE and ULTRA_WIDE both give WIDE.
            return mIsFront ? FRONT : WIDE;
        }

        public CameraInfo getCameraInfo() {
            return PlatformCapability.getAvailableCameraIdsMap().get(this);
        }

        public static CameraId getDefaultValue() {
            // WIDE is the default, matching the back-facing result of getFacingId().
            return WIDE;
        }

    }
}
