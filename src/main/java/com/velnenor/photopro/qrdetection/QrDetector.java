/*
 * Decodes QR codes from NV21 preview frames off the UI thread and reports them on the UI handler.
 * startDetect registers this object as the frame callback on a lazily started HandlerThread,
 * stopDetect unregisters it, and release also quits the thread. Frames in other formats, or
 * without a backing array, are ignored. mPreviewFrameProvider also serves as the running flag,
 * because a result is delivered only while it is non-null.
 */
package com.velnenor.photopro.qrdetection;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velnenor.photopro.device.PreviewFrameProvider;

import java.nio.ByteBuffer;

/**
 * Looks for a QR code in each NV21 preview frame on its own thread, and hands every decoded code
 * to the listener on the UI handler until detection stops.
 */
class QrDetector implements PreviewFrameProvider.OnPreviewFrameCallback {
    private static final String THREAD_NAME = "QrDetector";

    private final QrDetectionController.QrDetectResultListener mListener;
    private final Handler mUiHandler;
    private final QRCodeReader mReader = new QRCodeReader();
    /**
     * Created by the first startDetect and reused across stop and start pairs until release.
     */
    private HandlerThread mThread;
    private PreviewFrameProvider mPreviewFrameProvider;

    QrDetector(QrDetectionController.QrDetectResultListener listener, Handler uiHandler) {
        mListener = listener;
        mUiHandler = uiHandler;
    }

    void startDetect(PreviewFrameProvider previewFrameProvider) {
        // Unregisters from any earlier provider, so only one provider feeds frames at a time.
        stopDetect();
        if (mThread == null) {
            mThread = new HandlerThread(THREAD_NAME);
            mThread.start();
        }
        mPreviewFrameProvider = previewFrameProvider;
        previewFrameProvider.registerPreviewFrameCallback(this, new Handler(mThread.getLooper()));
    }

    void stopDetect() {
        if (mPreviewFrameProvider != null) {
            mPreviewFrameProvider.unregisterPreviewFrameCallback(this);
            mPreviewFrameProvider = null;
        }
    }

    void release() {
        stopDetect();
        if (mThread != null) {
            mThread.quitSafely();
            mThread = null;
        }
    }

    @Override
    public void onReceived(ByteBuffer frame, int format, Rect rect) {
        if (format != ImageFormat.NV21 || !frame.hasArray()) {
            return;
        }
        // The whole frame array is read as the luminance plane, with the rect's width and height
        // as both the data size and the crop, no offset and no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.array(),
                rect.width(), rect.height(), 0, 0, rect.width(), rect.height(), false);
        final Result result;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No readable QR code in this frame.
            return;
        } finally {
            // The reader is reset after every attempt, whether it decoded a code or threw.
            mReader.reset();
        }
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A frame decoded just before stopDetect() is not delivered.
                if (mPreviewFrameProvider != null) {
                    mListener.onDetectResult(result);
                }
            }
        });
    }
}
