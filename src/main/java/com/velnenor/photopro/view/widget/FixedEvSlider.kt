/*
 * A read-only form of the ruler slider: it is disabled as soon as it is built, so the user cannot
 * drag its thumb.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.util.AttributeSet

import com.velnenor.photopro.R

/**
 * Seekbar like widget for representing EV value.
 */
class FixedEvSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.seekBarStyle
) :
    EvSliderBase(context, attrs, defStyleAttr) {

    init {
        isEnabled = false
    }
}
