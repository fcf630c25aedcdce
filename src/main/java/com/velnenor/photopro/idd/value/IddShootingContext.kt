package com.velnenor.photopro.idd.value

/**
 * Current context of the camera.
 */
enum class IddShootingContext {
    /**
     * Camera is showing the preview.
     */
    DURING_PREVIEW,
    /**
     * Camera is recording a moving image.
     */
    DURING_RECORDING,
    /**
     * Unknown shooting context.
     */
    UNKNOWN;
}
