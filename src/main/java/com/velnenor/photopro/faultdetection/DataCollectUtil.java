/*
 * Collects eye-open scores per detected face and per-image score arrays for preview frames and for
 * the final snapshot, then writes them as PNG images plus CSV files under the app's external files
 * directory. Callers add results and report milestones through the done methods and
 * onJpegPathFixed; each milestone runs check, which starts saving only once the JPEG is fixed and
 * every category enabled by the debug settings has reported. Saving swaps in a fresh singleton,
 * carrying over only the capturing mode name, and hands the old instance's data to a worker
 * thread, so the next shot is collected while the old one is written.
 */
package com.velnenor.photopro.faultdetection;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.debug.DebugParameterUtils;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.util.CamLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This class gathers Inhouse score and eye state in preview snapshot.
 * And save to storage.
 */
public class DataCollectUtil {

    private static final String FORMAT_FILENAME_FACE_PREVIEW = "face%d-p%03d-%s";
    private static final String FORMAT_FILENAME_FACE_SNAPSHOT = "face%d-s-%s";
    private static final String FORMAT_FILENAME_IN_HOUSE_PREVIEW = "i-p%03d-%s";
    private static final String FORMAT_FILENAME_IN_HOUSE_SNAPSHOT = "i-s";
    /**
     * Upper bound on buffered preview results; addInHouseResult drops and recycles the oldest
     * beyond this, so at most ten are written, numbered 001 to 010.
     */
    private static final int IN_HOUSE_QUEUE_SIZE = 10;

    /**
     * Replaced by save with a new instance, so callers should fetch it through getInstance each
     * time; a reference kept from before still points at the retired instance.
     */
    private static DataCollectUtil sInstance = new DataCollectUtil();

    /**
     * Set by lock and reset by clear; while set, preview in-house results are dropped but snapshot
     * results still get through.
     */
    private boolean mIsLocked = false;
    private String mCapturingModeName;
    private List<FaceResult> mFaces = new ArrayList<>();
    private LinkedList<InHouseResult> mInHouseResultQueue = new LinkedList<>();
    private InHouseResult mInHouseSnapshotResult = null;

    private boolean mPreviewFaceDone = false;
    private boolean mSnapshotFaceDone = false;
    private boolean mInHouseSnapshotDone = false;
    private boolean mJpegDone = false;
    /**
     * Never reset, not even by clear, so an instance saves at most once and the replacement
     * singleton does the collecting after that.
     */
    private boolean mSaveStarted = false;

    /**
     * This method returns instance of this class.
     *
     * @return instance of this class.
     */
    public static DataCollectUtil getInstance() {
        return sInstance;
    }

    /**
     * Clears all collected data and flags.
     */
    public synchronized void clear() {
        if (CamLog.DEBUG) {
            CamLog.d("clear");
        }
        //clear all data.
        mFaces.clear();
        // Lists are emptied without recycling their bitmaps; when called from the save thread
        // those bitmaps were already recycled while being written.
        mInHouseResultQueue.clear();

        //clear all flags.
        mPreviewFaceDone = false;
        mSnapshotFaceDone = false;
        mInHouseSnapshotDone = false;
        mJpegDone = false;

        mIsLocked = false;
    }

    /**
     * Picks the suffix used in every file name: a non-manual mode on ULTRA_WIDE gives G, while a
     * manual mode on ULTRA_WIDE falls through to F when mode.isFront() is true and M otherwise.
     * Face names are fixed when faces are added, so set this first; an unset name formats as the
     * text null.
     */
    public void setCapturingModeName(CapturingMode mode, CameraInfo.CameraId cameraId) {
        if (!mode.isManual() && cameraId == CameraInfo.CameraId.ULTRA_WIDE) {
            mCapturingModeName = "G";
        } else {
            if (mode.isFront()) {
                mCapturingModeName = "F";
            } else {
                mCapturingModeName = "M";
            }
        }
    }

    /**
     * Used only by save to carry the suffix into the replacement instance.
     */
    private void setCapturingModeName(String capturingModeName) {
        mCapturingModeName = capturingModeName;
    }

    /**
     * This method adds face data on preview snapshot.
     *
     * @param id              face id.
     * @param orderId         order id of this snapshot.
     * @param lscore          open score of left eye.
     * @param rscore          open score of right eye.
     * @param lconfidenceVal  confidence value of left eye.
     * @param rconfidenceVal  confidence value of right eye.
     */
    public void addPreviewFace(int id,
            int orderId,
            float lscore,
            float rscore,
            float lconfidenceVal,
            float rconfidenceVal,
            Bitmap bitmap) {

        // For id 2, orderId 7 and suffix M this yields face2-p007-M; savePng appends .png later.
        String filename = String.format(Locale.US, FORMAT_FILENAME_FACE_PREVIEW, id, orderId,
                mCapturingModeName);
        // Stores an immutable copy, so the caller stays free to reuse or recycle its own bitmap;
        // the save thread recycles the copy after writing it when eye-blink saving is on.
        mFaces.add(new FaceResult(filename, bitmap.copy(bitmap.getConfig(), false),
                lscore, rscore, lconfidenceVal, rconfidenceVal));
    }

    public void onPreviewFaceDone() {
        if (CamLog.DEBUG) {
            CamLog.d("onPreviewFaceDone");
        }
        // check requires this together with mSnapshotFaceDone only while eye-blink saving is
        // enabled; otherwise the flag has no effect.
        mPreviewFaceDone = true;
        check();
    }

    /**
     * This method adds face data on snapshot.
     *
     * @param id              face id.
     * @param lscore          open score of left eye.
     * @param rscore          open score of right eye.
     * @param lconfidenceVal  confidence value of left eye.
     * @param rconfidenceVal  confidence value of right eye.
     */
    public void addSnapshotFace(int id,
            float lscore,
            float rscore,
            float lconfidenceVal,
            float rconfidenceVal,
            Bitmap bitmap) {

        // Snapshot faces carry no order id, so id and suffix alone form the name, for example
        // face2-s-M.
        String filename = String.format(Locale.US, FORMAT_FILENAME_FACE_SNAPSHOT, id,
                mCapturingModeName);
        mFaces.add(new FaceResult(filename, bitmap.copy(bitmap.getConfig(), false),
                lscore, rscore, lconfidenceVal, rconfidenceVal));
    }

    public void onSnapshotFaceDone() {
        if (CamLog.DEBUG) {
            CamLog.d("onSnapshotFaceDone");
        }
        mSnapshotFaceDone = true;
        check();
    }

    /**
     * This method adds Inhouse result.
     *
     * @param scores     array of Inhouse result.
     * @param isSnapshot true if image is snapshot.
     */
    public void addInHouseResult(float[] scores, Bitmap bitmap, boolean isSnapshot) {
        // Locking stops only preview results; the snapshot result is still accepted so a pending
        // save can complete.
        if (!isSnapshot && isLocked()) {
            return;
        }

        // Null scores are dropped before the bitmap is touched, so no copy is made and, for a
        // snapshot, mInHouseSnapshotDone stays false and a save waiting on it keeps waiting.
        if (scores == null) {
            return;
        }

        InHouseResult inHouseResult = new InHouseResult(bitmap.copy(bitmap.getConfig(), false),
                scores);
        if (isSnapshot) {
            // A later snapshot result replaces the one stored before it.
            mInHouseSnapshotResult = inHouseResult;
            mInHouseSnapshotDone = true;
            check();
        } else {
            mInHouseResultQueue.addLast(inHouseResult);
            // Trims from the front: the eleventh preview result evicts the first, recycling its
            // bitmap unless already recycled, so the queue keeps the ten newest.
            while (mInHouseResultQueue.size() > IN_HOUSE_QUEUE_SIZE) {
                InHouseResult result = mInHouseResultQueue.removeFirst();
                if (result.bitmap != null && !result.bitmap.isRecycled()) {
                    result.bitmap.recycle();
                }
            }
        }
    }

    public void onJpegPathFixed() {
        if (CamLog.DEBUG) {
            CamLog.d("onJpegPathFixed");
        }
        mJpegDone = true;
        check();
    }

    /**
     * Runs on every milestone and returns early until the JPEG is fixed, then waits for each
     * category whose debug setting is on at that moment; with both settings off, onJpegPathFixed
     * alone starts a save. Being synchronized and setting mSaveStarted before save, it starts at
     * most one save per instance.
     */
    private synchronized void check() {
        if (!mJpegDone || mSaveStarted) {
            return;
        }

        if (DebugParameterUtils.INSTANCE.isSaveEyeBlinkEnabled(PhotoProApplication.getContext())) {
            if (!mPreviewFaceDone || !mSnapshotFaceDone) {
                return;
            }
        }

        if (DebugParameterUtils.INSTANCE.isSaveInHouseEnabled(PhotoProApplication.getContext())) {
            if (!mInHouseSnapshotDone) {
                return;
            }
        }

        mSaveStarted = true;
        save();
    }

    private void save() {
        //Swap the singleton to a fresh instance so that collecting can go on, and
        //write out all data including recycling bitmaps on a worker thread.
        sInstance = new DataCollectUtil();
        sInstance.setCapturingModeName(mCapturingModeName);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (CamLog.DEBUG) {
                    CamLog.d("START TO SAVE");
                }

                StringBuilder sb = new StringBuilder();
                // Every PNG and both CSV files go straight into the app-specific external files
                // directory.
                String path = PhotoProApplication.getContext().getExternalFilesDir(null).getPath();
                List<String> fileList = new ArrayList<>();

                if (DebugParameterUtils.INSTANCE.isSaveEyeBlinkEnabled(PhotoProApplication.getContext())) {
                    // Each face gives one PNG and one CSV row of name, left score, right score,
                    // left confidence and right confidence, each followed by a comma; the bitmap
                    // is recycled even if the PNG was not written.
                    for (FaceResult face : mFaces) {
                        if (CamLog.DEBUG) {
                            CamLog.d("Save " + face.fileName);
                        }
                        String outputFileName = DebugImageSaver.savePng(path, face.bitmap, face.fileName);
                        if (outputFileName != null) {
                            fileList.add(outputFileName);
                        }
                        sb.append(face.fileName);
                        sb.append(",");
                        sb.append(face.leftEyeScore);
                        sb.append(",");
                        sb.append(face.rightEyeScore);
                        sb.append(",");
                        sb.append(face.leftEyeConfidenceValue);
                        sb.append(",");
                        sb.append(face.rightEyeConfidenceValue);
                        sb.append(",\n");
                        face.bitmap.recycle();
                    }

                    if (mFaces.size() > 0) {
                        PrintWriter out;
                        try {
                            // A PrintWriter opened on a file name truncates the file, so each save
                            // replaces the previous face-score.csv; the builder is then reset so
                            // face rows stay out of the in-house file.
                            out = new PrintWriter(path + "/face-score.csv");
                            out.print(sb.toString());
                            out.close();
                        } catch (IOException e) {
                            CamLog.e("PrintWriter failed:" + e.getMessage());
                        }
                        sb = new StringBuilder();
                    } else if (!DebugParameterUtils.INSTANCE.isSaveInHouseEnabled(PhotoProApplication.getContext())) {
                        if (CamLog.DEBUG) {
                            CamLog.d("END OF SAVE");
                        }
                        clear();
                        return;
                    }
                }

                DebugImageSaver.createDir(path);

                if (DebugParameterUtils.INSTANCE.isSaveInHouseEnabled(PhotoProApplication.getContext())) {
                    // Numbering starts at 1 and follows queue order, oldest first, so i-p001 is
                    // the oldest buffered preview frame.
                    int number = 1;
                    for (InHouseResult result : mInHouseResultQueue) {
                        if (CamLog.DEBUG) {
                            CamLog.d("Save InhouseResult for " + number + "th image");
                        }
                        String filename = String.format(Locale.US, FORMAT_FILENAME_IN_HOUSE_PREVIEW,
                                number++, mCapturingModeName);
                        String outputFileName = DebugImageSaver.savePng(path, result.bitmap, filename);
                        if (outputFileName != null) {
                            fileList.add(outputFileName);
                        }

                        sb.append(filename);
                        sb.append(",");
                        for (float v : result.scores) {
                            sb.append(v);
                            sb.append(",");
                        }
                        sb.append("\n");
                        result.bitmap.recycle();
                    }
                    // Gives for example i-s-M; the snapshot row is always the last row of
                    // in-house-score.csv.
                    String filename = FORMAT_FILENAME_IN_HOUSE_SNAPSHOT + "-" + mCapturingModeName;
                    String outputFileName = DebugImageSaver.savePng(path, mInHouseSnapshotResult.bitmap,
                            filename);
                    if (outputFileName != null) {
                        fileList.add(outputFileName);
                    }

                    sb.append(filename);
                    sb.append(",");
                    // The row has the name and then every score followed by a comma, so its column
                    // count follows the length of the score array.
                    for (float v : mInHouseSnapshotResult.scores) {
                        sb.append(v);
                        sb.append(",");
                    }
                    sb.append("\n");

                    PrintWriter out;
                    try {
                        out = new PrintWriter(path + "/in-house-score.csv");
                        out.print(sb.toString());
                        out.close();
                    } catch (IOException e) {
                        CamLog.e("PrintWriter failed:" + e.getMessage());
                    }
                }

                // Only PNGs that savePng reported as written are scanned, all typed image/png;
                // with none written the scan gets empty arrays.
                String[] fileNameList = new String[fileList.size()];
                fileList.toArray(fileNameList);
                String[] types = new String[fileList.size()];
                Arrays.fill(types, "image/png");
                MediaScannerConnection.scanFile(PhotoProApplication.getContext(), fileNameList, types,
                        null);

                if (CamLog.DEBUG) {
                    CamLog.d("END OF SAVE");
                }

                // This clear runs on the retired instance the runnable belongs to, not on the
                // current singleton, so data gathered in the meantime is untouched.
                clear();
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * After this, preview in-house results are dropped until clear runs; face results and the
     * snapshot result are not affected.
     */
    public synchronized void lock() {
        mIsLocked = true;
    }

    private synchronized boolean isLocked() {
        return mIsLocked;
    }

    /**
     * One face row: the file name, already fixed with the suffix when added, the bitmap copy and
     * the four values written to face-score.csv.
     */
    private static class FaceResult {
        private String fileName;
        private Bitmap bitmap;
        private float leftEyeScore;
        private float rightEyeScore;
        private float leftEyeConfidenceValue;
        private float rightEyeConfidenceValue;

        private FaceResult(String fileName,
                Bitmap bitmap,
                float leftEyeScore,
                float rightEyeScore,
                float leftEyeConfidenceValue,
                float rightEyeConfidenceValue) {

            this.fileName = fileName;
            this.bitmap = bitmap;
            this.leftEyeScore = leftEyeScore;
            this.rightEyeScore = rightEyeScore;
            this.leftEyeConfidenceValue = leftEyeConfidenceValue;
            this.rightEyeConfidenceValue = rightEyeConfidenceValue;
        }
    }

    /**
     * One score array with its bitmap copy; the array is kept as passed in, so changes the caller
     * makes to it later show up in the saved CSV.
     */
    private static class InHouseResult {
        private Bitmap bitmap;
        private float[] scores;

        private InHouseResult(Bitmap bitmap, float[] scores) {
            this.bitmap = bitmap;
            this.scores = scores;
        }
    }
}
