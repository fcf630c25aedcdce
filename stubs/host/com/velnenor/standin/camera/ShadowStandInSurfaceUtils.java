/*
 * Stand-in for the camera device (host side, tests and the start command only): what the camera
 * service reads from a surface. A stand-in ImageReader's surface has the reader's format and size;
 * any other surface (the preview) is a PRIVATE-format display surface.
 */
package com.velnenor.standin.camera;

import android.graphics.ImageFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.hardware.camera2.utils.SurfaceUtils", isInAndroidSdk = false)
public class ShadowStandInSurfaceUtils {

    @Implementation
    protected static int nativeDetectSurfaceType(Surface surface) {
        ShadowStandInImageReader reader = ShadowStandInImageReader.forSurface(surface);
        return reader == null ? ImageFormat.PRIVATE : reader.getReader().getImageFormat();
    }

    @Implementation
    protected static int nativeDetectSurfaceDimens(Surface surface, int[] dimens) {
        ShadowStandInImageReader reader = ShadowStandInImageReader.forSurface(surface);
        if (reader != null) {
            dimens[0] = reader.getReader().getWidth();
            dimens[1] = reader.getReader().getHeight();
        }
        return 0;
    }
}
