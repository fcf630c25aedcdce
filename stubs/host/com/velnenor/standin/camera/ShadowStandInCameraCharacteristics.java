/*
 * Stand-in for the camera device (host side, tests and the start command only). Robolectric's
 * CameraMetadata.getKeys shadow casts the shadow of the metadata to ShadowCameraMetadata, which
 * the characteristics' shadow is not, so getAvailableCaptureRequestKeys / ResultKeys fail. The
 * stand-in camera's characteristics use this shadow instead.
 */
package com.velnenor.standin.camera;

import android.hardware.camera2.CameraCharacteristics;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraMetadata;

@Implements(CameraCharacteristics.class)
public class ShadowStandInCameraCharacteristics extends ShadowCameraMetadata<Object> {
}
