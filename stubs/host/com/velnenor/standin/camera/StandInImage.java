/*
 * Stand-in for the camera device (host side, tests and the start command only): an Image of the
 * stand-in camera, with its pixel data in heap buffers.
 */
package com.velnenor.standin.camera;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Image over heap buffers that wrap the caller's arrays; getTransform and getScalingMode give 0,
 * and close only flags it invalid, so its planes still answer afterwards, whereas ImageReader
 * planes throw IllegalStateException once closed.
 */
class StandInImage extends Image {
    private final int mFormat;
    private final int mWidth;
    private final int mHeight;
    private final long mTimestamp;
    private final Plane[] mPlanes;

    StandInImage(int format, int width, int height, long timestamp, Plane... planes) {
        mFormat = format;
        mWidth = width;
        mHeight = height;
        mTimestamp = timestamp;
        mPlanes = planes;
        mIsImageValid = true;
    }

    static Plane plane(byte[] data, int rowStride, int pixelStride) {
        return new StandInPlane(ByteBuffer.wrap(data), rowStride, pixelStride);
    }

    @Override
    public int getFormat() {
        throwISEIfImageIsInvalid();
        return mFormat;
    }

    @Override
    public int getWidth() {
        throwISEIfImageIsInvalid();
        return mWidth;
    }

    @Override
    public int getHeight() {
        throwISEIfImageIsInvalid();
        return mHeight;
    }

    @Override
    public long getTimestamp() {
        throwISEIfImageIsInvalid();
        return mTimestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        throwISEIfImageIsInvalid();
        return mPlanes;
    }

    @Override
    public void close() {
        mIsImageValid = false;
    }

    private static class StandInPlane extends Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        StandInPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            mBuffer = buffer;
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
