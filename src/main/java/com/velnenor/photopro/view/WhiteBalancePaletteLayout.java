/*
 * Hosts a two-axis white-balance palette: a background view, a movable thumb and four grid views
 * that each step the position by one. init, called from onFinishInflate, sizes both axes from the
 * platform's AWB colour-compensation ranges for the current camera and fetches the views that
 * every later method uses. Touches on the background are turned into step coordinates by
 * translate, while clicks on the grid views change the stored position directly. Both paths, and
 * onLayout, end in updateThumbByPosition, which moves the thumb by translation, stores the
 * position and notifies the listener.
 */
package com.velnenor.photopro.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.util.capability.PlatformCapability;

public class WhiteBalancePaletteLayout extends ConstraintLayout {
    /**
     * Step counts are static, so they are shared by every instance, and the most recent init
     * overwrites them; they stay 0 until init runs.
     */
    private static int X_STEP_NUM = 0;
    private static int Y_STEP_NUM = 0;

    /**
     * Current position in steps, centred on 0; clicks and translate keep it within plus or minus
     * half the step count, but updateThumbByPosition applies no clamp.
     */
    private int mPosX;
    private int mPosY;
    private View mThumb;
    private View mBg;
    /**
     * Scratch objects reused on each touch event so that no allocation happens per move.
     */
    private final Rect mRect = new Rect();
    private final Point mPoint = new Point();
    private OnPositionChangedListener mOnPositionChangedListener;

    public interface OnPositionChangedListener {

        /**
         * The callback called when thumb position is changed.
         *
         * @param posX the x-position of thumb.
         * @param posY the y-position of thumb.
         */
        void onPositionChanged(int posX, int posY);
    }

    public WhiteBalancePaletteLayout(Context context) {
        super(context);
    }

    public WhiteBalancePaletteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WhiteBalancePaletteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Thumb translation depends on the background's size, so the stored position is reapplied
        // whenever layout changes it; this also fires the listener.
        if (changed) {
            updateThumbByPosition(mPosX, mPosY);
        }
    }

    /**
     * Init palette view.
     *
     */
    public void init() {
        CameraSettingsHolder settingsHolder =
                CameraProSetting.getInstance().createCameraSettingsHolder();
        // Example: if the AB range is -10 to 10, X_STEP_NUM is 20 and the horizontal position runs
        // from -10 to 10.
        X_STEP_NUM = PlatformCapability.getMaxAwbColorCompensationAb(settingsHolder.getCameraId())
                - PlatformCapability.getMinAwbColorCompensationAb(settingsHolder.getCameraId());
        Y_STEP_NUM = PlatformCapability.getMaxAwbColorCompensationGm(settingsHolder.getCameraId())
                - PlatformCapability.getMinAwbColorCompensationGm(settingsHolder.getCameraId());
        mThumb = findViewById(R.id.wb_palette_thumb);
        mBg = findViewById(R.id.wb_palette_background);

        mBg.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mThumb.setPressed(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        // contains checks raw screen coordinates against this layout's global
                        // rect, while updateThumb gets coordinates local to the background view.
                        if (contains(event)) {
                            mThumb.setPressed(true);
                            updateThumb(event.getX(), event.getY());
                        }
                        break;
                    default:
                        // no op
                        break;
                }
                // Returning true keeps the rest of the gesture coming, so UP or CANCEL always
                // clears the pressed state, even after moves outside the rect.
                return true;
            }
        });

        final View gridA = findViewById(R.id.wb_grid_g);
        gridA.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raising posY moves the thumb up, because updateThumbByPosition negates Y; with
                // an odd count such as 21, the limit is 21/2 = 10.
                if (mPosY >= Y_STEP_NUM / 2) {
                    return;
                }
                mPosY++;
                updateThumbByPosition(mPosX, mPosY);
            }
        });

        final View gridB = findViewById(R.id.wb_grid_b);
        gridB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosX <= -X_STEP_NUM / 2) {
                    return;
                }
                mPosX--;
                updateThumbByPosition(mPosX, mPosY);
            }
        });

        final View gridC = findViewById(R.id.wb_grid_m);
        gridC.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosY <= -Y_STEP_NUM / 2) {
                    return;
                }
                mPosY--;
                updateThumbByPosition(mPosX, mPosY);
            }
        });

        final View gridD = findViewById(R.id.wb_grid_a);
        gridD.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosX >= X_STEP_NUM / 2) {
                    return;
                }
                mPosX++;
                updateThumbByPosition(mPosX, mPosY);
            }
        });

    }

    /**
     *  Translate position relative to background view to steps
     *
     */
    private void translate(float x, float y, Point out) {
        final int internalWidth =
                mBg.getWidth() - mBg.getPaddingStart() - mBg.getPaddingEnd();
        final int internalHeight =
                mBg.getHeight() - mBg.getPaddingTop() - mBg.getPaddingBottom();

        int pointX;
        if (x < mBg.getPaddingStart()) {
            // A touch in the left padding snaps to the minimum step rather than being scaled.
            pointX = - (X_STEP_NUM / 2);
        } else if (x > (mBg.getWidth() - mBg.getPaddingEnd())) {
            pointX = X_STEP_NUM / 2;
        } else {
            pointX = (int) (x - (mBg.getWidth() / 2));

            // Offset from the centre is divided by the integer pixels per step, truncating toward
            // zero. Example: width 440, padding 20 on each side, X_STEP_NUM 20 gives 20 px per
            // step; x = 335 gives 115 / 20 = 5.
            pointX = pointX / (internalWidth / X_STEP_NUM);
            pointX = Math.min(pointX, X_STEP_NUM / 2);
            pointX = Math.max(pointX, -(X_STEP_NUM / 2));
        }

        int pointY;
        if (y < mBg.getPaddingTop()) {
            // The vertical axis is inverted, so the top padding maps to the largest posY.
            pointY = Y_STEP_NUM / 2;
        } else if (y > (mBg.getHeight() - mBg.getPaddingBottom())) {
            pointY = -(Y_STEP_NUM / 2);
        } else {
            pointY = (int) (y - (mBg.getHeight() / 2));
            // Negated so that positions above the centre are positive. Example: height 440,
            // padding 20, Y_STEP_NUM 20 gives 20 px per step; y = 100 gives -(-120) / 20 = 6.
            pointY = -pointY / (internalHeight / Y_STEP_NUM);
            pointY = Math.min(pointY, Y_STEP_NUM / 2);
            pointY = Math.max(pointY, -(Y_STEP_NUM / 2));
        }

        out.set(pointX, pointY);
    }

    private boolean contains(MotionEvent ev) {
        // getGlobalVisibleRect returns false when the view is not visible at all, so touches are
        // then ignored.
        return getGlobalVisibleRect(mRect) && mRect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    /**
     *  Update thumb view relative to clicked position.
     *
     */
    private void updateThumb(float x, float y) {
        translate(x, y, mPoint);
        updateThumbByPosition(mPoint.x, mPoint.y);
    }

    /**
     * Update thumb view relative to position.
     */
    public void updateThumbByPosition(int posX, int posY) {
        int internalWidth = mBg.getWidth() - mBg.getPaddingStart() - mBg.getPaddingEnd();
        int internalHeight = mBg.getHeight() - mBg.getPaddingTop() - mBg.getPaddingBottom();
        mThumb.setVisibility(VISIBLE);
        // Float division keeps fractional pixels per step; for example, 400 px over 20 steps at
        // posX 5 gives 100 px.
        mThumb.setTranslationX(posX * (internalWidth / (float)X_STEP_NUM));
        mThumb.setTranslationY(-posY * (internalHeight / (float)Y_STEP_NUM));
        mPosX = posX;
        mPosY = posY;
        // Every update notifies the listener, including re-placement during layout.
        if (mOnPositionChangedListener != null) {
            mOnPositionChangedListener.onPositionChanged(mPosX, mPosY);
        }
    }

    /**
     * Set {@link OnPositionChangedListener} instance
     */
    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        mOnPositionChangedListener = listener;
    }
}
