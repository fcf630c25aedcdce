package com.velnenor.photopro.status;

/**
 * One status of a camera. The value is published under getKey() as its toString().
 */
public interface EachCameraStatusValue {
    String getKey();

    /**
     * The lowest version of the status receiver that knows this key.
     */
    int minRequiredVersion();
}
