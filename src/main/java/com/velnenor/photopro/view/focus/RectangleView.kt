/*
 * Draws one cached drawable over a rectangle, reports touches on that rectangle to a listener, and
 * can play a grow-and-fade-in animation. rect is the fixed region used for hit tests, while
 * drawRect is what gets drawn. The animation shrinks drawRect around rect's center, and
 * stopAnimation resets drawRect to rect. Every touch event goes to a GestureDetector, which can
 * trigger onLongPress, and then to a down/up/cancel dispatch that only runs when a listener is
 * set.
 */
package com.velnenor.photopro.view.focus

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.DrawableRes

import com.velnenor.photopro.R

@SuppressLint("ViewConstructor")
class RectangleView(context: Context) : View(context), GestureDetector.OnGestureListener {
    interface RectangleOnTouchListener {
        fun onRectTouchDown(v: View, event: MotionEvent?)
        fun onRectTouchUp(v: View, event: MotionEvent?)
        fun onRectTouchCancel(v: View, event: MotionEvent?)
        fun onRectTouchLongPress(v: View, event: MotionEvent?)
    }

    /**
     * Drawables are cached by resource id, and each one is loaded once and kept for the life of
     * the view.
     */
    private val drawables: MutableMap<Int, Drawable> = mutableMapOf()
    private var gestureDetector = GestureDetector(context, this)
    private var rectangleOnTouchListener: RectangleOnTouchListener? = null
    private var timerAnimator: ValueAnimator? = null
    @DrawableRes
    private var drawableResourceId = R.drawable.photopro_af_square_gray_icn
    val rect = Rect()
    private val drawRect = Rect()
    private var scale = 1f

    init {
        // Clears the will-not-draw flag so onDraw is not skipped.
        this.setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawables[drawableResourceId]?.let {
            it.bounds = drawRect
            it.draw(canvas)
        }
    }

    fun setRect(r: Rect) {
        // Visibility, both rects and the redraw change only when r differs from the current rect.
        // Passing the same rect again leaves the view as it is.
        if (rect != r) {
            visibility = VISIBLE
            rect.set(r)
            drawRect.set(r)
            invalidate()
        }
    }

    fun clear() {
        rect.setEmpty()
        drawRect.setEmpty()
        visibility = INVISIBLE
    }

    fun changeChildBackgroundResource(resId: Int) {
        // A resource id of 0 means no frame, so the view is cleared instead of loading a drawable.
        if (resId == 0) {
            clear()
            return
        }
        if (!drawables.containsKey(resId)) {
            drawables[resId] = context.getDrawable(resId)!!
            invalidate()
        }
        if (drawableResourceId != resId) {
            drawableResourceId = resId
            invalidate()
        }
    }

    @Synchronized
    fun setRectangleOnTouchListener(listener: RectangleOnTouchListener?) {
        rectangleOnTouchListener = listener
    }

    @Synchronized
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        // The detector sees every event, even when no listener is set, so it can time a long
        // press.
        gestureDetector.onTouchEvent(event)
        if (rectangleOnTouchListener == null) {
            return false
        }
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false on a down outside rect declines the gesture, so the view gets no
                // further events from it.
                if (!isTouchInRect(event)) {
                    return false
                }
                rectangleOnTouchListener?.onRectTouchDown(this, event)
            }
            MotionEvent.ACTION_UP -> {
                // A release outside rect is reported as a cancel, not an up.
                if (!isTouchInRect(event)) {
                    rectangleOnTouchListener?.onRectTouchCancel(this, event)
                } else {
                    rectangleOnTouchListener?.onRectTouchUp(this, event)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                rectangleOnTouchListener?.onRectTouchCancel(this, event)
            }
            else -> {
                return false
            }
        }
        return true
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return false
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent?) {
        if (rectangleOnTouchListener == null || !isTouchInRect(e)) {
            return
        }
        rectangleOnTouchListener?.onRectTouchLongPress(this, e)
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return false
    }

    fun startAnimation(duration: Long, fromScale: Float) {
        // Resets scale, alpha and drawRect and cancels any running animator, so only one animation
        // changes them at a time.
        stopAnimation()

        // Runs t from 0 to 1, taking scale from fromScale to 1 and alpha from 0 to 1. With
        // fromScale 0.5, t = 0.5 gives scale 0.75 and alpha 0.5.
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                scale = getProgress(fromScale, animation.animatedValue as Float)
                setAlpha(getProgress(0f, animation.animatedValue as Float))
                setScaledRect()
                invalidate()
            }
            start()
        }
        timerAnimator = animator
    }

    fun stopAnimation() {
        scale = 1f
        setAlpha(1f)
        drawRect.set(rect)
        timerAnimator?.let {
            if (it.isRunning) {
                timerAnimator?.cancel()
                timerAnimator = null
            }
        }
    }

    private fun setScaledRect() {
        // Shrinks rect by scale from its top-left corner, then moves the result so it shares
        // rect's center. For rect (0,0,100,80) and scale 0.75: right is 75 and bottom is 60, the
        // offsets are 50-37=13 and 40-30=10, giving (13,10,88,70).
        val right = rect.right - rect.width() * (1 - scale)
        val bottom = rect.bottom - rect.height() * (1 - scale)
        drawRect.set(rect.left, rect.top, right.toInt(), bottom.toInt())

        val offsetX = rect.centerX() - rect.left - drawRect.width() / 2
        val offsetY = rect.centerY() - rect.top - drawRect.height() / 2
        drawRect.offset(offsetX, offsetY)
    }

    private fun isTouchInRect(e: MotionEvent?): Boolean {
        // Truncates the float coordinates to ints and tests them against rect rather than
        // drawRect, so the hit area stays full size during the animation.
        return rect.contains(e!!.x.toInt(), e.y.toInt())
    }

    private fun getProgress(startValue: Float, animatedValue: Float): Float {
        // Linear interpolation from startValue at 0 to 1 at animatedValue 1.
        return startValue + (1 - startValue) * animatedValue
    }
}
