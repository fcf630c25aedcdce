/*
 * Carries a video save request, adding the video capture status (max duration, max file size, HDR
 * flag) to the common request state.
 */
package com.velnenor.photopro.storage;

import com.velnenor.photopro.mediasaving.takenstatus.TakenStatusCommon;
import com.velnenor.photopro.mediasaving.takenstatus.TakenStatusVideo;
import com.velnenor.photopro.util.CamLog;

public class VideoSavingRequest extends SavingRequest {

    /** The log tag name. */
    public static final String TAG = "VideoSavingRequest";

    public final TakenStatusVideo video;

    public VideoSavingRequest(TakenStatusCommon common, TakenStatusVideo video,
            RequestFactory.RequestBuilder builder,
            Storage.OnStoreCompletedListener listener) {
        super(common, builder, listener);
        this.video = video;
        if (CamLog.VERBOSE) {
            CamLog.d(TAG + ": at created.");
        }
        // Logs on every creation, while the created message above appears only in verbose mode.
        log();
    }

    /**
     * Builds a new TakenStatusVideo from the original's three fields instead of sharing it, and
     * does not log.
     */
    public VideoSavingRequest(VideoSavingRequest original) {
        super(original);
        this.video = new TakenStatusVideo(original.video.maxDurationMills,
                original.video.maxFileSizeBytes, original.video.mIsHdr);
    }

    @Override
    public void log() {
        super.log();
        video.log();
    }
}
