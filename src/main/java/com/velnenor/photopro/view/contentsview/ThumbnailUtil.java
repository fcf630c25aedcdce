package com.velnenor.photopro.view.contentsview;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Size;

import com.velnenor.photopro.util.CamLog;

import java.io.IOException;

/**
 * Loads thumbnails of media store contents.
 */
public class ThumbnailUtil {

    /**
     * Returns the thumbnail of the content, at most size x size pixels and turned upright by the
     * given orientation in degrees, or null when it cannot be loaded.
     */
    public static Bitmap loadThumbnail(ContentResolver resolver, Uri uri, int size,
            int orientation) {
        Bitmap bitmap;
        try {
            bitmap = resolver.loadThumbnail(uri, new Size(size, size), null);
        } catch (IOException | RuntimeException e) {
            CamLog.w("loadThumbnail: failed: " + uri, e);
            return null;
        }
        return rotateThumbnail(bitmap, orientation);
    }

    public static Bitmap rotateThumbnail(Bitmap bitmap, int orientation) {
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }
}
