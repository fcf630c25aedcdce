/*
 * Runs an on-device fault classifier on camera frames in one of two ways, chosen by the trigger.
 * Preview frames feed a rolling history of per-fault scores. Snapshots are judged from a single
 * result. Each task prepares its input bitmap in preExecuteDetection, then reads the returned
 * float score array in postExecuteDetection and reports through notifyDetection. The camera
 * choice, cached in mIsWideMode, decides which finger-covering score both paths read.
 */
package com.velnenor.photopro.faultdetection;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

import com.velnenor.camera.faultdetector.DetectorManager;
import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.debug.DebugParameterUtils;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.util.CamLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class InHouseFaultDetector extends DetectorBase {

    /**
     * Holds one score queue per fault type, created only in initialize. Before that, lookups
     * return null, so update stores nothing and getLatestType answers NONE.
     */
    private Map<FaultType, Queue<Float>> mLatestScores = new HashMap<>();
    private boolean mIsWideMode;

    /**
     * Each index is the position of that fault's score in the float array the library returns, so
     * every result array must hold at least three entries.
     */
    private enum FaultType {
        FINGER_COVERING(0),
        FINGER_COVERING_FOR_WIDE(1),
        HAND_BLUR(2);
        private final int index;

        private FaultType(Integer index) {
            this.index = index;
        }
    }

    /**
     * This cap applies to every fault queue, not only the finger-covering ones.
     */
    private static final int FINGER_COVERING_SCORE_QUEUE_SIZE = 10;
    private static final float FINGER_COVERING_SCORE_THRESHOLD = 0.4f;
    /**
     * At 5 detections per second, the 10-score window covers about two seconds, and six of those
     * scores must reach 0.4 before preview reports finger covering.
     */
    private static final int FINGER_COVERING_COUNT_THRESHOLD = 6;
    private static final float FINGER_COVERING_SCORE_THRESHOLD_FOR_SNAPSHOT = 0.7f;
    private static final float HAND_BLUR_SCORE_THRESHOLD = 0.7f;
    static final int DETECTION_FPS = 5;

    /** package */
    InHouseFaultDetector(Application application) {
        super(application, DetectorManager.DetectorType.IN_HOUSE_DETECTOR);
    }

    /** package */
    DetectorTask createTask(Bitmap preview,
                            FaultDetectorImpl.DetectionTrigger trigger, int requestId, boolean isFront,
                            int deviceOrientation) {
        // Any trigger other than PREVIEW, not just SNAPSHOT, gets the single-shot snapshot task.
        return trigger == FaultDetectorImpl.DetectionTrigger.PREVIEW
                ? new PreviewDetectionTask(preview, requestId)
                : new SnapshotDetectionTask(preview, requestId, isFront, deviceOrientation);
    }

    @Override
    protected boolean initialize(Handler handler) {
        boolean result = super.initialize(handler);
        // The queues are created only when the base initialization succeeds, so a failed start
        // leaves every queue missing.
        if (result) {
            for (FaultType type : FaultType.values()) {
                mLatestScores.put(type, new LinkedList<Float>());
            }
        }
        return result;
    }

    @Override
    protected void changeDetectableIfNeeded(CapturingMode mode, CameraInfo.CameraId cameraId) {
        super.changeDetectableIfNeeded(mode, cameraId);
        // Tasks read this flag when their result arrives, not when the frame is queued, so a
        // camera switch in between changes which finger-covering score is used.
        mIsWideMode = cameraId == CameraInfo.CameraId.ULTRA_WIDE;
    }

    private void update(float[] scores) {
        for (FaultType type : FaultType.values()) {
            Queue<Float> scoreQueue = mLatestScores.get(type);
            if (scoreQueue != null) {
                // The new score is appended and then the oldest is dropped once the size passes
                // 10, so each queue keeps the latest 10 scores in arrival order.
                scoreQueue.add(scores[type.index]);
                if (scoreQueue.size() > FINGER_COVERING_SCORE_QUEUE_SIZE) {
                    scoreQueue.poll();
                }
            }
        }
    }

    private DetectionType getLatestType() {
        Queue<Float> latestFingerCoveringScores = mIsWideMode
                ? mLatestScores.get(FaultType.FINGER_COVERING_FOR_WIDE)
                : mLatestScores.get(FaultType.FINGER_COVERING);
        if (latestFingerCoveringScores == null) {
            return DetectionType.NONE;
        }
        int count = 0;
        // Scores are scanned oldest first and the scan stops at the sixth score of at least 0.4.
        // For example, 0.5, 0.2, 0.6, 0.4, 0.1, 0.9, 0.45, 0.3, 0.7 yields qualifying scores 0.5,
        // 0.6, 0.4, 0.9, 0.45 and 0.7, which reaches six and returns FINGER_COVERING. With fewer
        // than six samples stored, the answer is always NONE. Hand blur is never reported on this
        // path.
        for (float score : latestFingerCoveringScores) {
            if (score >= FINGER_COVERING_SCORE_THRESHOLD) {
                count++;
                if (count >= FINGER_COVERING_COUNT_THRESHOLD) {
                    return DetectionType.FINGER_COVERING;
                }
            }
        }
        return DetectionType.NONE;
    }

    @Override
    int getDetectionFps() {
        return DETECTION_FPS;
    }

    private class PreviewDetectionTask extends DetectorTask {

        private Bitmap mPreview;
        private int mRequestId;

        PreviewDetectionTask(Bitmap preview, int requestId) {
            mPreview = preview;
            mRequestId = requestId;
        }

        @Override
        protected List<Bitmap> preExecuteDetection() {
            return Collections.singletonList(mPreview);
        }

        @Override
        protected void postExecuteDetection(List<float[]> result) {
            // On this path a failed result only logs and frees the frame, and no notification is
            // sent for the request.
            if (result == null || result.isEmpty() || result.get(0) == null) {
                CamLog.e("Failed to execute detection on library.");
                mPreview.recycle();
                return;
            }

            if (CamLog.VERBOSE) {
                CamLog.d("OnExecuted. result:" + Arrays.toString(result.get(0)));
            }
            // The history is updated before it is evaluated, so the current frame counts toward
            // the six-of-ten rule.
            update(result.get(0));
            DetectionType latestType = getLatestType();
            notifyDetection(FaultDetectorImpl.DetectionTrigger.PREVIEW, mRequestId, latestType);
            if (DebugParameterUtils.INSTANCE.isSaveInHouseEnabled(PhotoProApplication.getContext())) {
                DataCollectUtil.getInstance().addInHouseResult(result.get(0), mPreview, false);
            }
            // The preview bitmap is freed last, after the optional debug save has used it.
            mPreview.recycle();
        }
    }

    private class SnapshotDetectionTask extends DetectorTask {

        private Bitmap mSnapshot;
        private int mRequestId;
        private boolean mIsFront;
        private int mDeviceOrientation;
        private Bitmap mReducedBitmap;

        SnapshotDetectionTask(Bitmap snapshot, int requestId, boolean isFront, int deviceOrientation) {
            mSnapshot = snapshot;
            mRequestId = requestId;
            mIsFront = isFront;
            mDeviceOrientation = deviceOrientation;
        }

        @Override
        protected List<Bitmap> preExecuteDetection() {
            Matrix mat = new Matrix();
            // The factors map the snapshot onto the detector input size. For instance, a 4000x3000
            // snapshot and a 200x150 input give 0.05 on both axes.
            mat.postScale((float) getInputSize().getWidth() / mSnapshot.getWidth(),
                    (float) getInputSize().getHeight() / mSnapshot.getHeight());
            // For the front camera, device orientations 0 and 180 rotate by -90 and orientations
            // 90 and 270 rotate by +90. Any other value only scales. The rear camera always turns
            // by +90.
            if (mIsFront) {
               switch (mDeviceOrientation) {
                   case 0:
                       mat.postRotate(-90);
                       break;
                   case 90:
                       mat.postRotate(90);
                       break;
                   case 180:
                       mat.postRotate(-90);
                       break;
                   case 270:
                       mat.postRotate(90);
                       break;
                   default:
                       break;
               }
            } else {
                mat.postRotate(90);
            }

            // createBitmap applies the scale and then the rotation. The output takes the
            // transformed bounds, so a quarter turn swaps the scaled width and height.
            mReducedBitmap = Bitmap.createBitmap(mSnapshot, 0, 0, mSnapshot.getWidth(),
                    mSnapshot.getHeight(), mat, false);
            return Collections.singletonList(mReducedBitmap);
        }

        @Override
        protected void postExecuteDetection(List<float[]> result) {
            // Unlike preview, a failed snapshot still reports NONE, so the request always receives
            // an answer.
            if (result == null || result.isEmpty() || result.get(0) == null) {
                CamLog.e("Failed to execute detection on library.");
                notifyDetection(FaultDetectorImpl.DetectionTrigger.SNAPSHOT, mRequestId, DetectionType.NONE);
                mReducedBitmap.recycle();
                return;
            }

            if (CamLog.DEBUG) {
                CamLog.d("OnExecuted. result:" + Arrays.toString(result.get(0)));
            }

            float[] latestResult = result.get(0);
            // Hand blur and finger covering can both be reported for one snapshot, and NONE is
            // added only when neither is found.
            List<DetectionType> detectionList = new ArrayList<>();
            if (isDetectedHandBlur(latestResult)) {
                detectionList.add(DetectionType.HAND_BLUR);
            }
            if (isDetectedFingerCovering(latestResult)) {
                detectionList.add(DetectionType.FINGER_COVERING);
            }
            if (detectionList.isEmpty()) {
                detectionList.add(DetectionType.NONE);
            }
            notifyDetection(FaultDetectorImpl.DetectionTrigger.SNAPSHOT, mRequestId,
                    detectionList.toArray(new DetectionType[0]));
            if (DebugParameterUtils.INSTANCE.isSaveInHouseEnabled(PhotoProApplication.getContext())) {
                DataCollectUtil.getInstance().addInHouseResult(result.get(0), mReducedBitmap, true);
            }
            mReducedBitmap.recycle();
        }

        private boolean isDetectedHandBlur(float[] result) {
            // The comparison is strict, so a score of exactly 0.7 is not treated as hand blur.
            return result[FaultType.HAND_BLUR.index] > HAND_BLUR_SCORE_THRESHOLD;
        }

        private boolean isDetectedFingerCovering(float[] result) {
            float detectionResult = mIsWideMode
                    ? result[FaultType.FINGER_COVERING_FOR_WIDE.index]
                    : result[FaultType.FINGER_COVERING.index];
            // A snapshot has no history to lean on, so it needs one score above 0.7, while preview
            // uses 0.4 repeated over the window.
            return detectionResult > FINGER_COVERING_SCORE_THRESHOLD_FOR_SNAPSHOT;
        }
    }
}
