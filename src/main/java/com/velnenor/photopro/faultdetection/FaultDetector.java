/*
 * Contract between camera code and fault detection: callers drive a lifecycle through start,
 * pause, resume, stop and release, submit capture requests, and get results through
 * FaultPhotoDetectionListener. CropInfo describes one crop, either of the whole preview or of a
 * single face; FaceStore.addAll reads its faceId and dest bitmap.
 */
package com.velnenor.photopro.faultdetection;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.velnenor.camera.faultdetector.DetectorManager;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.FaultDetection;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.storage.PhotoSavingRequest;

import java.util.List;

public interface FaultDetector {

    public static class CropInfo {
        public enum Target {
            PREVIEW,
            FACES
        }

        public Target target;
        public int faceId;
        public Rect rectOnSurface;
        public Rect faceRect;
        public Bitmap dest;

        /**
         * Whole-preview form: faceId is -1 and both rectangles are null.
         */
        public CropInfo(Target target, Bitmap dest) {
            this(target, -1, null, null, dest);
        }

        public CropInfo(Target target, int faceId, Rect rectOnSurface, Rect faceRect, Bitmap dest) {
            this.target = target;
            this.faceId = faceId;
            this.faceRect = faceRect;
            this.rectOnSurface = rectOnSurface;
            this.dest = dest;
        }
    }

    public interface FaultPhotoDetectionListener {
        /**
         * Results arrive as a list of detection types tagged with the request id they belong to.
         */
        void onDetect(List<DetectionType> list, int requestId);

        /**
         * Notify if any of the detectors gets enabled or disabled.
         */
        void onDetectorStateChanged(DetectorManager.DetectorType detectorType, boolean enabled);

        void onSnapshotRequested();

        /**
         * The light on the scene, in lux, as the camera measures it for the preview.
         */
        void onIlluminanceReceived(float illuminance);
    }

    void startDetection();

    void stopDetection();

    void pauseDetection();

    void resumeDetection();

    void setCameraSensorOrientation(int cameraOrientation);

    void release();

    void clearStoredFaces();

    void setDetectionListener(FaultPhotoDetectionListener listener);

    void requestDetection(PhotoSavingRequest request);

    /**
     * @param mode The current capturing mode.
     * @param cameraId The camera currently used.
     */
    public void changeDetectableIfNeeded(CapturingMode mode, CameraInfo.CameraId cameraId);

    void changeDetectableIfNeeded(FaultDetection faultDetection);
}
