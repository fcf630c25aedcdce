/*
 * Builds one batch of status entries for a single camera and hands a copy of it to the camera
 * extension service. The camera id goes in first under KEY_CAMERA_ID. Each put stores the value's
 * toString() under its getKey(), and a later put with the same key replaces the earlier entry, so
 * calling putDefaultAll and then specific puts sends defaults only for the keys not overridden.
 * Calls chain because put returns this.
 */
package com.velnenor.photopro.status;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.status.eachcamera.Bokeh;
import com.velnenor.photopro.status.eachcamera.DeviceStatus;
import com.velnenor.photopro.status.eachcamera.FaceDetection;
import com.velnenor.photopro.status.eachcamera.FaceIdentification;
import com.velnenor.photopro.status.eachcamera.Hdr;
import com.velnenor.photopro.status.eachcamera.ObjectTracking;
import com.velnenor.photopro.status.eachcamera.PhotoLight;
import com.velnenor.photopro.status.eachcamera.PictureResolution;
import com.velnenor.photopro.status.eachcamera.PreviewMaxFps;
import com.velnenor.photopro.status.eachcamera.PreviewResolution;
import com.velnenor.photopro.status.eachcamera.SceneRecognition;
import com.velnenor.photopro.status.eachcamera.SlowMotion;
import com.velnenor.photopro.status.eachcamera.VideoRecordingFps;
import com.velnenor.photopro.status.eachcamera.VideoResolution;
import com.velnenor.photopro.status.eachcamera.VideoStabilizerStatus;
import com.velnenor.photopro.util.CameraExtensionServiceUtil;

/**
 * Collects statuses of one camera and sends them together to the camera extension service.
 */
public class EachCameraStatusPublisher {
    public static final String KEY_CAMERA_ID = "camera_id";

    /**
     * Entries accumulate across publish() calls and are not cleared after sending.
     */
    private final ContentValues mValues = new ContentValues();

    public EachCameraStatusPublisher(Context context, CameraInfo.CameraId cameraId) {
        mValues.put(KEY_CAMERA_ID, cameraId.name());
    }

    public EachCameraStatusPublisher put(EachCameraStatusValue value) {
        mValues.put(value.getKey(), value.toString());
        return this;
    }

    public EachCameraStatusPublisher putDefaultAll() {
        // Sets fifteen statuses to their DEFAULT_VALUE; calling it after other puts resets those
        // keys to their defaults.
        return put(new DeviceStatus(DeviceStatus.DEFAULT_VALUE))
                .put(new PreviewResolution(PreviewResolution.DEFAULT_VALUE))
                .put(new PreviewMaxFps(PreviewMaxFps.DEFAULT_VALUE))
                .put(new PictureResolution(PictureResolution.DEFAULT_VALUE))
                .put(new PhotoLight(PhotoLight.DEFAULT_VALUE))
                .put(new SceneRecognition(SceneRecognition.DEFAULT_VALUE))
                .put(new FaceDetection(FaceDetection.DEFAULT_VALUE))
                .put(new FaceIdentification(FaceIdentification.DEFAULT_VALUE))
                .put(new ObjectTracking(ObjectTracking.DEFAULT_VALUE))
                .put(new Bokeh(Bokeh.DEFAULT_VALUE))
                .put(new VideoResolution(VideoResolution.DEFAULT_VALUE))
                .put(new VideoRecordingFps(VideoRecordingFps.DEFAULT_VALUE))
                .put(new VideoStabilizerStatus(VideoStabilizerStatus.DEFAULT_VALUE))
                .put(new SlowMotion(SlowMotion.DEFAULT_VALUE))
                .put(new Hdr(Hdr.DEFAULT_VALUE));
    }

    public void publish() {
        // A copy is sent, so puts made after publish do not change the batch already handed over.
        CameraExtensionServiceUtil.getInstance().updateCameraStatus(new ContentValues(mValues));
    }
}
