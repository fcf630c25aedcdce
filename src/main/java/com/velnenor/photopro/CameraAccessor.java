/*
 * Defines the camera contract used by higher layers: setting the preview surface, focusing, single
 * and burst capture, recording, switching mode and camera, and starting or stopping detectors such
 * as face detection, object tracking, histogram, custom white balance, pose rotation and bokeh.
 * Results come back through the nested callback interfaces. These are passed with a request or
 * registered through setters. Two parameter classes carry request data. RequestRecordingParam can
 * only be made through its Builder, because its constructor is private. RequestCaptureParam
 * carries the id of a capture request.
 */
package com.velnenor.photopro;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;
import android.view.Surface;

import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.Metering;
import com.velnenor.photopro.controller.ChapterThumbnail;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.mediasaving.StoreDataResult;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.storage.RequestFactory;

import java.util.List;

public interface CameraAccessor {

    /**
     * Implemented directly by applyChangedSetting callers, and inherited by
     * ModeAndCameraSwitchCallback.
     */
    interface PreviewCallback {

        void onPreviewStarted();
    }


    /**
     * Shared base of the capture, recording and mode-switch callbacks, so each of them receives
     * onChangeToReady.
     */
    interface ReadyStateCallback {

        void onChangeToReady();
    }

    /**
     * Passed to startWbCustom; stopWbCustom takes no callback.
     */
    interface WbCustomStateChangedCallback {

        void onWbCustomStateChanged(CaptureResultNotifier.WbCustomStatus wbCustomStatus, int[] result, String showOsd);
    }

    void selectFace(android.graphics.Point position);

    void setFaceDetectListener(CameraStatusNotifier.FaceDetectListener listener);

    void setPoseRotationListener(CameraStatusNotifier.PoseRotationResultListener listener);


    /**
     * Taken by setFocusPosition, lockAutoFocus, prepareCapture, selectObjectPosition and
     * startAutoFocusAfterObjectTracked, so focus results from all of them arrive through one
     * shape.
     */
    interface AutoFocusCallback {

        void onAutoFocusDone(int focusState, boolean isSuccess);

        void onAutoFocusCanceled();

        void onFocusAreaUpdated(boolean regionNeedToBeAdded, android.graphics.Rect[] regions);
    }

    /**
     * Passed to prepareCapture together with an AutoFocusCallback; cancelPrepareCapture is the
     * call that ends that preparation.
     */
    interface PrepareCaptureCallback {

        void onPrepareSnapshotCancelled();

        void onCancelPrepareSnapshot();
    }

    /**
     * Used for both startCapture and startBurstCaptures, which is why it holds single-shot events
     * and burst events side by side.
     */
    interface CaptureCallback extends ReadyStateCallback {

        void onShutterAction();

        void onStoreFinished(final StoreDataResult registerResult);

        void onStoreError(int requestId);

        void onSnapshotRequestDone(int requestId, Bitmap bitmapQv);

        void onBurstShutterAction();

        void onBurstShutterDone();

        void onBurstCaptureDone(int saveResult);

        void onPrepareBurstDone();

        void onBurstCaptureRejected(int reason);

        void onDiscardedSnapshotRequest();

        void onExposureStarted(int requestId, boolean noAudio, boolean isManualFlashOn);
    }

    interface SurfaceSwitchCallback {

        void onPrepared();
    }

    /**
     * Passed to switchModeAndCamera; it also inherits onPreviewStarted and onChangeToReady.
     */
    interface ModeAndCameraSwitchCallback extends PreviewCallback, ReadyStateCallback {

        void onPreviewStopped();

        void onResumeTimeout();

        void onRemainSavingMediaFound();

        void onAccepted();

        void onDenied();

        void onNewSettingsApplied();

        void onSavingMediaCompleted();
    }

    /**
     * The recording calls take no callback of their own. Their results reach whichever
     * RecordingCallback was given to registerCallback.
     */
    interface RecordingCallback extends ReadyStateCallback {

        void onRecordingStarted(boolean success);

        void onRecordError(int what, int extra);

        void onNotifyMaxFileSizeReached();

        void onNotifyMaxDurationReached();

        void onRecordFinished(RequestFactory.VideoSavingRequestBuilder builder);

        void onStoreError();

        void onStoreFinished(StoreDataResult result);


        void onAddVideoChapter(ChapterThumbnail cropChapter);

        void onRecordingProgress(int mRecordingDurationMs);

        void onStartRecordingFailed();
    }

    /**
     * Passed to startObjectTracking; stopObjectTracking takes no callback.
     */
    interface ObjectTrackingCallback {

        void onObjectTracked(android.graphics.Rect rect, boolean isTracking);
    }

    void setSurface(Surface previewSurface, Size bufferSize);

    void setTorch(boolean isTorchEnabled);

    void setFocusPosition(Rect bounds, boolean checkAf, boolean isMovingSubject, Metering meteringIndex, FocusArea focusArea, AutoFocusCallback callback);

    void lockAutoFocus(AutoFocusCallback autoFocusCallback);

    void unlockAutoFocus();

    void clearTouchFocus(FocusArea focusArea, Metering defaultMeteringIndex, boolean resetAfState);

    void clearFocus();

    void prepareCapture(final AutoFocusCallback afDoneCallback, final PrepareCaptureCallback callback);

    void cancelPrepareCapture(boolean forceClose);

    void startCapture(RequestCaptureParam param, CaptureCallback callback);

    /**
     * Register before prepareRecording and startRecording, because those calls carry no callback.
     */
    void registerCallback(RecordingCallback callback);

    void prepareRecording();

    void setRecordingProfile(RecordingProfile profile);

    void startRecording(RequestRecordingParam recordingParam);

    void pauseRecording();

    void resumeRecording();

    void stopRecording();


    void stopPreview();

    /**
     * Takes a full settings holder, while applyChangedSetting also receives the keys to
     * force-apply.
     */
    void switchModeAndCamera(CameraSettingsHolder newSettings, ModeAndCameraSwitchCallback callback);

    void cancelCapture();

    void closeCamera();

    void prepareSurfaceSwitch(SurfaceSwitchCallback callback);

    /**
     * forceApplyKeys lists setting keys; the callback is notified through onPreviewStarted.
     */
    void applyChangedSetting(List<String> forceApplyKeys, CameraSettingsHolder settings, PreviewCallback callback);

    void applyShutterSoundSetting(final boolean isShutterSoundEnabled, final boolean isAutoRecordingEnabled);

    void startBurstCaptures(RequestCaptureParam param, CaptureCallback callback);

    void startHistogram();

    void stopHistogram();


    void setCropRegionListener(CameraStatusNotifier.CropRegionListener listener);

    void setDetectSceneListener(CameraStatusNotifier.DetectSceneListener listener);

    void setSsIsoEvDetectListener(CameraStatusNotifier.SsIsoEvDetectListener listener);

    /**
     * Pairs with deselectObjectPosition; the focus outcome arrives through the given
     * AutoFocusCallback.
     */
    void selectObjectPosition(android.graphics.Point point, final Point previewSize, AutoFocusCallback callback);

    void startAutoFocusAfterObjectTracked(android.graphics.Point point, Rect roi, AutoFocusCallback callback);

    void deselectObjectPosition();

    void startObjectTracking(Rect rect, FocusMode focusMode, ObjectTrackingCallback callback);

    void stopObjectTracking();


    void setAutoFlashListener(CameraStatusNotifier.AutoFlashListener listener);

    void setDeviceListener(CameraStatusNotifier.DeviceListener listener);

    void startFaceDetection();

    void stopFaceDetection();

    void startMonitorPoseRotation();

    void stopMonitorPoseRotation();

    void startWbCustom(WbCustomStateChangedCallback callback);

    void stopWbCustom();


    void setHistogramUpdateListener(CameraStatusNotifier.HistogramUpdateListener listener);

    void setBokehResultListener(CameraStatusNotifier.BokehResultListener bokehListener);

    /**
     * The strength is a boxed Float, so callers can pass null; changeBokehStrength takes the same
     * type.
     */
    void setBokehEnabled(boolean enabled, Float strengthOnIntensityScale);

    void changeBokehStrength(Float strengthOnIntensityScale);

    /**
     * Fields are public and mutable after build. The private constructor is reachable only from
     * the nested Builder.
     */
    class RequestRecordingParam {
        public RecordingProfile profile;
        public Rect videoRect;
        public String mimeType;
        public String fileExtension;
        /**
         * Builder leaves both limits at 0 and the reference fields at null unless they are set.
         * build does no validation.
         */
        public long maxFileSizeBytes;
        public long maxDurationMills;
        public boolean isSlowMotion;

        private RequestRecordingParam(RecordingProfile profile, Rect videoRect, String mimeType, String fileExtension, long maxFileSizeBytes, long maxDurationMills, boolean isSlowMotion) {
            this.profile = profile;
            this.videoRect = videoRect;
            this.mimeType = mimeType;
            this.fileExtension = fileExtension;
            this.maxFileSizeBytes = maxFileSizeBytes;
            this.maxDurationMills = maxDurationMills;
            this.isSlowMotion = isSlowMotion;
        }

        public static class Builder {
            private RecordingProfile profile = null;
            private Rect videoRect = null;
            private String mimeType = null;
            private String fileExtension = null;
            private long maxFileSizeBytes = 0;
            private long maxDurationMills = 0;
            private boolean isSlowMotion = false;

            public Builder() {
            }

            public Builder setProfile(RecordingProfile profile) {
                this.profile = profile;
                return this;
            }

            public Builder setVideoRect(Rect videoRect) {
                this.videoRect = videoRect;
                return this;
            }

            public Builder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setFileExtension(String fileExtension) {
                this.fileExtension = fileExtension;
                return this;
            }

            public Builder setMaxFileSizeBytes(long maxFileSizeBytes) {
                this.maxFileSizeBytes = maxFileSizeBytes;
                return this;
            }

            public Builder setMaxDurationMills(long maxDurationMills) {
                this.maxDurationMills = maxDurationMills;
                return this;
            }

            public Builder setSlowMotion(boolean slowMotion) {
                isSlowMotion = slowMotion;
                return this;
            }

            /**
             * Copies the builder's current values into a new object, so later setter calls do not
             * change it. The Rect and profile references are shared, though, so mutating that Rect
             * afterwards also changes the built param.
             */
            public RequestRecordingParam build() {
                return new RequestRecordingParam(profile, videoRect, mimeType, fileExtension, maxFileSizeBytes, maxDurationMills, isSlowMotion);
            }
        }
    }

    /**
     * Carries only a request id and is passed to startCapture and startBurstCaptures.
     */
    class RequestCaptureParam {

        public int requestId;

        public RequestCaptureParam(int requestId) {
            this.requestId = requestId;
        }
    }
}
