/*
 * Draws a ruler on top of a seek bar after the bar itself is painted, with one mark per step from
 * min to max spread evenly across the width between the paddings. Every third step shows a number
 * and the other steps show a tick drawable. Marks are placed by shifting the canvas origin from
 * step to step rather than by computing coordinates.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSeekBar

import com.velnenor.photopro.R

import kotlin.math.absoluteValue

abstract class EvSliderBase @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.seekBarStyle
) :
    AppCompatSeekBar(context, attrs, defStyleAttr) {

    companion object {
        private const val DIVIDER = 3
    }

    private val mTextPaint = Paint()
    private val mTickDrawable: Drawable?

    init {
        mTickDrawable = context.getDrawable(R.drawable.photopro_ev_scale_bar_icn)

        // Bounds are centred on the origin so the tick lands exactly where the canvas has been
        // translated. A negative intrinsic size, meaning the drawable has none, falls back to a
        // half-size of 1.
        val w = mTickDrawable!!.intrinsicWidth
        val h = mTickDrawable.intrinsicHeight
        val halfW = if (w >= 0) w / 2 else 1
        val halfH = if (h >= 0) h / 2 else 1
        mTickDrawable.setBounds(-halfW, -halfH, halfW, halfH)

        mTextPaint.textSize = resources.getDimension(R.dimen.photopro_ev_slider_text_size)
        mTextPaint.color = Color.WHITE
        mTextPaint.isAntiAlias = true
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawRuler(canvas)
    }

    private fun drawRuler(canvas: Canvas) {
        val ruleCount = max - min
        // With one step or fewer, no ruler is drawn.
        if (ruleCount <= 1) {
            return
        }

        val ruleDiv = (width - paddingLeft - paddingRight).toFloat() / ruleCount
        // Drawing area
        // base line
        // ________0________1________2________3
        // 0 : Mark and number
        // 1 : Mark only
        // 2 : Mark only
        // 3 : Mark and number
        val fontMetrics: Paint.FontMetrics = mTextPaint.fontMetrics
        val baseLine: Float = -(fontMetrics.ascent + fontMetrics.descent) / 2
        canvas.save()
        canvas.translate(
            paddingLeft.toFloat(),
            ((height - paddingBottom) / 2).toFloat()
        )
        canvas.translate(0f, -fontMetrics.ascent / 2)
        // Example: min = -6 and max = 6 give 12 steps and an offset of -2, so the labels at steps
        // 0, 3, 6, 9 and 12 read 2, 1, 0, 1, 2, with ticks in between.
        val offset = min / DIVIDER
        for (i in 0..ruleCount) {
            if ((i % DIVIDER) == 0) {
                val number = (i / DIVIDER + offset).absoluteValue.toString()
                canvas.drawText(
                    number,
                    -mTextPaint.measureText(number) / 2,
                    baseLine,
                    mTextPaint
                )
            } else {
                mTickDrawable!!.draw(canvas)
            }
            canvas.translate(ruleDiv, 0f)
        }
        canvas.restore()
    }
}
