package com.velnenor.photopro.util;

public class RotationUtil {

    /**
     * Rounds any angle in degrees to the nearest of 0, 90, 180 and 270.
     */
    public static int getNormalizedRotation(int rotation) {
        int degree = ((rotation % 360) + 360) % 360;
        return ((degree + 45) / 90 * 90) % 360;
    }
}
