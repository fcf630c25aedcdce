package com.velnenor.photopro.view.widget

import android.content.Context
import android.util.AttributeSet
import com.velnenor.photopro.R

/**
 * Seek bar for EV input that is dimmed while disabled.
 */
class EvSlider
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.seekBarStyle
) : EvSliderBase(context, attrs, defStyleAttr) {

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Alpha follows the enabled state on every call, so it is dimmed to 40% while disabled.
        alpha = if (enabled) 1f else 0.4f
    }
}
