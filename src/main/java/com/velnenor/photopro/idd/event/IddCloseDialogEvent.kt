/*
 * Builds an IDD probe record for a closed dialog, carrying the launcher, the capture mode and a
 * dialog number. The launcher and mode defaults are read from IddContext when an instance is
 * created, so IddContext must be set first. getProbeEvent turns the fields into a
 * PhotoProDialogClosed message, and getProbeDump renders the same fields as text.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode
import com.velnenor.photopro.view.messagedialog.DialogId

data class IddCloseDialogEvent(
        override val type: String = "CLOSE_DIALOG",
        override var launchedBy: IddLauncher = IddContext.launchedBy,
        override var mode: IddMode = IddContext.mode,
        var dialogNum: Int = 0
) : IddBaseEvent {

    constructor(dialogId: DialogId) : this() {
        // IDD dialog number reported for the closed dialog; 0 when it has none
        dialogNum = kotlin.run {
            when(dialogId) {
                DialogId.FLASH_UNABLE_FOR_CONTINUOUS_SHOOTING -> 111
                DialogId.FLASH_UNABLE_FOR_CURRENT_LENS -> 110
                DialogId.HDR_UNABLE_FOR_CONTINUOUS_SHOOTING -> 112
                DialogId.FLASH_UNABLE_FOR_LONG_EXPOSURE -> 102
                DialogId.PHOTOFORMAT_UNABLE_FOR_CURRENT_ASPECT_RATIO -> 116
                else -> 0
            }
        }
    }

    override fun getProbeEvent(): PhotoPro.PhotoProDialogClosed {
        try {
            return PhotoPro.PhotoProDialogClosed.newBuilder()
                    .setLaunchedBy(getProbeLaunchBy())
                    .setMode(getProbeMode())
                    .setDlgNumber(dialogNum)
                    .build()
        } catch (e: Exception) {
            // If building throws, a message with no fields set is returned instead of propagating
            // the exception.
            return PhotoPro.PhotoProDialogClosed.newBuilder()
                    .build()
        }
    }

    override fun getProbeDump(): String {
        return "\n" +
                "IDD: start\n" +
                "IDD: type: $type\n" +
                "IDD: launchedBy: $launchedBy\n" +
                "IDD: mode: $mode\n" +
                "IDD: dialogNum: $dialogNum\n" +
                "IDD: end"
    }
}
