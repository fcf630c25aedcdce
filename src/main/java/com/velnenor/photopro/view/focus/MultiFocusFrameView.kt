/*
 * Draws the same green small-box drawable once for each rectangle in a list, and hides itself when
 * cleared.
 */
package com.velnenor.photopro.view.focus

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import com.velnenor.photopro.R

class MultiFocusFrameView(context: Context) : View(context) {
    private val drawable: Drawable = context.getDrawable(R.drawable.photopro_af_small_box_green_icn)!!
    private val rects: MutableList<Rect> = mutableListOf()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // One drawable is reused for all frames. Its bounds are reset to each rect just before it
        // is drawn.
        rects.forEach { rect ->
            drawable.apply {
                bounds = rect
            }.draw(canvas)
        }
    }

    fun clear() {
        visibility = INVISIBLE
        rects.clear()
    }

    fun setFocusFrames(rects: List<Rect>) {
        visibility = VISIBLE
        // List equality compares the Rects by value, so passing the same frames again skips the
        // copy and the redraw. Visibility is still set either way.
        if (this.rects != rects) {
            this.rects.clear()
            this.rects.addAll(rects)
            invalidate()
        }
    }
}
