/*
 * Plays the virtual-key haptic effect on the given view, so every caller gets the same feedback.
 */
package com.velnenor.photopro.view

import android.view.HapticFeedbackConstants
import android.view.View

object HapticFeedback {

    private const val HAPTICS_CONSTANT = HapticFeedbackConstants.VIRTUAL_KEY

    @JvmStatic
    fun perform(view: View) {
        view.performHapticFeedback(HAPTICS_CONSTANT)
    }
}
