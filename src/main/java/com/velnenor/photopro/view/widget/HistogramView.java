/*
 * Draws a bar histogram from an int array that holds either one gray channel or interleaved RGBA
 * counts. setHistogram may run off the UI thread and copies the data under the view's lock. onDraw
 * holds the same lock and turns each entry into a vertical line one bin wide, whose height is the
 * count scaled against a limit derived from the preview size. Bars have a usable scale only after
 * setPreviewSize has set that limit and onSizeChanged has stored the view size.
 */
package com.velnenor.photopro.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velnenor.photopro.R;
import com.velnenor.photopro.util.CamLog;

public class HistogramView extends View {

    /**
     * Fraction of the preview's pixel count that a bin must reach to fill the full view height.
     */
    private static final float VERTICAL_LIMIT_RATIO = 0.0417f;

    private final Paint mPaint = new Paint();

    private int[] mHistogram;
    private float mWidth;
    private float mHeight;
    private HistogramType mHistogramType = HistogramType.WHITE;
    private int mBackgroundColor;
    //The value which is to limit the number of vertical values in a contour of a histogram.
    private float mWeight;

    /**
     * The channel count is how many array entries make up one bin.
     */
    public enum HistogramType {
        WHITE(1),
        RGBA(4);

        private final int mChannel;

        HistogramType(int channel) {
            mChannel = channel;
        }

        public int getChannel() {
            return mChannel;
        }
    }

    public HistogramView(Context context) {
        super(context);
        init(context, null);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // SCREEN blending lets the red, green and blue bars of one bin lighten each other, instead
        // of the last one covering the others.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Histogram);
        mBackgroundColor = a.getColor(0, Color.BLACK);
        a.recycle();
    }

    public void setHistogramType(HistogramType histogramType) {
        mHistogramType = histogramType;
    }

    public HistogramType getHistogramType() {
        return mHistogramType;
    }

    /**
     * Set raw array for a histogram.
     */
    public synchronized void setHistogram(int[] histogram) {
        // Reuses the stored array when the length matches; copying keeps the caller's later writes
        // out of the data being drawn.
        if (mHistogram == null || mHistogram.length != histogram.length) {
            mHistogram = histogram.clone();
        } else {
            System.arraycopy(histogram, 0, mHistogram, 0, histogram.length);
        }
        // postInvalidate rather than invalidate, because this may be called off the UI thread.
        postInvalidate();
    }

    /**
     * Set preview size to detect a value which is to limit vertical value of histogram.
     */
    public void setPreviewSize(int width, int height) {
        CamLog.d("HistogramTest: width = " + width + ", height = " + height);
        // Example: a 1920x1080 preview gives 2,073,600 times 0.0417, about 86,469, which is the
        // count that fills the height. Until this is called the limit is 0 and the scale in onDraw
        // becomes infinite.
        mWeight = width * height * VERTICAL_LIMIT_RATIO;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(mBackgroundColor);
        if (mHistogram == null) {
            return;
        }

        // Example: 1024 RGBA entries give 256 bins. On a 512 pixel wide view each bin is 2 pixels
        // wide, and entry 42 belongs to bin 10, channel 2 (blue), drawn at x 21.
        int length = mHistogram.length / mHistogramType.getChannel();
        float horizontalWidth = mWidth / length;
        float verticalAspect = mHeight / mWeight;
        mPaint.setStrokeWidth(horizontalWidth);

        for (int i = 0; i < mHistogram.length; i++) {
            int pos = i / mHistogramType.getChannel();
            float x = (pos + 0.5F) * horizontalWidth;
            switch (mHistogramType) {
                case WHITE:
                    mPaint.setColor(
                            ContextCompat.getColor(getContext(), R.color.photopro_histogram_bar));
                    break;
                case RGBA:
                    int type = i % mHistogramType.getChannel();
                    switch (type) {
                        case 0:
                            mPaint.setColor(Color.RED);
                            break;
                        case 1:
                            mPaint.setColor(Color.GREEN);
                            break;
                        case 2:
                            mPaint.setColor(Color.BLUE);
                            break;
                        case 3:
                            // This continue applies to the for loop, so the alpha entry is skipped
                            // and no line is drawn for it.
                            continue;
                    }
                    break;
            }
            // Each line starts at the bottom edge and rises by the scaled count; counts above the
            // limit run past the top.
            canvas.drawLine(x, mHeight, x, mHeight - mHistogram[i] * verticalAspect, mPaint);
        }
    }
}
