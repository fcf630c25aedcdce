/*
 * Records a thermal warning as an event and turns it into a PhotoProThermalWarning probe message
 * or a text dump. launchedBy and mode take their IddContext values when the object is built, and
 * action starts as UNKNOWN. One of critical, warning or extraWarning should run before
 * getProbeEvent, or the message carries an UNKNOWN action. Each of these setters changes this
 * object and returns it, so calls can chain.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro.PhotoProThermalWarning
import com.sonyericsson.idd.probe.android.camera.PhotoPro.PhotoProThermalWarning.ThermalAction
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode
import com.velnenor.photopro.idd.value.IddThermalEventType

data class IddThermalEvent(
    override val type: String = "THERMAL_WARNING",
    override var launchedBy: IddLauncher = IddContext.launchedBy,
    override var mode: IddMode = IddContext.mode,
    var action: IddThermalEventType = IddThermalEventType.UNKNOWN
) : IddBaseEvent {

    // Event specific methods
    fun critical(startup: Boolean): IddThermalEvent {
        // When startup is true the action is FAIL_TO_START, otherwise FORCE_QUIT; for example
        // IddThermalEvent().critical(false) gives FORCE_QUIT.
        this.action = when (startup) {
            true -> IddThermalEventType.FAIL_TO_START
            false -> IddThermalEventType.FORCE_QUIT
        }
        return this
    }

    // Event specific methods
    fun warning(startup: Boolean): IddThermalEvent {
        // warning picks the ULTRA_LOW pair of actions, while extraWarning picks the LOW pair.
        this.action =
            when (startup) {
                true -> IddThermalEventType.HEATED_OVER_COOLING_ULTRA_LOW_ON_STARTUP
                false -> IddThermalEventType.HEATED_OVER_COOLING_ULTRA_LOW
            }
        return this
    }

    // Event specific methods
    fun extraWarning(startup: Boolean): IddThermalEvent {
        this.action =
            when (startup) {
                true -> IddThermalEventType.HEATED_OVER_COOLING_LOW_ON_STARTUP
                false -> IddThermalEventType.HEATED_OVER_COOLING_LOW
            }
        return this
    }

    // IddBaseEvent
    override fun getProbeEvent(): PhotoProThermalWarning {
        val event: PhotoProThermalWarning
        try {
            event = PhotoProThermalWarning.newBuilder().apply {
                launchedBy = getProbeLaunchBy()
                mode = getProbeMode()
                // Inside apply, a bare action would mean the builder's field, so the qualifier is
                // needed to read this event's action.
                action = getProbeAction(this@IddThermalEvent.action)
            }.build()
        } catch (e: Exception) {
            // If building throws, the caller gets an empty default message instead of the
            // exception.
            return PhotoProThermalWarning.newBuilder().build()
        }

        return event
    }

    // IddBaseEvent
    override fun getProbeDump(): String {
        // Each field goes on its own "IDD:" line between the start and end markers.
        return "\nIDD: start\n" +
                "IDD: type: $type\n" +
                "IDD: launchedBy: $launchedBy\n" +
                "IDD: mode: $mode\n" +
                "IDD: action: $action\n" +
                "IDD: end"
    }

    /**
     * The parameter is nullable, so the else branch maps both null and UNKNOWN to
     * ThermalAction.UNKNOWN.
     */
    private fun getProbeAction(action: IddThermalEventType?): ThermalAction {
        return when (action) {
            IddThermalEventType.FAIL_TO_START -> ThermalAction.FAIL_TO_START
            IddThermalEventType.FORCE_QUIT -> ThermalAction.FORCE_QUIT
            IddThermalEventType.HEATED_OVER_COOLING_LOW_ON_STARTUP -> ThermalAction.HEATED_OVER_COOLING_LOW_ON_STARTUP
            IddThermalEventType.HEATED_OVER_COOLING_LOW -> ThermalAction.HEATED_OVER_COOLING_LOW
            IddThermalEventType.HEATED_OVER_COOLING_ULTRA_LOW_ON_STARTUP -> ThermalAction.HEATED_OVER_COOLING_ULTRA_LOW_ON_STARTUP
            IddThermalEventType.HEATED_OVER_COOLING_ULTRA_LOW -> ThermalAction.HEATED_OVER_COOLING_ULTRA_LOW
            else -> ThermalAction.UNKNOWN
        }
    }
}
