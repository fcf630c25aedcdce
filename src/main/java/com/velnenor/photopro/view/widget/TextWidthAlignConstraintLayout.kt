/*
 * Gives target TextViews one common width, that of the widest. After each normal layout, onLayout
 * gathers the targets, which are the listed ids or every direct TextView child. It pins any
 * narrower target to the maximum width and requests another layout, which then finds the widths
 * equal and stops.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import kotlin.math.max

/**
 * A ConstraintLayout that aligns width of TextView children
 */
class TextWidthAlignConstraintLayout : ConstraintLayout {
    var targtChildIdList = listOf<Int>()
        set(value) {
            field = value
            // Requesting layout makes the new target set get aligned.
            requestLayout()
        }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val targetChildren = getTargetChildren()
        var needRelayout = false

        var maxWidth = 0
        for (child in targetChildren) {
            maxWidth = max(maxWidth, child.width)
        }

        for (child in targetChildren) {
            // Example: widths 80 and 120 give maxWidth 120, so only the first is set and one more
            // layout follows. With no targets, maxWidth stays 0 and nothing changes.
            if (child.width != maxWidth) {
                child.width = maxWidth
                needRelayout = true
            }
        }

        if (needRelayout) {
            requestLayout()
        }
    }

    private fun getTargetChildren(): List<TextView> {
        return ArrayList<TextView>().apply {
            // With no ids, only direct children that are TextViews count; otherwise each id is
            // found with findViewById in list order.
            if (targtChildIdList.isEmpty()) {
                for (index in 0 until childCount) {
                    getChildAt(index)?.let {
                        if (it !is TextView) {
                            return@let
                        }
                        add(it)
                    }
                }
            } else {
                for (id in targtChildIdList) {
                    val button = findViewById<TextView>(id)

                    add(button)
                }
            }
        }
    }
}
