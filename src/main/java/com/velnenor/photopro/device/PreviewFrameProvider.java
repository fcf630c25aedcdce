package com.velnenor.photopro.device;

import android.graphics.Rect;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Hands the frames of the preview stream to one registered callback.
 */
public interface PreviewFrameProvider {

    void registerPreviewFrameCallback(OnPreviewFrameCallback callback, Handler handler);

    void unregisterPreviewFrameCallback(OnPreviewFrameCallback callback);

    interface OnPreviewFrameCallback {
        /**
         * The buffer holds the frame in the given format, for the area of the frame in rect.
         */
        void onReceived(ByteBuffer frame, int format, Rect rect);
    }
}
