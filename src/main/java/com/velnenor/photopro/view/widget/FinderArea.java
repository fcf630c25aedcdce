/*
 * Turns raw touch events on the preview overlay into calls on one listener. onTouchEvent sets
 * mIsTouched on each down, passes every event to the scale detector and then the gesture detector,
 * and finally reports move, release or cancel itself. The detector callbacks also check
 * mIsTouched, so once a release, cancel or clearTouched() drops the flag, nothing more is reported
 * until the next down.
 */
package com.velnenor.photopro.view.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The touch area over the preview. It turns touches into taps, long presses, moves, releases and
 * pinches for its listener. Points are in screen coordinates; a pinch reports the change of the
 * finger span in pixels since the last report (negative when pinching in).
 */
public class FinderArea extends View {

    public interface OnFinderAreaTouchListener {
        void onCaptureAreaTouched();

        void onCaptureAreaSingleTapUp(Point point);

        void onCaptureAreaLongPressed(Point point);

        void onCaptureAreaMoved();

        void onCaptureAreaReleased(Point point);

        void onCaptureAreaCanceled();

        void onCaptureAreaStopped();

        void onCaptureAreaIsReadyToScale();

        void onCaptureAreaScaled(float factor);
    }

    private OnFinderAreaTouchListener mListener;
    /**
     * True from a touch down until its release, cancel or clearTouched().
     */
    private boolean mIsTouched;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;

    public FinderArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mIsTouched && mListener != null) {
                    mListener.onCaptureAreaSingleTapUp(toPoint(e));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mIsTouched && mListener != null) {
                    mListener.onCaptureAreaLongPressed(toPoint(e));
                }
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (mIsTouched && mListener != null) {
                    mListener.onCaptureAreaIsReadyToScale();
                }
                // Returning true lets the detector go on sending onScale calls for this pinch;
                // returning false would make it drop the gesture.
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mIsTouched && mListener != null) {
                    // The span difference is in pixels: fingers going from 300 to 320 apart give
                    // 20.0, and from 320 to 290 give -30.0.
                    mListener.onCaptureAreaScaled(
                            detector.getCurrentSpan() - detector.getPreviousSpan());
                }
                // Returning true makes the detector take the current span as the next previous
                // span, so each report is the change since the last one.
                return true;
            }
        });
    }

    public void setOnFinderAreaTouchListener(OnFinderAreaTouchListener listener) {
        mListener = listener;
    }

    /**
     * Ends the current touch: the listener hears onCaptureAreaStopped and nothing more of it.
     */
    public void clearTouched() {
        if (mIsTouched) {
            mIsTouched = false;
            if (mListener != null) {
                mListener.onCaptureAreaStopped();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on a down means the rest of that gesture is not delivered to this view,
        // and no listener call is made.
        if (!isEnabled()) {
            return false;
        }
        // The flag is set before the detectors run, so their callbacks for this same event already
        // see a live touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mIsTouched = true;
            if (mListener != null) {
                mListener.onCaptureAreaTouched();
            }
        }
        // Both detectors see every event, including those after the touch has ended, and their
        // callbacks check mIsTouched themselves.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // After clearTouched(), the remaining moves and the final up or cancel are consumed but
        // not reported.
        if (!mIsTouched || mListener == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mListener.onCaptureAreaMoved();
                break;
            // The gesture detector has already run for this up, so on a quick tap the listener
            // hears onCaptureAreaSingleTapUp before onCaptureAreaReleased.
            case MotionEvent.ACTION_UP:
                mIsTouched = false;
                mListener.onCaptureAreaReleased(toPoint(event));
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
                mListener.onCaptureAreaCanceled();
                break;
            default:
                break;
        }
        return true;
    }

    private static Point toPoint(MotionEvent event) {
        // The casts drop the fraction, so a raw x of 120.8 becomes 120.
        return new Point((int) event.getRawX(), (int) event.getRawY());
    }
}
