/*
 * Builds storage paths for burst photos under the DCIM folder, and tests whether a path lies in a
 * burst folder. Both getPhotoPath overloads give the same layout: a group folder named from the
 * capture group's save time, holding files named from a zero-padded capture id and that same time
 * with its underscores removed.
 */
package com.velnenor.photopro.storage;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class ManualBurstPathBuilder {

    private static final String TAG = ManualBurstPathBuilder.class.getSimpleName();

    /**
     * Joined with File.separator, so this adds two nested folder levels, not one folder name.
     */
    private static final String DCF_DIR_NAME_FREE_WORD_XPERIA_BURST = "PHOTOGRAPHY_PRO"
            + File.separator
            + "BURST";

    public static final String DCF_FILE_NAME_CONTENT_TYPE_BURST = "DSC";
    public static final String DCF_FILE_NAME_DATE_FORMAT = "yyyyMMddHHmmssSSS";
    public static final int CAPTURE_ID_STRING_LENGTH = 4;

    public static final String DCF_FILE_NAME_FREE_WORD_BURST = "BURST";

    public static final String DCF_FILE_NAME_FREE_WORD_COVER = "COVER";

     /**
      * Takes the save time, capture id and file extension from the request, where the other
      * overload always ends the name in ".JPG".
      */
     public static String getPhotoPath(SavingRequest request) {
        StringBuilder path = new StringBuilder();
        String directoryPath = File.separator + Environment.DIRECTORY_DCIM
                + File.separator + DCF_DIR_NAME_FREE_WORD_XPERIA_BURST + File.separator
                + DCF_FILE_NAME_CONTENT_TYPE_BURST + "_"
                + request.getSaveTimeForCaptureGroup();
        path.append(directoryPath + File.separator);

        String savedFileName = DCF_FILE_NAME_CONTENT_TYPE_BURST
                + "_"
                + (String.format(Locale.US, "%04d",
                        request.getCaptureIdForPredictiveCapture()))
                + "_"
                + DCF_FILE_NAME_FREE_WORD_BURST
                + request.getSaveTimeForCaptureGroup().replaceAll("_", "")
                + request.common.fileExtension;
        path.append(savedFileName);
        return path.toString();
    }

    public static String getPhotoPath(String saveTimeForCaptureGroup, int captureId) {
        StringBuilder path = new StringBuilder();
        String directoryPath = File.separator + Environment.DIRECTORY_DCIM
                + File.separator
                + DCF_DIR_NAME_FREE_WORD_XPERIA_BURST
                + File.separator
                + DCF_FILE_NAME_CONTENT_TYPE_BURST + "_" + saveTimeForCaptureGroup;
        path.append(directoryPath + File.separator);
        // With save time "A_B" and capture id 7 the result is
        // /DCIM/PHOTOGRAPHY_PRO/BURST/DSC_A_B/DSC_0007_BURSTAB.JPG. Locale.US keeps the digits
        // ASCII, and ids longer than four digits are not cut, so 12345 gives "12345".
        String savedFileName = DCF_FILE_NAME_CONTENT_TYPE_BURST + "_"
                + (String.format(Locale.US, "%04d", captureId)) + "_"
                + DCF_FILE_NAME_FREE_WORD_BURST
                + saveTimeForCaptureGroup.replaceAll("_", "")
                + ".JPG";
        path.append(savedFileName);

        return path.toString();
    }

    public static boolean isBurstCaptureImage(String path) {
        // A null path counts as not a burst image instead of throwing.
        if (path == null) {
            return false;
        }
        // A path that starts with the separator splits with an empty first element, which moves
        // every folder name one index to the right.
        String splitResult[] = path.split(File.separator);
        // The path is relative (DCIM/PHOTOGRAPHY_PRO/BURST/...), so index 2 holds the burst folder.
        if (splitResult != null && splitResult.length > 2 && splitResult[2].equals("BURST")) {
            return true;
        }
        return false;
    }
}
