package com.velnenor.photopro.view.focus;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A frame drawn around one thing in the preview (a face or a tracked object), placed by its rect
 * in a RelativeLayout.
 */
public class TaggedRectangle extends View {
    private int mFrameResId;

    public TaggedRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places and shows the frame; the rect is in the coordinates of the parent.
     */
    public void setRect(Rect rect) {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(rect.width(), rect.height());
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        setLayoutParams(params);
        setVisibility(View.VISIBLE);
    }

    public void setFrame(int resId) {
        if (mFrameResId != resId) {
            mFrameResId = resId;
            setBackgroundResource(resId);
        }
    }

    public void clear() {
        setVisibility(View.INVISIBLE);
    }
}
