package com.velnenor.photopro.mediasaving;

import android.media.ExifInterface;

/**
 * Conversions to EXIF values.
 */
public class ExifOption {

    /**
     * Converts a clockwise rotation in degrees to the EXIF orientation tag value. Any value is
     * first normalised to 0, 90, 180 or 270, rounding to the nearest quarter turn.
     */
    public static int getExifOrientation(int degrees) {
        int normalized = ((Math.round(degrees / 90.0f) * 90) % 360 + 360) % 360;
        switch (normalized) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
