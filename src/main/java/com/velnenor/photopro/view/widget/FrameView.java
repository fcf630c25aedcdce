/*
 * Draws a framing guide over a photo preview. The guide is a box of a fixed height-to-width ratio,
 * centered in the view, and is shown either as an outline with a crosshair or as a letterbox that
 * darkens everything outside it. onLayout computes the shared geometry fields: the box, the padded
 * clip rectangle and two circles around the box center. onDraw then passes the canvas to the
 * Painter that setFrameType installed, and that painter reads those fields. Setters that change
 * the geometry request a new layout so the fields are rebuilt before the next draw, while a color
 * change only needs a redraw.
 */
package com.velnenor.photopro.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.photopro.R;

public class FrameView extends View {

    /**
     * Selects the painter; the two letterbox values differ only in the alpha of the black fill,
     * 128 versus 192 out of 255.
     */
    public enum FrameType {
        NONE,
        LINE,
        LETTER_BOX_50,
        LETTER_BOX_75
    }

    private final Paint mPaint = new Paint();
    /**
     * Ratio box, rebuilt on every layout; every painter measures from it.
     */
    private final Rect mFrame = new Rect();
    /**
     * View bounds minus padding; both drawing painters clip to it, so nothing is drawn in the
     * padding.
     */
    private final Rect mClipping = new Rect();
    /**
     * The crosshair is kept outside this circle and inside the outer one, so it shows only in the
     * ring between them.
     */
    private final Path mInnerCircle = new Path();
    private final Path mOuterCircle = new Path();

    private int mStrokeWidth;   // Pixel
    private float mAspectRatio; // height / width
    private int mInnerRadius;   // Pixel
    private int mOuterRadius;   // Pixel

    /**
     * Starts as a no-op so onDraw works before setFrameType has ever been called.
     */
    private Painter mPainter = new NullPainter();

    private interface Painter {
        /**
         * Draw something.
         *
         * @param canvas to draw
         */
        void draw(Canvas canvas);
    }

    public FrameView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Constructor used when inflating a FrameView from XML.
     *
     * @param context the view's context
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Values are read by literal index into the styleable array, so the indices must match the
        // attribute order of that declaration; the defaults are white, 1 pixel, a 4:3 ratio and
        // zero radii.
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.FrameView);
        mPaint.setColor(a.getColor(3, Color.WHITE));
        mStrokeWidth = a.getDimensionPixelSize(4, 1);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mAspectRatio = a.getFloat(0, 4.0F / 3.0F);
        mInnerRadius = a.getDimensionPixelSize(1, 0);
        mOuterRadius = a.getDimensionPixelSize(2, 0);
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mFrame.set(0, 0, right - left, bottom - top);
        // Fits the ratio box inside the view. If the view is relatively wider than the ratio, the
        // box keeps the full height and loses width on both sides; otherwise it keeps the full
        // width and loses height. With 4/3, a 1080x1080 view gives width 810 with 135 cut from
        // each side, and a 1080x1920 view gives height 1440 with 240 cut from top and bottom.
        if (mFrame.height() / (float) mFrame.width() <= mAspectRatio) {
            int resizeWidth = (int) (mFrame.height() / mAspectRatio);
            int space = (mFrame.width() - resizeWidth) / 2;
            mFrame.left += space;
            mFrame.right -= space;
        } else {
            int resizeHeight = (int) (mFrame.width() * mAspectRatio);
            int space = (mFrame.height() - resizeHeight) / 2;
            mFrame.top += space;
            mFrame.bottom -= space;
        }

        // The stroke is centered on the border line,
        // so grow the frame by half the stroke width on each side.
        int low = (int) Math.floor(mStrokeWidth / 2.0f);
        mFrame.left -= low;
        mFrame.top -= low;

        // Using floor on the left and top and ceiling on the right and bottom splits an odd width
        // unevenly: a 3 pixel stroke grows the box by 1 and by 2 pixels.
        int high = (int) Math.ceil(mStrokeWidth / 2.0f);
        mFrame.right += high;
        mFrame.bottom += high;

        // Built from the full view and its padding rather than the ratio box, so the letterbox
        // covers the whole padded area.
        mClipping.set(0, 0, right - left, bottom - top);
        mClipping.left += getPaddingLeft();
        mClipping.top += getPaddingTop();
        mClipping.right -= getPaddingRight();
        mClipping.bottom -= getPaddingBottom();

        // Reset first because addCircle appends; without the reset, each layout would add another
        // circle to the path.
        mInnerCircle.reset();
        mInnerCircle.addCircle(
                mFrame.centerX(),
                mFrame.centerY(),
                mInnerRadius,
                Path.Direction.CW);

        mOuterCircle.reset();
        mOuterCircle.addCircle(
                mFrame.centerX(),
                mFrame.centerY(),
                mOuterRadius,
                Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPainter.draw(canvas);
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Stroke width changes how far the box is grown, so a layout is needed, not just a redraw.
     */
    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
        mPaint.setStrokeWidth(width);
        requestLayout();
    }

    public void setAspectRatio(float ratio) {
        mAspectRatio = ratio;
        requestLayout();
    }

    public void setInnerRadius(int innerRadius) {
        mInnerRadius = innerRadius;
        requestLayout();
    }

    public void setOuterRadius(int outerRadius) {
        mOuterRadius = outerRadius;
        requestLayout();
    }

    /**
     * Each call creates a fresh painter; NONE and any unlisted value draw nothing.
     */
    public void setFrameType(FrameType type) {
        switch (type) {
            case LINE:
                mPainter = new LinePainter();
                break;
            case LETTER_BOX_50:
                mPainter = new LetterBoxPainter(Color.argb(128, 0, 0, 0));
                break;
            case LETTER_BOX_75:
                mPainter = new LetterBoxPainter(Color.argb(192, 0, 0, 0));
                break;
            case NONE:
            default:
                mPainter = new NullPainter();
                break;
        }
        requestLayout();
    }

    private class NullPainter implements Painter {
        @Override
        public void draw(Canvas canvas) {
            // Do nothing.
        }
    }

    private class LinePainter implements Painter {
        @Override
        public void draw(Canvas canvas) {
            // The outline is clipped only to the padded area, so any part of the grown box that
            // reaches into the padding is cut off.
            canvas.save();
            canvas.clipRect(mClipping);
            canvas.drawRect(mFrame, mPaint);
            canvas.restore();

            // The lines span the whole box, but these clips leave only the ring between the
            // circles; with an outer radius of 0, no line shows.
            canvas.save();
            canvas.clipOutPath(mInnerCircle);
            canvas.clipPath(mOuterCircle);
            canvas.drawLine(mFrame.left, mFrame.centerY(),
                    mFrame.right, mFrame.centerY(), mPaint);
            canvas.drawLine(mFrame.centerX(), mFrame.top,
                    mFrame.centerX(), mFrame.bottom, mPaint);
            canvas.restore();
        }
    }

    private class LetterBoxPainter implements Painter {

        private Paint mFramePaint = new Paint();

        private LetterBoxPainter(int color) {
            mFramePaint.setStyle(Paint.Style.FILL);
            mFramePaint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.clipRect(mClipping);
            // The outer rectangle runs clockwise and the box counter-clockwise, so they cancel
            // under the path's default winding fill. Only the band between the padded area and the
            // box is filled, and the box stays clear.
            Path path = new Path();
            path.addRect(new RectF(mClipping), Path.Direction.CW);
            path.addRect(new RectF(mFrame), Path.Direction.CCW);
            canvas.drawPath(path, mFramePaint);
            canvas.restore();
        }
    }
}
