/*
 * Shows a spirit-level overlay. It has a frame and a base line turned to match the device
 * orientation, an adjusting line turned against the measured roll, and a horizontal line shown in
 * their place when the device is within one degree of level. Sensor readings arrive in
 * onSpiritLevelChanged, which subtracts a calibration offset, clamps the roll, shifts it by ±90
 * degrees for orientations 2 and 4 and posts the result to the UI thread. There,
 * setOrientationDegree re-animates the frame and base line only when the orientation changes, and
 * throttles readings that are not level.
 */
package com.velnenor.photopro.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.util.LayoutOrientationResolver;
import com.velnenor.photopro.util.SpiritLevelMonitor;

/**
 * View for horizontal level meter feature.
 */
public class HorizontalLevelMeterView extends FrameLayout
        implements SpiritLevelMonitor.SpiritLevelListener {
    private enum LayoutOrientation {
        Unknown, Portrait, Landscape, ReversePortrait, ReverseLandscape
    }

    /**
     * Clamp bounds for the calibrated roll, applied before the orientation shift, so in
     * orientation 4 the final roll lies between 70 and 110.
     */
    private static final float MAX_ANGLE_RANGE = 20f;
    private static final float MIN_ANGLE_RANGE = -20f;
    /**
     * Half-width of the level band: a roll within the target ±1 degree counts as level.
     */
    private static final float PREVENT_JITTER_VALUE = 1f;
    private static final long BASE_LINE_ANIMATION_DURATION_TIMER_MILLIS = 40;
    /**
     * Minimum gap between accepted readings that are not level; level readings skip this check.
     */
    private static final long UPDATE_INTERVAL_TIMER_MILLIS = 40;
    private PhotoProActivity mActivity;
    private ImageView mAdjustingLine;
    private ImageView mBaseLine;
    private ImageView mHorizontalLine;
    private ImageView mFrame;
    // Orientation as reported by the spirit level monitor (1 to 4).
    private volatile int mOrientation;
    /**
     * Written in onVisibilityAggregated and read by onSpiritLevelChanged before it posts to the UI
     * thread, hence volatile.
     */
    private volatile float mRollOffset = 0f;

    /**
     * Orientation last applied by updateUiOrientation; compared with mOrientation so the frame is
     * animated only on a change.
     */
    private int mLastLayoutOrientation;
    /**
     * Wall-clock time of the last accepted reading, used for the 40 ms throttle.
     */
    private long mLastUpdateTime = 0;
    private float mLastAngle = 0;

    /**
     * The constructor.
     * @param context The context.
     * @param attrs The attribute set.
     */
    public HorizontalLevelMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires a PhotoProActivity context; any other context throws
        // ClassCastException.
        mActivity = (PhotoProActivity) context;
        // Both fields start equal, so the first reading triggers a layout rotation only if its
        // orientation differs from this initial guess.
        if (LayoutOrientationResolver.getInstance().getOrientation()
                == LayoutOrientationResolver.LayoutOrientationType.PORTRAIT) {
            mOrientation = 4;
            mLastLayoutOrientation = 4;
        } else {
            mOrientation = 1;
            mLastLayoutOrientation = 1;
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mBaseLine = (ImageView) findViewById(R.id.base_line);
        mAdjustingLine = (ImageView) findViewById(R.id.adjusting_line);
        mHorizontalLine = (ImageView) findViewById(R.id.horizontal_line);
        mFrame = (ImageView) findViewById(R.id.frame);
        // Must run after the findViewById calls, because updateUiOrientation rotates the views
        // found there.
        updateUiOrientation(mOrientation);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // The offset is reloaded each time the view becomes visible, so a changed calibration
        // takes effect the next time it is shown.
        if (isVisible) {
            mRollOffset = CameraProSetting.getInstance()
                    .get(CommonSettings.LEVEL_CALIBRATION_OFFSET).floatValue();
        }
    }

    @Override
    public void onSpiritLevelChanged(int orientation, float pitch, float roll) {
        float adjustedRoll = roll;
        adjustedRoll -= mRollOffset;
        // Example: roll 25 with offset 2 gives 23, which is clamped to 20, then becomes 110 in
        // orientation 4.
        if (adjustedRoll >= MAX_ANGLE_RANGE) {
            adjustedRoll = MAX_ANGLE_RANGE;
        } else if (adjustedRoll <= MIN_ANGLE_RANGE) {
            adjustedRoll = MIN_ANGLE_RANGE;
        }
        // The shift places the roll in the same frame as the targets in isMatchEarthLevel, where
        // level is 90 for orientation 4 and -90 for orientation 2.
        if (orientation == 2) {
            adjustedRoll += -90;
        } else if (orientation == 4) {
            adjustedRoll += 90;
        }
        final float newRoll = adjustedRoll;
        // The runnable applies the orientation and roll computed together for this event.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mOrientation is set on the UI thread just before setOrientationDegree reads it
                // for both the layout check and the level target.
                mOrientation = orientation;
                setOrientationDegree(newRoll);
            }
        });
    }

    /**
     * Enables the horizontal feature.
     */
    public void enable() {
        setVisibility(VISIBLE);
    }

    /**
     * Disables the horizontal feature.
     */
    public void disable() {
        setVisibility(GONE);
    }

    /**
     * Send the roll value to animate the angle horizontal level.
     * @param roll Roll value from the sensor.
     */
    public void setOrientationDegree(float roll) {
        float degree = roll;

        if (mOrientation != mLastLayoutOrientation) {
            mLastLayoutOrientation = mOrientation;
            updateUiOrientation(mOrientation);
        }

        // A level reading is applied at once; a non-level reading arriving, say, 30 ms after the
        // last accepted one returns early, leaving visibility and rotation unchanged.
        if (isMatchEarthLevel(roll)) {
            mBaseLine.setVisibility(View.GONE);
            mAdjustingLine.setVisibility(View.GONE);
            mHorizontalLine.setVisibility(View.VISIBLE);
        } else {
            if (System.currentTimeMillis() - mLastUpdateTime < UPDATE_INTERVAL_TIMER_MILLIS) {
                return;
            }
            mBaseLine.setVisibility(View.VISIBLE);
            mAdjustingLine.setVisibility(View.VISIBLE);
            mHorizontalLine.setVisibility(View.GONE);
        }
        mLastUpdateTime = System.currentTimeMillis();
        // Negated so the adjusting line counter-rotates against the tilt.
        mAdjustingLine.setRotation(-degree);
        mLastAngle = degree;
    }

    private void updateUiOrientation(int orientation) {
        int otherDegree;

        // The horizontal line is set directly, without animation: 90 for orientations 2 and 4, 0
        // otherwise.
        if (orientation == 2 || orientation == 4) {
            otherDegree = 90;
        } else {
            otherDegree = 0;
        }
        mHorizontalLine.setRotation(otherDegree);
        int toDegree = otherDegree;

        // update guide line degree
        switch (orientation) {
            case 1:
                if (mFrame.getRotation() == 90 || mFrame.getRotation() == -90) {
                    toDegree = 0;
                } else if (mFrame.getRotation() == 270) {
                    toDegree = 360;
                } else if (mFrame.getRotation() == -270) {
                    toDegree = -360;
                }
                break;
            case 4:
                if (mFrame.getRotation() == -180) {
                    toDegree = -270;
                }
                break;
            case 3:
                if (mFrame.getRotation() == -90 || mFrame.getRotation() == -270) {
                    toDegree = -180;
                } else if (mFrame.getRotation() == 90
                        || mFrame.getRotation() == 270) {
                    toDegree = 180;
                }
                break;
            case 2:
                if (mFrame.getRotation() == 0
                        || mFrame.getRotation() == 90
                        || mFrame.getRotation() == -180) {
                    toDegree = -90;
                } else if (mFrame.getRotation() == 180) {
                    toDegree = 270;
                }
                break;
            default:
        }

        // The frame and base line animate to the same target, which is chosen from the frame's
        // rotation only, so the base line is assumed to be at the same angle.
        ObjectAnimator animation =
                ObjectAnimator.ofFloat(mFrame, "rotation", toDegree)
                        .setDuration(BASE_LINE_ANIMATION_DURATION_TIMER_MILLIS);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Brings a full turn back to 0 so the next updateUiOrientation sees one of the
                // angles its switch tests.
                if (mFrame.getRotation() == 360 || mFrame.getRotation() == -360) {
                    mFrame.setRotation(0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        animation = ObjectAnimator.ofFloat(mBaseLine, "rotation", toDegree)
                .setDuration(BASE_LINE_ANIMATION_DURATION_TIMER_MILLIS);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Same normalization for the base line, keeping it in step with the frame.
                if (mBaseLine.getRotation() == 360 || mBaseLine.getRotation() == -360) {
                    mBaseLine.setRotation(0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Level targets are 0 for orientations 1 and 3, 90 for 4 and -90 for 2, matching the shifts
     * applied in onSpiritLevelChanged; any other orientation is never level.
     */
    private boolean isMatchEarthLevel(float degree) {
        boolean isMatched = false;
        switch (mOrientation) {
            case 1:
                isMatched =  isWithinTolerance(degree,0f);
                break;
            case 4:
                isMatched =  isWithinTolerance(degree,90f);
                break;
            case 3:
                isMatched =  isWithinTolerance(degree,0f);
                break;
            case 2:
                isMatched =  isWithinTolerance(degree,-90f);
                break;
            default:
                break;
        }
        return isMatched;
    }

    private boolean isWithinTolerance(float degree, float target) {
        // Both bounds are inclusive: with target 90, rolls of 89 and 91 count as level, but 91.5
        // does not.
        return degree >= target - PREVENT_JITTER_VALUE
                && degree <= target + PREVENT_JITTER_VALUE;
    }
}
