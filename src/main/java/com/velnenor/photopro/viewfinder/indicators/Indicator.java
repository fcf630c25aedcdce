package com.velnenor.photopro.viewfinder.indicators;

import android.view.View;
import android.widget.ImageView;

/**
 * A status icon that is on or off. It shows only while it is on; turning it off hides it.
 */
public class Indicator {
    protected ImageView mView;
    private boolean mIsOn;

    public Indicator(ImageView view) {
        mView = view;
    }

    public void set(boolean isOn) {
        mIsOn = isOn;
        if (!isOn) {
            hide();
        }
    }

    public void show() {
        if (mIsOn) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        mView.setVisibility(View.GONE);
    }
}
