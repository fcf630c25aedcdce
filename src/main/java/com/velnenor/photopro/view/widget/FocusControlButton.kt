/*
 * An image button that carries one ButtonType at a time, shows that type's image, and reports the
 * current type to a listener when clicked. The image changes only when setButtonType receives a
 * different type.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageButton

import com.velnenor.photopro.R

class FocusControlButton : AppCompatImageButton {

    private var mListener: OnClickListener? = null
    private var mType = ButtonType.NONE

    interface OnClickListener {
        fun onClick(buttonType: ButtonType)
    }

    enum class ButtonType constructor(val imageResourceId: Int) {
        TOUCH_FOCUS_CANCEL(R.drawable.photopro_touch_af_cancel_icn), NONE(-1)
    }

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    fun setClickListener(listener: OnClickListener?) {
        mListener = listener
        // The lambda reads mListener and mType at click time, so later type changes are reported.
        // A null listener makes clicks do nothing.
        setOnClickListener { v -> mListener?.onClick(mType) }
    }

    fun show() {
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
        }
    }

    fun hide() {
        // Only a visible button is hidden, and it becomes GONE; an INVISIBLE button is left as it
        // is.
        if (visibility == View.VISIBLE) {
            visibility = View.GONE
        }
    }

    fun setButtonType(type: ButtonType) {
        if (mType !== type) {
            mType = type
            updateView()
        }
    }

    private fun updateView() {
        setImageResource(mType.imageResourceId)
    }
}
