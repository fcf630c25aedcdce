/*
 * Stand-in for the camera device (host side, tests and the start command only): the capture
 * session of the stand-in camera. A sensor thread starts one request every frame (queued single
 * requests first, else the next of the repeating burst) and reports onCaptureStarted; the frame
 * after, that request is read out: an Image goes to each ImageReader it targets, and
 * onCaptureCompleted reports a result built from the request: its controls echoed, AF focused on a
 * lit scene (failing for want of light in a dark one), AE converged, the exposure of the frame (the
 * request's with AE off, else what AE meters on the scene in the AE region, with the exposure
 * compensation; held while AE is locked), also as the exposure hints, the illuminance of the scene,
 * while face detection is on the faces of the scene (with their eyes in FULL mode, smiles and
 * kinds), the state of the custom white balance, which a trigger measures on the scene (converged
 * with the ratio, or failed) until its end, the place of the object it tracks (chosen by its
 * colour), empty once the scene no longer shows it, and the bokeh status, with the largest face as
 * its subject. An abort fails the request in flight and the queued ones as flushed. Once its
 * device is closed no capture callback comes, as camera2 drops the pending requests unreported.
 * Robolectric's own session sends no callbacks and lacks the burst, repeating-burst, stop, abort
 * and finalize calls.
 */
package com.velnenor.standin.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.view.Surface;

import com.velnenor.photopro.device.CaptureResultNotifier.FaceRectType;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.device.SomcCaptureResultKeys;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowStandInCaptureSession {
    private static final long FRAME_INTERVAL_MILLIS = 33;

    @RealObject
    private CameraCaptureSessionImpl mSession;

    private final Object mLock = new Object();
    private final Deque<Submitted> mSingleRequests = new ArrayDeque<>();
    private List<Submitted> mRepeating = Collections.emptyList();
    private int mRepeatingIndex = 0;
    private int mNextSequenceId = 0;
    private long mNextFrameNumber = 0;
    private ScheduledExecutorService mSensor;
    // The stand-in session knows its callbacks' executor only from the requests it is given.
    private volatile Executor mExecutor = Runnable::run;
    private volatile boolean mIsClosed;
    private int mWbCustomState;
    private int[] mWbCustomRatio;
    // The request being exposed: started, not read out yet.
    private Submitted mInFlight;
    private long mInFlightFrameNumber;
    private long mInFlightTimestamp;
    private long[] mExposure = {StandInCamera.EXPOSURE_TIME_NS, StandInCamera.SENSITIVITY};
    private boolean mIsAfLocked;
    /** The colour of the object being tracked, or null. */
    private Integer mTrackedColor;

    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        return captureBurstRequests(Collections.singletonList(request), executor, callback);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        synchronized (mLock) {
            int sequenceId = mNextSequenceId++;
            mExecutor = executor;
            for (CaptureRequest request : requests) {
                mSingleRequests.add(new Submitted(request, executor, callback, sequenceId));
            }
            startSensor();
            return sequenceId;
        }
    }

    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        return setRepeatingBurstRequests(Collections.singletonList(request), executor, callback);
    }

    @Implementation
    protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        synchronized (mLock) {
            int sequenceId = mNextSequenceId++;
            List<Submitted> repeating = new ArrayList<>();
            mExecutor = executor;
            for (CaptureRequest request : requests) {
                repeating.add(new Submitted(request, executor, callback, sequenceId));
            }
            mRepeating = repeating;
            mRepeatingIndex = 0;
            startSensor();
            return sequenceId;
        }
    }

    @Implementation
    protected void stopRepeating() {
        synchronized (mLock) {
            mRepeating = Collections.emptyList();
        }
    }

    /**
     * The request in flight and the queued single requests fail as flushed, the repeating request
     * stops, then the session reports ready, later and on the callbacks' executor as a camera does.
     */
    @Implementation
    protected void abortCaptures() {
        List<Submitted> aborted = new ArrayList<>();
        synchronized (mLock) {
            if (mInFlight != null) {
                aborted.add(mInFlight);
                mInFlight = null;
            }
            aborted.addAll(mSingleRequests);
            mSingleRequests.clear();
            mRepeating = Collections.emptyList();
        }
        for (final Submitted submitted : aborted) {
            final CaptureFailure failure = new CaptureFailure(submitted.request,
                    CaptureFailure.REASON_FLUSHED, false, submitted.sequenceId, -1, null);
            report(submitted, () ->
                    submitted.callback.onCaptureFailed(mSession, submitted.request, failure));
        }
        CameraCaptureSession.StateCallback stateCallback =
                ReflectionHelpers.getField(mSession, "mStateCallback");
        mExecutor.execute(() -> {
            // A closed session, or one of a closed device, reports no more states.
            if (!mIsClosed && !isDeviceClosed()) {
                stateCallback.onReady(mSession);
            }
        });
    }

    @Implementation
    protected void finalizeOutputConfigurations(List<OutputConfiguration> configurations) {
        // The stand-in writes to whatever surfaces a request names.
    }

    @Implementation
    protected void close() {
        mIsClosed = true;
        synchronized (mLock) {
            mSingleRequests.clear();
            mRepeating = Collections.emptyList();
            mInFlight = null;
            if (mSensor != null) {
                mSensor.shutdownNow();
                mSensor = null;
            }
        }
        CameraCaptureSession.StateCallback stateCallback =
                ReflectionHelpers.getField(mSession, "mStateCallback");
        stateCallback.onClosed(mSession);
    }

    private void startSensor() {
        if (mSensor == null) {
            mSensor = Executors.newSingleThreadScheduledExecutor(
                    r -> new Thread(r, "StandInSensor"));
            mSensor.scheduleAtFixedRate(this::captureFrame, 0, FRAME_INTERVAL_MILLIS,
                    TimeUnit.MILLISECONDS);
        }
    }

    private void captureFrame() {
        synchronized (mLock) {
            if (mInFlight != null) {
                readOut(mInFlight, mInFlightFrameNumber, mInFlightTimestamp);
            }
            if (!mSingleRequests.isEmpty()) {
                mInFlight = mSingleRequests.poll();
            } else if (!mRepeating.isEmpty()) {
                mInFlight = mRepeating.get(mRepeatingIndex++ % mRepeating.size());
            } else {
                mInFlight = null;
                return;
            }
            final Submitted submitted = mInFlight;
            final long frameNumber = mNextFrameNumber++;
            final long timestamp = System.nanoTime();
            mInFlightFrameNumber = frameNumber;
            mInFlightTimestamp = timestamp;
            report(submitted, () -> submitted.callback.onCaptureStarted(mSession,
                    submitted.request, timestamp, frameNumber));
        }
    }

    private void readOut(final Submitted submitted, long frameNumber, final long timestamp) {
        final TotalCaptureResult result = buildResult(submitted, frameNumber, timestamp);
        report(submitted, () -> {
            for (Surface target : submitted.request.getTargets()) {
                ShadowStandInImageReader reader = ShadowStandInImageReader.forSurface(target);
                if (reader != null) {
                    reader.deliver(createImage(reader.getReader().getImageFormat(),
                            reader.getReader().getWidth(), reader.getReader().getHeight(), timestamp));
                }
            }
            submitted.callback.onCaptureCompleted(mSession, submitted.request, result);
        });
    }

    /**
     * Runs a callback of the request on its executor, unless the device has been closed by then.
     */
    private void report(Submitted submitted, Runnable callback) {
        submitted.executor.execute(() -> {
            if (!isDeviceClosed()) {
                callback.run();
            }
        });
    }

    private boolean isDeviceClosed() {
        return ReflectionHelpers.getField(Shadow.extract(
                ReflectionHelpers.getField(mSession, "mDeviceImpl")), "closed");
    }

    private TotalCaptureResult buildResult(Submitted submitted, long frameNumber, long timestamp) {
        CaptureRequest request = submitted.request;
        TotalCaptureResult result = new TotalCaptureResult(StandInCamera.CAMERA_ID,
                new CameraMetadataNative(), request, submitted.sequenceId, frameNumber, null, 0,
                new PhysicalCaptureResultInfo[0]);
        CameraMetadataNative metadata = ReflectionHelpers.getField(result, "mResults");
        for (CaptureRequest.Key<?> key : request.getKeys()) {
            echo(metadata, request, key);
        }
        metadata.set(CaptureResult.CONTROL_AF_TRIGGER, orDefault(request.get(
                CaptureRequest.CONTROL_AF_TRIGGER), CaptureRequest.CONTROL_AF_TRIGGER_IDLE));
        // A lit scene is in focus; in a dark one AF searches in vain, or is locked unfocused by a
        // trigger until its cancel.
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (afTrigger != null && afTrigger != CaptureRequest.CONTROL_AF_TRIGGER_IDLE) {
            mIsAfLocked = afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START;
        }
        int luma = StandInCamera.sceneLuma(null);
        boolean canFocus = luma >= StandInCamera.MIN_FOCUS_LUMA;
        metadata.set(CaptureResult.CONTROL_AF_STATE, canFocus
                ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : mIsAfLocked
                ? CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                : CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED);
        metadata.set(SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_FAILURE_REASON,
                canFocus ? 0 : StandInCamera.AF_FAILURE_DARK);
        metadata.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        metadata.set(CaptureResult.SCALER_CROP_REGION, StandInCamera.ACTIVE_ARRAY);
        metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        int compensation = orDefault(
                request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION), 0);
        if (Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF).equals(
                request.get(CaptureRequest.CONTROL_AE_MODE))) {
            mExposure = new long[] {orDefault(request.get(CaptureRequest.SENSOR_EXPOSURE_TIME),
                    mExposure[0]), orDefault(request.get(CaptureRequest.SENSOR_SENSITIVITY),
                    (int) mExposure[1])};
        } else if (!Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK))) {
            MeteringRectangle[] regions = request.get(CaptureRequest.CONTROL_AE_REGIONS);
            mExposure = StandInCamera.autoExposure(regions == null || regions.length == 0 ? null
                    : regions[0].getRect(), compensation);
        }
        metadata.set(CaptureResult.SENSOR_EXPOSURE_TIME, mExposure[0]);
        metadata.set(CaptureResult.SENSOR_SENSITIVITY, (int) mExposure[1]);
        metadata.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
        metadata.set(SomcCaptureResultKeys.SONYMOBILE_SENSOR_EXPOSURE_TIME_HINT, mExposure[0]);
        metadata.set(SomcCaptureResultKeys.SONYMOBILE_SENSOR_SENSITIVITY_HINT, (int) mExposure[1]);
        metadata.set(SomcCaptureResultKeys.SONYMOBILE_SENSOR_ILLUMINANCE,
                StandInCamera.illuminance());
        Integer wbTrigger = request.get(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER);
        if (wbTrigger != null && wbTrigger == 1) {
            mWbCustomRatio = StandInCamera.measureWbRatio();
            mWbCustomState = mWbCustomRatio == null ? 3 : 2;
        } else if (wbTrigger != null && wbTrigger == 2) {
            mWbCustomState = 0;
        }
        // A trigger picks the object under its area, by its colour; it is found in each frame.
        Integer objectTrigger = request.get(
                SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER);
        int[] objectArea = request.get(
                SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER_AREA);
        if (objectTrigger != null && objectTrigger == 1 && objectArea != null) {
            mTrackedColor = StandInCamera.sceneColor((objectArea[0] + objectArea[2]) / 2,
                    (objectArea[1] + objectArea[3]) / 2);
        } else if (objectTrigger != null && objectTrigger == 2) {
            mTrackedColor = null;
        }
        if (mTrackedColor != null) {
            metadata.set(SomcCaptureResultKeys.SONYMOBILE_STATISTICS_OBJECT_TRACKING_RECT,
                    StandInCamera.findObject(mTrackedColor));
        }
        // The background blurs behind the largest face of the scene, the subject.
        Integer bokehMode = request.get(SomcCaptureRequestKeys.LOGICAL_MULTI_CAMERA_BOKEH_MODE);
        int subject = 0;
        for (StandInCamera.SceneFace face : StandInCamera.sFaces) {
            subject = Math.max(subject, face.bounds.width() * face.bounds.height() * 100
                    / (StandInCamera.ACTIVE_ARRAY.width() * StandInCamera.ACTIVE_ARRAY.height()));
        }
        boolean isBokehOn = bokehMode != null && bokehMode == 1;
        metadata.set(SomcCaptureResultKeys.SONYMOBILE_LOGICAL_MULTI_CAMERA_BOKEH_STATUS,
                !isBokehOn ? 0 : StandInCamera.sFaces.isEmpty() ? 2 : 1);
        metadata.set(SomcCaptureResultKeys.SONYMOBILE_LOGICAL_MULTI_CAMERA_BOKEH_QUALITY,
                isBokehOn ? subject : 0);
        metadata.set(SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_STATE, mWbCustomState);
        if (mWbCustomRatio != null) {
            metadata.set(SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_RATIO, mWbCustomRatio);
        }
        Integer faceDetectMode = request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
        if (faceDetectMode != null && faceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
            List<StandInCamera.SceneFace> scene = StandInCamera.sFaces;
            Face[] faces = new Face[scene.size()];
            int[] smiles = new int[faces.length];
            int[] types = new int[faces.length];
            for (int i = 0; i < faces.length; i++) {
                faces[i] = scene.get(i).detect(i + 1,
                        faceDetectMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL);
                smiles[i] = scene.get(i).smile;
                types[i] = (scene.get(i).isAnimal ? FaceRectType.ANIMAL_FACE
                        : FaceRectType.HUMAN_FACE).ordinal();
            }
            metadata.set(CaptureResult.STATISTICS_FACES, faces);
            metadata.set(SomcCaptureResultKeys.STATISTICS_FACE_SMILE_SCORES, smiles);
            metadata.set(SomcCaptureResultKeys.STATISTICS_FACE_TYPES, types);
        }
        return result;
    }

    /**
     * A control of the request shows in the result under the same name.
     */
    @SuppressWarnings("unchecked")
    private static <T> void echo(CameraMetadataNative metadata, CaptureRequest request,
            CaptureRequest.Key<T> key) {
        T value = request.get(key);
        if (value != null) {
            metadata.set(new CaptureResult.Key<>(key.getName(), (Class<T>) value.getClass()), value);
        }
    }

    private static <T> T orDefault(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    private static Image createImage(int format, int width, int height, long timestamp) {
        switch (format) {
            case ImageFormat.JPEG:
                byte[] jpeg = StandInCamera.jpeg(width, height);
                return new StandInImage(format, width, height, timestamp,
                        StandInImage.plane(jpeg, 0, 0));
            case ImageFormat.RAW_SENSOR:
                return new StandInImage(format, width, height, timestamp,
                        StandInImage.plane(StandInCamera.raw(width, height), width * 2, 2));
            default:
                byte[] luma = StandInCamera.previewLuma(width, height);
                byte[] chroma = new byte[width * height / 4];
                java.util.Arrays.fill(chroma, (byte) 0x80);
                return new StandInImage(ImageFormat.YUV_420_888, width, height, timestamp,
                        StandInImage.plane(luma, width, 1),
                        StandInImage.plane(chroma.clone(), width / 2, 1),
                        StandInImage.plane(chroma, width / 2, 1));
        }
    }

    private static class Submitted {
        final CaptureRequest request;
        final Executor executor;
        final CameraCaptureSession.CaptureCallback callback;
        final int sequenceId;

        Submitted(CaptureRequest request, Executor executor,
                CameraCaptureSession.CaptureCallback callback, int sequenceId) {
            this.request = request;
            this.executor = executor;
            this.callback = callback;
            this.sequenceId = sequenceId;
        }
    }
}
