package com.velnenor.photopro.configuration;

/**
 * Video quality requests in force for the current launch.
 */
public class Configurations {

    private boolean mIsQualityLow = false;
    private long mSizeLimit = -1L;
    private int mDurationLimit = -1;

    /**
     * Takes over the requests read by IntentReader.
     */
    public synchronized void initInSync(IntentReader.VideoQualityConfigurations configurations) {
        mIsQualityLow = configurations.isQualityLow();
        mSizeLimit = configurations.getSizeLimit();
        mDurationLimit = configurations.getDurationLimit();
    }

    public synchronized boolean hasLimitForSizeOrDuration() {
        return mSizeLimit > 0 || mDurationLimit > 0;
    }

    public synchronized boolean isQualityLow() {
        return mIsQualityLow;
    }

    /**
     * @return the file size limit in bytes, -1 for none
     */
    public synchronized long getSizeLimit() {
        return mSizeLimit;
    }

    /**
     * @return the duration limit in seconds, -1 for none
     */
    public synchronized int getDurationLimit() {
        return mDurationLimit;
    }
}
