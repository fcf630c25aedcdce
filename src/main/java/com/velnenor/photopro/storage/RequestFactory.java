package com.velnenor.photopro.storage;

import android.graphics.ImageFormat;

import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.mediasaving.takenstatus.TakenStatusCommon;

import java.nio.ByteBuffer;

/**
 * Builds saving requests from what the camera hands over.
 */
public class RequestFactory {

    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_DNG = "image/x-adobe-dng";

    /**
     * Where a file goes and how its result is reported.
     */
    public static class RequestBuilder {
        final int requestId;
        final SavingTaskManager.SavedFileType savedFileType;
        final Storage.StorageType storageType;
        final String saveTimeForCaptureGroup;
        final int captureId;
        final boolean isFinalInSavingGroup;

        RequestBuilder(int requestId, SavingTaskManager.SavedFileType savedFileType,
                Storage.StorageType storageType, String saveTimeForCaptureGroup, int captureId,
                boolean isFinalInSavingGroup) {
            this.requestId = requestId;
            this.savedFileType = savedFileType;
            this.storageType = storageType;
            this.saveTimeForCaptureGroup = saveTimeForCaptureGroup;
            this.captureId = captureId;
            this.isFinalInSavingGroup = isFinalInSavingGroup;
        }
    }

    /**
     * What a finished recording hands over for saving.
     */
    public static class VideoSavingRequestBuilder {
    }

    /**
     * Builds the request to save one picture of a snapshot.
     *
     * @param imageData the encoded picture; it is copied, so the caller may close its image
     * @param imageFormat {@link ImageFormat#JPEG} or {@link ImageFormat#RAW_SENSOR} (DNG bytes)
     * @param captureId the number of the picture within its capture group (burst frames)
     * @param isFinalInSavingGroup whether this is the last file saved for the snapshot
     */
    public static PhotoSavingRequest createPhotoSavingRequest(SnapshotRequest request,
            ByteBuffer imageData, int imageFormat, int captureId, boolean isFinalInSavingGroup,
            Storage.StorageType storageType, Storage.OnStoreCompletedListener listener) {
        boolean isDng = imageFormat == ImageFormat.RAW_SENSOR;
        TakenStatusCommon common = new TakenStatusCommon(request.systemCurrentTimeMillis,
                isDng ? MIME_TYPE_DNG : MIME_TYPE_JPEG, isDng ? ".DNG" : ".JPG",
                request.orientation, request.location);
        RequestBuilder builder = new RequestBuilder(request.thumbRequestId, request.fileType,
                storageType, request.groupId, captureId, isFinalInSavingGroup);
        ByteBuffer source = imageData.duplicate();
        source.rewind();
        ByteBuffer copy = ByteBuffer.allocate(source.remaining());
        copy.put(source);
        copy.rewind();
        return new PhotoSavingRequest(common, builder, listener, copy);
    }
}
