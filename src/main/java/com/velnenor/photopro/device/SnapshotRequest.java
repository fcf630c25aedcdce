/*
 * Immutable description of one capture request: the saved file type, orientation, location,
 * grouping and thumbnail ids, frame counts, frame rate and photo format. The constructor also
 * stamps the request with the uptime clock and the wall clock at creation. The two copy methods
 * build variants that keep the orientation, location, group and format but reset the frame counts.
 */
package com.velnenor.photopro.device;

import android.location.Location;
import android.os.SystemClock;

import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.storage.SavingTaskManager;

public class SnapshotRequest {

    public final SavingTaskManager.SavedFileType fileType;
    public final int orientation;
    public final Location location;
    public final long systemClockUptimeMillis;
    public final long systemCurrentTimeMillis;
    public final boolean launchAndCapture;
    public final String groupId;
    public final int groupIndex;
    public final int thumbRequestId;
    public final int captureNum;
    public final int partialRequestNum;
    public final int captureFps;
    public final PhotoFormat photoFormat;

    public SnapshotRequest(SavingTaskManager.SavedFileType fileType, int orientation, boolean launchAndCapture,
            Location location, String groupId, int groupIndex, int thumbRequestId, int captureNum,
            int partialRequestNum, int captureFps, PhotoFormat photoFormat) {
        this.fileType = fileType;
        this.orientation = orientation;
        this.launchAndCapture = launchAndCapture;
        this.location = location;
        // Both clocks are read here rather than passed in, so every copy made by the methods below
        // gets fresh timestamps instead of the original's.
        systemClockUptimeMillis = SystemClock.uptimeMillis();
        systemCurrentTimeMillis = System.currentTimeMillis();
        this.groupId = groupId;
        this.groupIndex = groupIndex;
        this.thumbRequestId = thumbRequestId;
        this.captureNum = captureNum;
        this.partialRequestNum = partialRequestNum;
        this.captureFps = captureFps;
        this.photoFormat = photoFormat;
    }

    /**
     * Forces the PHOTO file type and sets captureNum and partialRequestNum to 1, turning a
     * multi-frame request into a single-shot one with the same orientation, location, group and
     * format.
     */
    public SnapshotRequest convertToSingleCaptureRequest() {
        return new SnapshotRequest(SavingTaskManager.SavedFileType.PHOTO, orientation, launchAndCapture, location,
                groupId, groupIndex, thumbRequestId, 1, 1, captureFps, photoFormat);
    }

    /**
     * Keeps the file type and captureNum, but resets partialRequestNum to 1 for the next request
     * in a burst.
     */
    public SnapshotRequest cloneToBurstNextRequest() {
        return new SnapshotRequest(fileType, orientation, launchAndCapture,
                location, groupId, groupIndex,
                thumbRequestId, captureNum, 1, captureFps, photoFormat);
    }
}
