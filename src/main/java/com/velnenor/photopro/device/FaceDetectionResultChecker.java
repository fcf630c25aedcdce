/*
 * Reads the faces, smile scores and face types from each completed result, builds a
 * FaceDetectionResult and posts it to the callback through mHandler. Smile scores and types are
 * matched to faces by array position. The face with the highest score is marked as the frame
 * result. mLatestFaceNum carries the previous face count from one call to the next, so a result
 * without faces is posted only right after one that had faces.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;

/**
 * Turns the faces of each completed result, with their smile scores and kinds where the camera
 * reports them, into a FaceDetectionResult. A result is posted when faces are found and once when
 * they are gone.
 */
public class FaceDetectionResultChecker extends CaptureResultCheckerBase {
    private final CaptureResultNotifier.FaceDetectionCallback mCallback;
    /**
     * Face count of the last posted result. It starts at 0, so results without faces are skipped
     * until a face first appears.
     */
    private int mLatestFaceNum = 0;

    public FaceDetectionResultChecker(Handler handler,
            CaptureResultNotifier.FaceDetectionCallback callback) {
        super(handler);
        mCallback = callback;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        Face[] faces = resultHolder.getLatestValue(CaptureResult.STATISTICS_FACES);
        int[] smiles = resultHolder.getLatestValue(SomcCaptureResultKeys.STATISTICS_FACE_SMILE_SCORES);
        int[] types = resultHolder.getLatestValue(SomcCaptureResultKeys.STATISTICS_FACE_TYPES);
        // A null face array counts as zero faces.
        int faceNum = faces == null ? 0 : faces.length;
        // Skips only when both this result and the previous one have no faces. For counts 2, 0, 0,
        // posts are made for the 2 and the first 0, not the second 0.
        if (faceNum == 0 && mLatestFaceNum == 0) {
            return;
        }
        mLatestFaceNum = faceNum;
        final CaptureResultNotifier.FaceDetectionResult result =
                new CaptureResultNotifier.FaceDetectionResult();
        result.faceNum = faceNum;
        int selected = -1;
        for (int i = 0; i < faceNum; i++) {
            Face face = faces[i];
            // A missing or shorter smile array gives score 0 for the faces it lacks, and a missing
            // or shorter type array gives HUMAN_FACE. A type value picks the FaceRectType by
            // ordinal.
            result.addFaceResult(face.getId(), face.getBounds(), face.getLeftEyePosition(),
                    smiles != null && i < smiles.length ? smiles[i] : 0, face.getId(),
                    types != null && i < types.length
                            ? CaptureResultNotifier.FaceRectType.values()[types[i]]
                            : CaptureResultNotifier.FaceRectType.HUMAN_FACE);
            // The strict > keeps the earlier face on equal scores. With no faces, selected stays
            // -1.
            if (selected < 0 || face.getScore() > faces[selected].getScore()) {
                selected = i;
            }
        }
        result.setFrameResult(selected);
        // False only for the single post that reports the faces are gone.
        final boolean isFaceFound = faceNum > 0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFaceDetection(result, isFaceFound, false);
            }
        });
    }
}
