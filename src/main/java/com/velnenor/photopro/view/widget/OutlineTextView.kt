package com.velnenor.photopro.view.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView
import com.velnenor.photopro.R

/**
 * Extend of [TextView] with outline drawing.
 * The outline color and stroke width are from the xml attribute.
 */
class OutlineTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private val strokeWidth: Float
    private val strokeColor: Int

    private var isDrawing: Boolean = false

    init {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView)
        strokeWidth = attributes.getDimension(
                R.styleable.OutlineTextView_strokeWidth, DEFAULT_STROKE_WIDTH)
        strokeColor = attributes.getColor(
                R.styleable.OutlineTextView_strokeColor, DEFAULT_STROKE_COLOR)
        // The TypedArray must be recycled once its values are read.
        attributes.recycle()
    }

    override fun invalidate() {
        // Since this view does double drawing, avoid invalidating itself on onDraw().
        if (isDrawing) {
            return
        }
        super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The defaults (width 0, color 0) skip the outline pass; only a color whose four ARGB
        // bytes are all zero counts as no outline.
        if (strokeWidth <= 0F || strokeColor == 0) {
            isDrawing = false
            super.onDraw(canvas)
            return
        }

        // setTextColor below calls invalidate(); this flag makes the override drop those calls so
        // drawing does not schedule another draw.
        isDrawing = true
        // Backup current style, width, join and color.
        val originalStyle = paint.style
        val originalWidth = paint.strokeWidth
        val originalJoin = paint.strokeJoin
        val originalTextColor = currentTextColor

        // Set drawing style, outline width, line joining type and outline color.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        // A round join keeps wide strokes from spiking at sharp glyph corners.
        paint.strokeJoin = JOIN_STYLE
        setTextColor(strokeColor)
        super.onDraw(canvas)

        // Restore the original value.
        paint.style = originalStyle
        paint.strokeWidth = originalWidth
        paint.strokeJoin = originalJoin
        setTextColor(originalTextColor)

        // The stroke is drawn first and the fill on top, so the fill covers the inner half of the
        // outline.
        isDrawing = false
        // Draw the text.
        super.onDraw(canvas)
    }

    companion object {
        private const val DEFAULT_STROKE_WIDTH: Float = 0f
        private const val DEFAULT_STROKE_COLOR: Int = Color.TRANSPARENT
        private val JOIN_STYLE: Paint.Join = Paint.Join.ROUND
    }
}
