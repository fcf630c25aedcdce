/*
 * A DialogFragment base that sizes its dialog window and rotates the dialog panel so the panel
 * matches the `orientation` value, whatever orientation LayoutOrientationResolver reports for the
 * app layout. Once the activity is created it reads the display size and the platform minimum
 * dialog widths. Between onStart and onStop it listens for attach and touch events on the window's
 * decor view. On attach it sets the window animation and calls updateLayout, which resizes the
 * window and the panel and rotates, shifts and pads them. Touches outside the panel's on-screen
 * bounds are moved further out and passed to the dialog's own onTouchEvent.
 */
package com.velnenor.photopro.view.setting.fragment

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.velnenor.photopro.R
import com.velnenor.photopro.util.CamLog
import com.velnenor.photopro.util.LayoutOrientationResolver
import com.velnenor.photopro.util.LayoutOrientationResolver.LayoutOrientationType
import com.velnenor.photopro.util.ViewUtility
import kotlin.properties.Delegates

open class RotatableDialogFragment : DialogFragment(),
        View.OnTouchListener, View.OnAttachStateChangeListener {

    /**
     * Each new value reapplies the animation and the layout once a dialog exists, and is only
     * stored before that; updateLayout does nothing until the
     * dialog is showing, so onViewAttachedToWindow applies the value again.
     */
    var orientation: Int by Delegates.observable(Configuration.ORIENTATION_LANDSCAPE) { _, _, new ->
        if (dialog == null) return@observable
        setWindowAnimations(new)
        updateLayout(new)
    }

    /**
     * Both widths are set by loadEnvironment and stay 0 if parsing the platform values throws.
     */
    private var dialogWidthForLand: Int = 0
    private var dialogWidthForPort: Int = 0
    /**
     * The longer display side is always stored in displayWidth and the shorter in displayHeight,
     * whatever the current rotation.
     */
    private var displayWidth: Int = 0
    private var displayHeight: Int = 0

    /**
     * Copied from the decor view's padding on the first updateLayout call, before this class
     * changes that padding, so the padding can be restored later.
     */
    private var defaultPaddingRect: Rect? = null
    /**
     * Reused by onTouch on every event.
     */
    private val rect = Rect()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (showsDialog) {
            loadEnvironment()
        }
    }

    override fun onStart() {
        super.onStart()
        if (showsDialog) {
            // These listeners exist only while the fragment is started, so attach handling and
            // touch forwarding stop after onStop.
            dialog!!.window!!.decorView.addOnAttachStateChangeListener(this)
            dialog!!.window!!.decorView.setOnTouchListener(this)
        }
    }

    override fun onStop() {
        if (showsDialog) {
            dialog!!.window!!.decorView.removeOnAttachStateChangeListener(this)
            dialog!!.window!!.decorView.setOnTouchListener(null)
        }
        super.onStop()
    }

    private fun loadEnvironment() {
        val displaySize = ViewUtility.getDisplayRectSize(context)
        // For example, a 1080x2340 display stores displayWidth 2340 and displayHeight 1080.
        if (displaySize.width() > displaySize.height()) {
            displayWidth = displaySize.width()
            displayHeight = displaySize.height()
        } else {
            displayWidth = displaySize.height()
            displayHeight = displaySize.width()
        }

        try {
            val res = context!!.resources
            val widthMajor = res.getString(android.R.dimen.dialog_min_width_major)
            val widthMinor = res.getString(android.R.dimen.dialog_min_width_minor)

            // Each string is read as a percentage: the % sign is dropped and the number is divided
            // by 100, so 50% would give 0.5. A string that does not parse throws, and the catch
            // only logs it.
            val widthMajorFloat = widthMajor.replace("%", "").toFloat() / 100
            val widthMinorFloat = widthMinor.replace("%", "").toFloat() / 100

            // The landscape width is a fraction of the long side and the portrait width a fraction
            // of the short side. With 0.5, 2340 gives 1170.
            dialogWidthForLand = (displayWidth * widthMajorFloat).toInt()
            dialogWidthForPort = (displayHeight * widthMinorFloat).toInt()
        } catch (e: Exception) {
            CamLog.e("Fail to get width of dialog for each orientation.", e)
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        // Show dialog in proper animation.
        val window = dialog!!.window!!
        val decorView = window.decorView as ViewGroup
        val contentView = decorView.findViewById<View>(android.R.id.content)
        // The background moves to the content view, so the decor view, which updateLayout pads and
        // resizes, no longer draws it.
        contentView.background = decorView.background
        decorView.background = null

        // The value may have been set before the dialog was showing, when updateLayout returns at
        // once, so it is applied again here.
        setWindowAnimations(orientation)
        updateLayout(orientation)
        dialog!!.window!!.clearFlags(FLAG_ALT_FOCUSABLE_IM)
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Nothing handling
    }

    internal fun setWindowAnimations(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialog!!.window!!.setWindowAnimations(R.style.WindowAnimationDeviceDefaultDialogPortrait)
        } else {
            dialog!!.window!!.setWindowAnimations(R.style.WindowAnimationDeviceDefaultDialogLandscape)
        }
    }

    internal fun updateLayout(displayOrientation: Int) {
        if (!dialog!!.isShowing) return

        val window = dialog!!.window!!
        val decorView = window.decorView as ViewGroup
        val windowParams = decorView.layoutParams as WindowManager.LayoutParams

        val targetChild = decorView.getChildAt(0) // Dialog panel view
        val targetLayoutParams = targetChild.layoutParams as FrameLayout.LayoutParams

        if (defaultPaddingRect == null) {
            defaultPaddingRect = Rect()
            defaultPaddingRect?.left = decorView.paddingLeft
            defaultPaddingRect?.top = decorView.paddingTop
            defaultPaddingRect?.right = decorView.paddingRight
            defaultPaddingRect?.bottom = decorView.paddingBottom
        }

        targetLayoutParams.height = WRAP_CONTENT
        targetLayoutParams.gravity = Gravity.CENTER

        val layoutOrientation = LayoutOrientationResolver.getInstance().orientation
        // Half the difference between the long and short sides. For 2340 and 1080 this is 630.
        val diff = (displayWidth - displayHeight) / 2

        // In portrait layout, a portrait request leaves the panel unrotated with the default
        // padding. A landscape request rotates the panel 90 degrees, shifts it left by diff and
        // pads the top and bottom by diff.
        if (layoutOrientation == LayoutOrientationType.PORTRAIT) {
            windowParams.height = displayWidth
            if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
                decorView.setPadding(defaultPaddingRect?.left!!, defaultPaddingRect?.top!!,
                        defaultPaddingRect?.right!!, defaultPaddingRect?.bottom!!)
                targetChild.rotation = 0.0f
                targetChild.translationX = 0.0f

                targetLayoutParams.width = dialogWidthForPort
                windowParams.width = displayHeight
            } else {
                targetChild.rotation = 90.0f
                targetChild.translationX = -diff.toFloat()
                val dialogWidth = dialogWidthForLand
                // The landscape width is limited to the short side so the rotated panel fits. For
                // example, 1170 becomes 1080.
                if (dialogWidth > displayHeight) {
                    targetLayoutParams.width = displayHeight
                } else {
                    targetLayoutParams.width = dialogWidth
                }
                decorView.setPadding(0, diff, 0, diff)
                windowParams.width = displayWidth
            }
        } else {
            // In landscape layout, a portrait request rotates the panel 270 degrees and shifts it
            // up by diff. A landscape request clears the padding and the rotation.
            windowParams.width = displayWidth
            if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
                decorView.setPadding(defaultPaddingRect?.left!!, defaultPaddingRect?.top!!,
                        defaultPaddingRect?.right!!, defaultPaddingRect?.bottom!!)
                targetChild.rotation = 270.0f
                targetChild.translationY = -diff.toFloat()
                targetLayoutParams.width = dialogWidthForPort
                windowParams.height = displayWidth
            } else {
                decorView.setPadding(0, 0, 0, 0)
                targetChild.rotation = 0.0f
                targetChild.translationY = 0.0f

                val dialogWidth = dialogWidthForLand
                if (dialogWidth > displayHeight) {
                    targetLayoutParams.width = displayHeight
                } else {
                    targetLayoutParams.width = dialogWidth
                }
                windowParams.height = displayHeight
            }
        }

        // The window parameters go to the window manager first, and then the panel's changed
        // parameters are set again so the new width and gravity take effect.
        window.windowManager.updateViewLayout(decorView, windowParams)
        targetChild.layoutParams = targetLayoutParams
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // When the view is not a ViewGroup or the dialog is hidden, the event is not consumed.
        if ((v !is ViewGroup) || !dialog!!.isShowing)
            return false

        val decorView = v as ViewGroup
        val childView = decorView.getChildAt(0)
        childView.getGlobalVisibleRect(rect)

        // Each value is a signed distance outside the panel's bounds on that axis, or 0 inside
        // them.
        val xValue = calculateOutValue(event.rawX.toInt(), rect.left, rect.right)
        val yValue = calculateOutValue(event.rawY.toInt(), rect.top, rect.bottom)

        // Return false if the touch point is inside the dialog.
        if (xValue == 0 && yValue == 0)
            return false

        // For example, with the panel spanning 100..500, a raw x of 600 gives 100, which is then
        // pushed past the decor view's width. A raw x of 50 stays at -50, left of the origin.
        val newX = if (xValue > 0) xValue + v.width else xValue
        val newY = if (yValue > 0) yValue + v.height else yValue

        // The original event is copied so it stays unchanged, and the copy is recycled after
        // dispatch.
        val event2 = MotionEvent.obtain(event)
        event2.setLocation(newX.toFloat(), newY.toFloat())
        val result = dialog!!.onTouchEvent(event2)
        event2.recycle()

        return result
    }

    /**
     * Points on the bounds count as inside. With from 100 and to 500, a value of 40 gives -60, 520
     * gives 20 and 300 gives 0.
     */
    private fun calculateOutValue(value: Int, from: Int, to: Int): Int {
        return when {
            value < from -> value - from
            to < value -> value - to
            else -> 0
        }
    }
}
