package com.velnenor.photopro.storage;

import java.io.File;

/**
 * Paths of predictive capture pictures: their file names start with "DSCPDC_".
 */
public class PredictiveCapturePathBuilder {

    public static final String DCF_FILE_NAME_CONTENT_TYPE_PREDICTIVE_CAPTURE = "DSCPDC";

    public static boolean isPredictiveCaptureImage(String path) {
        if (path == null) {
            return false;
        }
        return new File(path).getName()
                .startsWith(DCF_FILE_NAME_CONTENT_TYPE_PREDICTIVE_CAPTURE + "_");
    }
}
