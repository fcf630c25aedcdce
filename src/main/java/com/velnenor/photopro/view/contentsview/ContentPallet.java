/*
 * Drives one thumbnail view; every display change goes through show, which records the current
 * content, sets the bitmap, shows or hides the play icon and makes the view visible. A tap reaches
 * the listener only while clicks are enabled and a saved content is shown, so empty frames and
 * temporary bitmaps do not respond to taps. clear is the only path that leaves the view invisible.
 */
package com.velnenor.photopro.view.contentsview;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.view.contentsview.contents.Content;

/**
 * The thumbnail view: an empty frame while a capture is saved, a temporary bitmap, then the
 * saved content. A tap on a content goes to the {@link ThumbnailStateListener}.
 */
public class ContentPallet {

    public interface ThumbnailStateListener {
        void onThumbnailClicked(Content content);

        void onThumbnailCreated(Content content);
    }

    private final View mView;
    private final ImageView mThumbnail;
    private final ImageView mPlayIcon;
    private final ThumbnailStateListener mListener;
    private Content mContent;
    private boolean mIsClickEnabled = true;

    ContentPallet(View view, ThumbnailStateListener listener) {
        mView = view;
        mThumbnail = (ImageView) view.findViewById(R.id.content_pallet_thumbnail);
        mPlayIcon = (ImageView) view.findViewById(R.id.content_pallet_play_icon);
        mListener = listener;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsClickEnabled && mContent != null && mListener != null) {
                    mListener.onThumbnailClicked(mContent);
                }
            }
        });
    }

    View getView() {
        return mView;
    }

    void showEmpty() {
        show(null, null);
    }

    void showBitmap(Bitmap bitmap) {
        show(null, bitmap);
    }

    /**
     * The listener hears of the content only after it is drawn; showEmpty and showBitmap never
     * notify it.
     */
    void showContent(Content content) {
        show(content, content.getThumbnail());
        if (mListener != null) {
            mListener.onThumbnailCreated(content);
        }
    }

    void clear() {
        show(null, null);
        // This runs after show has made the view visible, so the view ends up invisible.
        mView.setVisibility(View.INVISIBLE);
    }

    void setClickEnabled(boolean enabled) {
        mIsClickEnabled = enabled;
    }

    private void show(Content content, Bitmap bitmap) {
        mContent = content;
        mThumbnail.setImageBitmap(bitmap);
        // A null content gives -1, and only a positive id shows the icon, so both 0 and -1 hide
        // it.
        int playIconId = content == null ? -1 : content.getPlayIconId();
        if (playIconId > 0) {
            mPlayIcon.setImageResource(playIconId);
            mPlayIcon.setVisibility(View.VISIBLE);
        } else {
            mPlayIcon.setVisibility(View.GONE);
        }
        mView.setVisibility(View.VISIBLE);
    }
}
