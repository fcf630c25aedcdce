/*
 * Publishes the opened camera's id as global status under "built_in_camera_ids"; the public
 * constructor stores the CameraId enum's name(), and getDefault goes through the private String
 * constructor to publish the empty default.
 */
package com.velnenor.photopro.status.global;

import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.status.GlobalCameraStatusValue;

/**
 * The camera this app has opened, or "" when none is open.
 */
public class BuiltInCameraIds implements GlobalCameraStatusValue {
    public static final String KEY = "built_in_camera_ids";
    public static final String DEFAULT_VALUE = "";

    private final String mValue;

    /**
     * cameraId must not be null, since name() is called on it.
     */
    public BuiltInCameraIds(CameraInfo.CameraId cameraId) {
        this(cameraId.name());
    }

    private BuiltInCameraIds(String value) {
        mValue = value;
    }

    public static BuiltInCameraIds getDefault() {
        return new BuiltInCameraIds(DEFAULT_VALUE);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
