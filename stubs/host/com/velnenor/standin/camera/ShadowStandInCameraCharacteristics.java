/*
 * Stand-in for the camera device (host side, tests and the start command only). Robolectric's
 * CameraMetadata.getKeys shadow casts the shadow of the metadata to ShadowCameraMetadata, which
 * the characteristics' shadow is not, so getAvailableCaptureRequestKeys / ResultKeys fail. The
 * stand-in camera's characteristics use this shadow instead; its available result keys are the
 * vendor keys its results carry (Robolectric's metadata knows no vendor tags).
 */
package com.velnenor.standin.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraMetadata;

import java.util.List;

@Implements(CameraCharacteristics.class)
public class ShadowStandInCameraCharacteristics extends ShadowCameraMetadata<Object> {
    @Implementation
    protected List<CaptureResult.Key<?>> getAvailableCaptureResultKeys() {
        return StandInCamera.VENDOR_RESULT_KEYS;
    }
}
