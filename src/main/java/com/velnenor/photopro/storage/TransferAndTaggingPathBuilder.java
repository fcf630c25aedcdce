/*
 * Builds the relative path of a tagged photo as DCIM, then the tagging subdirectory, then a name
 * of the prefix plus the capture time to the millisecond, ending in .JPG. getPhotoPath joins these
 * parts with File.separator, and the helper below supplies the time-based name.
 */
package com.velnenor.photopro.storage;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TransferAndTaggingPathBuilder {

    /** The log tag name. */
    public static final String TAG = "TaggingPathBuilder";

    /** The tagging directory root name. */
    public static final String DCF_DIR_NAME_FREE_WORD_XPERIA_TAGGING = "XPERIA" + File.separator + "TAGGING";

    private static final String DCF_FILE_NAME_CONTENT_TYPE_TAGGING = "DSC_";
    public static final String DCF_FILE_NAME_DATE_FORMAT = "yyyyMMddHHmmssSSS";

    /**
     * Locale.US keeps the digits ASCII, and the time zone is the device default. A new formatter
     * on each call means no formatter state is shared between threads.
     */
    private static String getFileNameFromTime(long dateTaken) {
        StringBuilder builder = new StringBuilder();
        builder.append(DCF_FILE_NAME_CONTENT_TYPE_TAGGING);
        SimpleDateFormat format = new SimpleDateFormat(DCF_FILE_NAME_DATE_FORMAT, Locale.US);
        String dateText = format.format(dateTaken);
        builder.append(dateText);
        return builder.toString();
    }

    /**
     * Gets the taking photo file path.
     *
     * @param saveRequest the saving request.
     */
    public static String getPhotoPath(SavingRequest saveRequest) {
        String dirName = DCF_DIR_NAME_FREE_WORD_XPERIA_TAGGING;
        // DIRECTORY_DCIM is a folder name, not an absolute path, so the returned path is relative.
        String envName = Environment.DIRECTORY_DCIM;

        StringBuilder builder = new StringBuilder();
        builder.append(envName);
        builder.append(File.separator);
        builder.append(dirName);
        builder.append(File.separator);
        // The name depends only on mDateTaken, so equal capture times give equal paths.
        builder.append(getFileNameFromTime(saveRequest.common.mDateTaken));
        builder.append(".JPG");
        return builder.toString();
    }
}
