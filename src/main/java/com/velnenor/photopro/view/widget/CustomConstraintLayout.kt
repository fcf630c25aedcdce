/*
 * Passes touch, hover and key events to ConstraintLayout as usual, then forces each result to true
 * while disabled. Because or does not short-circuit, the superclass handling always runs first.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A ConstraintLayout that reports touch, hover and key events as handled while it is disabled,
 * so they are not passed on to views below it.
 */
class CustomConstraintLayout : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Intercepting while disabled keeps touches from reaching the children, and onTouchEvent then
     * reports them as consumed.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return super.onInterceptTouchEvent(ev) or !isEnabled
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event) or !isEnabled
    }

    override fun onInterceptHoverEvent(event: MotionEvent): Boolean {
        return super.onInterceptHoverEvent(event) or !isEnabled
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        return super.onHoverEvent(event) or !isEnabled
    }

    /**
     * Children still receive key events, since dispatch runs before the result is forced to true.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event) or !isEnabled
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyShortcutEvent(event) or !isEnabled
    }

}
