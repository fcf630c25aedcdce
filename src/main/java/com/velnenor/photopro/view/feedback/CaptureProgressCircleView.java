/*
 * Draws a countdown ring that grows clockwise from the top while a ValueAnimator runs, and reports
 * each newly elapsed whole second to an optional listener. setDuration must come before
 * startAnimation, because it builds the animator and startAnimation does nothing without one. On
 * each frame the view is invalidated, and onDraw uses the animator's current value as the arc's
 * sweep angle; mIsCanceled decides whether a stopped animator leaves a full ring or nothing.
 */
package com.velnenor.photopro.view.feedback;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velnenor.photopro.R;

public class CaptureProgressCircleView extends View implements CaptureProgressView {
    public static final String TAG = "SelfTimerCountDownCircleView";
    /**
     * Minus ninety degrees puts the arc's start at twelve o'clock, since Canvas angles run
     * clockwise from three o'clock.
     */
    private static final float ARC_START_ANGLE = -90.f;
    private static final float ARC_SWEEP_ANGLE_FULL = 360.f;
    private static final float ANIMATION_VALUE_START = 0.f;
    private static final float ANIMATION_VALUE_END = ARC_SWEEP_ANGLE_FULL;

    private final int COUNTDOWN_CIRCLE_RADIUS =
            getResources().getDimensionPixelSize(
                    R.dimen.viewfinder_countdown_outside_diameter) / 2;
    /**
     * Half the gap between the two diameters, so the stroke fills the ring between them; diameters
     * 100 and 90 give 5.
     */
    private final int COUNTDOWN_CIRCLE_STROKE_WIDTH =
            (getResources().getDimensionPixelSize(R.dimen.viewfinder_countdown_outside_diameter)
             - getResources().getDimensionPixelSize(R.dimen.viewfinder_countdown_inside_diameter))
            / 2;

    private Paint mPaint;
    private ValueAnimator mValueAnimator = null;
    private AnimationProgressListener mAnimationProgressListener;
    // it is a flag whether a progress of countdown is cancelled
    private boolean mIsCanceled;

    public CaptureProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(COUNTDOWN_CIRCLE_STROKE_WIDTH);
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.viewfinder_countdown_circle_color, null));
    }

    /**
     * Each call replaces the animator and its updater, so the seconds counter starts again from
     * zero.
     */
    private void setAnimator(int animatorTime) {
        mValueAnimator = ValueAnimator.ofFloat(ANIMATION_VALUE_START, ANIMATION_VALUE_END);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
        mValueAnimator.setDuration(animatorTime);
        mValueAnimator.addUpdateListener(new ValueAnimationUpdater());
    }

    private class ValueAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {

        private long mLastUpdateTimeInSeconds = 0;

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidate();
            if (mAnimationProgressListener != null && (animation != null)) {
                // Elapsed play time is truncated to whole seconds, and the counter resets when the
                // time goes backwards, as on a restart. Each second is reported once from 1
                // upward: a 2500 ms run reports 1 at 1000 ms and 2 at 2000 ms, and second 0 is
                // never reported.
                long updateTimeInSeconds = animation.getCurrentPlayTime() / 1000;
                if (updateTimeInSeconds < mLastUpdateTimeInSeconds) {
                    mLastUpdateTimeInSeconds = 0;
                }
                if (updateTimeInSeconds > mLastUpdateTimeInSeconds) {
                    mLastUpdateTimeInSeconds = updateTimeInSeconds;
                    mAnimationProgressListener.onProgressUpdate(updateTimeInSeconds);
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawArc(canvas);
    }

    private void drawArc(Canvas canvas) {
        // Nothing is drawn until setDuration has made an animator; while idle, before the first
        // start or after it finishes, a full ring shows unless cancelAnimation has run.
        if (mValueAnimator != null) {
            if (mValueAnimator.getAnimatedValue() != null && mValueAnimator.isRunning()) {
                float angle = (Float) mValueAnimator.getAnimatedValue();
                canvas.drawArc(calculateArcOvalRect(canvas), ARC_START_ANGLE,
                        angle, false, mPaint);
            } else if (!mIsCanceled) {
                canvas.drawArc(calculateArcOvalRect(canvas), ARC_START_ANGLE,
                        ARC_SWEEP_ANGLE_FULL, false, mPaint);
            }
        }
    }

    private RectF calculateArcOvalRect(Canvas canvas) {
        // The radius is pulled in by half the stroke so the stroke's outer edge lies on the
        // outside diameter; radius 50 and stroke 5 give 48, since the halving is integer division.
        float r = COUNTDOWN_CIRCLE_RADIUS - COUNTDOWN_CIRCLE_STROKE_WIDTH / 2;
        float x = canvas.getWidth() / 2.0f;
        float y = canvas.getHeight() / 2.0f;
        return new RectF(x - r, y - r, x + r, y + r);
    }

    /**
     * Set the duration of the animation for self-timer.
     *
     * @param milliSecond duration of animation
     */
    public void setDuration(int milliSecond) {
        setAnimator(milliSecond);
    }

    /**
     * Cancel the animation and fill self-timer circle transparently.
     */
    public void cancelAnimation() {
        if (mValueAnimator != null) {
            // end() jumps to the final value, and the flag keeps drawArc from showing the full
            // ring an ended animator would leave.
            mValueAnimator.end();
            mIsCanceled = true;
        }
    }

    /**
     * Start the animation for self-timer.
     */
    public void startAnimation() {
        // A running animator is not restarted; clearing the flag lets the full ring show again
        // when this run ends.
        if (mValueAnimator != null && !mValueAnimator.isRunning()) {
            mValueAnimator.start();
            mIsCanceled = false;
        }
    }

    public interface AnimationProgressListener {
        void onProgressUpdate(long secondsMillis);
    }

    public void setAnimationProgressListener(AnimationProgressListener lister) {
        mAnimationProgressListener = lister;
    }
}
