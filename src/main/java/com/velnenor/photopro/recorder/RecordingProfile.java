package com.velnenor.photopro.recorder;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.configuration.parameters.VideoStabilizer;

/**
 * What a video is recorded with: size, HDR, stabilizer and slow motion, and the encoding that
 * follows from them. The camera writes into the profile's recording surface.
 */
public class RecordingProfile {
    private static final int MAX_VIDEO_BIT_RATE = 50000000;
    private static final float BITS_PER_PIXEL = 0.25f;
    private static final int HDR_FRAME_RATE = 30;
    /** Smallest file worth starting a recording for, in kB. */
    private static final int MIN_FILE_SIZE_KB = 1024;

    private final VideoSize mVideoSize;
    private final VideoHdr mVideoHdr;
    private final VideoStabilizer mVideoStabilizer;
    private final SlowMotion mSlowMotion;
    private Surface mRecordingSurface;

    private RecordingProfile(Builder builder) {
        mVideoSize = builder.mVideoSize;
        mVideoHdr = builder.mVideoHdr;
        mVideoStabilizer = builder.mVideoStabilizer;
        mSlowMotion = builder.mSlowMotion;
    }

    /**
     * HDR video is recorded at 30 fps whatever the size offers.
     */
    public static int getVideoFrameRate(VideoSize videoSize, VideoHdr videoHdr) {
        return videoHdr == VideoHdr.HDR_ON ? HDR_FRAME_RATE : videoSize.getFrameRate();
    }

    /**
     * The persistent input surface of the profile, created on the first call. The recorder takes
     * it as its input; it lives until the profile's camera is closed.
     */
    public static Surface setupRecordingSurface(RecordingProfile profile) {
        if (profile == null) {
            return null;
        }
        synchronized (profile) {
            if (profile.mRecordingSurface == null || !profile.mRecordingSurface.isValid()) {
                profile.mRecordingSurface = MediaCodec.createPersistentInputSurface();
            }
            return profile.mRecordingSurface;
        }
    }

    /**
     * Releases the recording surface; the next setupRecordingSurface makes a new one.
     */
    public synchronized void releaseRecordingSurface() {
        if (mRecordingSurface != null) {
            mRecordingSurface.release();
            mRecordingSurface = null;
        }
    }

    /**
     * A quarter bit per pixel and frame, at most 50 Mbps (which 4K reaches).
     */
    public int getVideoBitRate() {
        Rect rect = mVideoSize.getVideoRect();
        long bitRate = (long) (rect.width() * rect.height()
                * getVideoFrameRate(mVideoSize, mVideoHdr) * BITS_PER_PIXEL);
        return (int) Math.min(MAX_VIDEO_BIT_RATE, bitRate);
    }

    /**
     * HEVC for HDR and the H.265 size, AVC otherwise.
     */
    public String getMime() {
        return (mVideoHdr == VideoHdr.HDR_ON || mVideoSize == VideoSize.FOUR_K_UHD_H265)
                ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    public String getExtension() {
        return ".mp4";
    }

    public int getMinFileSize() {
        return MIN_FILE_SIZE_KB;
    }

    public static class Builder {
        private VideoSize mVideoSize = VideoSize.FULL_HD;
        private VideoHdr mVideoHdr = VideoHdr.HDR_OFF;
        private VideoStabilizer mVideoStabilizer = VideoStabilizer.OFF;
        private SlowMotion mSlowMotion = SlowMotion.OFF;

        public Builder videoSize(VideoSize videoSize) {
            mVideoSize = videoSize;
            return this;
        }

        public Builder videoHdr(VideoHdr videoHdr) {
            mVideoHdr = videoHdr;
            return this;
        }

        public Builder videoStabilizer(VideoStabilizer videoStabilizer) {
            mVideoStabilizer = videoStabilizer;
            return this;
        }

        public Builder slowMotion(SlowMotion slowMotion) {
            mSlowMotion = slowMotion;
            return this;
        }

        public RecordingProfile build() {
            return new RecordingProfile(this);
        }
    }
}
