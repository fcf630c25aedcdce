/*
 * Stand-in for the camera device (host side, tests and the start command only). Robolectric's
 * CameraMetadata.getKeys shadow casts the shadow of the metadata to ShadowCameraMetadata, which
 * the characteristics' shadow is not, so getAvailableCaptureRequestKeys / ResultKeys fail. The
 * stand-in camera's characteristics use this shadow instead. Robolectric lists only camera2's own
 * keys; the available request and result keys also hold the vendor keys the stand-in camera
 * takes and reports.
 */
package com.velnenor.standin.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraMetadata;

import java.util.ArrayList;

@Implements(CameraCharacteristics.class)
public class ShadowStandInCameraCharacteristics extends ShadowCameraMetadata<Object> {
    @Override
    @Implementation
    protected ArrayList<Object> getKeys(Class<?> type, Class<Object> keyClass,
            CameraMetadata<Object> instance, int[] filterTags, boolean includeSynthetic) {
        ArrayList<Object> keys = super.getKeys(type, keyClass, instance, filterTags,
                includeSynthetic);
        if (type == CaptureResult.class) {
            keys.addAll(StandInCamera.RESULT_KEYS);
        } else if (type == CaptureRequest.class) {
            keys.addAll(StandInCamera.REQUEST_KEYS);
        }
        return keys;
    }
}
