/*
 * Carries the data and callbacks for one auto-review item (a photo or a video) and passes it to a
 * ContentReceiver.
 */
package com.velnenor.photopro.view;

import android.net.Uri;
import android.view.View;

public class AutoReviewContent {
    public View.OnClickListener mClickListener = null;
    public Uri mUri;
    public byte[] mData;
    public AutoReviewController.OnAutoReviewEventListener mEventListener;
    public boolean mIsReverse;
    public boolean mIsPhoto;
    public long mDuration;

    public interface ContentReceiver {
        public void onReceive(AutoReviewContent content);
    }
}
