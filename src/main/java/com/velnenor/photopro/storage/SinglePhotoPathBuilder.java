package com.velnenor.photopro.storage;

import android.os.Environment;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.debug.DebugParameterUtils;
import com.velnenor.photopro.faultdetection.DataCollectUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A utility class to provide a single photo path to save.
 */
public class SinglePhotoPathBuilder {
    /**
     * The format of a file name should be.
     */
    public static final String DCF_FILE_NAME_DATE_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * The name of directory used in Photo Pro.
     */
    private static final String DCF_DIR_NAME_FREE_WORD_XPERIA = "PHOTOGRAPHY_PRO";

    private static final String TAG = SinglePhotoPathBuilder.class.getSimpleName();

    /**
     * Obtain the file path of a single photo to save.
     * The path is /DCIM/PHOTOGRAPHY_PRO/yyyyMMdd_HHmmss followed by the file extension of the request.
     * Even when this method is called several times for saving the same photo,
     * this method returns the same path as long as {@link SavingRequest#getDateTaken()}
     * returns the same value.
     * In case that saving in-house data or eye blink data is enabled by the debug parameters,
     * this notifies the data collector that the photo path is fixed.
     * @param request the assets need to store required information like date taken
     * @return path of current photograph
     */
    public static String getPhotoPath(SavingRequest request) {
        String dcfDirPath = File.separator + Environment.DIRECTORY_DCIM + File.separator +
                DCF_DIR_NAME_FREE_WORD_XPERIA;
        // Locale.US keeps the digits ASCII whatever the device locale. A new formatter per call
        // avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(DCF_FILE_NAME_DATE_FORMAT, Locale.US);
        // Formatted in the default time zone to the second, so two requests taken within the same
        // second get the same path.
        dcfDirPath += File.separator + sdf.format(new Date(request.getDateTaken()));
        // The extension is appended as is, so it must carry its own leading dot.
        String photoPath = dcfDirPath + request.common.fileExtension;
        if (DebugParameterUtils.INSTANCE.isSaveInHouseEnabled(PhotoProApplication.getContext())
                || DebugParameterUtils.INSTANCE.isSaveEyeBlinkEnabled(PhotoProApplication.getContext())) {
            // Runs on every call, including repeated calls for the same photo.
            DataCollectUtil.getInstance().onJpegPathFixed();
        }
        return  photoPath;
    }
}
