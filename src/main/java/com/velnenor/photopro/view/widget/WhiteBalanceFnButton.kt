package com.velnenor.photopro.view.widget

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import android.view.ViewStub

import com.velnenor.photopro.R

/**
 * Fn button showing the white balance A-B and G-M values.
 */
class WhiteBalanceFnButton : FnButtonBase {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {

        val stub = findViewById<View>(R.id.value_stub) as ViewStub
        stub.layoutResource = R.layout.fragment_operation_fn_button_wb_value
        // Inflating here makes value_ab and value_gm exist for the lookups below. A ViewStub can
        // be inflated only once.
        stub.inflate() // stub view is replaced by inflated view

        // use smaller text when the display density is above the device's stable density
        if (resources.displayMetrics.densityDpi > DisplayMetrics.DENSITY_DEVICE_STABLE) {
            // The size is in dp, so it follows display density but ignores the user's font scale.
            getAbTextView()?.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    PHOTO_PRO_FN_BUTTON_TEXT_SIZE_SMALL)
            getGmTextView()?.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    PHOTO_PRO_FN_BUTTON_TEXT_SIZE_SMALL)
        }
        // abText and gmText are still null at this point, so both values start empty.
        setAbGmText(abText, gmText)
    }

    private var abText: CharSequence? = null
    private var gmText: CharSequence? = null

    /**
     * Either text may be null to clear that value. A view missing from the inflated layout is
     * silently skipped.
     */
    fun setAbGmText(abText: CharSequence?, gmText: CharSequence?) {
        getAbTextView()?.text = abText
        getGmTextView()?.text = gmText
    }

    private fun getAbTextView() : TextView? {
        return findViewById(R.id.value_ab)
    }

    private fun getGmTextView() : TextView? {
        return findViewById(R.id.value_gm)
    }

    companion object {
        /** Small text size in dp for the A-B and G-M values. */
        const val PHOTO_PRO_FN_BUTTON_TEXT_SIZE_SMALL = 12f

    }
}
