/*
 * Holds the launcher and capture mode that new IDD events copy as defaults; both start as UNKNOWN.
 * Each setter wraps its argument and returns the object, so calls can be chained.
 */
package com.velnenor.photopro.idd.event

import com.velnenor.photopro.LaunchTrigger
import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode

object IddContext {
    var launchedBy: IddLauncher = IddLauncher.UNKNOWN
    var mode: IddMode = IddMode.UNKNOWN

    fun launchedBy(value: LaunchTrigger): IddContext {
        launchedBy = IddLauncher.Wrapper(value)
        return this
    }

    fun mode(value: CapturingMode): IddContext {
        mode = IddMode.Wrapper(value)
        return this
    }
}
