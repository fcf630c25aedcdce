package com.velnenor.photopro.idd.value

/**
 * Camera temperature status.
 */
enum class IddThermalStatus {
    /**
     * Camera temperature is not high.
     */
    NORMAL,
    /**
     * Camera temperature is high.
     */
    HIGH;
}
