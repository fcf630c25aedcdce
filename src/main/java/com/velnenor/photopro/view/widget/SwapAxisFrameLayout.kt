/*
 * Lays out one child turned a quarter turn so that it fills this frame with width and height
 * exchanged. onMeasure measures the child with swapped exact sizes and posts the rotation. A
 * second post then sets isAdjusted and redraws, and drawChild draws nothing until that flag is
 * set.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class SwapAxisFrameLayout : FrameLayout {

    // children are not drawn until the axis swap has been applied
    private var isAdjusted = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // More than one child throws, on every measure pass.
        if (childCount > 1) {
            throw IllegalStateException("This class supports only one child")
        }
        // measure children
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (childCount == 1) {
            val heightSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
            val widthSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY)
            val child = getChildAt(0)
            // Example: a 100 x 300 frame measures its child at 300 wide and 100 tall.
            child.measure(heightSpec, widthSpec) // swap height and width
            // This runs after the current layout pass, so the child's width and height below are
            // final; it is posted again on every measure.
            post {
                //swap axes according to layout direction
                if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                    child.pivotX = 0F
                    child.pivotY = 0F
                    child.rotation = 90f
                    // A 90 degree turn about the top-left corner puts the child at x from -height
                    // to 0, so shifting it right by its height brings it back inside.
                    child.setTranslationX(child.height.toFloat())
                } else if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    child.pivotX = child.width.toFloat()
                    child.pivotY = 0F
                    child.rotation = 90f
                    child.setTranslationY(child.width.toFloat())
                }
                post {
                    isAdjusted = true
                    postInvalidate()
                }
            }
        }
    }

    // Draw the child after pivot and rotation has done
    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Draws nothing until isAdjusted is set, and the flag is never cleared.
        return (if (isAdjusted) super.drawChild(canvas, child, drawingTime) else false)
    }
}
