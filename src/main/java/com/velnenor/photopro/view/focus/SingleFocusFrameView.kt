/*
 * Draws a single focus frame whose drawable is chosen from zoom mode, focus state and color.
 * setFocusRectangleColor maps those three inputs to one of eight drawables, loads and caches it,
 * and redraws only when the choice changes. setFocusFrame and clear position, show and hide the
 * frame. Until a color is set the id is 0, nothing is cached under it, and onDraw draws nothing.
 */
package com.velnenor.photopro.view.focus

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes

import com.velnenor.photopro.R
import com.velnenor.photopro.util.CamLog

@SuppressLint("ViewConstructor")
class SingleFocusFrameView(context: Context) : View(context) {

    enum class FocusState {
        NORMAL, FOCUSING, FOCUSED, OUT_OF_FOCUS, TRANSPARENT
    }
    enum class FocusColor {
        NORMAL,
        RED
    }

    private val drawables: MutableMap<Int, Drawable> = mutableMapOf()
    @DrawableRes
    private var drawableResourceId = 0
    private val rect = Rect()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawables[drawableResourceId]?.let {
            it.bounds = rect
            it.draw(canvas)
        }
    }

    fun resetFocusRectangleColor(color: FocusColor) {
        // Uses the non-zoom NORMAL case, so color alone picks the frame: RED gives the red scriber
        // drawable.
        setFocusRectangleColor(false, FocusState.NORMAL, color)
    }

    fun setFocusRectangleColor(inZoom: Boolean, state: FocusState, color: FocusColor) {
        val drawableResId = getDrawableResourceId(inZoom, state, color)

        if (CamLog.DEBUG) {
            CamLog.d("setBackgroundResources inZoom [" + inZoom + "] focus state [" + state + "]")
        }
        // Each resource is loaded once and kept, so the cache holds at most eight entries.
        if (!drawables.containsKey(drawableResId)) {
            drawables[drawableResId] = context.getDrawable(drawableResId)!!
        }
        if (drawableResourceId != drawableResId) {
            drawableResourceId = drawableResId
            invalidate()
        }
    }

    fun clear() {
        // Hiding is enough to remove the frame from the screen, so no invalidate is needed here.
        rect.setEmpty()
        visibility = INVISIBLE
    }

    fun setFocusFrame(rect: Rect) {
        // Visibility is set on every call, even when the frame is unchanged and no redraw follows.
        visibility = VISIBLE
        if (this.rect != rect) {
            this.rect.set(rect)
            invalidate()
        }
    }

    @DrawableRes
    private fun getDrawableResourceId(inZoom: Boolean, state: FocusState, color: FocusColor): Int {
        // Zoom selects the broken-line set, otherwise the scriber set. In both sets FOCUSED is
        // green and OUT_OF_FOCUS is magenta. Color only matters for the other states, where NORMAL
        // gives white and RED gives red.
        if (inZoom) {
            return when (state) {
                FocusState.FOCUSED -> R.drawable.photopro_af_broken_line_green_icn
                FocusState.OUT_OF_FOCUS -> R.drawable.photopro_af_broken_line_magenta_icn
                else -> if (color == FocusColor.NORMAL) {
                    R.drawable.photopro_af_broken_line_white_icn
                } else {
                    R.drawable.photopro_af_broken_line_red_icn
                }
            }
        }
        return when (state) {
            FocusState.FOCUSED -> R.drawable.photopro_af_scriber_green_icn
            FocusState.OUT_OF_FOCUS -> R.drawable.photopro_af_scriber_magenta_icn
            else -> if (color == FocusColor.NORMAL) {
                R.drawable.photopro_af_scriber_white_icn
            } else {
                R.drawable.photopro_af_scriber_red_icn
            }
        }
    }
}
