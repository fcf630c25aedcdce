/*
 * A view that stays on screen for about one frame: each draw while it is visible posts a switch to
 * INVISIBLE, which runs after the drawing finishes.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class JustOnceDrawnView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if (visibility == View.VISIBLE) {
            post { visibility = View.INVISIBLE }
        }
    }
}
