/*
 * Adds a text value beside the icon of the base button by inflating a value layout into the stub
 * that the base layout provides. Setting textId shows that string. On displays scaled above the
 * device's stable density, the text is shrunk to a fixed small size.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ViewStub
import android.widget.TextView

import androidx.annotation.StringRes

import com.velnenor.photopro.R

import kotlin.properties.Delegates

class FnButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FnButtonBase(context, attrs, defStyleAttr) {

    private val valueText: TextView?
        get() = findViewById(R.id.value)
    var textId by Delegates.observable<Int?>(null) { _, _, new ->
        updateText(new)
    }

    init {
        findViewById<ViewStub>(R.id.value_stub).apply {
            setLayoutResource(R.layout.fragment_operation_fn_button_value)
            inflate()
        }

        if (resources.displayMetrics.densityDpi > DisplayMetrics.DENSITY_DEVICE_STABLE) {
            valueText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PHOTO_PRO_FN_BUTTON_TEXT_SIZE_SMALL)
        }
        // textId is still null during construction, so this call changes nothing; text appears
        // once textId is assigned.
        updateText(textId)
    }

    private fun updateText(@StringRes textId: Int?) {
        textId?.let { valueText?.setText(textId) }
    }

    companion object {
        const val PHOTO_PRO_FN_BUTTON_TEXT_SIZE_SMALL = 12f
    }
}
