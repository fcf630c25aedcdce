package com.velnenor.photopro.view.contentsview.contents;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

/**
 * A captured content shown as the thumbnail: its media store data and its thumbnail.
 */
public class Content {

    public enum ContentsType {
        PHOTO, VIDEO, BURST, PREDICTIVE_CAPTURE, NONE
    }

    /**
     * Media store data of a content. mType is 1 for a photo, 2 for a video and 3 for a multi
     * picture. The grouped count, content type and media store ids are set only with details.
     */
    public static class ContentInfo {
        public int mId;
        public Uri mOriginalUri;
        public String mOriginalPath;
        public int mType;
        public int mWidth;
        public int mHeight;
        public int mOrientation;
        public String mMimeType;
        public int mBucketId;
        public boolean mIsContainDetails;
        public String mVolumeName;
        public int mGroupedImage;
        public ContentsType mContentType;
        public List<Long> mMediaStoreIds;
    }

    private final ContentInfo mContentInfo;
    private final Bitmap mThumbnail;

    public Content(ContentInfo contentInfo, Bitmap thumbnail) {
        mContentInfo = contentInfo;
        mThumbnail = thumbnail;
    }

    public ContentInfo getContentInfo() {
        return mContentInfo;
    }

    public Bitmap getThumbnail() {
        return mThumbnail;
    }

    /**
     * The icon drawn over the thumbnail, or -1.
     */
    public int getPlayIconId() {
        return mContentInfo.mContentType == null ? -1 : PlayIconResources.get(mContentInfo.mContentType);
    }
}
