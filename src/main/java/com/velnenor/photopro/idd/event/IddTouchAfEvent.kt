/*
 * Captures a touch autofocus change as an event whose launcher and mode default to the values
 * IddContext holds when the object is built, with an action that stays UNKNOWN until action() sets
 * it. getProbeEvent copies these three fields into a PhotoProTouchAfChanged probe message, and
 * getProbeDump renders the same fields as text.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode
import com.velnenor.photopro.idd.value.IddTouchAfAction

class IddTouchAfEvent(
    override val type: String = "TOUCH_AF",
    override var launchedBy: IddLauncher = IddContext.launchedBy,
    override var mode: IddMode = IddContext.mode,
    var action: IddTouchAfAction = IddTouchAfAction.UNKNOWN) : IddBaseEvent {

    /**
     * Returns this so the setter can be chained onto a newly built event before getProbeEvent is
     * called.
     */
    fun action(afAction: IddTouchAfAction): IddTouchAfEvent {
        action = afAction
        return this
    }

    override fun getProbeEvent(): PhotoPro.PhotoProTouchAfChanged {
        try {
            val builder = PhotoPro.PhotoProTouchAfChanged
                    .newBuilder()
            builder.setLaunchedBy(getProbeLaunchBy())
            builder.setMode(getProbeMode())
            builder.setAfAction(getProbeAfAction(action))
            return builder.build()
        } catch (e: Exception) {
            return PhotoPro.PhotoProTouchAfChanged.newBuilder().build()
        }

    }

    private fun getProbeAfAction(action: IddTouchAfAction): PhotoPro.PhotoProTouchAfChanged.AfAction {
        return when (action) {
            IddTouchAfAction.SET -> PhotoPro.PhotoProTouchAfChanged.AfAction.SET
            IddTouchAfAction.CANCEL_BUTTON -> PhotoPro.PhotoProTouchAfChanged.AfAction.CANCEL_BUTTON
            IddTouchAfAction.PRESS_AGAIN_CANCEL -> PhotoPro.PhotoProTouchAfChanged.AfAction.PRESS_AGAIN_CANCEL
            IddTouchAfAction.UNKNOWN -> PhotoPro.PhotoProTouchAfChanged.AfAction.SET
        }
    }

    /**
     * The dump starts with a newline and has one IDD-prefixed line per field, between start and
     * end markers.
     */
    override fun getProbeDump(): String {
        return "\n" +
                "IDD: " + "start" + "\n" +
                "IDD: " + "type: " + type + "\n" +
                "IDD: " + "launchedBy: " + launchedBy + "\n" +
                "IDD: " + "mode: " + mode + "\n" +
                "IDD: " + "action: " + action + "\n" +
                "IDD: " + "end"
    }
}
