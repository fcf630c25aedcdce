package com.velnenor.photopro.idd.value

/**
 * Thermal event type.
 */
enum class IddThermalEventType {
    /**
     * Camera failed to start.
     */
    FAIL_TO_START,
    /**
     * Camera was forced to quit.
     */
    FORCE_QUIT,
    /**
     * Camera has started up and is running under the low-speed cooling control.
     */
    HEATED_OVER_COOLING_LOW_ON_STARTUP,
    /**
     * Camera is running under the low-speed cooling control.
     */
    HEATED_OVER_COOLING_LOW,
    /**
     * Camera has started up and is running under the ultra-low-speed cooling control.
     */
    HEATED_OVER_COOLING_ULTRA_LOW_ON_STARTUP,
    /**
     * Camera is running under the ultra-low-speed cooling control.
     */
    HEATED_OVER_COOLING_ULTRA_LOW,
    /**
     * Unknown thermal event type.
     */
    UNKNOWN;
}
