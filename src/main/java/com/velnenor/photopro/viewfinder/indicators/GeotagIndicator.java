package com.velnenor.photopro.viewfinder.indicators;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.velnenor.photopro.R;

/**
 * This is GPS indicator. There are only two icons to use. One of two icons turn on according to a
 * geographic acquisition condition.
 */
public class GeotagIndicator extends Indicator {

    /**
     * Constructor
     * @param view The view of indicator
     */
    public GeotagIndicator(ImageView view) {
        super(view);
    }

    public void isAcquired(boolean isAcquired) {
        if (isAcquired) {
            mView.setImageResource(R.drawable.photopro_header_gps_acquired_icn);
        } else {
            // Throws ClassCastException if the acquiring resource is not an animation, because
            // this cast is unchecked.
            mView.setImageResource(R.drawable.photopro_header_gps_acquiring);
            ((AnimationDrawable)mView.getDrawable()).start();
        }
    }

    public void release() {
        // The acquired icon is never started as an animation, so only an AnimationDrawable is
        // stopped.
        if (mView.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable)mView.getDrawable()).stop();
        }
    }
}
