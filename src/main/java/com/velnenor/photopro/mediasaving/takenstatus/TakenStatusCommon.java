package com.velnenor.photopro.mediasaving.takenstatus;

import android.location.Location;

import com.velnenor.photopro.util.CamLog;

/**
 * What every file to save carries: when it was taken, its type, orientation and location.
 */
public class TakenStatusCommon {

    public final long mDateTaken;
    public final String mimeType;
    /** The extension with its leading dot, e.g. ".JPG". */
    public final String fileExtension;
    /** Clockwise rotation of the picture in degrees. */
    public final int orientation;
    /** The location to tag, or null. */
    public final Location location;

    public TakenStatusCommon(long dateTaken, String mimeType, String fileExtension,
            int orientation, Location location) {
        mDateTaken = dateTaken;
        this.mimeType = mimeType;
        this.fileExtension = fileExtension;
        this.orientation = orientation;
        this.location = location;
    }

    public void log() {
        if (CamLog.VERBOSE) {
            CamLog.d("TakenStatusCommon: dateTaken=" + mDateTaken + ", mimeType=" + mimeType
                    + ", orientation=" + orientation + ", hasLocation=" + (location != null));
        }
    }
}
