/*
 * Stand-in for the camera device (host side, tests and the start command only): ImageReaders
 * whose surfaces the stand-in capture session writes into. The session hands each reader an Image
 * per request that targets its surface; acquireNextImage / acquireLatestImage return them. The
 * surface is valid until the reader closes, in both graphics modes.
 */
package com.velnenor.standin.camera;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import com.velnenor.standin.HeldSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

@Implements(ImageReader.class)
public class ShadowStandInImageReader extends ShadowImageReader {
    private static final Map<Surface, ShadowStandInImageReader> sReaders = new ConcurrentHashMap<>();

    @RealObject
    private ImageReader mReader;
    private final LinkedList<Image> mImages = new LinkedList<>();
    private HeldSurface mSurface;

    static ShadowStandInImageReader forSurface(Surface surface) {
        return sReaders.get(surface);
    }

    ImageReader getReader() {
        return mReader;
    }

    /**
     * Queues the image and tells the reader's listener, on the listener's executor.
     */
    void deliver(Image image) {
        synchronized (mImages) {
            mImages.add(image);
        }
        final ImageReader.OnImageAvailableListener listener =
                ReflectionHelpers.getField(mReader, "mListener");
        Executor executor = ReflectionHelpers.getField(mReader, "mListenerExecutor");
        if (listener != null && executor != null) {
            executor.execute(() -> listener.onImageAvailable(mReader));
        }
    }

    @Override
    @Implementation
    protected Surface nativeGetSurface() {
        if (mSurface == null) {
            mSurface = new HeldSurface();
            sReaders.put(mSurface, this);
        }
        return mSurface;
    }

    @Implementation
    protected Image acquireNextImage() {
        synchronized (mImages) {
            return mImages.poll();
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (mImages) {
            while (mImages.size() > 1) {
                mImages.poll().close();
            }
            return mImages.poll();
        }
    }

    @Override
    @Implementation
    protected void close() {
        sReaders.values().remove(this);
        if (mSurface != null) {
            mSurface.release();
        }
        synchronized (mImages) {
            for (Image image : mImages) {
                image.close();
            }
            mImages.clear();
        }
        super.close();
    }
}
