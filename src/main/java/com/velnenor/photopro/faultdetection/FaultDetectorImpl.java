/*
 * Runs fault detection on camera frames with an in-house detector that works on cropped preview
 * frames and, when the platform supports it and the mode is not one-shot, an eye-blink detector
 * that works on face crops; both also run on each captured snapshot. Lifecycle work (initialize,
 * shutdown, release) is queued on a single-thread executor, while camera events are posted as
 * messages to a worker HandlerThread whose handler asks the camera device handler for crops and
 * feeds detector tasks. Two timers post periodic crop requests while initialized. Face crops
 * gathered before capture feed the eye-blink detector on shutter and snapshot, and snapshot
 * results from every detector are merged into one listener notification. Event methods do nothing
 * until startDetection has run initialize, and after release until startDetection builds a new
 * executor.
 */
package com.velnenor.photopro.faultdetection;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.OrientationEventListener;

import com.velnenor.camera.faultdetector.DetectorManager;
import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.FaultDetection;
import com.velnenor.photopro.debug.DebugParameterUtils;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.SurfaceCropper;
import com.velnenor.photopro.storage.PhotoSavingRequest;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.RotationUtil;
import com.velnenor.photopro.util.ThreadUtil;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the detectors' result callback, the public detection control API and the receiver of
 * camera capture events.
 */
public class FaultDetectorImpl implements DetectorBase.Callback, FaultDetector,
        FaultDetectionCameraCallback {

    /**
     * Preview results are forwarded one by one; snapshot results are gathered across all detectors
     * before the listener is told.
     */
    public enum DetectionTrigger {
        PREVIEW,
        SNAPSHOT,
    }

    /**
     * Message codes handled by FaultDetectionHandler; MSG_RESET_CROP_FACES is posted at the front
     * of the queue so it runs before pending crop requests.
     */
    private static final int MSG_REQUEST_CROP_PREVIEW = 0;
    private static final int MSG_REQUEST_CROP_FACES = 1;
    private static final int MSG_SHUTTER_DONE = 2;
    private static final int MSG_SNAPSHOT_DONE = 3;
    private static final int MSG_SNAPSHOT_REQUESTED = 4;
    private static final int MSG_RESET_CROP_FACES = 5;

    private static final String WORKER_THREAD_NAME = "FaultDW";
    private static final String IF_THREAD_NAME = "FaultDIF";
    /**
     * Delay before the first tick each time a CroppingRequestTimer is started.
     */
    private static final int CROP_START_DELAY_MILLIS = 200;
    /**
     * How long startDetection waits for an executor shut down by release to finish its queued
     * cleanup.
     */
    private static final long IF_THREAD_TERMINATION_TIMEOUT_SECONDS = 3;
    /**
     * Marks preview tasks; a shutter-done message carrying it only restarts the face timer.
     */
    private static final int NO_REQUEST_ID = -1;
    /**
     * Static, so shared by every instance; guards the listener and the snapshot result list.
     * FaultDetectionHandler declares its own lock with the same name.
     */
    private static final Object mLock = new Object();

    /**
     * Set only by initialize and shutdown on the executor thread; the timer tasks and the event
     * methods read it to decide whether to post work.
     */
    private boolean mIsInitialized;
    /**
     * When true, no eye-blink detector or face timer is created and the capture event methods post
     * nothing.
     */
    private boolean mIsOneShot;
    private FaultDetectionHandler mFaultDetectionHandler;
    private CameraDeviceHandler mCameraDeviceHandler;
    private InHouseFaultDetector mInHouseDetector;
    private EyeBlinkDetector mEyeBlinkDetector;
    private HandlerThread mHandlerThread;
    /**
     * Null unless the eye-blink detector exists, so every use checks for null.
     */
    private CroppingRequestTimer mCropFaceTimer;
    private CroppingRequestTimer mCropPreviewTimer;
    /**
     * Written by the orientation listener, only with normalized values, and read when requesting
     * crops, building tasks and computing face rotation.
     */
    private int mDeviceOrientation;
    /**
     * Face crop history filled by requestCropFaces and passed to the averaging task on shutter
     * done; cleared on pause, reset and shutdown.
     */
    private FaceStore mFaceStore = new FaceStore();
    private int mCameraInfoOrientation;
    /**
     * Collects snapshot results from each detector until all of them have reported; cleared at the
     * start of each snapshot-done message.
     */
    private List<DetectionType> mSnapshotDetectionTypeList = new ArrayList<>();
    private boolean mIsFront;
    private ExecutorService mIfExecutor;
    private FaultDetectorOrientationListener mOrientationListener;
    private FaultPhotoDetectionListener mFaultPhotoDetectionListener;
    /**
     * Always holds the in-house detector first; the eye-blink detector is appended only when it is
     * created. onDetected checks the snapshot flag of every entry.
     */
    private List<DetectorBase> mDetectorList = new ArrayList<>();
    // Orders faces by face id.
    private Comparator<CropInfo> mFaceComparator
        = new Comparator<CropInfo>() {
        @Override
        public int compare(CropInfo o1, CropInfo o2) {
            // Ascending order; for ids 3 and 7 the result is -4, so 3 sorts first.
            return o1.faceId - o2.faceId;
        }
    };

    /**
     * Builds both detectors, the timers and the executor, so the event methods pass the release
     * check but stay inactive until initialize has run.
     */
    public FaultDetectorImpl(CameraDeviceHandler cameraDeviceHandler, boolean isOneShot) {
        mCameraDeviceHandler = cameraDeviceHandler;
        mIsOneShot = isOneShot;
        mInHouseDetector = new InHouseFaultDetector((Application)PhotoProApplication.getContext());
        mDetectorList.add(mInHouseDetector);
        mOrientationListener = new FaultDetectorOrientationListener(
                PhotoProApplication.getContext());
        // Five requests per second gives 1000 / 5 = 200 ms between preview crops.
        mCropPreviewTimer = new CroppingRequestTimer(5);
        if (!mIsOneShot && PlatformCapability.isEyeBlinkDetectionSupported()) {
            mEyeBlinkDetector
                    = new EyeBlinkDetector((Application)PhotoProApplication.getContext());
            mDetectorList.add(mEyeBlinkDetector);
            // The timer rate follows the detector's fps; at 10 fps a face crop is requested every
            // 100 ms.
            mCropFaceTimer = new CroppingRequestTimer(mEyeBlinkDetector.getDetectionFps());
        }
        mIfExecutor = ThreadUtil.buildExecutor(IF_THREAD_NAME);
    }

    @Override
    public void setCameraSensorOrientation(int orientation) {
        // Used by getRotationForSnapshot together with the device orientation.
        mCameraInfoOrientation = orientation;
    }

    /**
     * For each detector, compares preview detectability before and after the update and restarts
     * only that detector's timer when it flips. A restart cancels the timer and starts it again
     * only if the detector can now detect, so a flip to false leaves the timer stopped.
     */
    @Override
    public void changeDetectableIfNeeded(CapturingMode capturingMode, CameraInfo.CameraId cameraId) {
        // Stored before the detectors update; it selects front-camera rotation and mirroring and
        // is passed into every detection task.
        mIsFront = capturingMode.isFront();

        boolean oldDetectable = mInHouseDetector.canDetectInPreview();
        mInHouseDetector.changeDetectableIfNeeded(capturingMode, cameraId);
        boolean newDetectable = mInHouseDetector.canDetectInPreview();
        if (newDetectable != oldDetectable) {
            restartCropPreviewTimer();
        }

        if (mEyeBlinkDetector != null) {
            oldDetectable = mEyeBlinkDetector.canDetectInPreview();
            mEyeBlinkDetector.changeDetectableIfNeeded(capturingMode, cameraId);
            newDetectable = mEyeBlinkDetector.canDetectInPreview();
            if (newDetectable != oldDetectable) {
                restartCropFaceTimer();
            }
        }

        // In debug data-collection modes, collected data is tagged with the mode and camera name.
        if (DebugParameterUtils.INSTANCE.isSaveInHouseEnabled(PhotoProApplication.getContext())
                || DebugParameterUtils.INSTANCE.isSaveEyeBlinkEnabled(
                        PhotoProApplication.getContext())) {
            DataCollectUtil.getInstance().setCapturingModeName(capturingMode, cameraId);
        }
    }

    /**
     * Same flip-and-restart logic as the capturing-mode overload, driven by the fault detection
     * setting; the front-camera flag is not touched.
     */
    @Override
    public void changeDetectableIfNeeded(FaultDetection faultDetection) {
        boolean oldDetectable = mInHouseDetector.canDetectInPreview();
        mInHouseDetector.changeDetectableIfNeeded(faultDetection);
        boolean newDetectable = mInHouseDetector.canDetectInPreview();
        if (newDetectable != oldDetectable) {
            restartCropPreviewTimer();
        }

        if (mEyeBlinkDetector != null) {
            oldDetectable = mEyeBlinkDetector.canDetectInPreview();
            mEyeBlinkDetector.changeDetectableIfNeeded(faultDetection);
            newDetectable = mEyeBlinkDetector.canDetectInPreview();
            if (newDetectable != oldDetectable) {
                restartCropFaceTimer();
            }
        }
    }

    /**
     * While the face timer has a task that has come due, posts a reset at the front of the queue
     * so pending face crop requests are dropped and faces cropped from the old region are cleared
     * before the next crop.
     */
    @Override
    public void onCropRegionChanged() {
        if (isIfExecutorReleased()) {
            return;
        }

        if (mIsInitialized && !mIsOneShot) {
            if (mEyeBlinkDetector != null) {
                if (mCropFaceTimer.isScheduled()) {
                    mFaultDetectionHandler.sendMessageAtFrontOfQueue(Message.obtain(
                            mFaultDetectionHandler, MSG_RESET_CROP_FACES));
                }
            }
        }
    }

    /**
     * Tells the listener first, then posts a message that stops the face timer, so the faces held
     * at capture come from frames before the shot. Only an eye-blink detector that cannot detect
     * in snapshot stops this; with no eye-blink detector the message is still posted.
     */
    @Override
    public void onSnapshotRequested() {
        if (isIfExecutorReleased()) {
            return;
        }

        if (mIsInitialized && !mIsOneShot) {
            if (mEyeBlinkDetector != null
                    && !mEyeBlinkDetector.canDetectInSnapshot()) {
                return;
            }
            if (mFaultPhotoDetectionListener != null) {
                mFaultPhotoDetectionListener.onSnapshotRequested();
            }
            Message.obtain(mFaultDetectionHandler, MSG_SNAPSHOT_REQUESTED).sendToTarget();
        }
    }

    /**
     * The request id goes in arg1; the handler uses it to start the face averaging task or, for
     * NO_REQUEST_ID, just to restart the face timer.
     */
    @Override
    public void onShutterDone(int requestId) {
        if (isIfExecutorReleased()) {
            return;
        }

        if (mIsInitialized && !mIsOneShot) {
            if (mEyeBlinkDetector != null
                    && !mEyeBlinkDetector.canDetectInSnapshot()) {
                return;
            }
            Message.obtain(mFaultDetectionHandler, MSG_SHUTTER_DONE, requestId, 0).sendToTarget();

            if (DebugParameterUtils.INSTANCE.isSaveInHouseEnabled(PhotoProApplication.getContext())
                    || DebugParameterUtils.INSTANCE.isSaveEyeBlinkEnabled(PhotoProApplication.
                    getContext())) {
                // Debug data collection is locked from shutter until the snapshot data is handled.
                DataCollectUtil.getInstance().lock();
            }
        }
    }

    /**
     * Returns early only when the in-house detector cannot detect in snapshot and an eye-blink
     * detector exists that cannot either; with no eye-blink detector it continues whatever the
     * in-house result.
     */
    @Override
    public void requestDetection(PhotoSavingRequest request) {
        if (isIfExecutorReleased()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("request id:" + request.getRequestId());
        }

        if (mIsInitialized && !mIsOneShot) {
            if (!mInHouseDetector.canDetectInSnapshot()) {
                if (mEyeBlinkDetector != null && !mEyeBlinkDetector.canDetectInSnapshot()) {
                    return;
                }
            }
            ByteBuffer buffer = request.getImageData();
            // array() returns the buffer's backing array rather than a copy and needs an
            // array-backed buffer; the handler decodes it before calling releaseImageData.
            byte[] data = buffer.array();
            Message.obtain(mFaultDetectionHandler, MSG_SNAPSHOT_DONE, new Object[]{request, data})
                    .sendToTarget();
        }
    }

    @Override
    public void setDetectionListener(FaultPhotoDetectionListener listener) {
        // Takes the same lock as onDetected so a listener change cannot happen midway through a
        // notification.
        synchronized (mLock) {
            mFaultPhotoDetectionListener = listener;
        }
    }

    /**
     * If release shut the executor down, waits up to three seconds for its cleanup task, then
     * builds a new executor once the old one has terminated or the wait was interrupted.
     * initialize is always queued, so it runs after any cleanup left on that executor.
     */
    @Override
    public void startDetection() {
        boolean interrupted = false;
        if (mIfExecutor.isShutdown() && !mIfExecutor.isTerminated()) {
            try {
                mIfExecutor.awaitTermination(
                        IF_THREAD_TERMINATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                CamLog.e("Failed to await executor termination.");
                interrupted = true;
            }
        }
        if (mIfExecutor.isTerminated() || interrupted) {
            mIfExecutor = ThreadUtil.buildExecutor(IF_THREAD_NAME);
        }
        mIfExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FaultDetectorImpl.this.initialize();
            }
        });
    }

    /**
     * Runs on the caller's thread. After pausing, each restart checks canDetectInPreview again, so
     * a timer runs again only if its detector still reports preview detection. Stored faces are
     * dropped so stale crops are not averaged later.
     */
    @Override
    public void pauseDetection() {
        if (isIfExecutorReleased()) {
            return;
        }

        mInHouseDetector.pause();
        restartCropPreviewTimer();

        if (mEyeBlinkDetector != null) {
            mEyeBlinkDetector.pause();
            restartCropFaceTimer();
        }

        mFaceStore.clear();
    }

    @Override
    public void resumeDetection() {
        if (isIfExecutorReleased()) {
            return;
        }

        // Restarts the timers after resuming so their schedules begin fresh from the 200 ms start
        // delay.
        mInHouseDetector.resume();
        restartCropPreviewTimer();

        if (mEyeBlinkDetector != null) {
            mEyeBlinkDetector.resume();
            restartCropFaceTimer();
        }
    }

    /**
     * Queued on the executor so it runs after any pending initialize, keeping start and stop in
     * call order.
     */
    @Override
    public void stopDetection() {
        if (isIfExecutorReleased()) {
            return;
        }

        mIfExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FaultDetectorImpl.this.shutdown();
            }
        });
    }

    /**
     * Synchronizes on this instance, not on either mLock.
     */
    @Override
    public synchronized void clearStoredFaces() {
        mFaceStore.clear();
    }

    /**
     * Queues release of the detectors and timers, then shuts the executor down: the queued task
     * still runs, but the release check makes every event method return early from now on.
     */
    @Override
    public void release() {
        if (isIfExecutorReleased()) {
            return;
        }

        mIfExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mInHouseDetector.release();
                if (mEyeBlinkDetector != null) {
                    mEyeBlinkDetector.release();
                }
                mCropPreviewTimer.release();
                if (mCropFaceTimer != null) {
                    mCropFaceTimer.release();
                }
            }
        });
        mIfExecutor.shutdown();
    }

    /**
     * Preview results go straight to the listener. Snapshot results are appended and reported only
     * when every detector in mDetectorList reports its snapshot detection as done. For example, if
     * the in-house result arrives while the eye-blink flag is still false, it is only stored; the
     * later eye-blink result sends the combined list with that caller's request id.
     */
    @Override
    public void onDetected(List<DetectionType> results, DetectionTrigger trigger,
            int requestId, DetectorBase detector) {
        synchronized (mLock) {
            // With no listener, results are dropped, including snapshot results, which are then
            // not accumulated.
            if (mFaultPhotoDetectionListener == null) {
                if (CamLog.DEBUG) {
                    CamLog.d("FaultPhotoDetectionListener is null. " +
                            "detection:" + trigger + ", " +
                            Arrays.toString(results.toArray()));
                }
                return;
            }

            if (trigger == DetectionTrigger.SNAPSHOT) {
                mSnapshotDetectionTypeList.addAll(results);
                for (DetectorBase d : mDetectorList) {
                    if (!d.getSnapshotDetection()) {
                        return;
                    }
                }

                // send notification when snapshot detection of all detectors are done.
                mFaultPhotoDetectionListener.onDetect(
                        mSnapshotDetectionTypeList, requestId);

                if (CamLog.DEBUG) {
                    CamLog.d("request id:" + requestId + ", " +
                            "detection list:" +
                            Arrays.toString(mSnapshotDetectionTypeList.toArray()));
                }

                // Flags are cleared so the next snapshot waits again for every detector.
                for (DetectorBase d : mDetectorList) {
                    d.setSnapshotDetection(false);
                }
            } else {
                mFaultPhotoDetectionListener.onDetect(results, requestId);
            }
        }
    }

    @Override
    public void onRunningStateChanged(boolean isRunning, DetectorBase detector) {
        // Only the in-house detector's running state reaches the listener; state changes of any
        // other detector are ignored.
        if (mFaultPhotoDetectionListener != null) {
            if (detector instanceof InHouseFaultDetector) {
                mFaultPhotoDetectionListener.onDetectorStateChanged(
                        DetectorManager.DetectorType.IN_HOUSE_DETECTOR, isRunning);
            }
        }
    }

    /**
     * True once release has shut the executor down; every public event method uses it to ignore
     * calls.
     */
    private boolean isIfExecutorReleased() {
        return mIfExecutor.isShutdown() || mIfExecutor.isTerminated();
    }

    /**
     * Runs on the executor. Creates the worker thread and handler, then initializes each detector
     * with that handler. If one fails, the worker thread is torn down and mIsInitialized stays
     * false, so a later startDetection tries again. The flag is set before the timers start
     * because both start methods check it.
     */
    private void initialize() {
        if (mIsInitialized) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("E");
        }

        mHandlerThread = new HandlerThread(WORKER_THREAD_NAME);
        mHandlerThread.start();
        mFaultDetectionHandler = new FaultDetectionHandler(mHandlerThread.getLooper());

        if (!mInHouseDetector.initialize(mFaultDetectionHandler)) {
            CamLog.e("Failed to initialize InHouseDetector.");
            releaseFaultDetectionHandler();
            return;
        }
        mInHouseDetector.setCallback(this);

        if (mEyeBlinkDetector != null) {
            if (!mEyeBlinkDetector.initialize(mFaultDetectionHandler)) {
                CamLog.e("Failed to initialize EyeBlinkDetector.");
                releaseFaultDetectionHandler();
                return;
            }
            mEyeBlinkDetector.setCallback(this);
        }
        mOrientationListener.enable();
        mIsInitialized = true;
        startCropFaceTimer();
        startCropPreviewTimer();

        if (DebugParameterUtils.INSTANCE.isSaveInHouseEnabled(PhotoProApplication.getContext())
                || DebugParameterUtils.INSTANCE.isSaveEyeBlinkEnabled(PhotoProApplication.
                getContext())) {
            DataCollectUtil.getInstance().clear();
        }

        // Reports the in-house detector as running only when it can detect in preview, matching
        // the report made in shutdown.
        if (mInHouseDetector.canDetectInPreview()) {
            onRunningStateChanged(true, mInHouseDetector);
        }

        DetectorUtil.update();
        if (CamLog.DEBUG) {
            CamLog.d("X");
        }
    }

    /**
     * Clears the flag first so timer ticks still in flight stop posting, then cancels the timers,
     * stops orientation updates and tears down the worker thread, dropping queued messages and
     * face bitmaps, before shutting the detectors down.
     */
    private void shutdown() {
        if (!mIsInitialized) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("E");
        }
        mIsInitialized = false;
        if (mCropFaceTimer != null) {
            mCropFaceTimer.cancel();
        }
        mCropPreviewTimer.cancel();
        mOrientationListener.disable();
        releaseFaultDetectionHandler();

        if (mInHouseDetector.canDetectInPreview()) {
            onRunningStateChanged(false, mInHouseDetector);
        }

        mInHouseDetector.shutdown();

        if (mEyeBlinkDetector != null) {
            mEyeBlinkDetector.shutdown();
        }
        mFaceStore.clear();
        if (CamLog.DEBUG) {
            CamLog.d("X");
        }
    }

    /**
     * Drops every queued message and recycles held face bitmaps, then lets the looper finish and
     * waits for the thread. The fields are nulled only when the join completes; if it is
     * interrupted, they keep their values.
     */
    private void releaseFaultDetectionHandler() {
        mFaultDetectionHandler.removeCallbacksAndMessages();
        mHandlerThread.quitSafely();
        try {
            mHandlerThread.join();
            mHandlerThread = null;
            mFaultDetectionHandler = null;
        } catch (InterruptedException e) {
            CamLog.e(e.toString());
        }
    }

    /*
     * Create Face instances, keeping the first face at head and ordering the rest by face id.
     */
    private List<Face> createFaceSet(List<CropInfo> cropInfoList) {
        List<Face> faceSet = new ArrayList<>();
        // Without an eye-blink detector there is nothing to build faces for, so an empty list is
        // returned.
        if (mEyeBlinkDetector == null) {
            return faceSet;
        }
        if (cropInfoList.isEmpty()) {
            return faceSet;
        }
        LinkedList<CropInfo> orderedCropInfoList = new LinkedList<>(cropInfoList);
        // Lists of one or two keep their order. For ids [5, 9, 2], 5 stays first and the rest sort
        // to give [5, 2, 9].
        if (orderedCropInfoList.size() > 2) {
            // Put the first face back at head after sorting the others.
            CropInfo firstFace = orderedCropInfoList.pollFirst();
            orderedCropInfoList.sort(mFaceComparator);
            orderedCropInfoList.offerFirst(firstFace);
        }

        for (CropInfo c : orderedCropInfoList) {
            Face f = new Face();
            f.id = c.faceId;
            f.rect = c.faceRect;
            // Uses the device orientation at crop time, so each face keeps the rotation it had
            // when it was seen.
            f.rotation = getRotationForSnapshot();
            faceSet.add(f);
            // Capped at the detector's per-frame maximum; with a maximum of 2 and four crops, only
            // the first two of the ordered list are kept.
            if (faceSet.size() >= mEyeBlinkDetector.getMaxFaceNumPerFrame()) {
                break;
            }
        }
        return faceSet;
    }

    /**
     * Runs on the worker thread. Its own mLock guards mLastDetectedFaces, which crop callbacks
     * replace and snapshot handling fills with bitmaps.
     */
    private class FaultDetectionHandler extends Handler {
        private final Object mLock = new Object();
        private final List<Face> mLastDetectedFaces = new ArrayList<>();
        /**
         * Id from the latest shutter-done message; snapshots with a smaller id are skipped.
         */
        private int mLastSnapshotRequestId = NO_REQUEST_ID;

        FaultDetectionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_CROP_PREVIEW:
                    if (CamLog.VERBOSE) {
                        CamLog.d("Request crop preview");
                    }
                    // Asks for one preview crop sized for the in-house detector's input and
                    // oriented by the current device orientation.
                    CropInfo cropInfo = new CropInfo(CropInfo.Target.PREVIEW,
                            mInHouseDetector.getDetectionImageSizeBitmap());
                    mCameraDeviceHandler.requestCrop(cropInfo, mDeviceOrientation,
                            new SurfaceCropper.OnCropListener() {
                        @Override
                        public void onCrop(List<CropInfo> cropInfoList) {
                            // Ignores crops that arrive after the worker thread has exited during
                            // shutdown.
                            if (!getLooper().getThread().isAlive()) {
                                return;
                            }
                            if (!cropInfoList.isEmpty()) {
                                // Only the first returned crop is used for detection.
                                DetectorBase.DetectorTask task = mInHouseDetector.createTask(
                                        cropInfoList.get(0).dest,
                                        DetectionTrigger.PREVIEW, NO_REQUEST_ID, mIsFront, mDeviceOrientation);
                                mInHouseDetector.detect(task);
                            }
                        }
                    }, this);
                    break;
                case MSG_REQUEST_CROP_FACES:
                    if (CamLog.VERBOSE) {
                        CamLog.d("Request crop faces");
                    }
                    requestCropFaces();
                    break;
                case MSG_SHUTTER_DONE:
                    int requestId = msg.arg1;
                    if (CamLog.VERBOSE) {
                        CamLog.d("Shutter done: " + requestId);
                    }
                    if (mEyeBlinkDetector != null) {
                        // A real request id starts averaging over the faces seen before capture;
                        // NO_REQUEST_ID only restarts the face timer stopped by
                        // MSG_SNAPSHOT_REQUESTED.
                        if (requestId != NO_REQUEST_ID) {
                            mLastSnapshotRequestId = requestId;
                            synchronized (mLock) {
                                DetectorBase.DetectorTask task = mEyeBlinkDetector.createCalcAvgTask(
                                        mLastDetectedFaces, mFaceStore);
                                mEyeBlinkDetector.detect(task);
                            }
                        } else {
                            restartCropFaceTimer();
                        }
                    }
                    break;
                case MSG_SNAPSHOT_DONE:
                    Object[] dataSet = (Object[]) msg.obj;
                    PhotoSavingRequest request = (PhotoSavingRequest) dataSet[0];
                    requestId = request.getRequestId();
                    if (CamLog.VERBOSE) {
                        CamLog.d("Snapshot done: " + requestId);
                    }
                    // A snapshot older than the latest shutter is not analysed. For example, with
                    // last shutter id 7 and snapshot id 6, it only restarts the face timer.
                    if (mLastSnapshotRequestId > requestId) {
                        if (mEyeBlinkDetector != null) {
                            restartCropFaceTimer();
                        }
                        break;
                    }
                    // Cleared before any detector runs so results from an earlier snapshot are not
                    // merged into this one.
                    mSnapshotDetectionTypeList.clear();
                    byte[] data = (byte[]) dataSet[1];
                    final Bitmap snapshot = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // The decoded bitmap now holds the image, so the request's data is released.
                    request.releaseImageData();
                    DetectorBase.DetectorTask task = mInHouseDetector.createTask(snapshot,
                            DetectionTrigger.SNAPSHOT, requestId, mIsFront, mDeviceOrientation);
                    mInHouseDetector.detect(task);
                    if (mEyeBlinkDetector != null) {
                        synchronized (mLock) {
                            for (Face f : mLastDetectedFaces) {
                                // A rotation of 90 or 270 means portrait and landscape are swapped
                                // between the device and the image, which changes the margin and
                                // the mirror axis.
                                boolean isPortLandscapeSwap
                                        = (f.rotation == 90 || f.rotation == 270);
                                f.bitmap = cropFaceWithMargin(snapshot, f.rect, isPortLandscapeSwap);
                            }
                            task = mEyeBlinkDetector.createDetectionTask(mLastDetectedFaces,
                                    requestId);
                            mEyeBlinkDetector.detect(task);
                        }
                        // Resumes the face cropping that was stopped when the snapshot was
                        // requested.
                        restartCropFaceTimer();
                    }
                    snapshot.recycle();
                    break;
                case MSG_SNAPSHOT_REQUESTED:
                    if (CamLog.VERBOSE) {
                        CamLog.d("Snapshot requested");
                    }
                    if (mEyeBlinkDetector != null) {
                        // Stops the timer and drops pending crop requests so the face list stays
                        // fixed on the frames before capture.
                        stopCropFaceTimer();
                        if (hasMessages(MSG_REQUEST_CROP_FACES)) {
                            removeMessages(MSG_REQUEST_CROP_FACES);
                        }
                    }
                    break;
                case MSG_RESET_CROP_FACES:
                    if (CamLog.VERBOSE) {
                        CamLog.d("Reset crop faces");
                    }
                    if (mEyeBlinkDetector != null) {
                        if (hasMessages(MSG_REQUEST_CROP_FACES)) {
                            removeMessages(MSG_REQUEST_CROP_FACES);
                        }
                        // Old faces and history are dropped together so averaging never mixes
                        // faces from the old crop region with the new.
                        synchronized (mLock) {
                            clearFaceList(mLastDetectedFaces);
                            mFaceStore.clear();
                        }
                        restartCropFaceTimer();
                    }
                    break;
               default:
                    break;
            }
        }

        /**
         * Each crop result replaces the face list, recycling old bitmaps first; an empty result
         * also clears the face history so no stale faces are averaged.
         */
        private void requestCropFaces() {
            if (mEyeBlinkDetector == null) {
                return;
            }
            CropInfo cropInfo = new CropInfo(CropInfo.Target.FACES,
                    mEyeBlinkDetector.getDetectionImageSizeBitmap());
            mCameraDeviceHandler.requestCrop(cropInfo, mDeviceOrientation,
                    new SurfaceCropper.OnCropListener() {
                @Override
                public void onCrop(List<CropInfo> cropInfoList) {
                    if (!getLooper().getThread().isAlive()) {
                        return;
                    }
                    if (CamLog.VERBOSE) {
                        CamLog.d("Number of cropping:" + cropInfoList.size());
                    }
                    synchronized (mLock) {
                        clearFaceList(mLastDetectedFaces);
                        if (cropInfoList.size() == 0) {
                            mFaceStore.clear();
                            return;
                        }
                        mLastDetectedFaces.addAll(createFaceSet(cropInfoList));
                        // Both the capped face set and the full crop list are kept: one for
                        // snapshot detection, the other as history for averaging.
                        mFaceStore.addAll(cropInfoList, mDeviceOrientation);
                    }
                }
            }, this);
        }

        /**
         * Bitmaps are recycled before the list is cleared so their pixel memory is freed at once
         * rather than left to garbage collection.
         */
        private void clearFaceList(List<Face> faceList) {
            for (Face f : faceList) {
                if (f.bitmap != null && !f.bitmap.isRecycled()) {
                    f.bitmap.recycle();
                }
            }
            faceList.clear();
        }

        private void removeCallbacksAndMessages() {
            // A null token removes every pending callback and message on this handler.
            removeCallbacksAndMessages(null);
            synchronized (mLock) {
                clearFaceList(mLastDetectedFaces);
            }
        }
    }

    /**
     * For the front camera the device orientation is subtracted, for the back camera it is added.
     * Back sensor 90 with device 270 gives 360 % 360 = 0; front sensor 270 with device 90 gives
     * 180.
     */
    private int getRotationForSnapshot() {
        if (mIsFront) {
            // Clockwise angle between real world and captured picture.
            return (mCameraInfoOrientation - mDeviceOrientation) % 360;
        } else {
            // Clockwise angle between real world and captured picture.
            return (mCameraInfoOrientation + mDeviceOrientation) % 360;
        }
    }

    /*
     * Crops the face image with a margin.
     *
     * There might be a case that extra space is needed in order to add margin for face rect.
     * In this case, this method add a place in cropped image by filling it with black.
     */
    private Bitmap cropFaceWithMargin(Bitmap snapshot, Rect faceRect, boolean isPortLandscapeSwap) {
        if (mEyeBlinkDetector == null) {
            return null;
        }
        Size captureSize = new Size(snapshot.getWidth(), snapshot.getHeight());
        // Maps the face rect from active-array coordinates to the snapshot's pixel size.
        Rect faceRectInSnapshot = mCameraDeviceHandler.convertActiveArrayRectToTargetSize(
                captureSize, faceRect);
        if (faceRectInSnapshot == null) {
            CamLog.w("Unexpected: Face rect is not in snapshot.");
            // The face's bitmap stays null for this face.
            return null;
        }
        // Expands the face rect by a margin whose shape depends on whether portrait and landscape
        // are swapped.
        Rect marginedRectInSnapshot = mCameraDeviceHandler.calculateExtendedFaceRect(
                faceRectInSnapshot, isPortLandscapeSwap);
        Rect snapshotRect = new Rect(0, 0, snapshot.getWidth(), snapshot.getHeight());
        // Keeps the unclipped margined rect, because intersect clips marginedRectInSnapshot in
        // place.
        final Rect toBeCurtailedRect = new Rect(marginedRectInSnapshot);
        // Rect.intersect returns false and leaves the rect unchanged when there is no overlap;
        // that case throws.
        if (!marginedRectInSnapshot.intersect(snapshotRect)) {
            throw new RuntimeException("Unexpected: Face rect do not intersects snapshot,");
        }
        final Size frameInputSize = mEyeBlinkDetector.getInputSize();
        // Scales run from the unclipped rect to the detector input size, so the parts cut off by
        // clipping become padding in the output.
        final float widthScale = (float) frameInputSize.getWidth() / toBeCurtailedRect.width();
        final float heightScale = (float) frameInputSize.getHeight() / toBeCurtailedRect.height();
        final Bitmap croppedFace = Bitmap.createBitmap(frameInputSize.getWidth(),
                frameInputSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cropper = new Canvas(croppedFace);
        cropper.drawColor(Color.BLACK);
        final int paddingLeft = toBeCurtailedRect.left < marginedRectInSnapshot.left
                ? (int)((marginedRectInSnapshot.left - toBeCurtailedRect.left) * widthScale)
                : 0;
        final int paddingTop = toBeCurtailedRect.top < marginedRectInSnapshot.top
                ? (int)((marginedRectInSnapshot.top - toBeCurtailedRect.top) * heightScale)
                : 0;
        final int paddingRight = toBeCurtailedRect.right > marginedRectInSnapshot.right
                ? (int)((toBeCurtailedRect.right - marginedRectInSnapshot.right) * widthScale)
                : 0;
        final int paddingBottom = toBeCurtailedRect.bottom > marginedRectInSnapshot.bottom
                ? (int)((toBeCurtailedRect.bottom - marginedRectInSnapshot.bottom) * heightScale)
                : 0;
        // Pixels of the margined rect that fall outside the snapshot are left black at the
        // matching edge. For example, with an input width of 100, a margined rect 400 wide
        // reaching 40 px past the left edge, widthScale is 0.25, paddingLeft is 10, and columns
        // 0 to 9 stay black.
        final Rect scaledFaceRect = new Rect(
                paddingLeft,
                paddingTop,
                frameInputSize.getWidth() - paddingRight,
                frameInputSize.getHeight() - paddingBottom);
        // Draws only the clipped part of the snapshot, scaled into the area between the paddings.
        cropper.drawBitmap(snapshot, marginedRectInSnapshot, scaledFaceRect, null);
        if (mIsFront) {
            Matrix modifier = new Matrix();
            // Front crops are mirrored: flipped vertically when portrait and landscape are
            // swapped, horizontally otherwise.
            if (isPortLandscapeSwap) {
                // phone rotation is landscape and image is portrait.
                modifier.postScale(1, -1);
            } else {
                modifier.postScale(-1, 1);
            }
            Bitmap flipped = Bitmap.createBitmap(
                    croppedFace, 0, 0, croppedFace.getWidth(), croppedFace.getHeight(),
                    modifier, false);
            // The unflipped bitmap is recycled once the flipped copy exists.
            croppedFace.recycle();
            return flipped;
        }
        return croppedFace;
    }

    /**
     * Does nothing without a face timer, before initialize, in one-shot mode or when eye-blink
     * preview detection is off.
     */
    private void startCropFaceTimer() {
        if (mCropFaceTimer == null) {
            return;
        }

        if (mIsInitialized && !mIsOneShot) {
            if (mEyeBlinkDetector != null && !mEyeBlinkDetector.canDetectInPreview()) {
                return;
            }
            if (CamLog.DEBUG) {
                CamLog.d("start CropFaceTimer");
            }
            mCropFaceTimer.start(new TimerTask() {
                @Override
                public void run() {
                    // Checked again on the timer thread because a tick can fire after shutdown has
                    // cleared the flag.
                    if (mIsInitialized) {
                        Message.obtain(mFaultDetectionHandler, MSG_REQUEST_CROP_FACES)
                                .sendToTarget();
                    }
                }
            });
        }
    }

    private void stopCropFaceTimer() {
        if (mCropFaceTimer != null) {
            if (CamLog.DEBUG) {
                CamLog.d("stop CropFaceTimer");
            }
            mCropFaceTimer.cancel();
        }
    }

    /**
     * Does nothing before initialize or when the in-house detector cannot detect in preview, so a
     * restart in those states leaves the timer stopped.
     */
    private void startCropPreviewTimer() {
        if (!mIsInitialized) {
            return;
        }
        if (!mInHouseDetector.canDetectInPreview()) {
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("start CropPreviewTimer");
        }
        mCropPreviewTimer.start(new TimerTask() {
            @Override
            public void run() {
                // Checked again on the timer thread so no message is posted once shutdown has
                // begun.
                if (mIsInitialized) {
                    Message.obtain(mFaultDetectionHandler, MSG_REQUEST_CROP_PREVIEW).sendToTarget();
                }
            }
        });
    }

    private void restartCropFaceTimer() {
        stopCropFaceTimer();
        startCropFaceTimer();
    }

    private void restartCropPreviewTimer() {
        if (CamLog.DEBUG) {
            CamLog.d("stop CropPreviewTimer");
        }
        // Cancels unconditionally; the start that follows then decides whether the timer runs
        // again.
        mCropPreviewTimer.cancel();
        startCropPreviewTimer();
    }

    /**
     * Stores the normalized orientation in mDeviceOrientation only when it changes; mLast starts
     * at 0.
     */
    private class FaultDetectorOrientationListener extends
            OrientationEventListener {
        private int mLast = 0;

        FaultDetectorOrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int normalizedOrientation = RotationUtil.getNormalizedRotation(orientation);
            if (mLast != normalizedOrientation) {
                mLast = normalizedOrientation;
                mDeviceOrientation = normalizedOrientation;
            }
        }
    }

    /**
     * Keeps one Timer thread per instance, reused across starts; cancel stops only the current
     * task, and release also ends the thread.
     */
    private static class CroppingRequestTimer {
        private Timer mTimer;
        private TimerTask mTask;
        private final int mInterval;

        CroppingRequestTimer(int requestFps) {
            // Integer division: 5 fps gives 200 ms and 3 fps gives 333 ms. requestFps must be
            // positive; zero throws ArithmeticException.
            mInterval = 1000 / requestFps; // ms.
        }

        private synchronized void start(TimerTask task) {
            if (mTimer == null) {
                mTimer = new Timer();
            }
            mTask = task;
            // Repeats with a fixed delay of mInterval after a 200 ms start delay; each call needs
            // a new TimerTask because a cancelled task cannot be scheduled again.
            mTimer.schedule(mTask, CROP_START_DELAY_MILLIS, mInterval);
        }

        private void cancel() {
            // Leaves the Timer thread alive so a later start can reuse it.
            if (mTask != null) {
                mTask.cancel();
            }
        }

        /**
         * Cancels the task and ends the Timer thread; the next start creates a new Timer.
         */
        private synchronized void release() {
            cancel();
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        private boolean isScheduled() {
            if (mTask == null) {
                return false;
            }
            // True when the task's most recent scheduled execution time is not in the future.
            return System.currentTimeMillis() - mTask.scheduledExecutionTime() >= 0;
        }
    }
}
