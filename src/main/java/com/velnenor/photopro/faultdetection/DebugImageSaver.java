/*
 * Writes a bitmap as a PNG into a given directory, creating that directory first, and returns the
 * written path, or null when the bitmap is already recycled, compression reports failure or an
 * IOException occurs.
 */
package com.velnenor.photopro.faultdetection;

import android.graphics.Bitmap;

import com.velnenor.photopro.util.CamLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class saves debug images.
 */
public class DebugImageSaver {

    /**
     * This method saves image under cacheDir as PNG.
     *
     * @return file path and file name.
     */
    public static String savePng(String cacheDir, Bitmap image, String fileName) {
        long startTime = System.currentTimeMillis();
        createDir(cacheDir);
        String added = ".png";
        // For cacheDir /x and name i-s-M this gives /x/i-s-M.png; a file already there with that
        // name is overwritten.
        String path = cacheDir + "/" + fileName + added;
        if (image.isRecycled()) {
            if (CamLog.DEBUG) {
                CamLog.d("image is recycled");
            }
            return null;
        }
        FileOutputStream out;
        long time1 = System.currentTimeMillis();
        try {
            out = new FileOutputStream(path);
            // PNG is lossless, so the quality of 100 is ignored; the stream is flushed and closed
            // before the result is checked.
            boolean written = image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            if (!written) {
                CamLog.e("Failed to write " + path);
                return null;
            }
        } catch (IOException e) {
            CamLog.e(e.getMessage());
            return null;
        }
        long time2 = System.currentTimeMillis();
        long time3 = System.currentTimeMillis();

        if (CamLog.DEBUG) {
            CamLog.d("Save time: "
                    + "duration =" + (time3 - startTime) + "\n"
                    + "file write = " + (time2 - time1) + "\n"
                    + "Write db = " + (time3 - time2));
        }

        return path;
    }

    public static void createDir(String path) {
        File fp = new File(path);
        try {
            if (!fp.exists()) {
                // mkdir creates only the last path element, and its failure throws an unchecked
                // exception that the SecurityException catch does not stop, so it reaches the
                // caller of savePng.
                if (!fp.mkdir()) {

                    throw new RuntimeException("Failed to mkdir...");

                }
            }

        } catch (SecurityException e) {

            e.printStackTrace();

        }
    }
}
