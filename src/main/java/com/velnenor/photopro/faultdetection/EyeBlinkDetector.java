/*
 * Detects closed eyes in a captured photo by comparing eye openness against a per-face baseline
 * built from recent preview crops. A calc-average task copies the stored crops of each shutter
 * face from FaceStore, receives one result array per crop, and writes per-ID left and right
 * average opening scores into two shared SparseArrays. A snapshot task later scores each snapshot
 * face the same way, reads those averages and reports EYE_BLINK when a face's score has fallen far
 * enough below its baseline, otherwise NONE. The averages are cleared at the start of each
 * calc-average run, so a snapshot is only judged against the latest run's baselines.
 */
package com.velnenor.photopro.faultdetection;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Pair;
import android.util.SparseArray;

import com.velnenor.camera.faultdetector.DetectorManager;
import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.debug.DebugParameterUtils;
import com.velnenor.photopro.util.CamLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/* package */class EyeBlinkDetector extends DetectorBase {

    /**
     * An eye counts only when the mean confidence of its four points is at least this; e.g. 0.9,
     * 0.8, 0.7 and 0.6 average 0.75 and pass.
     */
    private static final float CONFIDENCE_VALUE_THRESHOLD = 0.70f;
    /**
     * A preview baseline for an eye is stored only when at least this many of the face's crops
     * passed the confidence check; with three passing crops the ID gets no entry for that eye.
     */
    private static final int MINIMUM_CONFIDENCE_VALUE_NUMBER = 4;
    /**
     * Multiplier turning the gap between upper and lower eye midpoints into a score; a gap of 2.0
     * gives about 32.14.
     */
    private static final float SCORE_NORMALIZATION = 16.071428f;
    /**
     * A snapshot face is flagged when its baseline average exceeds its snapshot average by more
     * than this; 40 against 25 differs by 15 and flags, 40 against 28 differs by 12 and does not.
     */
    private static final float DETECTION_THRESHOLD = 13.0f;

    private static final int MAX_CROP_FACE_NUM_PER_FRAME = 5;
    private static final int DETECTION_FPS = 5;

    /**
     * Result arrays hold the x and y of point i at 2i and 2i+1 and its confidence at this offset
     * plus i, so point 37's confidence sits at index 173.
     */
    private static final int CONFIDENCE_VALUE_START_POSITION = 68 * 2;

    /**
     * The two upper and two lower point indices per eye; each eye's score and confidence use
     * exactly these four points.
     */
    private static final List<Integer> EYE_POINT_INDEX_UPPER_R = Collections
            .unmodifiableList(Arrays.asList(37, 38));
    private static final List<Integer> EYE_POINT_INDEX_UPPER_L = Collections
            .unmodifiableList(Arrays.asList(43, 44));
    private static final List<Integer> EYE_POINT_INDEX_LOWER_R = Collections
            .unmodifiableList(Arrays.asList(40, 41));
    private static final List<Integer> EYE_POINT_INDEX_LOWER_L = Collections
            .unmodifiableList(Arrays.asList(46, 47));

    /**
     * Per-face-ID baselines written by CalcAvgEyeOpeningScoreTask and read by
     * SnapshotDetectionTask; an ID is absent when too few preview crops passed the confidence
     * check.
     */
    private SparseArray<Float> mRightEyeAverageScores = new SparseArray<Float>();
    private SparseArray<Float> mLeftEyeAverageScores = new SparseArray<Float>();

    EyeBlinkDetector(Application application) {
        super(application, DetectorManager.DetectorType.EYE_BLINK_DETECTOR);
    }

    private static float calculateDistance(PointF a, PointF b) {
        return (float) Math.sqrt(Math.pow((a.x - b.x), 2.0) + Math.pow((a.y - b.y), 2.0));
    }

    @Override
    DetectorTask createDetectionTask(List<Face> faceList, int requestId) {
        return new SnapshotDetectionTask(faceList, requestId);
    }

    /**
     * If this task has not produced a baseline for a face, the snapshot task skips that face's
     * eyes and never flags it.
     */
    @Override
    DetectorTask createCalcAvgTask(List<Face> facesOnShutter, FaceStore faceStore) {
        return new CalcAvgEyeOpeningScoreTask(facesOnShutter, faceStore);
    }

    @Override
    int getDetectionFps() {
        return DETECTION_FPS;
    }

    @Override
    int getMaxFaceNumPerFrame() {
        return MAX_CROP_FACE_NUM_PER_FRAME;
    }

    private class CalcAvgEyeOpeningScoreTask extends DetectorTask {

        private List<Face> mFacesOnShutter;
        private FaceStore mFaceStore;
        private List<Bitmap> mBitmaps;
        /**
         * One (face ID, bitmap count) pair per shutter face that yielded at least one bitmap, in
         * the same order as mBitmaps; splitResultsById uses it to slice the flat results.
         */
        List<Pair<Integer, Integer>> mNumberOfBitmapsPerId = new ArrayList<Pair<Integer, Integer>>();

        CalcAvgEyeOpeningScoreTask(List<Face> facesOnShutter, FaceStore faceStore) {
            super();
            mFacesOnShutter = facesOnShutter;
            mFaceStore = faceStore;
        }

        @Override
        protected List<Bitmap> preExecuteDetection() {
            mBitmaps = new ArrayList<>();

            for (Face f : mFacesOnShutter) {
                // These Face objects are reachable only through weak references, so some may
                // already be collected; those are skipped below.
                List<WeakReference<Face>> list = mFaceStore.getFaceList(f.id);
                int groupStart = mBitmaps.size();
                for (WeakReference<Face> ref : list) {
                    Face face = ref.get();
                    if (face == null) {
                        continue;
                    }
                    mBitmaps.add(getRotationFixedBitmap(face));
                }
                // Faces with no surviving crop get no pair, keeping pairs aligned with bitmap
                // groups; e.g. face 3 with four crops then face 7 with two gives (3,4) and (7,2).
                if (mBitmaps.size() != groupStart) {
                    mNumberOfBitmapsPerId.add(new Pair<Integer, Integer>(f.id, mBitmaps.size() - groupStart));
                }
            }

            return mBitmaps;
        }

        @Override
        protected void postExecuteDetection(List<float[]> results) {
            // Delete previous results
            mLeftEyeAverageScores.clear();
            // Both maps are cleared first so a failed or short run leaves no stale baselines from
            // an earlier shutter.
            mRightEyeAverageScores.clear();

            // Null results means no detection output; the copies are still recycled and the maps
            // stay empty.
            if (results == null) {
                for (Bitmap bitmap : mBitmaps) {
                    bitmap.recycle();
                }
                return;
            }
            List<List<float[]>> splitResultsToIds = splitResultsById(results);

            int index = 0;
            try {
                for (int i = 0; i < splitResultsToIds.size(); i++) {
                    // Group i of the split results belongs to pair i, since both follow the order
                    // built in preExecuteDetection.
                    int id = mNumberOfBitmapsPerId.get(i).first;
                    float scoreTotalL = 0.0f;
                    float scoreTotalR = 0.0f;
                    int CvCountL = 0;
                    int CvCountR = 0;
                    int faceIndex = 0;
                    for (float[] data : splitResultsToIds.get(i)) {
                        float cvL = getEyeConfidenceValueAverage(data,
                                EYE_POINT_INDEX_UPPER_L, EYE_POINT_INDEX_LOWER_L);
                        float cvR = getEyeConfidenceValueAverage(data,
                                EYE_POINT_INDEX_UPPER_R, EYE_POINT_INDEX_LOWER_R);
                        float scoreL = 0;
                        float scoreR = 0;
                        // Only crops whose eye confidence passes add to the total and count; other
                        // crops keep a zero score, which only the debug record sees.
                        if (cvL >= CONFIDENCE_VALUE_THRESHOLD) {
                            scoreL = calculateLeftEyeOpeningScore(data);
                            scoreTotalL += scoreL;
                            CvCountL++;
                        }
                        if (cvR >= CONFIDENCE_VALUE_THRESHOLD) {
                            scoreR = calculateRightEyeOpeningScore(data);
                            scoreTotalR += scoreR;
                            CvCountR++;
                        }

                        // Just collect values if debug mode is enabled
                        if (DebugParameterUtils.INSTANCE.isSaveEyeBlinkEnabled(PhotoProApplication
                                .getContext())) {
                            // The index into mBitmaps advances only in this branch, the only place
                            // it is used.
                            DataCollectUtil
                                    .getInstance()
                                    .addPreviewFace(id, faceIndex, scoreL, scoreR, cvL, cvR, mBitmaps.get(index));
                            faceIndex++;
                            index++;
                        }
                    }
                    float leftAve = 0.0f;
                    float rightAve = 0.0f;
                    // E.g. four passing crops scoring 30, 32, 34 and 36 average 33 and are stored;
                    // with three passing crops no entry is made and the snapshot ignores that eye.
                    if (CvCountL >= MINIMUM_CONFIDENCE_VALUE_NUMBER) {
                        leftAve = scoreTotalL / CvCountL;
                        mLeftEyeAverageScores.put(id, leftAve);
                    }
                    if (CvCountR >= MINIMUM_CONFIDENCE_VALUE_NUMBER) {
                        rightAve = scoreTotalR / CvCountR;
                        mRightEyeAverageScores.put(id, rightAve);
                    }
                    if (CamLog.DEBUG) {
                        CamLog.d("Finish to calculate for FaceID:" + id);
                        CamLog.d("Preview Score L:" + scoreTotalL + " R:" + scoreTotalR);
                        CamLog.d("Preview Average L:" + leftAve + " R:" + rightAve);
                        CamLog.d("Preview ConfidenceValueCount L:" + CvCountL + " R:" + CvCountR);
                    }
                }
            } finally {
                // Runs even if a slice or lookup throws, so every copy is recycled and mBitmaps is
                // unusable afterwards.
                for (Bitmap bitmap : mBitmaps) {
                    bitmap.recycle();
                }
            }
            if (DebugParameterUtils.INSTANCE.isSaveEyeBlinkEnabled(PhotoProApplication
                    .getContext())) {
                DataCollectUtil.getInstance().onPreviewFaceDone();
            }
        }

        /**
         * Slices the flat results into consecutive per-face groups by the stored counts; counts 4
         * and 2 over six results give [0,4) and [4,6). If the counts run past results.size(), only
         * the groups so far are returned and later faces get no baseline. Each group is a subList
         * view of results.
         */
        private List<List<float[]>> splitResultsById(List<float[]> results) {
            int toIndex = 0;
            List<List<float[]>> splitResults = new ArrayList<>();
            if (results.isEmpty()) {
                return splitResults;
            }
            for (int i = 0; i < mNumberOfBitmapsPerId.size(); i++) {
                int fromIndex = toIndex;
                toIndex += mNumberOfBitmapsPerId.get(i).second;
                if (toIndex > results.size()) {
                    CamLog.w("Invalid results: size=" + results.size() + " toIndex=" + toIndex);
                    return splitResults;
                }
                splitResults.add(results.subList(fromIndex, toIndex));
            }

            return splitResults;
        }
    }

    /**
     * Scores each snapshot face, compares it with that face's baseline and sends EYE_BLINK or NONE
     * for its request id.
     */
    private class SnapshotDetectionTask extends DetectorTask {
        private List<Face> mFacesOnSnapshot;
        private List<Bitmap> mBitmaps;
        /**
         * IDs of the faces that had a bitmap, in mBitmaps order, so result i is matched to
         * mFaceIds.get(i).
         */
        private List<Integer> mFaceIds = new ArrayList<>();
        private int mRequestId;

        SnapshotDetectionTask(List<Face> facesOnSnapshot, int requestId) {
            super();
            mFacesOnSnapshot = facesOnSnapshot;
            mRequestId = requestId;
        }

        @Override
        protected List<Bitmap> preExecuteDetection() {
            mBitmaps = new ArrayList<>();
            mFaceIds.clear();
            for (Face f : mFacesOnSnapshot) {
                if (f.bitmap != null) {
                    mBitmaps.add(getRotationFixedBitmap(f));
                    // The source bitmap is recycled right after copying, so the Face objects
                    // passed in no longer hold a usable bitmap.
                    f.bitmap.recycle();
                    mFaceIds.add(Integer.valueOf(f.id));
                }
            }
            return mBitmaps;
        }

        @Override
        protected void postExecuteDetection(List<float[]> results) {
            boolean isDetected = false;
            try {
                if (results != null) {
                    for (int i = 0; i < results.size(); i++) {
                        float[] data = results.get(i);

                        // A null entry aborts the run: baselines are cleared and NONE is sent; the
                        // return still runs the finally block that recycles the copies.
                        if (data == null) {
                            CamLog.e("Failed to execute detection on library.");
                            mLeftEyeAverageScores.clear();
                            mRightEyeAverageScores.clear();
                            notifyDetection(FaultDetectorImpl.DetectionTrigger.SNAPSHOT, mRequestId,
                                    DetectionType.NONE);
                            return;
                        }
                        int id = mFaceIds.get(i);
                        // snapShot
                        float snapshotScoreR = calculateRightEyeOpeningScore(data);
                        float snapshotScoreL = calculateLeftEyeOpeningScore(data);
                        // preview
                        float previewScoreR = mRightEyeAverageScores.get(id, 0.0f);
                        float previewScoreL = mLeftEyeAverageScores.get(id, 0.0f);

                        float confidenceValueAverageL = getEyeConfidenceValueAverage(data,
                                EYE_POINT_INDEX_UPPER_L, EYE_POINT_INDEX_LOWER_L);
                        float confidenceValueAverageR = getEyeConfidenceValueAverage(data,
                                EYE_POINT_INDEX_UPPER_R, EYE_POINT_INDEX_LOWER_R);

                        float scoreDiff = 0.0f;
                        float score = 0.0f;
                        float snapshotAve = 0.0f;
                        float previewAve = 0.0f;
                        int count = 0;
                        // An eye joins the comparison only if it is confidently seen in the
                        // snapshot and has a nonzero baseline; with both eyes, snapshot 20 and 30
                        // against baselines 38 and 42 give 25 against 40, a difference of 15.
                        if ((confidenceValueAverageR >= CONFIDENCE_VALUE_THRESHOLD)
                                && (previewScoreR != 0.0f)) {
                            count++;
                            snapshotAve += snapshotScoreR;
                            previewAve += previewScoreR;
                        }
                        if ((confidenceValueAverageL >= CONFIDENCE_VALUE_THRESHOLD)
                                && (previewScoreL != 0.0f)) {
                            count++;
                            snapshotAve += snapshotScoreL;
                            previewAve += previewScoreL;
                        }
                        // With no usable eye, scoreDiff stays 0 and the face cannot be flagged.
                        if (count != 0) {
                            snapshotAve = snapshotAve / count;
                            previewAve = previewAve / count;
                            scoreDiff = previewAve - snapshotAve;
                            score = snapshotAve;
                        }
                        if (CamLog.DEBUG) {
                            CamLog.d("FaceID:" + id);
                            CamLog.d("Preview Score L:" + previewScoreL + " R:" + previewScoreR + " Total:"
                                    + previewAve);
                            CamLog.d("Snapshot Score L:" + snapshotScoreL + " R:" + snapshotScoreR + " Total:"
                                    + score);
                            CamLog.d("Snapshot ConfidenceValue L:" + confidenceValueAverageL
                                    + " R:" + confidenceValueAverageR);
                        }

                        // Just collect values if debug mode is enabled
                        if (DebugParameterUtils.INSTANCE.isSaveEyeBlinkEnabled(PhotoProApplication
                                .getContext())) {
                            DataCollectUtil.getInstance().addSnapshotFace(
                                    id,
                                    snapshotScoreL,
                                    snapshotScoreR,
                                    confidenceValueAverageL,
                                    confidenceValueAverageR,
                                    mBitmaps.get(i));
                        }
                        // The first flagged face decides the outcome; the loop stops there unless
                        // debug collection is on, in which case it goes on to record the remaining
                        // faces.
                        if ((scoreDiff > DETECTION_THRESHOLD)) {
                            isDetected = true;
                            // Just collect values if debug mode is enabled
                            if (DebugParameterUtils.INSTANCE
                                    .isSaveEyeBlinkEnabled(PhotoProApplication.getContext())) {
                                continue;
                            }

                            break;
                        }
                    }
                }
            } finally {
                for (Bitmap bitmap : mBitmaps) {
                    bitmap.recycle();
                }
            }

            if (isDetected) {
                notifyDetection(FaultDetectorImpl.DetectionTrigger.SNAPSHOT, mRequestId,
                        DetectionType.EYE_BLINK);
            } else {
                notifyDetection(FaultDetectorImpl.DetectionTrigger.SNAPSHOT, mRequestId, DetectionType.NONE);
            }
            if (DebugParameterUtils.INSTANCE
                    .isSaveEyeBlinkEnabled(PhotoProApplication.getContext())) {
                DataCollectUtil.getInstance().onSnapshotFaceDone();
            }
        }
    }

    /**
     * Returns a bitmap built from the face crop, rotated by face.rotation degrees when nonzero,
     * otherwise an immutable copy; the caller recycles it, and face.bitmap must be non-null.
     */
    private static Bitmap getRotationFixedBitmap(Face face) {
        if (CamLog.DEBUG) {
            CamLog.d("getRotationFixedBitmap, rotation:" + face.rotation);
        }
        if (face.rotation != 0) {
            Bitmap bitmap = face.bitmap;
            Matrix matrix = new Matrix();
            matrix.setRotate(face.rotation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    false);
        } else {
            return face.bitmap.copy(face.bitmap.getConfig(), false);
        }
    }

    /**
     * The score is the distance between the midpoint of the two upper points and the midpoint of
     * the two lower points, times SCORE_NORMALIZATION.
     */
    private float calculateRightEyeOpeningScore(float[] data) {

        final float scoreUpperR = calculateDistance(getAveragePoint(data, EYE_POINT_INDEX_UPPER_R),
                getAveragePoint(data, EYE_POINT_INDEX_LOWER_R));

        return scoreUpperR * SCORE_NORMALIZATION;
    }

    private float calculateLeftEyeOpeningScore(float[] data) {
        final float scoreUpperL = calculateDistance(getAveragePoint(data, EYE_POINT_INDEX_UPPER_L),
                getAveragePoint(data, EYE_POINT_INDEX_LOWER_L));

        return scoreUpperL * SCORE_NORMALIZATION;
    }

    /**
     * Mean confidence of the given points; null data yields 0, which is below the threshold, so
     * that eye is ignored.
     */
    private float getEyeConfidenceValueAverage(float[] data, List<Integer> upperIndex,
            List<Integer> lowerIndex) {
        if (data == null) {
            return 0.0f;
        }
        float average = 0.0f;
        for (Integer index : upperIndex) {
            average += data[CONFIDENCE_VALUE_START_POSITION + index];
        }
        for (Integer index : lowerIndex) {
            average += data[CONFIDENCE_VALUE_START_POSITION + index];
        }
        average = average / (upperIndex.size() + lowerIndex.size());

        return average;
    }

    /**
     * Mean position of the listed points; points at (10,20) and (14,22) give (12,21). The list
     * must be non-empty.
     */
    private PointF getAveragePoint(float[] data, List<Integer> index) {
        PointF p = new PointF();
        for (Integer i : index) {
            p.x += data[i * 2];
            p.y += data[(i * 2) + 1];
        }

        p.x = p.x / index.size();
        p.y = p.y / index.size();

        return p;
    }

}
