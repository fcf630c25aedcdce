/*
 * A frame that inflates a button layout holding two icon views: one alone, and one inside a
 * container meant for a value. Assigning type swaps which of the two is visible, and setIcon
 * writes the same image to both so that switching keeps the icon. Assigning appearance sets the
 * view's enabled flag and a private availability flag. The availability flag is read back in
 * onCreateDrawableState to make the drawables look disabled.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.velnenor.photopro.R
import com.velnenor.photopro.setting.SettingAppearance

import kotlin.properties.Delegates

abstract class FnButtonBase @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class Type {
        ICON, ICON_WITH_VALUE
    }

    var type: Type by Delegates.observable(Type.ICON) { _, _, new ->
        updateVisibility(new)
    }

    private val iconNoValue: ImageView
        get() = findViewById(R.id.icon_no_value)
    private val containerWithValue: ViewGroup
        get() = findViewById(R.id.container_with_value)
    private val iconWithValue: ImageView
        get() = findViewById(R.id.icon_with_value)
    private var isAvailable: Boolean = true
    var appearance: SettingAppearance by Delegates.observable(SettingAppearance.ENABLED) { _, _, new ->
        applyAppearance(new)
    }

    private val allIconViews: List<ImageView>
        get() = listOf(
            iconNoValue,
            iconWithValue
        )

    init {
        inflate(context, R.layout.fragment_operation_fn_button, this)

        context.obtainStyledAttributes(attrs, R.styleable.FnButton).apply {
            // Index 1: icon resource, index 0: button type
            getResourceId(1, 0).let { iconResId -> setIcon(iconResId) }
            // The attribute is read as an ordinal of Type, defaulting to ICON. The observable
            // fires even when the value is unchanged, so visibility is always set here.
            type = Type.values()[getInt(0, 0)]
            recycle()
        }
    }

    fun setIcon(@DrawableRes iconResId: Int) = allIconViews.forEach { it.setImageResource(iconResId) }

    private fun setAvailable(availability: Boolean) {
        isAvailable = availability
        refreshDrawableState()
    }

    private fun updateVisibility(type: Type) {
        when (type) {
            Type.ICON -> {
                iconNoValue.visibility = View.VISIBLE
                containerWithValue.visibility = View.GONE
            }
            Type.ICON_WITH_VALUE -> {
                iconNoValue.visibility = View.GONE
                containerWithValue.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        // When the button is unavailable, the state_enabled entry is overwritten with 0, so
        // state-based drawables stop seeing the enabled state even while the view itself is
        // enabled.
        if (!isAvailable && drawableState.contains(android.R.attr.state_enabled)) {
            val enabledIndex = drawableState.indexOf(android.R.attr.state_enabled)
            drawableState[enabledIndex] = 0
        }
        return drawableState
    }

    private fun applyAppearance(appearance: SettingAppearance) {
        when (appearance) {
            SettingAppearance.ENABLED -> {
                isEnabled = true
                setAvailable(true)
            }
            SettingAppearance.DISABLED_WITH_MESSAGE -> {
                // The view stays enabled so it still receives clicks, while setAvailable(false)
                // makes it draw as unavailable.
                isEnabled = true
                setAvailable(false)
            }
            else -> {
                isEnabled = false
                setAvailable(false)
            }
        }
    }
}
