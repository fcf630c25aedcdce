/*
 * Draws a ring-shaped track spanning sweepAngle degrees and rotates it about the view center so
 * the current progress lines up with a thumb fixed at 0°, to the right of center; labels sit at
 * their own progress angles and turn with the track. A drag around the center turns the angle
 * moved between touch events into a progress change, kept as a Double. While the view is pressed,
 * programmatic progress writes are ignored, and onLayout must run before drawing because it
 * resolves the track radius.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.velnenor.photopro.R
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.properties.Delegates

/**
 * An arc ruler widget.
 */
open class ArcRuler
/**
 * The init block reads the custom styled attributes first, then the platform max, min and progress
 * attributes.
 */
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): View(context, attrs, defStyleAttr) {
    /**
     * A callback that notifies clients when the progress level has been
     * changed. This includes changes that were initiated by the user through a
     * touch gesture as well as changes that were initiated programmatically.
     */
    interface OnSliderChangeListener {
        /**
         * Notification that the progress level has changed. Clients can use the
         * fromUser parameter to distinguish user-initiated changes from those
         * that occurred programmatically.
         *
         * @param ruler
         * The slider whose progress has changed
         * @param progress
         * The current progress level. This will be in the range
         * min..max.
         * @param fromUser
         * True if the progress change was initiated by the user.
         */
        fun onProgressChanged(ruler: ArcRuler, progress: Int, fromUser: Boolean) {}

        /**
         * Notification that the user has started a touch gesture.
         *
         * @param ruler
         * The slider in which the touch gesture began
         */
        fun onStartTrackingTouch(ruler: ArcRuler) {}

        /**
         * Notification that the user has finished a touch gesture.
         *
         * @param ruler
         * The slider in which the touch gesture began
         */
        fun onStopTrackingTouch(ruler: ArcRuler) {}
    }

    /**
     * Base listener for clients that override only some of the callbacks.
     */
    abstract class SimpleOnSliderChangeListener : OnSliderChangeListener

    /**
     * Label information to be drawn.
     */
    class Label (
        val progress: Float,
        val text: CharSequence,
        val showsMark: Boolean
    )

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val trackOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val thumb: Drawable?

    private val labelMark: Drawable?

    private val trackWidth: Float

    // Left unresolved until onLayout, since a fraction needs the view size.
    private val rawTrackRadius = TypedValue()

    // Reading this before the first onLayout throws IllegalStateException.
    private var trackRadius: Float by Delegates.notNull()

    private val labels = mutableListOf<Label>()

    // Degrees of track added beyond both ends of the sweep, within 0..|sweepAngle|.
    private val paddingAngle: Int

    var listener: OnSliderChangeListener? = null

    var max = 100
        set(value) {
            field = value
            invalidate()
        }

    /**
     * The lower bound of the progress range.
     */
    var min = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * The angle of the arc in degrees, kept within -360..360.
     */
    var sweepAngle = 0
        set(value) {
            // 400 becomes 360 and -500 becomes -360.
            field = constrain(value, -360, 360)
            invalidate()
        }

    // A Double so that small drag steps add up instead of being lost to rounding.
    private var progressInternal = 0.0

    /**
     * The current progress level. This will be in the range min..max.
     * (The default value for max is 100 and min is 0.)
     *
     * @see max
     * @see min
     */
    var progress: Int
        get() = progressInternal.roundToInt()
        set(value) {
            // During a drag a programmatic value is dropped without a listener call, so it cannot
            // fight the gesture.
            if (isPressed) return
            setProgressInternal(value.toDouble())
            listener?.onProgressChanged(this, value, false)
        }

    private fun setProgressInternal(value: Double) {
        // With a range of 0..100, 120.4 is stored as 100 and -3 as 0.
        progressInternal = constrain(value, min.toDouble(), max.toDouble())
        invalidate()
    }

    fun clearLabel() {
        labels.clear()
        invalidate()
    }

    fun addLabel(label: Label) {
        labels.add(label)
        invalidate()
    }

    init {
        // Indices below refer to the attributes of R.styleable.ArcRuler.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArcRuler)

        thumb = typedArray.getDrawable(4)
        thumb?.apply {
            // Centered on the origin, so it draws centered on whatever point the canvas has been
            // translated to.
            setBounds(-intrinsicWidth / 2, -intrinsicHeight / 2, intrinsicWidth / 2, intrinsicHeight / 2)
        }

        labelMark = typedArray.getDrawable(5)
        labelMark?.apply {
            setBounds(-intrinsicWidth / 2, -intrinsicHeight / 2, intrinsicWidth / 2, intrinsicHeight / 2)
        }

        // Ring thickness: the outer edge is at trackRadius and the inner edge at trackRadius -
        // trackWidth.
        trackWidth = typedArray.getDimension(10, 0f)

        with(trackPaint) {
            style = Paint.Style.FILL
            color = typedArray.getColor(6, Color.BLACK)
        }

        with(trackOutlinePaint) {
            style = Paint.Style.STROKE
            color = typedArray.getColor(7, Color.TRANSPARENT)
            strokeWidth = typedArray.getDimension(8, 0f)
        }

        with(labelPaint) {
            style = Paint.Style.FILL
            typeface = Typeface.MONOSPACE
            color = typedArray.getColor(0, Color.WHITE)
            textSize = typedArray.getDimension(1, 0f)
        }

        // getValue keeps the value type, which onLayout uses to tell a fraction from a dimension.
        typedArray.getValue(9, rawTrackRadius)

        sweepAngle = constrain(typedArray.getInt(3, 0), -360, 360)

        // Needs sweepAngle set first: with sweepAngle -90, a value of 120 is cut to 90.
        paddingAngle = constrain(typedArray.getInt(2, 0), 0, abs(sweepAngle))

        typedArray.recycle()

        attrs?.run {
            max = getAttributeIntValue(android.R.attr.max, max)
            min = getAttributeIntValue(android.R.attr.min, min)
            setProgressInternal(getAttributeIntValue(android.R.attr.progress, progress).toDouble())
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val viewRadius = min(right - left, bottom - top) / 2f
        // The view radius is half the shorter side. A fraction scales it (80% of 150 gives 120), a
        // dimension converts to pixels, and any other type, including an absent attribute, uses
        // the full view radius.
        trackRadius = when (rawTrackRadius.type) {
            TypedValue.TYPE_FRACTION -> {
                rawTrackRadius.getFraction(viewRadius, viewRadius)
            }
            TypedValue.TYPE_DIMENSION -> {
                rawTrackRadius.getDimension(resources.displayMetrics)
            }
            else -> {
                viewRadius
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The origin moves to the view center so later rotations turn about it; restoring keeps
        // this from leaking into other drawing.
        val state = canvas.save()
        canvas.run {
            translate(width / 2f, height / 2f)
            drawRuler(this)
            drawThumb(this)
            restoreToCount(state)
        }
    }

    private fun drawRuler(canvas: Canvas) {
        val state = canvas.save()
        canvas.run {
            // Turning the ruler back by the progress angle puts the current value under the thumb:
            // with sweepAngle 180, a range of 0..100 and progress 50, it turns by -90°.
            rotate(-progressAngle(progress).toFloat(), 0f, 0f)
            drawTrack(this)
            drawLabel(this)
            restoreToCount(state)
        }
    }

    private fun drawTrack(canvas: Canvas) {
        val path = trackPath
        canvas.drawPath(path, trackPaint)
        canvas.drawPath(path, trackOutlinePaint)
    }

    private fun drawLabel(canvas: Canvas) {
        // Centers text vertically on the radial line: an ascent of -10 and a descent of 3 give a
        // baseline of 3.5.
        val baseline = -(labelPaint.fontMetrics.ascent + labelPaint.fontMetrics.descent) / 2
        for (label in labels) {
            canvas.save()
            canvas.run {
                rotate(progressAngle(label.progress), 0f, 0f)
                translate(trackRadius - trackWidth / 2f, 0f)
                if (label.showsMark) labelMark?.draw(this)
                // Text starts half the thumb's width outward, or at trackPaint's stroke width when
                // there is no thumb.
                drawText(label.text, 0, label.text.length, thumb?.run { intrinsicWidth / 2f } ?: trackPaint.strokeWidth, baseline, labelPaint)
                restore()
            }
        }
    }

    private fun drawThumb(canvas: Canvas) {
        canvas.save()
        canvas.run {
            // Never rotated, so the thumb stays at 0° while the ruler turns beneath it.
            translate(trackRadius - trackWidth / 2f, 0f)
            thumb?.draw(this)
            restore()
        }
    }

    private fun progressAngle(progress: Float): Float {
        // Measured against the range width, not from min: sweepAngle 270, max - min of 100 and
        // progress 25 give 67.5°; max equal to min gives Infinity or NaN.
        return sweepAngle * (progress / (max - min))
    }

    private fun progressAngle(progress: Int): Float {
        return sweepAngle * (progress.toFloat() / (max - min))
    }

    private fun onTouchDown() {
        // Blocks programmatic progress writes and keeps a scrolling parent from taking over the
        // drag.
        isPressed = true
        thumb?.apply { invalidateDrawable(this) }
        parent?.requestDisallowInterceptTouchEvent(true)
        listener?.onStartTrackingTouch(this)
    }

    private fun onTouchMove(event: MotionEvent, prev: PointF) {
        background?.setHotspot(event.x, event.y)
        val centerX = width / 2.0
        val centerY = height / 2.0
        // Angles are 0..360 degrees about the view center; taking previous minus current makes a
        // clockwise drag negative, since y points down.
        var delta = canonicalize360(Math.toDegrees(atan2(prev.y - centerY, prev.x - centerX))) -
                canonicalize360(Math.toDegrees(atan2(event.y - centerY, event.x - centerX)))
        // Take the shorter way around the circle.
        if (abs(delta) > 180) {
            // Going from 350° to 10°, the raw delta of 340 becomes -20.
            delta += -delta.sign * 360
        }
        // With a range of 100 and sweepAngle 180, a delta of -20 moves progress by about -11.1.
        setProgressInternal(progressInternal + delta * (max - min) / abs(sweepAngle))
        listener?.onProgressChanged(this, progress, true)
    }

    private fun onTouchUp() {
        isPressed = false
        thumb?.apply { invalidateDrawable(this) }
        parent?.requestDisallowInterceptTouchEvent(false)
        listener?.onStopTrackingTouch(this)
    }

    // Each move is measured against this point and then replaces it.
    private val historicalTouchPoint = PointF()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                onTouchDown()
                historicalTouchPoint.set(event.x, event.y)
            }

            MotionEvent.ACTION_MOVE -> {
                if (isShown) {
                    onTouchMove(event, historicalTouchPoint)
                    historicalTouchPoint.set(event.x, event.y)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (isShown) onTouchMove(event, historicalTouchPoint)
                onTouchUp()
                invalidate()
            }

            MotionEvent.ACTION_CANCEL -> {
                onTouchUp()
                invalidate()
            }
        }

        // Consuming every event while enabled keeps the rest of the gesture coming to this view.
        return true
    }

    private fun constrain(value: Double, min: Double, max: Double): Double {
        return min(max(value, min), max)
    }

    private fun constrain(value: Int, min: Int, max: Int): Int {
        return min(max(value, min), max)
    }

    private val trackPath: Path
        get() {
            val path = Path()
            path.arcTo(
                -trackRadius,
                -trackRadius,
                trackRadius,
                trackRadius,
                -paddingAngle.toFloat(),
                sweepAngle + paddingAngle * 2f,
                false
            )
            path.arcTo(
                -trackRadius + trackWidth,
                -trackRadius + trackWidth,
                trackRadius - trackWidth,
                trackRadius - trackWidth,
                sweepAngle + paddingAngle.toFloat(),
                -paddingAngle * 2f - sweepAngle,
                false
            )
            path.close()
            return path
        }

    private fun canonicalize360(degree: Double): Double {
        // -30 gives 330 and 400 gives 40.
        return (degree % 360.0 + 360.0) % 360.0
    }

}
