package com.velnenor.photopro.view.contentsview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.photopro.R;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.view.contentsview.contents.Content;

import java.util.LinkedList;
import java.util.List;

/**
 * The thumbnail of the operation screen. Each capture gets a request id and an empty frame, then
 * a temporary bitmap, then the saved content; only the latest request is drawn. Contents saved in
 * this session are kept, newest first, as the local contents. With NEWLY_ADDED_CONTENT_ONLY, or
 * when this is not the core camera application, only local contents are shown; otherwise the
 * newest content of the storage.
 */
public class ContentsViewController {
    private final ContentLoader mContentLoader;
    private final boolean mIsLocalOnly;
    private final ContentPallet.ThumbnailStateListener mThumbnailStateListener;
    private final List<Content.ContentInfo> mLocalContentInfo = new LinkedList<>();
    private ContentPallet mContentPallet;
    private int mRequestId;
    private boolean mIsClickEnabled = true;
    private boolean mIsReleased;

    public ContentsViewController(View root, LayoutInflater inflater, Storage storage,
            ContentLoader.SecurityLevel securityLevel, boolean isCoreCameraApp,
            ContentPallet.ThumbnailStateListener listener, Context context) {
        mContentLoader = new ContentLoader(context, storage,
                context.getResources().getDimensionPixelSize(R.dimen.photopro_thumbnail_size));
        mIsLocalOnly = securityLevel == ContentLoader.SecurityLevel.NEWLY_ADDED_CONTENT_ONLY
                || !isCoreCameraApp;
        mThumbnailStateListener = listener;
        setup(root, inflater);
    }

    /**
     * Puts the thumbnail view into contents_container, reusing the one already there.
     */
    public void setup(View root, LayoutInflater inflater) {
        ViewGroup container = (ViewGroup) root.findViewById(R.id.contents_container);
        View view = container.findViewById(R.id.content_pallet);
        if (view == null) {
            view = inflater.inflate(R.layout.content_pallet, container, false);
            container.addView(view);
        }
        mContentPallet = new ContentPallet(view, mThumbnailStateListener);
        mContentPallet.setClickEnabled(mIsClickEnabled);
    }

    /**
     * The local contents; callers may add to the list.
     */
    public List<Content.ContentInfo> getLocalContentInfo() {
        return mLocalContentInfo;
    }

    public int getCurrentRequestId() {
        return mRequestId;
    }

    /**
     * Starts a capture's thumbnail: a new request id and an empty frame.
     */
    public int createEmptyContentFrame() {
        mRequestId++;
        if (mContentPallet != null) {
            mContentPallet.showEmpty();
        }
        return mRequestId;
    }

    public void setTemporaryThumbnail(int requestId, Bitmap thumbnail) {
        if (requestId == mRequestId && mContentPallet != null) {
            mContentPallet.showBitmap(thumbnail);
        }
    }

    /**
     * A capture was saved: it becomes a local content, and the thumbnail if still the latest.
     */
    public void addContent(final int requestId, Uri uri) {
        mContentLoader.load(uri, new ContentLoader.Callback() {
            @Override
            public void onLoaded(Content content) {
                if (mIsReleased || content == null) {
                    return;
                }
                mLocalContentInfo.add(0, content.getContentInfo());
                if (requestId == mRequestId && mContentPallet != null) {
                    mContentPallet.showContent(content);
                }
            }
        });
    }

    public void reload() {
        reloadTopContent();
    }

    /**
     * Shows the newest content that may be shown, or nothing.
     */
    public void reloadTopContent() {
        final int requestId = mRequestId;
        ContentLoader.Callback callback = new ContentLoader.Callback() {
            @Override
            public void onLoaded(Content content) {
                if (mIsReleased || requestId != mRequestId || mContentPallet == null) {
                    return;
                }
                if (content != null) {
                    mContentPallet.showContent(content);
                } else {
                    mContentPallet.clear();
                }
            }
        };
        if (!mIsLocalOnly) {
            mContentLoader.loadLatest(callback);
        } else if (!mLocalContentInfo.isEmpty()) {
            mContentLoader.load(mLocalContentInfo.get(0).mOriginalUri, callback);
        } else if (mContentPallet != null) {
            mContentPallet.clear();
        }
    }

    /**
     * Drops the local contents that were deleted meanwhile.
     */
    public void reconstructLocalCache() {
        mContentLoader.removeDeleted(mLocalContentInfo);
    }

    public void enableClick() {
        setClickEnabled(true);
    }

    public void disableClick() {
        setClickEnabled(false);
    }

    private void setClickEnabled(boolean enabled) {
        mIsClickEnabled = enabled;
        if (mContentPallet != null) {
            mContentPallet.setClickEnabled(enabled);
        }
    }

    /**
     * Takes the thumbnail view out of the screen.
     */
    public void remove() {
        if (mContentPallet != null) {
            View view = mContentPallet.getView();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mContentPallet = null;
        }
    }

    public void release() {
        mIsReleased = true;
        mContentLoader.release();
    }
}
