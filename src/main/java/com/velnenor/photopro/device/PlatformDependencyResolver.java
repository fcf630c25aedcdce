package com.velnenor.photopro.device;

import android.graphics.Rect;
import android.util.Size;

import com.velnenor.photopro.configuration.parameters.VideoHdr;

/**
 * Resolves the sizes the platform decides rather than the user: the preview stream and the
 * surface that shows it.
 */
public class PlatformDependencyResolver {
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private PlatformDependencyResolver() {
    }

    /**
     * The preview keeps the aspect ratio of the picture or video and fits in 1920x1080, so 4:3
     * gives 1440x1080 and 16:9 gives 1920x1080. Smaller sizes are kept as they are.
     */
    public static Rect getOptimalPreviewSize(CameraInfo.CameraId cameraId, Rect captureRect,
            boolean isVideo, VideoHdr videoHdr) {
        int width = captureRect.width();
        int height = captureRect.height();
        float scale = Math.min((float) MAX_PREVIEW_WIDTH / width, (float) MAX_PREVIEW_HEIGHT / height);
        if (scale < 1.0f) {
            width = Math.round(width * scale) & ~1;
            height = Math.round(height * scale) & ~1;
        }
        return new Rect(0, 0, width, height);
    }

    /**
     * The surface showing the preview has the preview size, with or without HDR.
     */
    public static Size getSurfaceSize(Rect previewSize, boolean isHdrOn) {
        return new Size(previewSize.width(), previewSize.height());
    }
}
