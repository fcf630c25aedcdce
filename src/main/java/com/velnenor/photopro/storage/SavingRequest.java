/*
 * Describes one file to save: a TakenStatusCommon with time, MIME type, extension, orientation and
 * location, plus a RequestFactory.RequestBuilder with request id, file type, storage,
 * capture-group time, capture id and whether it ends its group. The getters read through to those
 * two objects. createResult packs them with the saved Uri into a StoreDataResult, and
 * notifyStoreCompleted hands that result to the listener.
 */
package com.velnenor.photopro.storage;

import android.net.Uri;

import com.velnenor.photopro.mediasaving.StoreDataResult;
import com.velnenor.photopro.mediasaving.takenstatus.TakenStatusCommon;
import com.velnenor.photopro.util.CamLog;

/**
 * One file to save: what was taken ({@link #common}), where it goes and who hears the result.
 */
public class SavingRequest {

    private static final String TAG = "SavingRequest";

    public final TakenStatusCommon common;
    private final RequestFactory.RequestBuilder mBuilder;
    private final Storage.OnStoreCompletedListener mListener;

    public SavingRequest(TakenStatusCommon common, RequestFactory.RequestBuilder builder,
            Storage.OnStoreCompletedListener listener) {
        this.common = common;
        mBuilder = builder;
        mListener = listener;
    }

    /**
     * Copies the TakenStatusCommon field by field, so the copy gets its own instance, but it
     * shares the builder and the listener with the original.
     */
    public SavingRequest(SavingRequest original) {
        this(new TakenStatusCommon(original.common.mDateTaken, original.common.mimeType,
                original.common.fileExtension, original.common.orientation,
                original.common.location), original.mBuilder, original.mListener);
    }

    public int getRequestId() {
        return mBuilder.requestId;
    }

    public SavingTaskManager.SavedFileType getSavedFileType() {
        return mBuilder.savedFileType;
    }

    public Storage.StorageType getStorageType() {
        return mBuilder.storageType;
    }

    public long getDateTaken() {
        return common.mDateTaken;
    }

    /**
     * The time string shared by all files of one capture group, e.g. a burst.
     */
    public String getSaveTimeForCaptureGroup() {
        return mBuilder.saveTimeForCaptureGroup;
    }

    /**
     * The number of this file within its capture group.
     */
    public int getCaptureIdForPredictiveCapture() {
        return mBuilder.captureId;
    }

    /**
     * A null listener is allowed; the result is then dropped without error.
     */
    void notifyStoreCompleted(StoreDataResult result) {
        if (mListener != null) {
            mListener.onStoreCompleted(result);
        }
    }

    /**
     * uri is null when the save gave up; the result still carries the request id, file type, MIME
     * type and the final-in-group flag.
     */
    StoreDataResult createResult(Uri uri) {
        return new StoreDataResult(getRequestId(), getSavedFileType(), common.mimeType, uri,
                mBuilder.isFinalInSavingGroup);
    }

    /**
     * The summary line appears only when verbose logging is on, while common.log() runs on every
     * call.
     */
    public void log() {
        if (CamLog.VERBOSE) {
            CamLog.d(TAG + ": requestId=" + getRequestId() + ", type=" + getSavedFileType()
                    + ", storage=" + getStorageType() + ", group=" + getSaveTimeForCaptureGroup()
                    + ", captureId=" + getCaptureIdForPredictiveCapture());
        }
        common.log();
    }
}
