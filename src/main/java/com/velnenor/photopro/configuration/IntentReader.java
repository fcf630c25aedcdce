package com.velnenor.photopro.configuration;

import android.content.Intent;
import android.provider.MediaStore;

/**
 * Reads the video quality requests of a launching intent.
 */
public class IntentReader {

    /**
     * Video limits from MediaStore extras; -1 where the intent gives none.
     */
    public static class VideoQualityConfigurations {
        private final int mQuality;
        private final long mSizeLimit;
        private final int mDurationLimit;

        VideoQualityConfigurations(int quality, long sizeLimit, int durationLimit) {
            mQuality = quality;
            mSizeLimit = sizeLimit;
            mDurationLimit = durationLimit;
        }

        /**
         * @return whether EXTRA_VIDEO_QUALITY asks for low quality (0)
         */
        public boolean isQualityLow() {
            return mQuality == 0;
        }

        long getSizeLimit() {
            return mSizeLimit;
        }

        int getDurationLimit() {
            return mDurationLimit;
        }
    }

    public VideoQualityConfigurations getVideoQualityConfigurations(Intent intent) {
        return new VideoQualityConfigurations(
                intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1),
                intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, -1L),
                intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
    }
}
