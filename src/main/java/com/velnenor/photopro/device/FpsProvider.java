package com.velnenor.photopro.device;

import android.util.Range;

import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fps provider from specified configuration.
 */
public class FpsProvider {
    /**
     * 60 fps
     */
    public static final int PREVIEW_FPS_60 = 60;
    /**
     * 30 fps
     */
    public static final int PREVIEW_FPS_30 = 30;

    /** The FPS provider name for logging. */
    public static final String TAG = "FpsProvider";

    /**
     * Orders by max fps ascending. For an equal max, the higher min comes first. For example,
     * [15,30], [24,60], [30,30] sorts to [30,30], [15,30], [24,60].
     */
    private static final Comparator<int[]> mSupportedFpsComparator = new Comparator<int[]>() {
        @Override
        public int compare(int[] range1, int[] range2) {
            int maxfps1 = range1[1];
            int minfps1 = range1[0];
            int maxfps2 = range2[1];
            int minfps2 = range2[0];

            if (maxfps1 > maxfps2)
                return 1;
            else if (maxfps1 < maxfps2)
                return -1;
            else if (minfps1 < minfps2)
                return 1;
            else if (minfps1 > minfps2)
                return -1;
            else
                return 0;
        }
    };

    /**
     * Gets best available frame rate for still preview.
     *
     * @param supportedAEFpsRange List of supported AE FPS ranges.
     * @return Scope of the frame rate.
     */
    public static int[] getFpsRangeForStillPreview(List<int[]> supportedAEFpsRange) {
        // supportedAEFpsRange must not be null.
        if (CamLog.VERBOSE)
            CamLog.d("getFpsRangeForStillPreview: the number of supported values: "
                    + supportedAEFpsRange.size());

        // A single range is returned whenever its max is above 0, even if it contains neither 60
        // nor 30. For example, [15,24] is returned as is.
        if (supportedAEFpsRange.size() == 1) { // only fixed range.
            int maxfps = supportedAEFpsRange.get(0)[1];
            int minfps = supportedAEFpsRange.get(0)[0];

            if (CamLog.VERBOSE)
                CamLog.d("Max fps: " + maxfps + ", Min fps: " + minfps);

            if (maxfps > 0) {
                return new int[] { minfps, maxfps };
            }
            return new int[]{};
        }

        // 60 fps is tried first, with 30 as the fallback. An empty list gives an empty array.
        int[] fpsRange = getFpsRange(PREVIEW_FPS_60, supportedAEFpsRange);

        if (fpsRange.length != 0) return fpsRange;
        return getFpsRange(PREVIEW_FPS_30, supportedAEFpsRange);
    }

    /**
     * Gets best available frame rate for video preview.
     *
     * If target fps is over the max preview fps of the camera,
     * min fps is lowered to 30 fps.
     *
     * @param id Camera id.
     * @param targetFps Target fps.
     * @return Scope of the frame rate.
     */
    static int[] getFpsRangeForVideoPreview(final CameraInfo.CameraId id, int targetFps) {
        if (CamLog.VERBOSE)
            CamLog.d("getFpsRangeForVideoPreview: " + targetFps);
        int[] fpsRange = new int[]{targetFps, targetFps};
        int mMaxPreviewFps = PlatformCapability.getMaxPreviewFps(id);
        // The max stays at the target and only the min drops. For example, a target of 120 with a
        // max preview of 60 gives [30,120].
        if (targetFps > mMaxPreviewFps) {
            if (CamLog.VERBOSE)
                CamLog.d("targetFps over the all supported fps of aeTargetFpsRange, " +
                        "shrink target to supported");
            fpsRange[0] = PREVIEW_FPS_30;
        }
        return fpsRange;
    }

    /**
     * Gets best available frame rate for video recording.
     *
     * @param targetFps Target fps.
     * @return Scope of the frame rate.
     */
    static Range<Integer> getFpsRangeForVideoRecording(int targetFps) {
        if (CamLog.VERBOSE)
            CamLog.d("getFpsRangeForVideoRecording: " + targetFps);
        // Recording always uses a fixed range with min equal to max.
        return new Range<Integer>(targetFps, targetFps);
    }

    /** Gets fps range meeting specified condition. */
    private static int[] getFpsRange(int targetFps, List<int[]> supportedAEFpsRange) {
        // Sorts the caller's list in place. The first match is the range with the smallest max
        // that contains the target, with ties going to the highest min. For example, a target of
        // 30 among [15,30], [30,30], [30,60] gives [30,30].
        Collections.sort(supportedAEFpsRange, mSupportedFpsComparator);
        int maxfps = 0;
        int minfps = 0;
        boolean found = false;
        for (int[] curRange : supportedAEFpsRange) {
            int currentCandidateMaxFps = 0;
            maxfps = curRange[1];
            minfps = curRange[0];

            if (CamLog.VERBOSE) {
                CamLog.d("getFpsRange: Supported frame rate: " + minfps + ", " + maxfps);
                CamLog.d("getFpsRange: current candidate max fps: " + currentCandidateMaxFps);
            }

            if (targetFps > maxfps) {
                if (CamLog.VERBOSE) CamLog.d("targetFps over the supported max frame");
                continue;
            }

            if (targetFps < minfps) {
                if (CamLog.VERBOSE) CamLog.d("targetFps under the supported min frame");
                continue;
            }

            // found
            found = true;
            break;
        }

        // After the loop, maxfps and minfps still hold the last range examined, so they must be
        // cleared when nothing matched.
        if (!found) {
            // no range contains the target fps.
            maxfps = 0;
            minfps = 0;
        }

        if (CamLog.VERBOSE) CamLog.d("Max: " + maxfps + ", Min: " + minfps);

        if (maxfps > 0) {
            return new int[] { minfps, maxfps };

        } else {
            // An empty array means no range contains the target. Callers check its length.
            return new int[]{};
        }
    }
}
