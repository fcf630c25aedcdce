package com.velnenor.photopro.util;

import com.velnenor.photopro.configuration.Configurations;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.storage.Storage;

/**
 * The limits of one recording: the duration the caller asked for, and a file size that fits the
 * free space of the storage and the caller's size limit.
 */
public class MaxVideoSize {

    private final long mMaxDuration;
    private final long mMaxFileSize;

    private MaxVideoSize(long maxDuration, long maxFileSize) {
        mMaxDuration = maxDuration;
        mMaxFileSize = maxFileSize;
    }

    public static MaxVideoSize create(Configurations configuration, RecordingProfile profile,
            Storage storage, Storage.StorageType type) {
        // The free space is counted in kilobytes of 1000 bytes.
        long maxFileSize = storage.getRemainStorage(type) * 1000L;
        if (configuration.getSizeLimit() > 0) {
            maxFileSize = Math.min(maxFileSize, configuration.getSizeLimit());
        }
        long maxDuration = configuration.getDurationLimit() > 0
                ? configuration.getDurationLimit() * 1000L : 0L;
        return new MaxVideoSize(maxDuration, maxFileSize);
    }

    /**
     * @return the longest recording in milliseconds, 0 for no limit
     */
    public long getMaxDuration() {
        return mMaxDuration;
    }

    /**
     * @return the largest file in bytes
     */
    public long getMaxFileSize() {
        return mMaxFileSize;
    }
}
