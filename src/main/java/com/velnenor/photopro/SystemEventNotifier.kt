package com.velnenor.photopro

/**
 * SystemEventNotifier controls system events like battery or thermal
 * state changes.
 */
interface SystemEventNotifier {

    /**
     * Battery status enum values.
     * This enum controls whether warning or error messages are shown
     * depending on the current battery level.
     */
    enum class BatteryStatus {
        /**
         * Battery level is ok, no warning or error messages
         * must be shown.
         */
        NORMAL,

        /**
         * Battery level is low, warning message must be shown.
         */
        WARNING,

        /**
         * Battery level is too low, error message must be shown.
         */
        CRITICAL
    }

    /**
     * Thermal status enum value.
     * This enum controls whether warning or error messages are shown
     * depending on the current temperature level.
     */
    enum class ThermalStatus {
        /**
         * Temperature is ok, no warning or error messages
         * must be shown.
         */
        NORMAL,

        /**
         * Temperature is high, warning message must be shown.
         */
        WARNING,

        /**
         * Temperature is too high, error message must be shown.
         */
        CRITICAL
    }

    /**
     * SystemEventListener shall be implemented by classes which
     * require changes in the system status as battery level or
     * thermal values.
     * These changes might lead to critical status where the user
     * needs to be warned or some functions may be unavailable.
     */
    interface SystemEventListener {
        /**
         * Battery status changed.
         *
         * @param status new battery status
         */
        fun onBatteryStateChanged(status: BatteryStatus?)

        /**
         * Battery level changed.
         *
         * @param batteryLevel new battery level
         */
        fun onBatteryLevelChanged(batteryLevel: Int)

        /**
         * Thermal status changed.
         *
         * @param status new thermal status
         */
        fun onThermalStateChanged(status: ThermalStatus?)

        /**
         * Power connection status is changed.
         *
         * @param isConnect true if power connected, false if power disconnected.
         */
        fun onPowerConnectionChanged(isConnect: Boolean)
    }

    /**
     * Registers a SystemEventListener which will be notified when
     * battery or thermal status change.
     *
     * @param listener listener to be notified on system events
     */
    fun registerSystemEventListener(listener: SystemEventListener)

    /**
     * Unregisters a previously registered SystemEventListener.
     *
     * @param listener listener to unregister
     */
    fun unregisterSystemEventListener(listener: SystemEventListener)
}
