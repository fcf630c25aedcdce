package com.velnenor.photopro.device;

import java.nio.ByteBuffer;

/**
 * Pixel conversions of camera frames.
 */
public class ImageConverter {

    private ImageConverter() {
    }

    /**
     * Adds the luminance of every pixel of the Y plane to its bin; the bins split 0..255 evenly
     * (4 values each for 64 bins).
     */
    public static void getHistogramData(int[] histogram, int width, int height, ByteBuffer yPlane,
            int rowStride, int pixelStride) {
        int shift = Integer.numberOfTrailingZeros(256 / histogram.length);
        for (int row = 0; row < height; row++) {
            int offset = row * rowStride;
            for (int col = 0; col < width; col++) {
                histogram[(yPlane.get(offset + col * pixelStride) & 0xFF) >> shift]++;
            }
        }
    }

    /**
     * Writes the frame as NV21: the full Y plane, then V and U interleaved at half resolution.
     */
    public static void convertFromYuv420_888ToNv21(byte[] dest, int width, int height,
            ByteBuffer yPlane, int yRowStride, int yPixelStride,
            ByteBuffer uPlane, int uRowStride, int uPixelStride,
            ByteBuffer vPlane, int vRowStride, int vPixelStride) {
        int index = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                dest[index++] = yPlane.get(row * yRowStride + col * yPixelStride);
            }
        }
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                dest[index++] = vPlane.get(row * vRowStride + col * vPixelStride);
                dest[index++] = uPlane.get(row * uRowStride + col * uPixelStride);
            }
        }
    }
}
