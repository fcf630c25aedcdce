/*
 * Holds the limits one video recording must stay within and whether it is HDR. The values are
 * fixed at construction.
 */
package com.velnenor.photopro.mediasaving.takenstatus;

import com.velnenor.photopro.util.CamLog;

/**
 * The recording limits and HDR flag of a video to save.
 */
public class TakenStatusVideo {

    public final long maxDurationMills;
    public final long maxFileSizeBytes;
    public final boolean mIsHdr;

    public TakenStatusVideo(long maxDurationMills, long maxFileSizeBytes, boolean mIsHdr) {
        this.maxDurationMills = maxDurationMills;
        this.maxFileSizeBytes = maxFileSizeBytes;
        this.mIsHdr = mIsHdr;
    }

    /**
     * Prints nothing unless verbose logging is on.
     */
    public void log() {
        if (CamLog.VERBOSE) {
            CamLog.d("TakenStatusVideo: maxDurationMills=" + maxDurationMills
                    + ", maxFileSizeBytes=" + maxFileSizeBytes + ", isHdr=" + mIsHdr);
        }
    }
}
