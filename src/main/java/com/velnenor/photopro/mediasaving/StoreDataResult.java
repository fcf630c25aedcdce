package com.velnenor.photopro.mediasaving;

import android.net.Uri;

import com.velnenor.photopro.storage.SavingTaskManager;

/**
 * The outcome of storing one file of a saving request.
 */
public class StoreDataResult {

    private final int mRequestedId;
    private final SavingTaskManager.SavedFileType mSavedFileType;
    private final String mMimeType;
    private final Uri mUri;
    private final boolean mIsFinalInSavingGroup;

    /**
     * @param uri the media store Uri of the stored file, or null when storing failed
     */
    public StoreDataResult(int requestedId, SavingTaskManager.SavedFileType savedFileType,
            String mimeType, Uri uri, boolean isFinalInSavingGroup) {
        mRequestedId = requestedId;
        mSavedFileType = savedFileType;
        mMimeType = mimeType;
        mUri = uri;
        mIsFinalInSavingGroup = isFinalInSavingGroup;
    }

    public int getRequestedId() {
        return mRequestedId;
    }

    public SavingTaskManager.SavedFileType getSavedFileType() {
        return mSavedFileType;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean isSuccess() {
        return mUri != null;
    }

    public boolean isFinalInSavingGroup() {
        return mIsFinalInSavingGroup;
    }
}
