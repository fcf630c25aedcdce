package com.velnenor.photopro.storage;

import com.velnenor.photopro.mediasaving.takenstatus.TakenStatusCommon;

import java.nio.ByteBuffer;

/**
 * A saving request for a still picture, carrying its encoded bytes (JPEG or DNG).
 */
public class PhotoSavingRequest extends SavingRequest {

    private ByteBuffer mImageData;

    /**
     * @param imageData the encoded picture in a heap buffer
     */
    public PhotoSavingRequest(TakenStatusCommon common, RequestFactory.RequestBuilder builder,
            Storage.OnStoreCompletedListener listener, ByteBuffer imageData) {
        super(common, builder, listener);
        mImageData = imageData;
    }

    public synchronized ByteBuffer getImageData() {
        return mImageData;
    }

    /**
     * Drops this request's reference to the picture; a save already queued keeps its own.
     */
    public synchronized void releaseImageData() {
        mImageData = null;
    }
}
