/*
 * Immutable holder pairing a capture number with a capture time string, both set once in the
 * constructor.
 */
package com.velnenor.photopro.view.contentsview;

public class PredictiveCaptureStoreInfo {
    private final int mCaptureNum;
    private final String mCaptureTime;

    public PredictiveCaptureStoreInfo(int capNum, String time) {
        mCaptureNum = capNum;
        mCaptureTime = time;
    }

    public int getCaptureNum() {
        return mCaptureNum;
    }

    public String getCaptureTime() {
        return mCaptureTime;
    }
}
