/*
 * Shows a horizontal strip of text items in an odd number of equal-width slots and treats the item
 * in the middle slot as the selected value. Items are supplied through setItems. Padding on the
 * first and last items lets every item reach the middle slot, and a snap helper centers the
 * nearest item after scrolling ends. While the strip scrolls, onScrolled tracks which item is
 * centered, gives haptic feedback, marks that item activated and reports the change to the
 * listener. A separate stop callback is posted once the scroll settles. draw() fades both edges
 * with a gradient mask.
 */
package com.velnenor.photopro.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.TextView;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.view.HapticFeedback;

import java.util.List;

public class DialPicker extends RecyclerView {
    private static final int DEFAULT_ROW_COUNT = 3;
    /**
     * Cap on fling velocity in pixels per second, applied separately to each axis in fling().
     */
    private static final int MAX_FLING_PIXEL = 3000;
    /**
     * Fraction of an item's width: an adjacent item becomes the selection only once its center is
     * this close to the view center. For example, a 300 px item gives a 60 px window.
     */
    private static final float CENTERING_TOUCH_SLOP_RATE = 0.2f;
    /**
     * Fraction of the width at each edge where the mask ramps from transparent to opaque. With
     * 0.3, the left and right 30% fade and the middle 40% is fully visible.
     */
    private static final float FADING_AREA_RATIO = 0.3f;
    /** The delay before calling OnValueChangedListener#onStopValueChange() after scrolling settles. */
    private static final int SCROLL_SETTLING_INTERVAL_MS = 100;

    private ItemAdapter mAdapter;
    private SnapScrollingLayoutManager mLayoutManager;
    private OffsetItemDecoration mCenterItemDecoration;
    private OnValueChangedListener mOnValueChangedListener;
    private HorizontalCenterSnapHelper mSnapHelper;
    private Paint mFadeMaskPaint = new Paint();

    /**
     * Kept odd and greater than 1 by setItemCount, so one slot is exactly in the middle.
     */
    private int mItemCount = DEFAULT_ROW_COUNT;
    /**
     * Adapter position of the selected item. onScrolled and setItems change it, and measure,
     * layout and freezing use it to re-center.
     */
    private int mCenterItemPosition = 0;
    /**
     * Previous scroll state, so onScrollStateChanged can tell a SETTLING to IDLE transition apart
     * from the others.
     */
    private int mScrollStateCache = RecyclerView.SCROLL_STATE_IDLE;

    /**
     * Posted with a delay once scrolling settles. Callers remove any pending copy first, so only
     * one is ever queued.
     */
    private Runnable mStopValueChangeListenerCaller = new Runnable() {
        @Override
        public void run() {
            if (mOnValueChangedListener != null) {
                mOnValueChangedListener.onStopValueChange(DialPicker.this);
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context the application context.
     */
    public DialPicker(Context context) {
        super(context);
        initialize();
    }

    /**
     *
     * @param context the application context.
     * @param attrs attribute set
     */
    public DialPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     *
     * @param context the application context.
     * @param attrs attribute set
     * @param defStyleAttr defStyleAttr
     */
    public DialPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        mLayoutManager = new SnapScrollingLayoutManager(getContext());
        setLayoutManager(mLayoutManager);

        mSnapHelper = new HorizontalCenterSnapHelper();

        mCenterItemDecoration = new OffsetItemDecoration();
        // The decoration divides the width by this count, so it must be set before the first
        // layout pass.
        mCenterItemDecoration.setItemCount(mItemCount);
        addItemDecoration(mCenterItemDecoration);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Without change animations, the rebinds from setEnabled and setClickable apply without a
        // cross-fade.
        animator.setSupportsChangeAnimations(false);
        setItemAnimator(animator);

        mAdapter = new ItemAdapter(getContext(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getChildAdapterPosition(v);
                // A negative position means the view is not bound to an adapter position. Tapping
                // the already-centered item does nothing.
                if (position < 0 || position == mCenterItemPosition) {
                    return;
                }
                // Brings the tapped item to the middle through
                // SnapScrollingLayoutManager.smoothScrollToPosition.
                smoothScrollToPosition(position);
            }
        });
        mAdapter.setItemCount(mItemCount);
        mAdapter.setEnabled(isEnabled());
        mAdapter.setClickable(isClickable());
        setAdapter(mAdapter);

        // Prepare for the entire view fading effect.
        mFadeMaskPaint.setStyle(Paint.Style.FILL);
        // DST_IN keeps the already drawn pixels scaled by the paint's alpha, so painting the
        // gradient over them makes the edges transparent.
        mFadeMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The snap helper is attached only while the view is in a window. The layout manager gets
        // the same helper so that tap scrolls also end centered.
        mSnapHelper.attachToRecyclerView(this);
        mLayoutManager.setSnapHelper(mSnapHelper);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reverses the attach order, so the layout manager stops using the helper before the
        // helper detaches.
        mLayoutManager.setSnapHelper(null);
        mSnapHelper.attachToRecyclerView(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Re-centers the selected item on every measure. scrollTo returns early while the measured
        // width is still zero.
        scrollTo(mCenterItemPosition);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        updateItemTextColor(mCenterItemPosition);
        if (mAdapter != null) {
            // Slot width is the view width divided by the count, for example 900 / 3 = 300 px.
            // notifyDataSetChanged rebinds so that onBindViewHolder applies the new width.
            mAdapter.setItemViewWidth(getWidth() / mItemCount);
            mAdapter.notifyDataSetChanged();
        }

        // Prepare to do the entire view fading effect.
        mFadeMaskPaint.setShader(new LinearGradient(0, getHeight() / 2, getWidth(),
                getHeight() / 2, new int[] { 0, Color.BLACK, Color.BLACK, 0 }, new float[] { 0,
                        FADING_AREA_RATIO, 1.0f - FADING_AREA_RATIO, 1.0f }, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing into an offscreen layer limits the DST_IN mask to this view's own pixels instead
        // of whatever lies behind it.
        final int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.draw(canvas);
        // Masks the rendered dial picker with the horizontal fading gradient.
        canvas.drawPaint(mFadeMaskPaint);
        canvas.restoreToCount(sc);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        final View centerView = getHorizontalCenterView(this);
        if (centerView == null) {
            return;
        }
        final int centerPosition = getChildAdapterPosition(centerView);
        if (centerPosition < 0) {
            return;
        }

        // Number of positions between the stored selection and the item now straddling the center.
        // A fast scroll can skip several items at once.
        final int distance = Math.abs(mCenterItemPosition - centerPosition);
        if (distance == 0) {
            // Nothing happens while in centered view.
            return;
        }
        if (distance == 1) {
            // While moving between adjacent items, the new item doesn't become centered before
            // passing the threshold.
            final int parentCenter = getWidth() / 2;
            final int viewCenter = getCenterXCoordinate(centerView);
            // This applies only while the new item is still on the side it came from. For example,
            // stored 2 and centered 3 with the item's center still right of the view center. With
            // a 300 px item, a 70 px gap exceeds the 60 px slop, so the selection stays 2.
            if ((mCenterItemPosition < centerPosition && parentCenter < viewCenter)
                    || (mCenterItemPosition > centerPosition && parentCenter > viewCenter)) {
                if (Math.abs(parentCenter - viewCenter)
                        > (int) (centerView.getWidth() * CENTERING_TOUCH_SLOP_RATE)) {
                    return;
                }
            }
        }

        // Performs haptic feedback when an item passes through the center of the view.
        HapticFeedback.perform(this);

        // Reports the new center item to the listener.
        updateItemTextColor(centerPosition);
        updateCenterItemPosition(centerPosition, true);
    }

    @Override
    public void onScrollStateChanged(int newState) {
        // Refreshes the activated states on every state change, since scrolling can leave them
        // stale.
        updateItemTextColor(mCenterItemPosition);

        // Only SETTLING to IDLE schedules the stop callback. A drag that goes straight from
        // DRAGGING to IDLE does not.
        if (mScrollStateCache == RecyclerView.SCROLL_STATE_SETTLING
                && newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Removing first means several settles within 100 ms produce a single
            // onStopValueChange.
            removeCallbacks(mStopValueChangeListenerCaller);
            postDelayed(mStopValueChangeListenerCaller, SCROLL_SETTLING_INTERVAL_MS);
        }

        mScrollStateCache = newState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled == isEnabled()) {
            // Should do nothing if the state will not change.
            return;
        }
        super.setEnabled(enabled);

        // Freezing the layout blocks scrolling while disabled. The adapter then rebinds every item
        // as disabled and non-clickable.
        setLayoutFrozen(!enabled);
        mAdapter.setEnabled(enabled);
        mAdapter.setClickable(enabled && isClickable());
    }

    @Override
    public void setLayoutFrozen(boolean frozen) {
        // Acts only on a real change. The scroll happens first so the frozen layout shows the
        // selected item centered.
        if (isLayoutFrozen() != frozen) {
            // Scrolls to the center item before the layout state changes.
            scrollTo(mCenterItemPosition);
            super.setLayoutFrozen(frozen);
            updateItemTextColor(mCenterItemPosition);
        }
    }

    @Override
    public void setClickable(boolean isClickable) {
        super.setClickable(isClickable);
        // The adapter rebinds every item to add or remove the click listener.
        mAdapter.setClickable(isClickable);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Limits velocity to static value defined above. This is used only when you use finger
        // to scroll this view using fling motion.
        if (Math.abs(velocityX) > MAX_FLING_PIXEL) {
            // Keeps the sign and clamps the size, for example -5000 becomes -3000.
            velocityX = velocityX > 0 ? MAX_FLING_PIXEL : -MAX_FLING_PIXEL;
        }
        if (Math.abs(velocityY) > MAX_FLING_PIXEL) {
            velocityY = velocityY > 0 ? MAX_FLING_PIXEL : -MAX_FLING_PIXEL;
        }
        return super.fling(velocityX, velocityY);
    }

    /**
     *
     * @param listener listener
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mOnValueChangedListener = listener;
    }

    /**
     * Sets number of items.
     *
     * @param count an odd number greater than 1.
     */
    public void setItemCount(int count) {
        // Accepts 3, 5, 7 and so on. Rejects 2, 1, 0 and negative values.
        if (count % 2 == 0 || count <= 1) {
            throw new IllegalArgumentException();
        }
        mItemCount = count;
        // The decoration and the adapter both divide the width by this count. New slot widths take
        // effect on the next layout.
        mCenterItemDecoration.setItemCount(mItemCount);
        mAdapter.setItemCount(mItemCount);
    }

    public int getItemCount() {
        return mItemCount;
    }

    public int getSelectedItemPosition() {
        return mCenterItemPosition;
    }

    /**
     *
     * @param items items
     * @param defaultPosition default position
     */
    public void setItems(List<String> items, int defaultPosition) {
        mAdapter.setItems(items);
        // An out-of-range default, including any position in an empty list, keeps the stored
        // selection and scroll.
        if (defaultPosition < 0 || defaultPosition >= mAdapter.getItemCount()) {
            return;
        }

        // Passing false means a programmatic selection is not reported to the listener.
        updateCenterItemPosition(defaultPosition, false);
        // If the view is not measured yet this does nothing, and the next onMeasure scrolls to the
        // stored position.
        scrollTo(defaultPosition);
    }

    /**
     * Notifies with the old and new positions only when the position actually changes.
     */
    private void updateCenterItemPosition(int position, boolean reportChanges) {
        final int currentPosition = mCenterItemPosition;
        if (currentPosition != position) {
            mCenterItemPosition = position;
            if (reportChanges && (mOnValueChangedListener != null)) {
                mOnValueChangedListener.onValueChanged(this, currentPosition, position);
            }
        }
    }

    private void updateItemTextColor(int activeItem) {
        if (getChildCount() < 1) {
            return;
        }

        // Iterates over all adapter positions. setTextColor skips positions with no laid-out view.
        final int count = mLayoutManager.getItemCount();
        for (int i = 0; i < count; i++) {
            setTextColor(i, (activeItem == i));
        }
    }

    private void setTextColor(int position, boolean isActive) {
        final View itemView = mLayoutManager.findViewByPosition(position);
        if (itemView == null) {
            return;
        }
        final ItemViewHolder holder = (ItemViewHolder) getChildViewHolder(itemView);
        if (holder == null) {
            return;
        }

        // Sets activated state to change text color.
        holder.itemView.setActivated(isActive);
    }

    private void scrollTo(int position) {
        // Scrolling needs the measured width to place the item in the center.
        if (getMeasuredWidth() == 0) {
            return;
        }
        // The offset puts the item's left edge at the start of the middle slot. For example, a
        // width of 900 with count 3 gives 300 * 1 = 300; a width of 1000 with count 5 gives 200 *
        // 2 = 400.
        mLayoutManager.scrollToPositionWithOffset(position, (getMeasuredWidth() / mItemCount)
                * (mItemCount / 2));
    }

    /**
     * Returns the first child whose center lies within half its own width of the parent's center,
     * or null if no child qualifies, such as when there are no children.
     */
    private static View getHorizontalCenterView(ViewGroup parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int centerX = getCenterXCoordinate(child);
            final int left = parent.getWidth() / 2 - child.getWidth() / 2;
            final int right = parent.getWidth() / 2 + child.getWidth() / 2;
            if (left <= centerX && centerX <= right) {
                return child;
            }
        }

        return null;
    }

    private static int getCenterXCoordinate(View view) {
        // A null view yields 0.
        return view != null ? view.getLeft() + view.getWidth() / 2 : 0;
    }

    /**
     * Listener for item changes.
     */
    public interface OnValueChangedListener {
        /**
         * Callback invoked when the value has been changed.
         *
         * @param picker The widget.
         * @param oldVal The old value.
         * @param newVal The new value.
         */
        void onValueChanged(DialPicker picker, int oldVal, int newVal);

        /**
         * Callback invoked after the dial picker has settled following a scroll.
         *
         * The value may have been changed more than one time while scrolling. The current value
         * can be read from picker#getSelectedItemPosition().
         *
         * @param picker The widget.
         */
        void onStopValueChange(DialPicker picker);
    }

    private static class OffsetItemDecoration extends ItemDecoration {
        private int mItemCount;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // Same offset as scrollTo. Padding before the first item and after the last item lets
            // either one sit in the middle slot. Items in between get no padding.
            final int offset = (parent.getWidth() / mItemCount) * (mItemCount / 2);
            final int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                // Sets left padding for the first item to scroll to center item.
                outRect.left = offset;
            } else if (position == state.getItemCount() - 1) {
                // Sets right padding for last item to scroll to center item.
                outRect.right = offset;
            }
        }

        void setItemCount(int count) {
            mItemCount = count;
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ItemViewHolder(View itemView) {
            super(itemView);
            // The item layout must contain a TextView with id label.
            label = (TextView) itemView.findViewById(R.id.label);
        }
    }

    private static class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private final LayoutInflater mInflater;
        private final OnClickListener mOnClickListener;

        private int mItemCount;
        private int mItemViewWidth;
        private List<String> mItems;
        private boolean mEnabled;
        private boolean mClickable;

        ItemAdapter(Context context, OnClickListener listener) {
            mInflater = LayoutInflater.from(context);
            mOnClickListener = listener;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = mInflater.inflate(R.layout.list_item_dial_picker, parent, false);
            // Sets the width from the parent at creation time. Before the parent is laid out its
            // width is 0; onLayout later supplies the real width.
            setItemViewWidth(parent.getWidth() / mItemCount);
            itemView.setHapticFeedbackEnabled(parent.isHapticFeedbackEnabled());
            itemView.setSoundEffectsEnabled(parent.isSoundEffectsEnabled());
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Mutates the existing layout params, so each rebind picks up the latest slot width.
            holder.itemView.getLayoutParams().width = mItemViewWidth;
            holder.itemView.setEnabled(mEnabled);
            if (mClickable) {
                holder.itemView.setOnClickListener(mOnClickListener);
            } else {
                // Clearing the listener alone would leave the view clickable, so clickability is
                // also turned off explicitly.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
            }

            // Binding happens only for positions below getItemCount, which is 0 while items is
            // null.
            holder.label.setText(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mItems == null ? 0 : mItems.size();
        }

        void setItemCount(int count) {
            mItemCount = count;
            notifyDataSetChanged();
        }

        void setClickable(boolean clickable) {
            mClickable = clickable;
            // Rebinds every item so onBindViewHolder applies the new flag. setEnabled below
            // follows the same pattern.
            notifyItemRangeChanged(0, getItemCount());
        }

        void setEnabled(boolean enabled) {
            mEnabled = enabled;
            notifyItemRangeChanged(0, getItemCount());
        }

        void setItems(List<String> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        void setItemViewWidth(int width) {
            mItemViewWidth = width;
        }
    }

    private static class SnapScrollingLayoutManager extends LinearLayoutManager {
        private static final float SCALE_MIN = 0.5f;
        private final Interpolator mScaleInterpolator = new LinearOutSlowInInterpolator();
        private HorizontalCenterSnapHelper mSnapHelper;

        SnapScrollingLayoutManager(Context context) {
            // Horizontal, not reversed, so adapter position 0 is at the left.
            super(context, HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            // Ignores positions outside the current data set.
            if (position < 0 || state.getItemCount() <= position) {
                return;
            }

            // Creates custom scroller here from snap helper.
            if (mSnapHelper == null) {
                // Before attachment, or after detachment, the default smooth scroll is used, which
                // does not center the item.
                super.smoothScrollToPosition(recyclerView, state, position);
                return;
            }

            // The snap helper's scroller aims to stop with the target centered rather than at an
            // edge.
            RecyclerView.SmoothScroller scroller = mSnapHelper.createScroller(this);
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, State state) {
            super.onLayoutChildren(recycler, state);
            scrollHorizontallyBy(0, recycler, state);
        }

        void setSnapHelper(HorizontalCenterSnapHelper helper) {
            mSnapHelper = helper;
        }
    }

    private static class HorizontalCenterSnapHelper extends LinearSnapHelper {
        private RecyclerView mRecyclerView;

        @Override
        public void attachToRecyclerView(RecyclerView recyclerView)
                throws IllegalStateException {
            // Stored before super because super's attach immediately snaps the existing view
            // through findSnapView, which reads this field. Passing null clears it.
            mRecyclerView = recyclerView;
            super.attachToRecyclerView(recyclerView);
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            // Ignores the layout manager argument and snaps to the child straddling the center.
            return getHorizontalCenterView(mRecyclerView);
        }

        @Override
        protected RecyclerView.SmoothScroller createScroller(final RecyclerView.LayoutManager layoutManager) {
            return new LinearSmoothScroller(mRecyclerView.getContext()) {
                private static final float MILLISECONDS_PER_INCH = 50f;

                @Override
                protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
                    // 50 ms per inch. For example, at 440 dpi this gives about 0.11 ms per pixel.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }

                @Override
                protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                    // Distance from the target's current position to its snapped position. Returns
                    // early if the helper gives none.
                    final int[] snapDistances =
                            calculateDistanceToFinalSnap(layoutManager, targetView);
                    if (snapDistances == null) {
                        return;
                    }

                    final int dx = snapDistances[0];
                    final int dy = snapDistances[1];
                    // Times the move by the larger axis. A zero time leaves the action unchanged.
                    final int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                    if (time > 0) {
                        action.update(dx, dy, time, mDecelerateInterpolator);
                    }
                }
            };
        }
    }
}
