package com.velnenor.photopro.view.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velnenor.photopro.R
import com.velnenor.photopro.util.CamLog
import com.velnenor.photopro.view.HapticFeedback
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.hypot

/**
 * ModeDial class handles the motion of the dial and buttons positioned on it.
 * According to the user's drag, it changes its display state by using [ItemViewFactory].
 */
class ModeDial : FrameLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet,
                defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * This interface provides a communication path for [ModeDial].
     *
     * In concrete terms, [ModeDial] knows how and what to initialize [View] objects in itself.
     * It does not cooperate with other components, such as data set.
     * So these information must be provided from outside.
     */
    interface ItemViewFactory {
        /**
         * Return the number of items.
         *
         * @return the number of items.
         */
        val itemCount: Int

        /**
         * Create the [View] object to be added as child of [ModeDial].
         *
         * @param position the item position of [View] object to be created.
         * @return the [View] object to be added as child of [ModeDial].
         */
        fun createView(position: Int, parent: ViewGroup): View
    }

    /**
     * [NullItemViewFactory] is the fallback item view-factory.
     * This is used when the [ModeDial] is initialized but no factory is set to the [ModeDial].
     */
    private class NullItemViewFactory : ItemViewFactory {
        override val itemCount: Int
            get() = 0

        override fun createView(position: Int, parent: ViewGroup): View {
            throw RuntimeException("Unexpected operation; because this factory's count is zero")
        }
    }

    /**
     * Listener to observe changes of selected item.
     */
    interface OnItemChangedListener {
        /**
         * Called when the position of selected item is changed.
         *
         * @param from The previous selected position.
         * @param to The currently selected position.
         */
        fun onChanged(from: Int, to: Int)
    }

    /**
     * This enum class represents the ModeDial state.
     */
    private enum class State {
        /**
         * Hidden state of ModeDial.
         */
        HIDDEN,
        /**
         * Visible but non dragging nor moving state of ModeDial.
         */
        IDLE,
        /**
         * Animating(moving) state of ModeDial.
         */
        ANIMATING
    }

    private var state: State = State.HIDDEN

    private val items: MutableList<ItemViewHolder> = mutableListOf()

    /**
     * The [internalRotation] to be set should be restricted because
     * *over rotation* do not make sense.
     */
    private var internalRotation = 0f
        set(value) {
            // Keeps the value in the range the items are laid out for. Loop mode wraps into
            // (-count*15, 0]: with 4 items, 10 becomes -50 and -60 becomes 0. Otherwise it is
            // clamped to [-(count-1)*15, 0], so with 4 items -70 becomes -45.
            var internalValue = value
            if (isLoopRotation) {
                // 15 degrees is one tick per item, so this is the span of one full turn through
                // all items.
                val stopPoint: Float = itemViewFactory.itemCount * ONE_TICK_ANGLE
                while (internalValue <= -stopPoint) {
                    internalValue += stopPoint
                }
                while (0f < internalValue) {
                    internalValue -= stopPoint
                }
            } else {
                val minimumStop: Float = -(itemViewFactory.itemCount * ONE_TICK_ANGLE - ONE_TICK_ANGLE)
                if (internalValue <= minimumStop) {
                    internalValue = minimumStop
                }
                if (0f < internalValue) {
                    internalValue = 0f
                }
            }
            field = internalValue
        }

    private var snapAnimation: Animator? = null

    private var selectedPosition: Int = 0

    private lateinit var container: FrameLayout

    private lateinit var circle: View

    private var tappedItem: AtomicReference<ItemViewHolder> = AtomicReference()

    private val dialTouchEventHandler = DialTouchEventHandler()

    private val circleSizeChangedListener = CircleSizeChangedListener()

    private val itemSizeChangedListener = ItemSizeChangedListener()

    /**
     * Initializes the ModeDial class.
     */
    private fun init() {
        inflate(context, R.layout.mode_dial, this)
    }

    /**
     * Set [ItemViewFactory] instance to the [ModeDial].
     * [ModeDial] receives the [View]s which are created by [ItemViewFactory] and
     * use them as buttons of it.
     *
     * This Property have side effects which is caused by calling `initButtons`.
     */
    var itemViewFactory: ItemViewFactory = NullItemViewFactory()
        set(value) {
            field = value
            initButtons(value)
            updateItemRotations()
        }

    /**
     * Flag which indicates whether [ModeDial] rotates as a loop.
     * true; [ModeDial] act a loop.
     * 1 > 2 > 3 > 1 > 2 > ...
     * false; [ModeDial] act a limited band.
     * 1 > 2 > 3 > 3 > 3 > ...
     *
     * default value is true.
     */
    var isLoopRotation: Boolean = true

    /**
     * Set [OnItemChangedListener] instance to the [ModeDial].
     * [ModeDial] call onChanged() by using this [OnItemChangedListener]
     * when the select position of [ModeDial] was changed.
     *
     * If null is set, nothing is notified.
     */
    var onItemChangedListener: OnItemChangedListener? = null

    /**
     * Called when inflation of this view has finished.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        container = findViewById(R.id.dial_container)
        circle = findViewById(R.id.circle)
        circle.setOnTouchListener(dialTouchEventHandler)
        circle.addOnLayoutChangeListener(circleSizeChangedListener)
        initButtons(itemViewFactory)
        updateItemRotations()
    }

    /**
     * Make this ModeDial visible with the item select position.
     * This action means that ModeDial transitions it's state from
     * [State.HIDDEN] to [State.IDLE].
     * If the ModeDial state is not [State.HIDDEN], this command is ignored.
     *
     * @param position position to select.
     */
    fun show(position: Int) {
        if (position < 0 || itemViewFactory.itemCount <= position) {
            throw IllegalArgumentException("Position des not match to count. position:$position, item count:${itemViewFactory.itemCount}")
        }
        if (state != State.HIDDEN) {
            return
        }
        selectedPosition = position
        internalRotation = calculateRotationTo(selectedPosition)
        updateItemRotations()
        visibility = View.VISIBLE
        changeStateTo(State.IDLE)
    }

    /**
     * Make this ModeDial invisible.
     * This action means that ModeDial transitions it's state to [State.HIDDEN].
     */
    fun hide() {
        changeStateTo(State.HIDDEN)
        visibility = View.GONE
    }

    /**
     * Create and arrange button for ModeDial.
     * Called by [onFinishInflate] and [ModeDial.itemViewFactory] Property setter.
     *
     * When loop rotation is enabled, extra buttons covering [BUTTON_ARRANGE_ADDITIONAL_ANGLE]
     * are added on both sides so that the dial looks continuous.
     */
    private fun initButtons(itemFactory: ItemViewFactory) {
        for (item: ItemViewHolder in items) {
            container.removeView(item.view)
        }
        items.clear()

        if (itemFactory.itemCount == 0) {
            return
        }

        // With a 50 degree margin and 15 degree ticks this is ceil(3.33) = 4 extra views on each
        // side; with 5 items, i runs from -4 to 8 and 13 views are created.
        val ADDITIONAL_COUNT = if (isLoopRotation) Math.ceil(
            (BUTTON_ARRANGE_ADDITIONAL_ANGLE / ONE_TICK_ANGLE).toDouble()
        ).toFloat() else 0f

        val startNum = -ADDITIONAL_COUNT.toInt()
        val endNum = (itemFactory.itemCount - 1) + ADDITIONAL_COUNT.toInt()
        for (i: Int in (
                startNum..endNum)) {
            // Kotlin's % keeps the sign of i, so negatives are shifted up: with 5 items, i = -1
            // maps to position 4. Duplicate views share a position but each keeps its own offset
            // of i*15.
            var number = i % itemFactory.itemCount
            if (number < 0) {
                number += itemFactory.itemCount
            }
            val view: View = itemFactory.createView(number, container)
            (view.layoutParams as FrameLayout.LayoutParams).apply {
                gravity = Gravity.CENTER
            }
            // Each view goes directly above circle in drawing order, so items draw over the circle
            // and each new one lands beneath those added before it.
            val indexToInsert = container.indexOfChild(circle) + 1
            container.addView(view, indexToInsert)
            val item = ItemViewHolder(view, number, i * ONE_TICK_ANGLE)
            items.add(item)
            view.setOnTouchListener(TappedItemKeeper(item))
            // Pivots depend on the item's own size, so they are set when the view is laid out, not
            // here.
            view.addOnLayoutChangeListener(itemSizeChangedListener)
            if (i == endNum) {
                break
            }
        }
    }

    /**
     * Set the pivot position of *view*.
     *
     * [view.rotation] can be set from outside to realize rotation move by using [View] methods.
     * But by default, rotation of [view] is centered at the center of the [view] itself.
     * So using [View.setPivotX] and [View.setPivotY],
     * the pivot position should be moved to the center of the [circle].
     *
     * To build a dial shape, the view is translated in X axis by [BUTTON_POSITION_PERCENTAGE]
     * multiplied by half of [circle]'s width.
     *
     * @param view [View] object which pivot should be set.
     */
    private fun initButtonPivot(view: View) {
        // circle.width / 2 is integer division before scaling. With a 400 px circle the offset is
        // 0.85 * 200 = 170.
        val translation: Float = BUTTON_POSITION_PERCENTAGE * (circle.width / 2)
        view.apply {
            translationX = translation
            pivotY = (view.height / 2).toFloat()
            // The view is centered in the container and shifted right by translation, so width/2 -
            // translation in its own coordinates is the circle center: a 60 px wide item gets
            // pivotX = 30 - 170 = -140. This relies on circle being centered in the same
            // container.
            pivotX = view.width / 2 - translation
        }
    }

    private fun initAllButtonPivots() {
        for (item in items) {
            initButtonPivot(item.view)
        }
    }

    /**
     * Update current selected position to the item whose rotation is closest to 0 degrees.
     *
     * @return true if the selected position is changed.
     */
    private fun updateSelectedPosition(): Boolean {
        // In loop mode several holders share a position; only the position of the nearest one
        // matters. With no items the position falls back to 0.
        val min: ItemViewHolder? = items.minByOrNull {
            abs(it.view.rotation)
        }
        val currentPosition = min?.position ?: 0
        if (currentPosition != selectedPosition) {
            selectedPosition = currentPosition
            return true
        }
        return false
    }

    /**
     * Set [internalRotation] rotation to all contained [View]s.
     */
    private fun updateItemRotations() {
        items.forEach {
            it.view.rotation = internalRotation + it.rotationOffset
        }
    }

    /**
     * Snap the dial to the item whose rotation is closest to 0 degrees
     * by invoking [startAnimationTo]; moves forward if that rotation is below 0.
     */
    private fun startSnapAnimation() {
        // A negative rotation on the nearest item means rotation has to increase to reach 0, which
        // is the forward case.
        val min: ItemViewHolder? = items.minByOrNull {
            abs(it.view.rotation)
        }
        if (min != null && min.view.rotation != 0f) {
            startAnimationTo(min, min.view.rotation < 0)
        }
    }

    private fun startAnimationTo(item: ModeDial.ItemViewHolder, isForward: Boolean) {
        // Ignored while hidden or while another animation runs, so a running animation is never
        // retargeted.
        if (state != State.IDLE) {
            return
        }
        changeStateTo(State.ANIMATING)
        val startValue = internalRotation
        var goal = calculateRotationTo(item.position)
        // Goals are shifted by one full turn (count*15) so the dial moves the requested way. With
        // 4 items, start -5 and target position 3 (goal -45), forward gives goal 15; the loop-mode
        // wrap in internalRotation turns the values past 0 back into the -60..0 range as they are
        // reached.
        if (isForward && goal < startValue) {
            goal += itemViewFactory.itemCount * ONE_TICK_ANGLE
        } else if (!isForward && goal > startValue) {
            goal -= itemViewFactory.itemCount * ONE_TICK_ANGLE
        }
        val animation: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        animation.duration = MOVE_ANIMATION_DURATION_IN_MILLIS
        animation.addUpdateListener {
            val progress = it.animatedValue as Float
            internalRotation = startValue * (1 - progress) + goal * progress
            updateItemRotations()
        }
        animation.addListener(AnimationListener())
        snapAnimation = animation
        animation.start()
        // Set as soon as the animation starts, not at its end, so onUp reports the target position
        // to the listener right away.
        selectedPosition = item.position
    }

    private fun changeStateTo(newState: State) {
        if (CamLog.VERBOSE) {
            CamLog.v("State is changed; $state -> $newState")
        }
        state = newState
    }

    private fun calculateRotationTo(position: Int): Float {
        return position * -ONE_TICK_ANGLE
    }

    /**
     * Listener for ModeDial move animation.
     */
    private inner class AnimationListener : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            // Only ANIMATING moves back to IDLE; a dial hidden mid-animation stays HIDDEN.
            if (state == State.ANIMATING) {
                changeStateTo(State.IDLE)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            // NOP
        }

        override fun onAnimationRepeat(animation: Animator) {
            // NOP
        }

        override fun onAnimationStart(animation: Animator) {
            // NOP
        }
    }

    private abstract class OnSizeChangedListener : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Fires only when the size differs from the previous bounds, so moves without resizing
            // are ignored; the first layout compares against 0 x 0 and so fires once.
            if (v != null && (v.width != oldRight - oldLeft || v.height != oldBottom - oldTop)) {
                onSizeChanged(v)
            }
        }

        abstract fun onSizeChanged(v: View)
    }

    /**
     * Re-initializes all button pivots when [ModeDial.circle] is resized.
     */
    private inner class CircleSizeChangedListener : OnSizeChangedListener() {
        /**
         * Every item's translation depends on the circle width, so all pivots are recomputed.
         */
        override fun onSizeChanged(v: View) {
            initAllButtonPivots()
        }
    }

    /**
     * Listener for ModeDial item view size change.
     */
    private inner class ItemSizeChangedListener : OnSizeChangedListener() {
        override fun onSizeChanged(v: View) {
            initButtonPivot(v)
        }
    }

    /**
     * This class holds items(buttons) which are added to ModeDial children Views.
     *
     * @param view One button of ModeDial and this [view] is created to be a child of ModeDial
     *             according to [ModeDial.itemViewFactory].
     * @param position item position of this [view].
     * @param rotationOffset rotation offset in degrees of [view] in ModeDial.
     */
    private class ItemViewHolder (val view: View, val position: Int, val rotationOffset: Float)

    /**
     * Keeps the item touched down on, so that [DialTouchEventHandler] can treat it as tapped.
     */
    private inner class TappedItemKeeper(private val holder: ItemViewHolder) : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Records the item on ACTION_DOWN only while IDLE; DialTouchEventHandler takes and
            // clears it during the same down.
            if (v != null && event != null && state == State.IDLE && event.action == MotionEvent.ACTION_DOWN) {
                tappedItem.set(holder)
            }
            // false means this listener does not consume the down.
            return false
        }
    }

    /**
     * Handles touch events on [ModeDial.circle].
     *
     * It scrolls the dial, handles button taps and invokes the OnItemChangedListener.
     */
    private inner class DialTouchEventHandler : View.OnTouchListener {
        private var touchPointOnDown = PointF(0f, 0f)
        private var touchPointAngleOnDown = 0f
        private var internalRotationOnDown = 0f
        private var selectedPositionOnDown = 0
        private var isDrag = false
        private var tappedItemOnDown: ItemViewHolder? = null
        private var targetPointerId: Int? = null

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Events are handled only while IDLE, so touches during animation or while hidden are
            // dropped. Actions other than the four below do nothing.
            if (v != null && event != null && state == State.IDLE) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> onDown(v, event)
                    MotionEvent.ACTION_MOVE -> onMove(v, event)
                    MotionEvent.ACTION_UP -> onUp()
                    MotionEvent.ACTION_CANCEL -> {
                        tappedItemOnDown = null
                        onUp()
                    }
                    else -> {
                    }
                }
            }
            // Always true so the circle keeps receiving the rest of the gesture after ACTION_DOWN.
            return true
        }

        private fun onDown(view: View, event: MotionEvent) {
            isDrag = false
            internalRotationOnDown = internalRotation
            // Only the first pointer of the gesture is tracked; moves look it up by id because
            // pointer indices can shift.
            targetPointerId = event.getPointerId(0)
            touchPointOnDown = PointF(event.x, event.y)
            touchPointAngleOnDown = calculateAngle(view, event.x, event.y)
            selectedPositionOnDown = selectedPosition
            // getAndSet(null) clears the tapped item so it cannot carry over into a later gesture
            // whose down misses every item.
            tappedItemOnDown = tappedItem.getAndSet(null)
        }

        private fun onMove(view: View, event: MotionEvent) {
            targetPointerId?.let {
                val pointerIndex = event.findPointerIndex(it)
                // The tracked pointer is not part of this event, so nothing moves.
                if (pointerIndex < 0) {
                    return
                }
                // Once the finger has travelled 50 px from the down point the gesture stays a
                // drag, even if it comes back.
                isDrag = isDrag || calculateDistanceFromDown(event, pointerIndex) >= DRAG_THRESHOLD_IN_PIXEL
                val currentAngle = calculateAngle(
                    view,
                    event.getX(pointerIndex),
                    event.getY(pointerIndex)
                )
                // The dial turns by the angle swept around the circle center since down, added to
                // the rotation at down; the setter then wraps or clamps it.
                internalRotation = internalRotationOnDown + currentAngle - touchPointAngleOnDown
                updateItemRotations()
                // Haptic feedback fires each time the nearest item changes during a drag.
                val positionChanged = updateSelectedPosition()
                if (positionChanged) {
                    HapticFeedback.perform(this@ModeDial)
                }
            }
        }

        private fun onUp() {
            // No down was recorded in IDLE for this gesture, so there is nothing to finish.
            if (targetPointerId == null) {
                return
            }
            // A tap needs both less than 50 px of travel and an item under the down point.
            if (! isDrag && tappedItemOnDown != null) {/* We regard the event as "Tap" if it is moved less than limit-distance during touched. */
                HapticFeedback.perform(this@ModeDial)
                if (tappedItemOnDown?.position != selectedPosition) {
                    // A negative angle on down means the tap was above the circle center (screen y
                    // grows downward), which animates forward.
                    startAnimationTo(tappedItemOnDown!!,touchPointAngleOnDown < 0)
                } else {
                    // Tapping the already selected item closes the dial.
                    hide()
                }
            } else {
                startSnapAnimation()
            }
            // Compared after any animation has started, since startAnimationTo already moved
            // selectedPosition to its target.
            if (selectedPosition != selectedPositionOnDown) {
                onItemChangedListener?.onChanged(selectedPositionOnDown, selectedPosition)
            }
            // Cleared so a later up without a new IDLE down is ignored.
            targetPointerId = null
        }

        /**
         * Calculate the angle in degrees of the ([x], [y]) touch point around the center of [view].
         *
         * - onDown: get the angle of the pressed point.
         * - onMove: get the angle of the current point of the tracked pointer.
         * - the difference between the two values is added to the rotation on down.
         * Dial acts like real shaped dial on your desktop.
         */
        private fun calculateAngle(view: View, x: Float, y: Float): Float {
            val pivotX = view.width * 0.5f
            val pivotY = view.height * 0.5f

            val diffX = x - pivotX
            val diffY = y - pivotY

            // Screen y points down, so angles grow clockwise: a point straight below the center
            // gives 90 and one straight above gives -90. The result lies in (-180, 180].
            return Math.atan2(diffY.toDouble(), diffX.toDouble()).toFloat() * 180f / Math.PI.toFloat()
        }

        private fun calculateDistanceFromDown(event: MotionEvent, pointerIndex: Int) : Float {
            val dx: Double = (event.getX(pointerIndex) - touchPointOnDown.x).toDouble()
            val dy: Double = (event.getY(pointerIndex) - touchPointOnDown.y).toDouble()
            return hypot(dx, dy).toFloat()
        }
    }

    /**
     * ONE_TICK_ANGLE of 15 degrees times 24 ticks is 360 degrees.
     */
    companion object {

        /**
         * One tick means the event that dial knob is stopped its motion by touch point.
         * This constance means 360 degrees can divide 24 tick numbers.
         */
        private const val ONE_TICK_ANGLE: Float = 15f

        /**
         * This constance is used for holding camera mode button arrangement information to
         * [ModeDial.initButtons].
         *
         * Buttons of modes are arranged simulating the shape of around circle part of a dial.
         * [BUTTON_ARRANGE_ADDITIONAL_ANGLE] means under normal status,
         * there is a button below 50 degree and one above -50 degree.
         */
        private const val BUTTON_ARRANGE_ADDITIONAL_ANGLE: Float = 50F

        /**
         * Ratio of where to locate the button.
         * Calculated by the combination of View.setPivotX() and View.setTranslationX().
         * 0 means just the center of the dial circle and 1 means the right side of it.
         */
        private const val BUTTON_POSITION_PERCENTAGE: Float = 0.85f
        /**
         * Measured in raw pixels, not dp.
         */
        private const val DRAG_THRESHOLD_IN_PIXEL: Float = 50f
        private const val MOVE_ANIMATION_DURATION_IN_MILLIS: Long = 200
    }

}
