/*
 * Checks a request's AE mode, AF mode and JPEG orientation against the camera's reported
 * characteristics, and throws at the first mismatch. canValidation gates this on the debug log
 * flag, so callers ask it before calling validate.
 */
package com.velnenor.photopro.device;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.util.CamLog;

/**
 * Checks request settings against what the camera says it supports. It runs in debug builds.
 */
public class CameraParameterValidator {

    private CameraParameterValidator() {
    }

    public static boolean canValidation() {
        return CamLog.DEBUG;
    }

    /**
     * Throws IllegalArgumentException for the first setting the camera does not support.
     */
    public static void validate(String cameraId, CaptureRequestHolder holder) {
        CameraCharacteristics characteristics;
        try {
            CameraManager manager = (CameraManager) PhotoProApplication.getContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            CamLog.w("Cannot validate: " + e.getMessage());
            return;
        }
        check("CONTROL_AE_MODE", holder.get(CaptureRequest.CONTROL_AE_MODE),
                characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES));
        check("CONTROL_AF_MODE", holder.get(CaptureRequest.CONTROL_AF_MODE),
                characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
        // Any multiple of 90 passes, including negative values and values above 270: 270 and -90
        // pass, 45 throws.
        Integer orientation = holder.get(CaptureRequest.JPEG_ORIENTATION);
        if (orientation != null && orientation % 90 != 0) {
            throw new IllegalArgumentException("JPEG_ORIENTATION " + orientation);
        }
    }

    private static void check(String name, Integer value, int[] available) {
        // A setting the request doesn't carry, or a mode list the camera doesn't report, counts as
        // supported.
        if (value == null || available == null) {
            return;
        }
        // A match returns at once, so the throw below is reached only when no reported mode equals
        // the value.
        for (int mode : available) {
            if (mode == value) {
                return;
            }
        }
        throw new IllegalArgumentException(name + " " + value + " is not supported");
    }
}
