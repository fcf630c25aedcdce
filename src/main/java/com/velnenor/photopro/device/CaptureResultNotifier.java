/*
 * Holds the value types, listener interfaces and enums that camera device code uses to report
 * per-frame results such as faces, tracked objects, lens fusion state, pose rotation, bokeh,
 * custom white balance and scene recognition. Producers in this package fill a FaceDetectionResult
 * through its package-private setters and pass it, or one of the other immutable-or-public-field
 * holders, to the matching callback. The callbacks also carry focus, flash, snapshot, burst, crop
 * and shutter events keyed by CameraSessionId. The holders share no state with each other, and the
 * class itself has no instance members.
 */
package com.velnenor.photopro.device;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnenor.photopro.device.CameraDeviceHandler.CameraSessionId;
import com.velnenor.photopro.device.CameraDeviceHandler.CaptureStartPoint;
import com.velnenor.photopro.device.CameraParameters.DeviceStabilityCondition;

import java.util.ArrayList;
import java.util.List;

public class CaptureResultNotifier {

    /**
     * Collects one frame's detected faces; only code in this package can add faces or set the
     * selected index, while readers use the public fields.
     */
    public static class FaceDetectionResult {

        public List<ExtFace> extFaceList;
        /**
         * Assigned directly by the producer; addFaceResult leaves it unchanged, so it is
         * independent of extFaceList.size().
         */
        public int faceNum;
        public int indexOfSelectedFace;

        public FaceDetectionResult() {
            extFaceList = new ArrayList<>();
        }

        /**
         * Stores the index as given with no range check; until called it keeps the default 0.
         */
        void setFrameResult(int indexOfSelectedFace) {
            this.indexOfSelectedFace = indexOfSelectedFace;
        }

        /**
         * Appends a new ExtFace on every call, so list order follows call order and repeating an
         * id adds a second entry rather than replacing the first.
         */
        void addFaceResult(int id, Rect rect, Point eyePosition, int smileScore, int trackingId,
                FaceRectType faceRectType) {
            ExtFace extFace = new ExtFace();
            extFace.smileScore = smileScore;
            extFace.id = id;
            extFace.rect = rect;
            extFace.eyePosition = eyePosition;
            extFace.trackingId = trackingId;
            extFace.faceRectType = faceRectType;
            extFaceList.add(extFace);
        }

        /**
         * Example: faceNum 1, selected index 0 and one face with id 3, no eye position, smile 50
         * and HUMAN_FACE gives "[1,0,[3,<rect>,50,HUMAN_FACE]]"; with no faces it gives "[0,0,]",
         * and consecutive faces are printed back to back with no separator.
         */
        @NonNull
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append('[');
            builder.append(faceNum);
            builder.append(',');
            builder.append(indexOfSelectedFace);
            builder.append(',');

            for (ExtFace face : extFaceList) {
                builder.append('[');
                builder.append(face.id);
                builder.append(',');
                // The rect is printed unconditionally, so every face in the list needs a non-null
                // rect before this is called.
                builder.append(face.rect.toString());
                builder.append(',');
                // The eye position is optional, and when it is null both the value and its comma
                // are left out, so the field count per face varies.
                if (face.eyePosition != null) {
                    builder.append(face.eyePosition);
                    builder.append(',');
                }
                builder.append(face.smileScore);
                builder.append(',');
                builder.append(face.faceRectType);
                builder.append("]");
            }
            builder.append(']');
            return builder.toString();
        }
    }

    public static class ExtFace {
        public Rect rect;

        public Point eyePosition;

        /**
         * A value of -1 marks id and trackingId as unset on faces built directly; addFaceResult
         * always overwrites both.
         */
        public int id = -1;
        public int smileScore;
        public int trackingId = -1;
        public FaceRectType faceRectType;

        /**
         * Returns true only for ANIMAL_FACE and ANIMAL_BODY; human types and a null faceRectType
         * give false.
         */
        public boolean isAnimal() {
            return faceRectType == FaceRectType.ANIMAL_FACE ||
                    faceRectType == FaceRectType.ANIMAL_BODY;
        }
    }

    public static class ObjectTrackingResult {

        /**
         * Because the constructor is protected, instances come from this package or subclasses,
         * but both fields stay publicly writable afterwards.
         */
        protected ObjectTrackingResult(Rect rectOfTrackedObject, boolean isLost) {
            mRectOfTrackedObject = rectOfTrackedObject;
            mIsLost = isLost;
        }

        public Rect mRectOfTrackedObject;
        public boolean mIsLost;

    }

    public static class FusionResult {

        private FusionStatus mFusionStatus;
        private FusionCondition mFusionCondition;

        /**
         * A result built without arguments reports UNKNOWN status under NORMAL condition.
         */
        public FusionResult() {
            mFusionStatus = FusionStatus.UNKNOWN;
            mFusionCondition = FusionCondition.NORMAL;
        }

        public FusionResult(FusionStatus fusionStatus, FusionCondition fusionCondition) {
            mFusionStatus = fusionStatus;
            mFusionCondition = fusionCondition;
        }

        public FusionStatus getFusionStatus() {
            return mFusionStatus;
        }

        public FusionCondition getFusionCondition() {
            return mFusionCondition;
        }

        @Override
        public String toString() {
            return "[FusionStatus=" + mFusionStatus + "]"
                    + "[FusionCondition=" + mFusionCondition + "]";
        }
    }

    public static class PoseRotationResult {

        /**
         * Stays null when the no-argument constructor is used; otherwise the caller's array is
         * kept and returned by reference, so later writes to it show through the getter.
         */
        private float[] mPoseRotation;

        public PoseRotationResult() {
        }

        public PoseRotationResult(float[] poseRotation) {
            mPoseRotation = poseRotation;
        }

        public float[] getPoseRotation() {
            return mPoseRotation;
        }
    }

    public static class BokehResult {

        private int mStatus;
        private int mQuality;

        /**
         * Without arguments, status and quality both read 0.
         */
        public BokehResult() {
        }

        public BokehResult(int status, int quality) {
            mStatus = status;
            mQuality = quality;
        }

        public int getStatus() {
            return mStatus;
        }

        public int getQuality() {
            return mQuality;
        }
    }

    public static class WbCustomStatusResult {

        /**
         * The rggb array is kept by reference, not copied.
         */
        public WbCustomStatusResult(WbCustomStatus status, int[] rggb) {
            mStatus = status;
            mCustomRatio = rggb;
        }

        public WbCustomStatus mStatus;
        public int[] mCustomRatio;
    }

    /**
     * Represents the result of scene recognition.
     */
    public static class SceneRecognitionResult {

        public CameraParameterConverter.SceneMode sceneMode;
        public DeviceStabilityCondition deviceStabilityCondition;
        public boolean isMacroRange;

        @NonNull
        @Override
        public String toString() {
            return "[" + sceneMode + "," + deviceStabilityCondition + "," + isMacroRange + "]";
        }
    }

    /**
     * Reports focus areas as plain Rect arrays, plus a checker once AF parameters have been
     * reflected.
     */
    public interface AfParametersCallback {

        public void onFocusAreaUpdated(Rect[] focusAreaRect);

        public void onReflected(AfParametersReflectedChecker checker);
    }


    public interface FocusRegionChangedCallback {

        void onFocusAreaUpdate(boolean isOnTracking, MeteringRectangle[] afRegions);
    }

    public interface AutoFocusResultCallback {

        /**
         * The session id is non-null here and in onAutoFocusLockRequested, but onAutoFocusCanceled
         * accepts null, so implementations must handle a cancel with no session.
         */
        void onAutoFocusDone(@NonNull CameraSessionId sessionId, int afState, boolean useAeLock);

        void onAutoFocusCanceled(@Nullable CameraSessionId sessionId);

        void onAutoFocusLockRequested(@NonNull CameraSessionId sessionId,
                int previousTriggerMode);
    }

    public interface FaceDetectionCallback {

        void onFaceDetection(@NonNull FaceDetectionResult result,
                boolean isAfExecutable, boolean useAeLock);
    }

    public interface AutoFlashResultCallback {
        void onAutoFlashResultChanged(boolean requiresFlash);
    }

    public interface ObjectTrackingCallback {
        void onObjectTracked(ObjectTrackingResult result);
    }

    public interface FusionResultCallback {
        void onFusionResultChanged(FusionResult result);
    }

    public interface BokehResultCallback {
        void onBokehResultChanged(BokehResult result);
    }

    public interface WbStateChangedCallback {
        void onStatusChanged(WbCustomStatusResult result);
    }

    public interface PoseRotationCallback {
        void onPoseRotationChanged(PoseRotationResult result);
    }

    public interface SceneRecognitionCallback {
        void onSceneModeChanged(SceneRecognitionResult result);
    }

    public interface PreviewResultCallback {

        void onAutoFocusFailureDetected(int afState);

        void onIlluminanceReceived(float lightVolume);

        /**
         * Exposure values arrive as raw numbers, with the shutter speed as a long and ISO and the
         * exposure parameter as ints.
         */
        void onSsIsoEvReceived(long shutterSpeed, int iso, int exposureValueParam);
    }

    public interface PrepareSnapshotCallback {

        void onPrepareSnapshotDone(CameraSessionId sessionId, boolean useAeLock,
                boolean shouldBeBurst, CaptureStartPoint captureStartPoint,
                int secondCaptureMillis, int frameRate);

        void onPrepareSnapshotCancelled(@NonNull CameraSessionId sessionId);
    }

    public interface CropRegionCallback {

        void onCropRegionReady();

        void onCropRegionChanged(@Nullable Rect cropRegion);

    }

    /**
     * Implementations receive the camera2 TotalCaptureResult for each shutter, along with the
     * request id and burst index.
     */
    public interface ShutterStateCallback {

        void onShutterProcessStart();

        /**
         * Each call identifies the shot by its requestId and its burstIndex.
         */
        void onShutterProcessing(int requestId, int burstIndex, boolean useAeLock,
                TotalCaptureResult result);

        void onBurstShutterDone();


        void onShutterProcessFinish(int requestId, int totalShutter);

        void onShutterProcessFail(int requestId);
    }

    public interface PreCaptureCallback {

        void onPreCaptureDone(CameraSessionId sessionId, SnapshotRequest pictureRequest,
                CaptureStartPoint captureStartPoint, int frameRate);

    }

    public interface PrepareBurstCallback {

        void onPrepareBurstDone(CameraSessionId sessionId, boolean shouldShutterProcess);
    }

    public interface CancelBurstCallback {

        void onCancelBurstDone(CameraSessionId sessionId);
    }

    /**
     * Each constant carries an integer code equal to its ordinal, from 0 to 3.
     */
    public enum WbCustomStatus {

        INACTIVE(0),
        SEARCHING(1),
        CONVERGED(2),
        FAILED(3);

        public final int mStatus;

        WbCustomStatus(int mode) {
            mStatus = mode;
        }

        public int getWbCustomStatus() {
            return mStatus;
        }

        /**
         * Scans the constants for a matching code; because codes equal ordinals, indexing values()
         * by the code yields that constant. For example, 2 returns CONVERGED and 7 finds no match
         * and returns null, so callers must handle null.
         */
        static public WbCustomStatus getStatus(int value) {
            WbCustomStatus[] values = values();
            for (WbCustomStatus status : values) {
                if (status.getWbCustomStatus() == value) {
                    return values[value];
                }
            }
            return null;
        }
    }


    /**
     * Reported inside FusionResult, where UNKNOWN is the default status.
     */
    public enum FusionStatus {
        UNKNOWN,
        MAIN,
        SUB_1,
        FUSION_MAIN,
        FUSION_SUB_1
    }

    /**
     * The second half of a FusionResult, where NORMAL is the default.
     */
    public enum FusionCondition {
        NORMAL,
        CLOSE_TO_SUBJECT,
        LENS_COVERED,
        LOW_CONTRAST
    }

    /**
     * The two ANIMAL_ values are the ones that ExtFace.isAnimal treats as animal.
     */
    public enum FaceRectType {
        HUMAN_FACE,
        HUMAN_BODY,
        ANIMAL_FACE,
        ANIMAL_BODY
    }
}
