package com.velnenor.photopro.status;

/**
 * One status shared by all cameras. The value is published under getKey() as its toString().
 */
public interface GlobalCameraStatusValue {
    String getKey();
}
