/*
 * Keeps the shared state that a camera2 device state machine works on while a camera is open: the
 * opened CameraDevice and its session id, the capture session with its ImageReaders, a set of
 * capture-result checkers, and a queue of snapshot captures still in flight. Framework callbacks
 * for device state, session state, per-frame capture results and new images arrive on dedicated
 * handler threads. They are turned into DeviceStateMachine events or passed to the controller
 * callback. Each CaptureProcessAdapter pairs JPEG and RAW images with per-frame metadata, converts
 * them on the source-adapter thread and reports them as EVENT_ON_TAKE_PICTURE_DONE. The checker
 * set is guarded by mCaptureResultCheckerLock and the capture queue by its own monitor, and
 * setController must run before any callback that reads mCameraControllerCallback.
 */
package com.velnenor.photopro.device.state;

import static com.velnenor.photopro.util.CamLog.DEBUG;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.location.Location;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.velnenor.photopro.camera.DngCreator;
import com.velnenor.photopro.configuration.parameters.AspectRatio;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.device.AutoFlashResultChecker;
import com.velnenor.photopro.device.AutoFocusResultChecker;
import com.velnenor.photopro.device.BokehResultChecker;
import com.velnenor.photopro.device.CameraController;
import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CameraParameterValidator;
import com.velnenor.photopro.device.CancelBurstStateChecker;
import com.velnenor.photopro.device.CaptureRequestDumper;
import com.velnenor.photopro.device.CaptureRequestHolder;
import com.velnenor.photopro.device.CaptureResultCheckerBase;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.device.CropRegionChecker;
import com.velnenor.photopro.device.DeviceStateMachine;
import com.velnenor.photopro.device.FaceDetectionResultChecker;
import com.velnenor.photopro.device.FocusRegionChecker;
import com.velnenor.photopro.device.FusionResultChecker;
import com.velnenor.photopro.device.ImageConverter;
import com.velnenor.photopro.device.ObjectTrackingResultChecker;
import com.velnenor.photopro.device.PoseRotationResultChecker;
import com.velnenor.photopro.device.PreCaptureResultChecker;
import com.velnenor.photopro.device.PrepareBurstStateChecker;
import com.velnenor.photopro.device.PrepareSnapshotCancelChecker;
import com.velnenor.photopro.device.PrepareSnapshotChecker;
import com.velnenor.photopro.device.PreviewFrameProvider;
import com.velnenor.photopro.device.PreviewResultChecker;
import com.velnenor.photopro.device.SceneRecognitionResultChecker;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.device.SnapshotResultChecker;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.device.SomcCaptureResultKeys;
import com.velnenor.photopro.device.WbStatusResultChecker;
import com.velnenor.photopro.mediasaving.ExifOption;
import com.velnenor.photopro.storage.SavingTaskManager;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.PerfLog;
import com.velnenor.photopro.util.ThreadUtil;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.contentsview.ThumbnailUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class DeviceStateContext {
    /**
     * Delay before mRequestHistogramTask is posted again after each histogram frame while the
     * histogram is enabled. With the removal before each post, no more than one request is pending
     * and requests come about every 200 ms.
     */
    private static final long GET_HISTOGRAM_FRAME_INTERVAL_MILLIS = 200L;
    /**
     * Upper bound on how long quitSourceAdapterThread waits for the source-adapter thread to end.
     * After 4000 ms the release goes on even if a conversion task is still running.
     */
    private static final long SOURCE_ADAPTER_THREAD_JOIN_TIMEOUT_MILLIS = 4000;
    /**
     * Dump mode given to each CaptureRequestDumper made in createCaptureRequestDumper.
     */
    private static final CaptureRequestDumper.Type CAPTURE_REQUEST_DUMP_TYPE = CaptureRequestDumper.Type.DIFF;
    private Context mApplicationContext;
    private CameraManager mCameraManager;
    /**
     * Handler of the device thread, where state-machine events are posted and most checkers
     * deliver their results; runOnDeviceThread compares the current thread against its looper.
     */
    private final Handler mDeviceThreadHandler;
    private CameraController mController;
    /**
     * Request holder that createCaptureRequestHolder builds requests from; setController fills it
     * with the result of the controller holder's deepCopy.
     */
    private CaptureRequestHolder mCaptureRequestHolder = null;
    private DeviceStateMachine mDeviceStateMachine;
    /**
     * Assigned in setController; almost every listener and callback here calls it without a null
     * check, so those callbacks must not fire before setController has run.
     */
    private IDeviceStateMachineCallback mCameraControllerCallback = null;
    private CameraDeviceHandler.CameraDeviceHandlerInquirer mDeviceHandler;
    /**
     * Created lazily by the first thumbnail conversion and reused by later ones.
     */
    private RenderScript mRenderScript = null;

    private DeviceStateMachine.IDeviceStateMachineLifeCycle mLifeCycleCallback;
    private final Handler mCameraDeviceStatusThreadHandler;
    private final Handler mJpegImageReaderHandler;
    private final Handler mRawImageReaderHandler;
    private final Handler mVideoThumbnailImageReaderHandler;
    /**
     * Thread that runs ImageConvertTask. Releasing either capture reader quits it and
     * prepareCaptureImageReader starts it again; while mSourceAdapterHandler is null,
     * CaptureProcessAdapter.check closes paired images instead of converting them.
     */
    private HandlerThread mSourceAdapterThread;
    private Handler mSourceAdapterHandler;
    private CaptureRequestDumper mCaptureRequestDumper;
    private final Handler mUiThreadHandler;
    /**
     * Device and configuration callbacks are single shared instances, unlike
     * getCaptureSessionCallback, which returns a new object on each call.
     */
    private CameraStateCallback mCameraStateCallback = new CameraStateCallback();
    private ConfigStateCallback mConfigStateCallback = new ConfigStateCallback();

    /**
     * Built in the constructor and shut down by quitDeviceThread.
     */
    private ExecutorService mCaptureSessionCallbackExecutor;

    private final Handler mHistogramImageReaderHandler;
    /**
     * Read by the histogram listener after each frame to decide whether to schedule the next
     * histogram request.
     */
    private boolean mIsHistogramEnabled= false;

    /**
     * Every checker in this set is offered each capture start, partial result, completion and
     * failure by CaptureSessionCallback. Each access in this class holds
     * mCaptureResultCheckerLock, and initializeCaptureResultChecker hands both the set and the
     * lock to the controller.
     */
    private final HashSet<CaptureResultCheckerBase> mCaptureResultCheckerSet;
    private final Object mCaptureResultCheckerLock;

    // Checker
    private PreviewResultChecker mPreviewResultChecker = null;
    /**
     * Each checker field is non-null while its checker is active. The matching set method returns
     * false if the field is already set, and the remove method returns false if it is already
     * null.
     */
    private AutoFocusResultChecker mAutoFocusResultChecker = null;
    private PrepareSnapshotChecker mPrepareSnapshotChecker = null;
    private PrepareSnapshotCancelChecker mPrepareSnapshotCancelChecker = null;
    private PreCaptureResultChecker mPreCaptureResultChecker = null;
    /**
     * Created by each CaptureProcessAdapter constructor, which replaces any earlier one. It is
     * kept by clearResultCheckersForCameraClose and dropped by cancelCaptureRequest,
     * removeSnapshotResultChecker or onShutterProcessFail.
     */
    private SnapshotResultChecker mSnapshotResultChecker = null;
    private PrepareBurstStateChecker mPrepareBurstStateChecker = null;
    private CancelBurstStateChecker mCancelBurstStateChecker = null;
    private ObjectTrackingResultChecker mObjectTrackingResultChecker = null;
    private SceneRecognitionResultChecker mSceneConditionRecognitionResultChecker = null;
    private FaceDetectionResultChecker mFaceDetectionResultChecker = null;
    private PoseRotationResultChecker mPoseRotationResultChecker = null;
    private FusionResultChecker mFusionResultChecker = null;
    private BokehResultChecker mBokehResultChecker = null;
    private AutoFlashResultChecker mAutoFlashResultChecker = null;
    private FocusRegionChecker mFocusRegionsChangedChecker = null;
    /**
     * Built by setCropRegionChecker but put into the set only by the next onCaptureCompleted.
     */
    private CropRegionChecker mCropRegionChecker = null;
    private WbStatusResultChecker mWbResultChecker = null;

    // CaptureProcessQueue
    private final Deque <CaptureProcessAdapter> mCaptureProcessQueue;

    private CameraDeviceInfo mCameraDeviceInfo = null;
    private CaptureSessionInfo mCaptureSessionInfo = null;
    /**
     * Created together with the camera info in createCameraInfo, so every new camera session
     * starts with no surfaces.
     */
    private SurfaceInfo mSavingSurfaceInfo = null;
    private SnapshotRequestInfo mSavingSnapshotRequestInfo = null;
    /**
     * Availability of vendor request and result keys for the current camera, filled by
     * checkVendorTagAvailable. Until then they are all false, and each checker receives the values
     * current at the moment it is constructed.
     */
    private boolean mIsAvailableReqSnapshotPrepare = false;
    private boolean mIsAvailableResZeroShutterLag = false;
    private boolean mIsAvailableResCaptureDuration = false;
    private boolean mIsAvailableResCaptureBurstQuality = false;
    private boolean mIsAvailableResFrameCaptureProgress = false;
    private boolean mIsAvailableResIntelligentActiveState = false;
    private boolean mIsAvailableResAfDriveMode = false;
    private boolean mIsAvailableReqTargetBurstFrameRate = false;
    private boolean mIsAvailableReqWbMode = false;

    /**
     * Result callbacks built once in the constructor and shared by every checker instance later
     * created for that feature.
     */
    private final OnSceneModeChangedCallback mOnSceneModeChangedCallback;
    private final OnFaceDetectionCallback mOnFaceDetectionCallback;
    private final OnPoseRotationCallback mOnPoseRotationCallback;
    private final OnFusionResultChangedCallback mOnFusionConditionChangedCallback;
    private final OnBokehResultChangedCallback mOnBokehConditionChangedCallback;
    private final OnAutoFlashResultChangedCallback mOnAutoFlashChangedCallback;
    private final OnWbStatusResultChangedCallback mOnWbStatusResultChangedCallback;

    /**
     * Owns the output configuration, image readers and YUV listener queue of one capture session.
     * createCaptureSessionInfo makes it and clearCaptureSessionInfo tears it down through
     * clearAll.
     */
    class CaptureSessionInfo {
        OutputConfiguration outputConfiguration;
        ImageReader jpegCaptureImageReader;
        ImageReader rawCaptureImageReader;
        PreviewFrameReceiver previewFrameReceiver;
        ImageReader streamingImageReader;
        ImageReader videoThumbnailImageReader;
        CameraCaptureSession captureSession = null;
        CameraCaptureSession pastCaptureSession = null;
        /**
         * FIFO of one-shot listeners. Each image that yuvImageReader delivers goes to the next
         * listener polled from here, so every listener serves exactly one frame; access is guarded
         * by mYuvListenerLock.
         */
        Deque<ImageReader.OnImageAvailableListener> mYuvListenerQueue = new LinkedList<>();
        private final Object mYuvListenerLock = new Object();
        /**
         * Held while yuvImageReader is closed and while the histogram listener reads a frame, so
         * the reader cannot be closed in the middle of a read.
         */
        private final Object mHistogramCloseLock = new Object();
        ImageReader yuvImageReader;
        private YuvHistogramImageAvailableListener mYuvHistogramImageAvailableListener = new YuvHistogramImageAvailableListener();
        PreviewFrameProvider previewFrameProvider;

        void createOutputConfiguration(Surface surface) {
            outputConfiguration = new OutputConfiguration(surface);
        }

        /**
         * Deferred output configuration: only the size and the SurfaceHolder class are given here,
         * and the actual surface has to be attached before it can receive frames.
         */
        void createOutputConfiguration(Size size) {
            outputConfiguration = new OutputConfiguration(size, SurfaceHolder.class);
        }

        /**
         * Reuses the reader when the size is unchanged. Otherwise it releases the reader, which
         * also drops the frame provider and any pending request, and builds a new reader, receiver
         * and provider; callers holding the old provider must register again on the new one.
         * Frames are handled on the device thread.
         */
        void prepareStreamingImageReader(int width, int height){
            PerfLog.PREPARE_IMAGE_READER_STREAMING.begin();
            if (streamingImageReader != null) {
                if (streamingImageReader.getHeight() == height && streamingImageReader.getWidth() == width) {
                    CamLog.d("mStreamingImageReader has bean already created");
                    return;
                } else {
                    releaseStreamingImageReader();
                }
            }
            streamingImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
            previewFrameReceiver = new PreviewFrameReceiver();
            previewFrameProvider = new PreviewFrameProviderImpl();
            streamingImageReader.setOnImageAvailableListener(previewFrameReceiver, mDeviceThreadHandler);
            PerfLog.PREPARE_IMAGE_READER_STREAMING.end();
        }

        /**
         * The listener is detached before close so no callback reaches a closed reader. The
         * provider and receiver are then cleared under the provider's monitor.
         */
        void releaseStreamingImageReader(){
            if(streamingImageReader != null) {
                streamingImageReader.setOnImageAvailableListener(null, null);
                streamingImageReader.close();
                streamingImageReader = null;
            }

            if (previewFrameProvider != null) {
                // Same monitor that the synchronized methods of PreviewFrameProviderImpl take, so
                // a register or unregister call cannot interleave with the teardown; afterwards
                // those methods see a null receiver and return.
                synchronized (previewFrameProvider) {
                    if (previewFrameReceiver != null) {
                        // A null request also removes a frame callback already posted to the
                        // client handler but not yet run.
                        previewFrameReceiver.registerRequest(null);
                    }
                    previewFrameReceiver = null;
                    previewFrameProvider = null;
                }
            }
        }

        /**
         * One-buffer YUV reader whose frames are converted to NV21 and passed to
         * onPreviewFrameUpdated on the video-thumbnail thread. It is kept when the size matches
         * and recreated otherwise.
         */
        void prepareVideoThumbnailImageReader(int width, int height){
            PerfLog.PREPARE_IMAGE_READER_VIDEO_THUMBNAIL.begin();
            if( videoThumbnailImageReader!= null ){
                if(videoThumbnailImageReader.getHeight() == height && videoThumbnailImageReader.getWidth() == width){
                    CamLog.d("mVideoThumbnailImageReader has bean already created");
                    return;
                }
                else
                {
                    releaseVideoThumbnailImageReader();
                }
            }

            videoThumbnailImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 1);
            videoThumbnailImageReader.setOnImageAvailableListener(
                    new YuvCaptureImageAvailableListener(), mVideoThumbnailImageReaderHandler);
            PerfLog.PREPARE_IMAGE_READER_VIDEO_THUMBNAIL.end();
        }

        void releaseVideoThumbnailImageReader(){
            if(videoThumbnailImageReader != null) {
                videoThumbnailImageReader.setOnImageAvailableListener(null, null);
                videoThumbnailImageReader.close();
                videoThumbnailImageReader = null;
            }
        }

        /**
         * Makes the RAW reader (only where RAW capture is supported) and the JPEG reader match the
         * requested JPEG size, and makes sure the source-adapter thread exists. A reader of the
         * wrong size is released first, and that release also quits the source-adapter thread.
         */
        void prepareCaptureImageReader(int width, int height) {
            if (rawCaptureImageReader != null) {
                if (rawCaptureImageReader.getWidth() != width || rawCaptureImageReader.getHeight() != height) {
                    releaseRawCaptureImageReader();
                }
            }
            // RAW size choice: the widest RAW size whose AspectRatio equals that of width×height.
            // If none matches, the widest 4:3 RAW size is used, and if there is none of those
            // either, no RAW reader is made. For example, if the JPEG size and 3840×2160 map to
            // the same ratio, 3840×2160 wins over a wider 4000×3000; otherwise 4000×3000 is used
            // when it is 4:3.
            if (PlatformCapability.isRawCaptureSupported(getCameraInfo().cameraId)) {
                if (rawCaptureImageReader == null) {
                    List<Rect> rawSizes = PlatformCapability.getSupportedRawPictureSizes(getCameraInfo().cameraId);
                    Rect targetSize = null;
                    for (Rect size : rawSizes) {
                        if (AspectRatio.getAspectRatio(size.width(), size.height())
                                == AspectRatio.getAspectRatio(width, height)
                                && (targetSize == null || size.width() > targetSize.width())) {
                            targetSize = size;
                        }
                    }
                    if (targetSize == null) {
                        // no raw size on the same aspect ratio as JPEG size.
                        for (Rect size : rawSizes) {
                            if (AspectRatio.FOUR_TO_THREE == AspectRatio.getAspectRatio(size.width(), size.height())
                                    && (targetSize == null || size.width() > targetSize.width())) {
                                targetSize = size;
                            }
                        }
                    }

                    if (targetSize != null) {
                        rawCaptureImageReader = ImageReader.newInstance(targetSize.width(), targetSize.height(),
                                ImageFormat.RAW_SENSOR, 24);
                        rawCaptureImageReader.setOnImageAvailableListener(
                                new RawCaptureImageAvailableListener(), mRawImageReaderHandler);
                    }
                }
            }

            // JPEG is always needed.
            if (jpegCaptureImageReader != null) {
                if (jpegCaptureImageReader.getWidth() != width || jpegCaptureImageReader.getHeight() != height) {
                    // Discard saved Image object in older ImageReader in queue
                    releaseJpegCaptureImageReader();
                }
            }
            if (jpegCaptureImageReader == null) {
                // Only a size change or the absence of a reader leads to a new JPEG reader; a
                // matching reader keeps its queued images.
                jpegCaptureImageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 54);
                jpegCaptureImageReader.setOnImageAvailableListener(
                        new JpegCaptureImageAvailableListener(), mJpegImageReaderHandler);
            }
            /* Recreate mSourceAdapterThread if it has been deleted */
            if(mSourceAdapterThread == null){
                // Either capture-reader release above may have quit this thread, so it is
                // recreated here. The constructor started the first one.
                mSourceAdapterThread = new HandlerThread("sourceAdapter");
                mSourceAdapterThread.start();
                mSourceAdapterHandler = new Handler(mSourceAdapterThread.getLooper());
            }
        }

        /**
         * Stops the source-adapter thread before closing the reader. Conversion tasks that have
         * not started are dropped, and the one that is running gets up to 4 s to finish.
         */
        synchronized void releaseJpegCaptureImageReader () {
            quitSourceAdapterThread();
            if (jpegCaptureImageReader != null) {
                jpegCaptureImageReader.setOnImageAvailableListener(null, null);
                jpegCaptureImageReader.close();
                jpegCaptureImageReader = null;
            }
        }

        synchronized void releaseRawCaptureImageReader() {
            quitSourceAdapterThread();
            if (rawCaptureImageReader != null) {
                rawCaptureImageReader.setOnImageAvailableListener(null, null);
                rawCaptureImageReader.close();
                rawCaptureImageReader = null;
            }
        }

        /**
         * Queued messages are removed, then quitSafely lets a message already being handled finish
         * before the join. The fields are cleared only when the join returns without interruption;
         * once they are null, check() closes images instead of posting them.
         */
        private void quitSourceAdapterThread(){
            if(mSourceAdapterThread != null){
                mSourceAdapterHandler.removeCallbacksAndMessages(null);
                mSourceAdapterThread.quitSafely();
                try {
                    mSourceAdapterThread.join(SOURCE_ADAPTER_THREAD_JOIN_TIMEOUT_MILLIS);
                    mSourceAdapterThread = null;
                    mSourceAdapterHandler = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * YUV reader whose frames are handled on the histogram thread and handed, one per frame,
         * to the next listener queued with addYuvImageAvailableListener. It is reused when the
         * size matches.
         */
        void prepareYuvImageReader(final int width, final int height){
            if( yuvImageReader!= null ){
                if(yuvImageReader.getHeight() == height && yuvImageReader.getWidth() == width){
                    CamLog.d("mCaptureImageReader has bean already created");
                    return;
                }
                else{
                    releaseYuvImageReader();
                }
            }
            yuvImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
            yuvImageReader.setOnImageAvailableListener(new OnYuvImageAvailableListener(), mHistogramImageReaderHandler);
        }

        /**
         * Each listener added here serves exactly one image, in the order the listeners were
         * added.
         */
        public void addYuvImageAvailableListener(ImageReader.OnImageAvailableListener listener){
            synchronized (mYuvListenerLock){
                mYuvListenerQueue.add(listener);
            }
        }

        public void releaseYuvImageAvailableListener(){
            synchronized (mYuvListenerLock){
                mYuvListenerQueue.clear();
            }
        }

        /**
         * Returns null when the queue is empty.
         */
        public ImageReader.OnImageAvailableListener dequeueYuvAvailableListener(){
            synchronized (mYuvListenerLock){
                return mYuvListenerQueue.pollFirst();
            }
        }

        /**
         * The listener queue is cleared first so no queued listener waits on a closed reader.
         * Closing under mHistogramCloseLock lets a histogram callback already inside its lock
         * finish; a later callback sees a null reader and does nothing.
         */
        void releaseYuvImageReader(){
            releaseYuvImageAvailableListener();
            synchronized (mHistogramCloseLock) {
                if (yuvImageReader != null) {
                    yuvImageReader.setOnImageAvailableListener(null, null);
                    yuvImageReader.close();
                    yuvImageReader = null;
                }
            }
        }

        /**
         * Queues a one-shot listener that turns the next YUV frame into a 96×96 thumbnail. It must
         * be called on a thread with a Looper, because the listener posts its result to that
         * looper and throws otherwise.
         */
        public void addThumbnailListener(final int requestId, final int orientation){
            addYuvImageAvailableListener(new YuvThumbnailImageAvailableListener(requestId, orientation));
        }

        /**
         * Always the same instance. A capture request tagged with this object that fails makes
         * onCaptureFailed dequeue one queued YUV listener.
         */
        public ImageReader.OnImageAvailableListener getHistogramImageAvailableListener(){
            return mYuvHistogramImageAvailableListener;
        }

        /**
         * Every reader is released before the session references are dropped, and the JPEG and RAW
         * releases also stop the source-adapter thread. Capture sessions are not closed here, only
         * forgotten.
         */
        void clearAll() {
            releaseStreamingImageReader();
            releaseJpegCaptureImageReader();
            releaseRawCaptureImageReader();
            releaseVideoThumbnailImageReader();
            releaseYuvImageReader();

            outputConfiguration = null;
            pastCaptureSession = null;
            captureSession = null;
        }

        /**
         * Frees buffers that the app does not currently hold, while leaving both capture readers
         * open.
         */
        void discardFreeBuffersForCaptureReader() {
            if (jpegCaptureImageReader != null) {
                jpegCaptureImageReader.discardFreeBuffers();
            }
            if (rawCaptureImageReader != null) {
                rawCaptureImageReader.discardFreeBuffers();
            }
        }

        /**
         * Installs fresh listener instances on the capture readers that exist. The listener
         * classes hold no state, so the effect is to route images again to the JPEG and RAW
         * threads.
         */
        void resetCaptureImageAvailableListener() {
            if (jpegCaptureImageReader != null) {
                jpegCaptureImageReader.setOnImageAvailableListener(
                        new JpegCaptureImageAvailableListener(), mJpegImageReaderHandler);
            }
            if (rawCaptureImageReader != null) {
                rawCaptureImageReader.setOnImageAvailableListener(
                        new RawCaptureImageAvailableListener(), mRawImageReaderHandler);
            }
        }

        /**
         * Allocates a new NV21 array of width×height×3/2 bytes for each frame: a full-size Y plane
         * plus interleaved chroma at quarter resolution. For 320×240 that is 115200 bytes. The
         * image is closed before the callback because its data has already been copied out.
         */
        private class YuvCaptureImageAvailableListener implements ImageReader.OnImageAvailableListener {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if(image == null) {
                    CamLog.w("onImageAvailable() image is null");
                    return;
                }
                Pair<ByteBuffer, Rect> pair = acquireYuvByteBuffer(image,
                        new byte[image.getWidth() * image.getHeight() * 3 / 2]);
                image.close();

                mCameraControllerCallback.onPreviewFrameUpdated(mCameraDeviceInfo.getSessionId(),
                        pair.first, ImageFormat.NV21, pair.second);
            }
        }

        /**
         * Sends each frame to the next queued one-shot listener. When none is queued, no image is
         * acquired here.
         */
        private class OnYuvImageAvailableListener implements ImageReader.OnImageAvailableListener {
            @Override
            public void onImageAvailable(ImageReader reader) {
                ImageReader.OnImageAvailableListener listener = dequeueYuvAvailableListener();
                if (listener != null){
                    listener.onImageAvailable(reader);
                }
            }
        }

        /**
         * One-shot listener that converts a single YUV frame into a rotated thumbnail and reports
         * it, with its request id, on the thread that created it.
         */
        private class YuvThumbnailImageAvailableListener implements ImageReader.OnImageAvailableListener {
            private int mRequestId;
            private int mImageWidth;
            private int mImageHeight;
            private byte[] mOutput;
            private final int mOrientation;
            private Handler mHandler;

            public YuvThumbnailImageAvailableListener(final int requestId, final int orientation) {
                mRequestId = requestId;
                mOrientation = orientation;
                // The creating thread's looper is captured here, and the thumbnail callback runs
                // there later.
                Looper looper = Looper.myLooper();
                if (looper == null) {
                    throw new RuntimeException("Can't create handler inside thread " + Thread.currentThread() + " that has not called Looper.prepare()");
                }
                mHandler = new Handler(looper);
            }

            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    CamLog.w("image is null");
                    return;
                }
                // A single RenderScript context is shared by every thumbnail conversion.
                if (mRenderScript == null) {
                    mRenderScript = RenderScript.create(mApplicationContext);
                }
                // The fields start at 0, so the first image always allocates. The buffer is sized
                // width×height×3/2 and reused only while the dimensions stay the same.
                if (mImageWidth != image.getWidth() || mImageHeight != image.getHeight()) {
                    mImageWidth = image.getWidth();
                    mImageHeight = image.getHeight();
                    mOutput = new byte[mImageWidth * mImageHeight * 3 / 2];
                }
                Pair<ByteBuffer, Rect> pair = acquireYuvByteBuffer(image, mOutput);
                image.close();
                // acquireYuvByteBuffer returns null when the image does not have three planes or
                // has an odd width or height.
                if (pair == null) {
                    CamLog.w("Acquired YUV byte buffer is null");
                    return;
                }

                int w = pair.second.width();
                int h = pair.second.height();
                // The NV21 bytes go through RenderScript to an RGBA bitmap. extractThumbnail then
                // center-crops and scales it to 96×96, and the result is rotated by the requested
                // orientation.
                YuvImage yuvImage = new YuvImage(pair.first.array(), ImageFormat.NV21,w,h, null);
                byte[] nv21 = yuvImage.getYuvData();
                Bitmap temporaryThumbnail = nv21toRgba(nv21, w, h);
                final int THUMBNAIL_SIZE = 96;
                Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(
                        temporaryThumbnail, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                final Bitmap thumbnail = ThumbnailUtil.rotateThumbnail(thumbnailBitmap, mOrientation);
                // Posted to the creator's looper so onTemporaryThumbnailPrepared runs on the
                // thread that queued this listener.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraControllerCallback.onTemporaryThumbnailPrepared(
                                mRequestId, thumbnail);
                    }
                });
            }

            /**
             * The input allocation is one-dimensional, nv21.length elements of the YUV element
             * type, and the intrinsic fills a w×h RGBA allocation. The script and both allocations
             * are destroyed after the copy, so only the returned bitmap is kept.
             */
            private Bitmap nv21toRgba(final byte[]nv21,final int w, final int h)
            {
                Type.Builder yuvTypeBuilder = new Type.Builder(mRenderScript, Element.YUV(mRenderScript));
                yuvTypeBuilder.setX(nv21.length);
                Allocation in = Allocation.createTyped(mRenderScript, yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);
                in.copyFrom(nv21);

                Type.Builder rgbaTypeBuilder = new Type.Builder(mRenderScript, Element.RGBA_8888(mRenderScript));
                rgbaTypeBuilder.setX(w);
                rgbaTypeBuilder.setY(h);
                Allocation out = Allocation.createTyped(mRenderScript, rgbaTypeBuilder.create(), Allocation.USAGE_SCRIPT);

                ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(mRenderScript, Element.U8_4(mRenderScript));
                yuvToRgbIntrinsic.setInput(in);
                yuvToRgbIntrinsic.forEach(out);

                Bitmap bmpout = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                out.copyTo(bmpout);
                yuvToRgbIntrinsic.destroy();
                in.destroy();
                out.destroy();
                return bmpout;
            }
        }

        /**
         * acquireNextImage takes images in arrival order so that each shot reaches the adapter. It
         * throws IllegalStateException once maxImages images are held and not closed; that path
         * releases the JPEG reader and sends EVENT_ERROR to the state machine.
         */
        private class JpegCaptureImageAvailableListener implements ImageReader.OnImageAvailableListener {
            @Override
            public void onImageAvailable(ImageReader reader) {
                try {
                    if(CamLog.DEBUG) {
                        CamLog.d("JpegCaptureImageAvailableListener.onImageAvailable");
                    }

                    long start = SystemClock.uptimeMillis();
                    final Image image = reader.acquireNextImage();
                    if (image == null) {
                        CamLog.w("onJpegImageAvailable image is null");
                        return;
                    }
                    long readerAcquireNextImageDuration = SystemClock.uptimeMillis() - start;

                    if(CamLog.DEBUG) {
                        CamLog.d("JpegCaptureImageAvailableListener acquireNextImage duration: " + readerAcquireNextImageDuration + "[ms]");
                    }
                    // The handover runs on the device thread, so the adapter is picked from the
                    // queue when the task runs, not when the image arrived.
                    mDeviceThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mCaptureProcessQueue) {
                                CaptureProcessAdapter captureProcessAdapter = null;
                                if (!mCaptureProcessQueue.isEmpty()) {
                                    // peekFirst rather than poll: the oldest adapter stays queued
                                    // until its own pairing removes it, and an image that arrives
                                    // with an empty queue is closed.
                                    captureProcessAdapter = mCaptureProcessQueue.peekFirst();
                                }
                                if (captureProcessAdapter != null) {
                                    // Converts the sensor time from ns to ms, then subtracts
                                    // elapsedRealtime minus uptimeMillis to express it on the
                                    // uptime clock used by PerfLog. For example, 5,000,000,000 ns
                                    // is 5000 ms; with elapsed 9000 and uptime 8000 the offset is
                                    // 1000, so 4000 is logged.
                                    long captured = image.getTimestamp() / 1000000L; // Captured time of sensor
                                    long diff = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
                                    PerfLog.IMAGE_CAPTURED.transit(captured - diff);
                                    captureProcessAdapter.onImageAvailable(image);
                                } else {
                                    image.close();
                                }
                            }
                        }
                    });
                } catch(IllegalStateException e){
                    CamLog.e("onJpegImageAvailable is failed.", e);
                    releaseJpegCaptureImageReader();
                    mDeviceStateMachine.sendEvent(
                            DeviceStateMachine.DeviceTransitterEvent.EVENT_ERROR,
                            "abort capture.", e.hashCode());
                }
            }
        }

        /**
         * Same flow as the JPEG listener, but the image goes to the adapter directly on the RAW
         * thread, still under the capture queue monitor.
         */
        private class RawCaptureImageAvailableListener implements ImageReader.OnImageAvailableListener {
            @Override
            public void onImageAvailable(ImageReader reader) {
                try {
                    if(CamLog.DEBUG) {
                        CamLog.d("RawCaptureImageAvailableListener.onImageAvailable");
                    }

                    long start = SystemClock.uptimeMillis();
                    final Image image = reader.acquireNextImage();
                    if (image == null) {
                        CamLog.w("onRawImageAvailable image is null");
                        return;
                    }
                    long readerAcquireNextImageDuration = SystemClock.uptimeMillis() - start;

                    if(CamLog.DEBUG) {
                        CamLog.d("RawCaptureImageAvailableListener acquireNextImage duration: " + readerAcquireNextImageDuration + "[ms]");
                    }

                    synchronized (mCaptureProcessQueue) {
                        CaptureProcessAdapter captureProcessAdapter = null;
                        if (!mCaptureProcessQueue.isEmpty()) {
                            captureProcessAdapter = mCaptureProcessQueue.peekFirst();
                        }
                        if (captureProcessAdapter != null) {
                            long captured = image.getTimestamp() / 1000000L; // Captured time of sensor
                            long diff = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
                            PerfLog.IMAGE_CAPTURED.transit(captured - diff);
                            captureProcessAdapter.onImageAvailable(image);
                        } else {
                            image.close();
                        }
                    }

                } catch(IllegalStateException e){
                    CamLog.e("onRawImageAvailable is failed.", e);
                    releaseRawCaptureImageReader();
                    mDeviceStateMachine.sendEvent(
                            DeviceStateMachine.DeviceTransitterEvent.EVENT_ERROR,
                            "abort capture.", e.hashCode());
                }
            }
        }

        /**
         * Bins the luma plane of each frame into 64 counts and posts them to the device thread.
         * While the histogram is enabled, it schedules the next histogram request 200 ms later.
         */
        private class YuvHistogramImageAvailableListener implements ImageReader.OnImageAvailableListener {
            private static final int HISTOGRAM_RESOLUTION = 64;
            private int[] histogramArray = new int[HISTOGRAM_RESOLUTION];

            @Override
            public void onImageAvailable(ImageReader reader) {
                long start = System.currentTimeMillis();
                synchronized (mHistogramCloseLock) {
                    if (yuvImageReader != null) {
                        Image image = reader.acquireLatestImage();
                        if (image == null) {
                            CamLog.w("onImageAvailable() image is null");
                            return;
                        }
                        // The bins are zeroed before each frame so ImageConverter starts from
                        // empty counts.
                        Arrays.fill(histogramArray, 0);
                        // Only plane 0 (luma) is used, and its row and pixel strides are passed so
                        // the converter can walk the plane layout.
                        Image.Plane yPlane = image.getPlanes()[0];

                        if (CamLog.VERBOSE) {
                            CamLog.d("Start convert");
                        }
                        ImageConverter.getHistogramData(histogramArray, reader.getWidth(),
                                reader.getHeight(), yPlane.getBuffer() , yPlane.getRowStride(), yPlane.getPixelStride());
                        if (CamLog.VERBOSE) {
                            CamLog.d("Finished convert.");
                        }
                        getDeviceThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mCameraControllerCallback.onHistogramUpdated(histogramArray);
                            }
                        });
                        if (mIsHistogramEnabled) {
                            // Removing before posting keeps at most one pending request, however
                            // many frames arrive.
                            getDeviceThreadHandler().removeCallbacks(mRequestHistogramTask);
                            getDeviceThreadHandler().postDelayed(mRequestHistogramTask, GET_HISTOGRAM_FRAME_INTERVAL_MILLIS);
                        }
                        image.close();
                    }
                }
                if (CamLog.VERBOSE) {
                    CamLog.d("Duration = " + (System.currentTimeMillis() - start ));
                }
            }
        }

        /**
         * Holds at most one preview-frame request. While a request is set, each frame is converted
         * to NV21 and posted to the request's handler, so the callback fires for every frame until
         * it is unregistered.
         */
        private final class PreviewFrameReceiver implements ImageReader.OnImageAvailableListener {
            private PreviewFrameRequest mCaptureImageRequest = null;
            private Runnable mCallbackTask;

            /**
             * Compares callbacks by identity.
             */
            private synchronized boolean hasCallback(PreviewFrameProvider.OnPreviewFrameCallback callback) {
                return mCaptureImageRequest != null && mCaptureImageRequest.callback == callback;
            }

            private void registerRequest(PreviewFrameRequest request) {
                synchronized (this) {
                    // Remove previous pending callback
                    if (request == null && mCallbackTask != null) {
                        if (mCaptureImageRequest != null) {
                            mCaptureImageRequest.handler.removeCallbacks(mCallbackTask);
                            mCallbackTask = null;
                        }
                    }
                    mCaptureImageRequest = request;
                }
            }

            @Override
            public void onImageAvailable(ImageReader reader) {
                synchronized (this) {
                    // The frame is always acquired so the reader can move on; it is closed at once
                    // when no request is set or the format is not YUV_420_888.
                    Image image = reader.acquireLatestImage();

                    if (image == null) {
                        CamLog.w("onImageAvailable() image is null");
                    } else if (mCaptureImageRequest == null || reader.getImageFormat() != ImageFormat.YUV_420_888) {
                        image.close();
                    } else {
                        // Writes into a fresh array for each frame. The ByteBuffer handed to the
                        // callback wraps that array.
                        final Pair<ByteBuffer, Rect> result = acquireYuvByteBuffer(image,
                                new byte[image.getWidth() * image.getHeight() * 3 / 2]);
                        image.close();
                        // call callback
                        final PreviewFrameRequest request = mCaptureImageRequest;
                        // Kept so that registerRequest(null) can remove this task from the handler
                        // if it has not run yet.
                        mCallbackTask = new Runnable() {
                            @Override
                            public void run() {
                                if (request != null) {
                                    request.callback.onReceived(
                                            result.first, ImageFormat.NV21, result.second);
                                }
                            }
                        };
                        request.handler.post(mCallbackTask);
                    }
                }
            }
        }

        /**
         * Pairs a frame callback with the handler it must run on.
         */
        private class PreviewFrameRequest {
            protected final PreviewFrameProvider.OnPreviewFrameCallback callback;
            protected final Handler handler;

            PreviewFrameRequest(
                    PreviewFrameProvider.OnPreviewFrameCallback callback,
                    Handler handler) {
                this.callback = callback;
                this.handler = handler;
            }
        }

        /**
         * Both methods synchronize on this provider, the same monitor releaseStreamingImageReader
         * takes. A null receiver means the stream was released, and the call is ignored.
         */
        private class PreviewFrameProviderImpl implements PreviewFrameProvider {
            @Override
            public synchronized void registerPreviewFrameCallback(final OnPreviewFrameCallback callback, final Handler handler) {
                if (previewFrameReceiver == null) {
                    return;
                }
                previewFrameReceiver.registerRequest(new PreviewFrameRequest(callback, handler));
            }

            @Override
            public synchronized void unregisterPreviewFrameCallback(OnPreviewFrameCallback callback) {
                if (previewFrameReceiver == null) {
                    return;
                }
                if (previewFrameReceiver.hasCallback(callback)) {
                    previewFrameReceiver.registerRequest(null);
                }
            }
        }
    }

    /**
     * Posted by startDeferredSurfaceTimeout and removed by stopDeferredSurfaceTimeout. When it
     * fires, the state machine gets EVENT_ON_EVF_PREPARE_TIMEOUT with -1 as its value.
     */
    private final Runnable mTimeoutEvfPreparedCallback = new Runnable() {
        @Override
        public void run() {
            mDeviceStateMachine.sendEvent(
                    DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_EVF_PREPARE_TIMEOUT,
                    "Timeout onEvfPrepared!!", -1);
        }
    };

    /**
     * Posted with a delay by the histogram listener to ask the state machine for another histogram
     * preview frame.
     */
    private final Runnable mRequestHistogramTask = new Runnable() {
        @Override
        public void run() {
            mDeviceStateMachine.sendEvent(
                    DeviceStateMachine.DeviceTransitterEvent.EVENT_REQUEST_HISTOGRAM_PREVIEW_FRAME, null);
        }
    };

    /**
     * Caches whether each vendor request or result key is available for this camera and passes
     * three of the flags on to the controller. It must run before the checkers that take these
     * flags are created, because each checker gets the values at construction.
     */
    void checkVendorTagAvailable(CameraInfo.CameraId cameraId) {
        mIsAvailableReqSnapshotPrepare = checkRequestVendorTag(cameraId,
                SomcCaptureRequestKeys.SONYMOBILE_CONTROL_SNAPSHOT_PREPARE);
        mIsAvailableResZeroShutterLag = checkResultVendorTag(cameraId,
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_ZERO_SHUTTER_LAG_CAPTURE);
        mIsAvailableResCaptureDuration = checkResultVendorTag(cameraId,
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_CAPTURE_DURATION);
        mIsAvailableResCaptureBurstQuality = checkResultVendorTag(cameraId,
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_BURST_QUALITY);
        mIsAvailableResFrameCaptureProgress = checkResultVendorTag(cameraId,
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_FRAME_CAPTURE_PROGRESS);
        mIsAvailableResIntelligentActiveState = checkResultVendorTag(cameraId,
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_INTELLIGENT_ACTIVE_STATE);
        mIsAvailableResAfDriveMode = checkResultVendorTag(cameraId,
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_DRIVE_MODE);
        mIsAvailableReqTargetBurstFrameRate = checkRequestVendorTag(cameraId,
                SomcCaptureRequestKeys.SONYMOBILE_CONTROL_TARGET_BURST_FRAME_RATE);
        mIsAvailableReqWbMode = checkRequestVendorTag(cameraId,
                SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_MODE);

        getController().setAvailableResIntelligentActiveState(
                mIsAvailableResIntelligentActiveState);
        getController().setAvailableReqTargetBurstFps(
                mIsAvailableReqTargetBurstFrameRate);
        getController().setAvailableRegWbModeAvailable(mIsAvailableReqWbMode);
    }

    /**
     * Logs at debug level when the key is available and as a warning when it is not, then returns
     * the platform answer unchanged.
     */
    private boolean checkResultVendorTag(CameraInfo.CameraId cameraId, CaptureResult.Key<?> key) {
        boolean available =
                PlatformCapability.isCaptureResultKeyAvailable(cameraId, key);
        if (available) {
            CamLog.d(key + " is available.");
        } else {
            CamLog.w(key + " is not available.");
        }
        return available;
    }

    private boolean checkRequestVendorTag(CameraInfo.CameraId cameraId, CaptureRequest.Key<?> key) {
        boolean available =
                PlatformCapability.isCaptureRequestKeyAvailable(cameraId, key);
        if (available) {
            CamLog.d(key + " is available.");
        } else {
            CamLog.w(key + " is not available.");
        }
        return available;
    }

    boolean isAvailableReqSnapshotPrepare() {
        return mIsAvailableReqSnapshotPrepare;
    }

    Context getApplicationContext() {
        return mApplicationContext;
    }

    CameraManager getCameraManager(){
        return mCameraManager;
    }

    CameraDeviceHandler.CameraDeviceHandlerInquirer getDeviceHandler() {
        return mDeviceHandler;
    }

    /**
     * Must run before any camera callback arrives: it sets the controller callback, which the
     * listeners and callbacks below use, and the request holder used by
     * createCaptureRequestHolder.
     */
    void setController(CameraController controller) {
        mController = controller;
        mCameraControllerCallback = mController.getControllerCallback();
        mCaptureRequestHolder = controller.getCaptureRequestHolder().deepCopy();
    }

    /**
     * Gives the controller the same checker set and the lock that guards it.
     */
    void initializeCaptureResultChecker() {
        mController.setCaptureResultCheckerSet(mCaptureResultCheckerSet, mCaptureResultCheckerLock);
    }

    public CameraController getController(){
        return mController;
    }

    public Handler getDeviceThreadHandler(){
        return mDeviceThreadHandler;
    }

    Handler getUiThreadHandler(){
        return mUiThreadHandler;
    }

    Handler getCameraDeviceStatusThreadHandler(){
        return mCameraDeviceStatusThreadHandler;
    }

    ExecutorService getCaptureSessionCallbackExecutor() {
        return mCaptureSessionCallbackExecutor;
    }

    /**
     * quitSafely lets messages already due run and then stops each looper, so anything posted
     * later is not run. The source-adapter looper is quit only if that thread still exists.
     */
    void quitDeviceThread(){
        mDeviceThreadHandler.getLooper().quitSafely();
        mCameraDeviceStatusThreadHandler.getLooper().quitSafely();
        mVideoThumbnailImageReaderHandler.getLooper().quitSafely();
        mJpegImageReaderHandler.getLooper().quitSafely();
        mRawImageReaderHandler.getLooper().quitSafely();
        if (mHistogramImageReaderHandler != null) {
            mHistogramImageReaderHandler.getLooper().quitSafely();
        }
        if(mSourceAdapterHandler != null){
            mSourceAdapterHandler.getLooper().quitSafely();
        }
        mCaptureSessionCallbackExecutor.shutdown();
    }

    /**
     * Runs inline when already on the device thread, keeping the caller's order; otherwise the
     * runnable goes to the end of the device queue.
     */
    public void runOnDeviceThread(Runnable runnable){
        if(mDeviceThreadHandler.getLooper().isCurrentThread()) {
            runnable.run();
        }
        else {
            mDeviceThreadHandler.post(runnable);
        }
    }

    /**
     * Timeout in milliseconds. Each call posts another timeout, and stopDeferredSurfaceTimeout
     * removes every pending one.
     */
    void startDeferredSurfaceTimeout(int timeout){
        CamLog.d("start timeout. Delay time[ms] : " + timeout);
        mDeviceThreadHandler.postDelayed(mTimeoutEvfPreparedCallback, timeout);
    }

    public void setHistogramEnabled(boolean enable) {
       mIsHistogramEnabled = enable;
    }

    public boolean isHistogramEnabled() {
        return mIsHistogramEnabled;
    }

    /**
     * Changes the camera id on the current CameraDeviceInfo; checkers created afterwards receive
     * the new id.
     */
    public void updateCameraId(CameraInfo.CameraId cameraId) {
        getCameraInfo().updateCameraId(cameraId);
    }
    void stopDeferredSurfaceTimeout(){
        CamLog.d("stop timeout.");
        mDeviceThreadHandler.removeCallbacks(mTimeoutEvfPreparedCallback);
    }

    /**
     * Sends the event from the device thread after the messages already queued there.
     */
    void postDeviceEvent(
            final DeviceStateMachine.DeviceTransitterEvent event,
            final Object[] args) {
        mDeviceThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mDeviceStateMachine.sendEvent(event, args);
            }
        });
    }

    /**
     * Also resets the surface info, so surfaces set for the previous session are dropped.
     */
    void createCameraInfo(CameraDeviceHandler.CameraSessionId sessionId,
                          CameraInfo.CameraId cameraId) {
        mCameraDeviceInfo = new CameraDeviceInfo(sessionId, cameraId);
        mSavingSurfaceInfo = new SurfaceInfo();
    }

    CameraDeviceInfo getCameraInfo(){
        return mCameraDeviceInfo;
    }

    void createCaptureSessionInfo() {
        mCaptureSessionInfo = new CaptureSessionInfo();
    }

    CaptureSessionInfo getCaptureSessionInfo() {
        return mCaptureSessionInfo;
    }

    /**
     * Releases every reader before dropping the reference, and does nothing when no session info
     * exists.
     */
    void clearCaptureSessionInfo() {
        if (mCaptureSessionInfo != null) {
            mCaptureSessionInfo.clearAll();
            mCaptureSessionInfo = null;
        }
    }

    /**
     * Starts a new request info holding only this request, so earlier queued requests are
     * discarded.
     */
    void setSnapshotRequestInfo(SnapshotRequest snapshotRequest, boolean isMf){
        mSavingSnapshotRequestInfo = new SnapshotRequestInfo(isMf);
        mSavingSnapshotRequestInfo.addSnapshotRequest(snapshotRequest);
    }

    SnapshotRequestInfo getSnapshotRequestInfo() {
        return mSavingSnapshotRequestInfo;
    }

    void clearSnapshotRequestInfo() {
        mSavingSnapshotRequestInfo = null;
    }

    SurfaceInfo getSurfaceInfo(){
        return mSavingSurfaceInfo;
    }

    void clearSurfaceInfo() {
        mSavingSurfaceInfo = null;
    }

    /**
     * The dumper is bound to this session and given to the controller together with it.
     */
    void createCaptureRequestDumper(CameraCaptureSession captureSession) {
        mCaptureRequestDumper = new CaptureRequestDumper(CAPTURE_REQUEST_DUMP_TYPE, captureSession);
        getController().setCaptureSession(
                captureSession, mCaptureRequestDumper);
    }

    /**
     * Records the request, then dumps; does nothing when no dumper exists.
     */
    void updateCaptureRequestDumper(CaptureRequest request) {
        if (mCaptureRequestDumper != null) {
            mCaptureRequestDumper.update(request);
            mCaptureRequestDumper.dump();
        }
    }

    /**
     * The field is cleared first so the controller receives a null dumper along with the null
     * session.
     */
    void clearCaptureRequestDumper() {
        mCaptureRequestDumper = null;
        getController().setCaptureSession(null, mCaptureRequestDumper);
    }

    CaptureProcessAdapter createCaptureProcessAdapter(SnapshotRequest snapshotRequest, boolean isManualFocus){
        return new CaptureProcessAdapter(snapshotRequest, isManualFocus);
    }

    /**
     * Callers must synchronize on the returned deque itself, the monitor this class uses for every
     * access to the queue.
     */
    Deque<CaptureProcessAdapter> getCaptureProcessQueue(){
        return mCaptureProcessQueue;
    }

    /**
     * Builds a request with the context's holder for the device stored by onOpened, so the camera
     * must be open.
     */
    CaptureRequest createCaptureRequestHolder(int templateType, Surface... outputSurfaces){
        return mCaptureRequestHolder.createCaptureRequest(getCameraInfo().device, null, templateType, outputSurfaces);
    }

    /**
     * Skipped when the validator says validation is not possible. A RuntimeException is rethrown
     * in debug builds and only logged otherwise.
     */
    void validateParameter(CaptureRequestHolder holder) {
        try {
            if (!CameraParameterValidator.canValidation()) {
                return;
            }
            CameraInfo.CameraId cameraId = getCameraInfo().getCameraId();

            CameraParameterValidator.validate(cameraId.getCameraInfo().getOpenCameraId(), holder);
        } catch (RuntimeException e) {
            if (DEBUG) {
                throw e;
            }
            CamLog.e("Fail to valid camera parameter. : " + e.getMessage());
        }
    }

    public CaptureRequestHolder getCaptureRequestHolder(){
        return mCaptureRequestHolder;
    }

    public void setCaptureRequestHolder(CaptureRequestHolder requestHolder){
        mCaptureRequestHolder = requestHolder;
    }


    CaptureRequestHolder copyCaptureRequestHolder() {
        return mCaptureRequestHolder.copy();
    }

    boolean setPreviewResultChecker(){
        if (mPreviewResultChecker != null){
            CamLog.d("already running!");
            return false;
        }
        // The checker is built outside the lock; only the set insertion is guarded. Its preview
        // results reach the controller through OnPreviewResultCallback.
        mPreviewResultChecker = new PreviewResultChecker(getDeviceThreadHandler(), new OnPreviewResultCallback(), getCameraInfo().getCameraId());
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mPreviewResultChecker);
        }
        return true;
    }

    boolean removePreviewResultChecker(){
        if (mPreviewResultChecker == null){
            CamLog.d("already stopped!");
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mPreviewResultChecker);
            mPreviewResultChecker = null;
        }
        return true;
    }

    /**
     * The checker is told whether the AF drive mode result key exists, and it reports its events
     * through AutoFocusResultCallback.
     */
    boolean setAutoFocusChecker() {
        if (mAutoFocusResultChecker != null){
            return false;
        }
        mAutoFocusResultChecker = new AutoFocusResultChecker(getDeviceThreadHandler(),
                getCameraInfo().getSessionId(), new AutoFocusResultCallback(),
                mIsAvailableResAfDriveMode);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mAutoFocusResultChecker);
        }
        return true;
    }

    boolean removeAutoFocusChecker() {
        if (mAutoFocusResultChecker == null){
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mAutoFocusResultChecker);
        }
        mAutoFocusResultChecker = null;
        return true;
    }

    /**
     * The trigger type and every availability flag relevant to snapshot preparation are passed to
     * the checker when it is constructed.
     */
    boolean setPrepareSnapshotChecker(String triggerType) {
        if (mPrepareSnapshotChecker != null) return false;
        mPrepareSnapshotChecker = new PrepareSnapshotChecker(getDeviceThreadHandler(),
                getCameraInfo().getSessionId(), new PreparePrepareSnapshotCallback(), triggerType,
                mIsAvailableResZeroShutterLag, mIsAvailableResCaptureDuration,
                mIsAvailableResCaptureBurstQuality, mIsAvailableReqSnapshotPrepare,
                mIsAvailableResAfDriveMode);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mPrepareSnapshotChecker);
        }
        return true;
    }

    boolean removePrepareSnapshotChecker() {
        if (mPrepareSnapshotChecker == null) return false;
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mPrepareSnapshotChecker);
        }
        mPrepareSnapshotChecker = null;
        return true;
    }

    /**
     * Focus-region changes reach the controller through FocusRegionChangedCallback.
     */
    boolean setFocusRegionChecker() {
        if (mFocusRegionsChangedChecker != null) return false;
        mFocusRegionsChangedChecker =
                new FocusRegionChecker(getDeviceThreadHandler(), new FocusRegionChangedCallback(),
                        mIsAvailableResAfDriveMode);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mFocusRegionsChangedChecker);
        }
        return true;
    }

    /**
     * Uses the same callback type as the prepare checker, so a cancellation is reported through
     * onPrepareSnapshotCancelled on that class.
     */
    boolean setPrepareSnapshotCancelChecker(Object tag) {
        if (mPrepareSnapshotCancelChecker != null){
            CamLog.d("already running!");
            return false;
        }
        mPrepareSnapshotCancelChecker = new PrepareSnapshotCancelChecker(getDeviceThreadHandler(), getCameraInfo().getSessionId(), tag, new PreparePrepareSnapshotCallback());
        if(CamLog.VERBOSE) {
            CamLog.d("token: " + tag);
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mPrepareSnapshotCancelChecker);
            CamLog.d("mCaptureResultCheckerSet was added.");
        }
        return true;
    }

    boolean removePrepareSnapshotCancelChecker(){
        if (mPrepareSnapshotCancelChecker == null){
            CamLog.d("already stopped!");
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mPrepareSnapshotCancelChecker);
            mPrepareSnapshotCancelChecker = null;
            CamLog.d("mCaptureResultCheckerSet was removed.");
        }
        return true;
    }

    boolean removeFocusRegionChecker() {
        if (mFocusRegionsChangedChecker == null) return false;
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mFocusRegionsChangedChecker);
        }
        mFocusRegionsChangedChecker = null;
        return true;
    }

    /**
     * Note the argument order: the session id comes before the handler for this checker.
     */
    boolean setPrepareBurstStateChecker() {
        if (mPrepareBurstStateChecker != null) return false;
        mPrepareBurstStateChecker = new PrepareBurstStateChecker(getCameraInfo().getSessionId(),
                getDeviceThreadHandler(), new PrepareBurstCallback());
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mPrepareBurstStateChecker);
        }
        return true;
    }

    boolean removePrepareBurstStateChecker() {
        if (mPrepareBurstStateChecker == null) return false;
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mPrepareBurstStateChecker);
            mPrepareBurstStateChecker = null;
        }
        return true;
    }

    /**
     * The flag decides which event CancelBurstCallback sends when cancellation completes.
     */
    boolean setCancelBurstStateChecker(boolean isPrepareSucceeded) {
        if (mCancelBurstStateChecker != null) return false;
        mCancelBurstStateChecker = new CancelBurstStateChecker(getDeviceThreadHandler(),
                getCameraInfo().getSessionId(), new CancelBurstCallback(isPrepareSucceeded));
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mCancelBurstStateChecker);
        }
        return true;
    }

    boolean removeCancelBurstStateChecker() {
        if (mCancelBurstStateChecker == null) return false;
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mCancelBurstStateChecker);
            mCancelBurstStateChecker = null;
        }
        return true;
    }

    /**
     * The snapshot request and the zero-shutter-lag and capture-duration flags are given to the
     * checker.
     */
    boolean setPreCaptureResultChecker(SnapshotRequest snapshotRequest) {
        if (mPreCaptureResultChecker != null) return false;
        mPreCaptureResultChecker = new PreCaptureResultChecker(
                getDeviceThreadHandler(), getCameraInfo().getSessionId(),
                new PreCaptureCallback(), snapshotRequest,
                mIsAvailableResZeroShutterLag, mIsAvailableResCaptureDuration);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mPreCaptureResultChecker);
        }
        return true;
    }

    boolean removePreCaptureResultChecker() {
        if (mPreCaptureResultChecker == null) return false;
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mPreCaptureResultChecker);
            mPreCaptureResultChecker = null;
        }
        return true;
    }

    /**
     * Unlike the other setters, this replaces a running tracker: the old one is removed, which
     * notifies false, and the new one is added, which notifies true. It always returns true.
     * Tracking results are delivered on the UI thread handler.
     */
    boolean setObjectTrackingResultChecker(CaptureResultNotifier.ObjectTrackingCallback objectTrackingCallback){
        if (mObjectTrackingResultChecker != null) {
            if(DEBUG) CamLog.d("Object tracking is already running.");
            removeObjectTrackingResultChecker();
        }
        mObjectTrackingResultChecker = new ObjectTrackingResultChecker(getUiThreadHandler(), objectTrackingCallback);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mObjectTrackingResultChecker);
        }
        mCameraControllerCallback.onObjectTrackingRunning(true);
        return true;
    }

    boolean removeObjectTrackingResultChecker(){
        if(mObjectTrackingResultChecker == null) {
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mObjectTrackingResultChecker);
        }
        mObjectTrackingResultChecker = null;
        mCameraControllerCallback.onObjectTrackingRunning(false);
        return true;
    }

    /**
     * The controller is told about the new checker after it has been added to the set.
     */
    boolean setFaceDetectionResultChecker(){
        if(mFaceDetectionResultChecker != null) {
            return false;
        }
        mFaceDetectionResultChecker = new FaceDetectionResultChecker(getDeviceThreadHandler(), mOnFaceDetectionCallback);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mFaceDetectionResultChecker);
        }
        mCameraControllerCallback.onFaceDetectionStarted(mFaceDetectionResultChecker);
        return true;
    }

    boolean removeFaceDetectionResultChecker(){
        if(mFaceDetectionResultChecker == null) {
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mFaceDetectionResultChecker);
        }
        mFaceDetectionResultChecker = null;
        mCameraControllerCallback.onFaceDetectionStopped();
        return true;
    }

    boolean setPoseRotationResultChecker(){
        if(mPoseRotationResultChecker != null) {
            return false;
        }
        mPoseRotationResultChecker = new PoseRotationResultChecker(getDeviceThreadHandler(), mOnPoseRotationCallback);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mPoseRotationResultChecker);
        }
        mCameraControllerCallback.onPoseRotationRunning(
                true, mPoseRotationResultChecker);
        return true;
    }

    boolean removePoseRotationResultChecker(){
        if(mPoseRotationResultChecker == null) {
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mPoseRotationResultChecker);
        }
        mPoseRotationResultChecker = null;
        mCameraControllerCallback.onPoseRotationRunning(false, null);
        return true;
    }

    /**
     * The field is assigned inside the lock together with the set insertion.
     */
    boolean setSceneRecognitionResultChecker(){
        if(mSceneConditionRecognitionResultChecker != null) {
            return false;
        }
        SceneRecognitionResultChecker checker =
                new SceneRecognitionResultChecker(getDeviceThreadHandler(), mOnSceneModeChangedCallback,
                        getCameraInfo().getCameraId());
        synchronized (mCaptureResultCheckerLock) {
            mSceneConditionRecognitionResultChecker = checker;
            mCaptureResultCheckerSet.add(mSceneConditionRecognitionResultChecker);
        }
        return true;
    }

    boolean removeSceneRecognitionResultChecker(){
        if(mSceneConditionRecognitionResultChecker == null) {
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mSceneConditionRecognitionResultChecker);
            mSceneConditionRecognitionResultChecker = null;
        }
        return true;
    }

    boolean setAutoFlashResultChecker(){
        if(mAutoFlashResultChecker != null) {
            return false;
        }
        mAutoFlashResultChecker = new AutoFlashResultChecker(getDeviceThreadHandler(), mOnAutoFlashChangedCallback);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mAutoFlashResultChecker);
            if(DEBUG){CamLog.d("add auto flash status checker.");}
        }
        return true;
    }

    boolean removeAutoFlashResultChecker(){
        if(mAutoFlashResultChecker == null) {
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mAutoFlashResultChecker);
            if(DEBUG){CamLog.d("remove auto flash status checker.");}
        }
        mAutoFlashResultChecker = null;
        return true;
    }

    boolean setCustomWbResultChecker(){
        if(mWbResultChecker != null) {
            return false;
        }
        mWbResultChecker = new WbStatusResultChecker(getDeviceThreadHandler(), mOnWbStatusResultChangedCallback);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mWbResultChecker);
            if(DEBUG){CamLog.d("add wb status checker.");}
        }
        return true;
    }

    boolean removeCustomWbResultChecker(){
        if(mWbResultChecker == null) {
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mWbResultChecker);
            if(DEBUG){CamLog.d("remove custom wb status checker.");}
        }
        mWbResultChecker = null;
        return true;
    }

    boolean setFusionResultChecker() {
        if(mFusionResultChecker != null) {
            return false;
        }
        mFusionResultChecker = new FusionResultChecker(getDeviceThreadHandler(), mOnFusionConditionChangedCallback);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mFusionResultChecker);
            CamLog.d("add fusion status checker.");
        }
        return true;
    }

    boolean removeFusionResultChecker() {
        if(mFusionResultChecker == null) {
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mFusionResultChecker);
            CamLog.d("remove fusion status checker.");
        }
        mFusionResultChecker = null;
        return true;
    }

    boolean setBokehResultChecker() {
        if(mBokehResultChecker != null) {
            return false;
        }
        mBokehResultChecker = new BokehResultChecker(getDeviceThreadHandler(), mOnBokehConditionChangedCallback);
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.add(mBokehResultChecker);
            CamLog.d("add bokeh status checker.");
        }
        return true;
    }

    boolean removeBokehResultChecker() {
        if(mBokehResultChecker == null) {
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mBokehResultChecker);
            CamLog.d("remove bokeh status checker.");
        }
        mBokehResultChecker = null;
        return true;
    }

    /**
     * Drops any current crop checker from the set and builds a new one without adding it; the next
     * onCaptureCompleted adds it. The last argument is true when the device handler is not in
     * video mode.
     */
    public void setCropRegionChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mCropRegionChecker != null) {
                if (mCaptureResultCheckerSet.contains(mCropRegionChecker)) {
                    mCaptureResultCheckerSet.remove(mCropRegionChecker);
                }
            }
        }
        mCropRegionChecker = new CropRegionChecker(getDeviceThreadHandler(),
                new OnCropRegionCallback(), !mDeviceHandler.isVideo());
    }

    /**
     * The four feature checkers are removed with their notifications, then the set is cleared
     * except for the snapshot checker so an in-flight capture is still tracked. The fields of the
     * other checkers keep their values, so their set methods return false until the matching
     * remove is called.
     */
    void clearResultCheckersForCameraClose() {
        removeSceneRecognitionResultChecker();
        removeFaceDetectionResultChecker();
        removeObjectTrackingResultChecker();
        removePoseRotationResultChecker();
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.clear();
            if (mSnapshotResultChecker != null) {
                mCaptureResultCheckerSet.add(mSnapshotResultChecker);
            }
            mCropRegionChecker = null;
        }
    }

    /**
     * Aborts every queued adapter, which closes its held images and drops its metadata, removes
     * the snapshot checker, and then asks the device handler to clear its capture requests.
     */
    void cancelCaptureRequest(){
        synchronized (mCaptureProcessQueue) {
            for(CaptureProcessAdapter adapter = mCaptureProcessQueue.poll(); adapter != null; adapter = mCaptureProcessQueue.poll()){
                adapter.abort();
            }
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mSnapshotResultChecker);
            mSnapshotResultChecker = null;
        }
        mDeviceHandler.clearCaptureRequest();
    }

    /**
     * The device and UI handlers come from the caller. The constructor starts six handler threads
     * of its own (status callbacks, video thumbnail, JPEG, RAW, histogram and source adapter) plus
     * the session-callback executor.
     */
    public DeviceStateContext(
            Context applicationContext,
            CameraDeviceHandler.CameraDeviceHandlerInquirer handler,
            Handler deviceThreadHandler,
            Handler uiThreadHandler,
            DeviceStateMachine machine,
            DeviceStateMachine.IDeviceStateMachineLifeCycle lifeCycleCallback) {
        mApplicationContext = applicationContext;
        mCameraManager = (CameraManager)mApplicationContext.getSystemService(Context.CAMERA_SERVICE);
        mDeviceHandler = handler;
        mDeviceThreadHandler = deviceThreadHandler;
        mUiThreadHandler = uiThreadHandler;
        mDeviceStateMachine = machine;
        mLifeCycleCallback = lifeCycleCallback;

        // Status callbacks run at background priority.
        HandlerThread thread = new HandlerThread("StatusCallback", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mCameraDeviceStatusThreadHandler = new Handler(thread.getLooper());

        HandlerThread videoThumbnailImageReaderThread = new HandlerThread("videoThumbnailImageReader");
        videoThumbnailImageReaderThread.start();
        mVideoThumbnailImageReaderHandler = new Handler(videoThumbnailImageReaderThread.getLooper());

        HandlerThread jpegImageReaderThread = new HandlerThread("jpegImageReader");
        jpegImageReaderThread.start();
        mJpegImageReaderHandler = new Handler(jpegImageReaderThread.getLooper());

        HandlerThread rawImageReaderThread = new HandlerThread("rawImageReader");
        rawImageReaderThread.start();
        mRawImageReaderHandler = new Handler(rawImageReaderThread.getLooper());

        // The histogram thread runs at lower priority so frame analysis yields to other work.
        thread = new HandlerThread("HistogramImageReader", Process.THREAD_PRIORITY_LESS_FAVORABLE);
        thread.start();
        mHistogramImageReaderHandler = new Handler(thread.getLooper());

        mSourceAdapterThread = new HandlerThread("sourceAdapter");
        mSourceAdapterThread.start();
        mSourceAdapterHandler = new Handler(mSourceAdapterThread.getLooper());

        mCaptureSessionCallbackExecutor =
                ThreadUtil.buildExecutor("CreateCaptureSessionCallback", Process.THREAD_PRIORITY_BACKGROUND);
        mCaptureResultCheckerSet = new HashSet<>();
        mCaptureResultCheckerLock = new Object();
        mCaptureProcessQueue = new LinkedList<>();
        mOnSceneModeChangedCallback = new OnSceneModeChangedCallback();
        mOnFaceDetectionCallback = new OnFaceDetectionCallback();
        mOnPoseRotationCallback = new OnPoseRotationCallback();
        mOnFusionConditionChangedCallback = new OnFusionResultChangedCallback();
        mOnBokehConditionChangedCallback = new OnBokehResultChangedCallback();
        mOnAutoFlashChangedCallback = new OnAutoFlashResultChangedCallback();
        mOnWbStatusResultChangedCallback = new OnWbStatusResultChangedCallback();
    }

    IDeviceStateMachineCallback getCameraControllerCallback() {
        return mCameraControllerCallback;
    }

    CameraStateCallback getCameraStateCallback(){
        return mCameraStateCallback;
    }
    ConfigStateCallback getConfigStateCallback(){
        return mConfigStateCallback;
    }

    /**
     * A new callback is made with the preview-start notice turned on; that notice is sent once, on
     * the first completed capture of each instance.
     */
    CaptureSessionCallback getCaptureSessionCallback(){
        return new CaptureSessionCallback(true);
    }

    /**
     * The adapter is queued, and onSnapshotRequestDone reported, only on the first call for it;
     * every call adds captureCount to its submitted total. For example, a burst submitted as 5
     * then 5 is queued once and counts 10 submitted.
     */
    void onCaptureProcessStart(int captureId, CaptureProcessAdapter captureProcessAdapter, int captureCount) {
        synchronized (mCaptureProcessQueue) {
            if(!mCaptureProcessQueue.contains(captureProcessAdapter)) {
                mCaptureProcessQueue.add(captureProcessAdapter);
                captureProcessAdapter.onCaptureProcessStarted(captureId);
            }
        }
        captureProcessAdapter.onPartialCaptureProcessStarted(captureCount);
    }

    /**
     * Removes the adapter if present; a second removal has no effect.
     */
    private void onCaptureProcessFinished(CaptureProcessAdapter adapter){
        synchronized (mCaptureProcessQueue) {
            mCaptureProcessQueue.remove(adapter);
        }
    }

    /**
     * Removes the snapshot and prepare-burst checkers together; when no snapshot checker exists,
     * nothing is touched and false is returned.
     */
    boolean removeSnapshotResultChecker(){
        if (mSnapshotResultChecker == null){
            return false;
        }
        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.remove(mSnapshotResultChecker);
            // Also removes the prepare-burst checker along with the snapshot checker.
            mCaptureResultCheckerSet.remove(mPrepareBurstStateChecker);
            mPrepareBurstStateChecker = null;
            mSnapshotResultChecker = null;
        }
        return true;
    }

    /**
     * Preview and recording surfaces of the current session; each setter ignores updates tagged
     * with another session id.
     */
    class SurfaceInfo{
        private Surface previewSurface = null;
        private Surface recordingSurface = null;

        Surface getPreviewSurface() {
            return previewSurface;
        }

        Surface getRecordingSurface() {
            return recordingSurface;
        }

        boolean setPreviewSurface(CameraDeviceHandler.CameraSessionId deviceSessionId, final Surface surface){
            // Session ids are compared by their string form, and a null id is rejected.
            if(deviceSessionId == null || !deviceSessionId.toString().equals(mCameraDeviceInfo.sessionId.toString())){
                if(DEBUG)CamLog.d("failed set surface. current session ID=" + mCameraDeviceInfo.sessionId + ", notified session ID=" + deviceSessionId);
                return false;
            }
            previewSurface =  surface;
            getController().setSurface(previewSurface);
            return true;
        }

        boolean setRecordingSurface(CameraDeviceHandler.CameraSessionId deviceSessionId, Surface surface){
            if(deviceSessionId == null || !deviceSessionId.toString().equals(mCameraDeviceInfo.sessionId.toString())){
                if(DEBUG)CamLog.d("failed set surface. current session ID=" + mCameraDeviceInfo.sessionId + ", notified session ID=" + deviceSessionId);
                return false;
            }
            recordingSurface =  surface;
            getController().setRecordingSurface(recordingSurface);
            return true;
        }
    }

    /**
     * Identity of the open camera; device stays null until onOpened fills it.
     */
    class CameraDeviceInfo{
        private CameraDeviceHandler.CameraSessionId sessionId;
        private CameraInfo.CameraId cameraId;
        private CameraDevice device = null;

        private CameraDeviceInfo(CameraDeviceHandler.CameraSessionId sessionId, CameraInfo.CameraId cameraId){
            this.sessionId = sessionId;
            this.cameraId = cameraId;
        }

        CameraDeviceHandler.CameraSessionId getSessionId() {
            return sessionId;
        }

        CameraInfo.CameraId getCameraId() {
            return cameraId;
        }

        CameraDevice getCameraDevice() {
            return device;
        }

        void updateCameraId(CameraInfo.CameraId cameraId) {
            this.cameraId = cameraId;
        }

        void clearCameraDevice() {
            device = null;
        }
    }

    class CameraStateCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice device){
            if(DEBUG)CamLog.d("invoked sessionId:" + mCameraDeviceInfo.getSessionId());
            // The device is stored before the event so the state handling that follows can build
            // requests on it.
            mCameraDeviceInfo.device = device;
            if(DEBUG)CamLog.d("CameraDevice#onOpened [IN]");
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_CAMERA_DEVICE_OPENED);
            if(DEBUG)CamLog.d("CameraDevice#onOpened [OUT]");
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            CamLog.e("CameraStateCallback.onDisconnected() : SessionID = " + mCameraDeviceInfo.getSessionId());
            if(DEBUG)CamLog.d("CameraDevice#onDisconnected [IN]");
            // A disconnection is passed straight to the controller rather than sent as a
            // state-machine event.
            mCameraControllerCallback.onDisconnected(mCameraDeviceInfo.getSessionId());
            if(DEBUG)CamLog.d("CameraDevice#onDisconnected [OUT]");
        }

        @Override
        public void onError(CameraDevice camera, int error){
            if(DEBUG)CamLog.d("CameraDevice#onError [IN]");
            String errorStr = "";
            // The text is only for logs; the raw error code goes to the state machine as the event
            // value.
            switch (error) {
                case ERROR_CAMERA_IN_USE:
                    errorStr = "onError is called. Error:" + error +" (CameraStateCallback.ERROR_CAMERA_IN_USE). SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                case ERROR_CAMERA_DEVICE:
                    errorStr = "onError is called. Error:" + error +" (CameraStateCallback.ERROR_CAMERA_DEVICE). SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                case ERROR_MAX_CAMERAS_IN_USE:
                    errorStr = "onError is called. Error:" + error +" (CameraStateCallback.ERROR_MAX_CAMERAS_IN_USE). SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                case ERROR_CAMERA_SERVICE:
                    errorStr = "onError is called. Error:" + error +" (CameraStateCallback.ERROR_CAMERA_SERVICE). SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                case ERROR_CAMERA_DISABLED:
                    errorStr = "onError is called. Error:" + error +" (CameraStateCallback.ERROR_CAMERA_DISABLED). SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                default:
                    errorStr = "onError is called. Error:" + error +" (UNKNOWN). SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
            }
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ERROR, errorStr, error);
            if(DEBUG)CamLog.d("CameraDevice#onError [OUT]");
        }

        @Override
        public void onClosed(final CameraDevice camera){
            if(DEBUG)CamLog.d("invoked sessionId:" + mCameraDeviceInfo.getSessionId());
            if(DEBUG)CamLog.d("CameraDevice#onClosed [IN]");
            // onInvalid always runs on the device thread, immediately when the framework already
            // calls on it.
            runOnDeviceThread(new Runnable() {
                @Override
                public void run() {
                    mLifeCycleCallback.onInvalid(mCameraDeviceInfo.getSessionId());
                }
            });
            if(DEBUG)CamLog.d("CameraDevice#onClosed [OUT]");
        }
    }
    class ConfigStateCallback extends CameraCaptureSession.StateCallback {

        private ConfigStateCallback() {}

        @Override
        public void onConfigured(CameraCaptureSession session) {
            if(DEBUG)CamLog.d("CameraCaptureSession#onConfigured [IN]");
            PerfLog.ON_CONFIGURED.begin();
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_CAPTURE_SESSION_CONFIGURED, session);
            PerfLog.ON_CONFIGURED.end();
            if(DEBUG)CamLog.d("CameraCaptureSession#onConfigured [OUT]");
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            if(DEBUG)CamLog.d("CameraCaptureSession#onConfigureFailed [IN]");
            // Sends the same event as onConfigured, but with a one-element Object array holding
            // null in place of the session.
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_CAPTURE_SESSION_CONFIGURED, new Object[1]);
            if(DEBUG)CamLog.d("CameraCaptureSession#onConfigureFailed [OUT]");
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            if(DEBUG)CamLog.d("CameraCaptureSession#onClosed [IN]");
            if(DEBUG)CamLog.d("CameraCaptureSession#onClosed [OUT]");
        }

        @Override
        public void onReady(CameraCaptureSession session) {
            if(DEBUG)CamLog.d("CameraCaptureSession#onReady [IN]");
            // The ready event is sent only while the session info holds a current capture session.
            if(getCaptureSessionInfo().captureSession != null) {
                mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_CAPTURE_SESSION_READY);
            }
            if(DEBUG)CamLog.d("CameraCaptureSession#onReady [OUT]");
        }
    }

    /**
     * Sends each capture event to every registered checker under the checker lock, and sends the
     * one-shot preview-start and record-start notices.
     */
    class CaptureSessionCallback extends CameraCaptureSession.CaptureCallback {
        private boolean mIsPreviewStartNotificationRequired;
        private boolean mIsRecordStartNotificationRequired;
        private CameraController.FramedropProfiler mProfiler;

        private CaptureSessionCallback() {
            this(false);
        }

        private CaptureSessionCallback(boolean previewStartNotificationRequired) {
            this(previewStartNotificationRequired, false);
        }

        private CaptureSessionCallback(boolean previewStartNotificationRequired, boolean recordStartNotificationRequired) {
            this(previewStartNotificationRequired, recordStartNotificationRequired, null);
        }

        private CaptureSessionCallback(boolean previewStartNotificationRequired,
                                       boolean recordStartNotificationRequired, CameraController.FramedropProfiler profiler) {
            mIsPreviewStartNotificationRequired = previewStartNotificationRequired;
            mIsRecordStartNotificationRequired = recordStartNotificationRequired;
            mProfiler = profiler;
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frame){
            synchronized (mCaptureResultCheckerLock) {
                for (CaptureResultCheckerBase checker : mCaptureResultCheckerSet) {
                    checker.checkOnStarted(request);
                }
            }
            // Only the constructors set this flag, and getCaptureSessionCallback never turns it
            // on.
            if (mIsRecordStartNotificationRequired) {
                mIsRecordStartNotificationRequired = false;
                mCameraControllerCallback.onCaptureStarted(mCameraDeviceInfo.getSessionId(), session, request, timestamp, frame);
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result){
            synchronized (mCaptureResultCheckerLock) {
                for (CaptureResultCheckerBase checker : mCaptureResultCheckerSet) {
                    checker.checkOnPartial(request, result);
                }
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result){
            // The first completed result of this callback marks the preview as started.
            if (mIsPreviewStartNotificationRequired) {
                mIsPreviewStartNotificationRequired = false;
                getController().notifyOnPreviewStarted(mCameraDeviceInfo.getSessionId());
                PerfLog.START_PREVIEW.end();
            }
            if (mProfiler != null) {
                // Gets the sensor timestamp of every completed frame when a profiler is attached.
                mProfiler.add(result.get(CaptureResult.SENSOR_TIMESTAMP));
            }
            synchronized (mCaptureResultCheckerLock) {
                // Delayed insertion of the crop checker built by setCropRegionChecker; the
                // contains check keeps this to a single insertion.
                if (mCropRegionChecker != null
                        && !mCaptureResultCheckerSet.contains(mCropRegionChecker)) {
                    mCaptureResultCheckerSet.add(mCropRegionChecker);
                }
            }
            mCameraControllerCallback.onCaptureCompleted(mCameraDeviceInfo.getSessionId(), session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure){
            if(DEBUG) CamLog.d("invoked sessionId:" + mCameraDeviceInfo.getSessionId() + " captureSession:" + session.hashCode() + " reason:" + failure.getReason());

            synchronized (mCaptureResultCheckerLock) {
                for (CaptureResultCheckerBase checker : mCaptureResultCheckerSet) {
                    checker.checkOnFailed(request, failure);
                }
            }
            // The request tag decides the follow-up: a shutter callback tag reports a failed
            // snapshot, and the histogram listener tag drops one queued YUV listener.
            if(request.getTag() instanceof CaptureResultNotifier.ShutterStateCallback){
                mCameraControllerCallback.onSnapshotRequestFailed();
            } else if (request.getTag() instanceof CaptureSessionInfo.YuvHistogramImageAvailableListener) {
                // The camera's close may drop the session info while a failure of its abort is
                // handled here.
                CaptureSessionInfo captureSessionInfo = mCaptureSessionInfo;
                if (captureSessionInfo != null) {
                    captureSessionInfo.dequeueYuvAvailableListener();
                }
            }
        }
    }

    /**
     * FIFO of pending snapshot requests; isManualFocus is fixed when the object is made.
     */
    class SnapshotRequestInfo {
        private LinkedList<SnapshotRequest> snapshotRequestQueue = new LinkedList<>();
        boolean isManualFocus;
        private SnapshotRequestInfo(boolean isMf){
            isManualFocus = isMf;
        }

        void addSnapshotRequest(SnapshotRequest req){
            snapshotRequestQueue.add(req);
        }

        void clearSnapshotRequestQueue(){
            snapshotRequestQueue.clear();
        }

        SnapshotRequest pollSnapshotRequest(){
            CamLog.i("current request queue count = "+snapshotRequestQueue.size());
            return snapshotRequestQueue.poll();
        }

        boolean hasSnapshotRequest(){
            return !snapshotRequestQueue.isEmpty();
        }
    }

    /**
     * Needs three planes and an even width and height, since 4:2:0 chroma halves each dimension.
     * It writes NV21 into dest, which callers size as width×height×3/2 (3,110,400 bytes for
     * 1920×1080), and returns it wrapped with the full-image rectangle.
     */
    private static Pair<ByteBuffer, Rect> acquireYuvByteBuffer(Image image, byte[] dest) {
        final Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length != 3) {
            CamLog.w("YUV_420_888 image is invalid. Planes are invalid.");
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        if (width % 2 != 0 || height % 2 != 0) {
            CamLog.w("YUV_420_888 image is invalid. Width(" + width + ") or/are Height(" + height + ") is/are invalid.");
            return null;
        }
        Image.Plane planeY = planes[0];
        Image.Plane planeU = planes[1];
        Image.Plane planeV = planes[2];

        ImageConverter.convertFromYuv420_888ToNv21(dest, width, height,
                planeY.getBuffer(), planeY.getRowStride(), planeY.getPixelStride(),
                planeU.getBuffer(), planeU.getRowStride(), planeU.getPixelStride(),
                planeV.getBuffer(), planeV.getRowStride(), planeV.getPixelStride()
        );
        // The buffer is backed by dest itself, so any later write to dest shows through it.
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        buffer.rewind();
        return new Pair<>(buffer, new Rect(0, 0, width, height));
    }

    /**
     * One adapter per snapshot request: it gathers JPEG and RAW images and per-frame metadata from
     * shutter callbacks, and check() pairs them. The queues are touched under the
     * mCaptureProcessQueue monitor.
     */
    class CaptureProcessAdapter implements CaptureResultNotifier.ShutterStateCallback{
        private final Deque<Image> mJpegImageQueue;
        private final Deque<Image> mRawImageQueue;
        private final Deque<SnapshotMetaInfo> mMetaQueue;
        private final SnapshotRequest mSnapshotRequest;
        private SnapshotMetaInfo mLastMetaInfo;
        private int mPartialRequestedCount;
        private CameraCharacteristics mCharacteristics = null;

        CaptureProcessAdapter(SnapshotRequest snapshotRequest, boolean isManualFocus) {
            mJpegImageQueue = new LinkedList<>();
            mRawImageQueue = new LinkedList<>();
            mMetaQueue = new LinkedList<>();
            mSnapshotRequest = snapshotRequest;
            boolean isBurstCapture = snapshotRequest.fileType == SavingTaskManager.SavedFileType.BURST;
            // Burst captures never use frame-capture progress, even when that result key is
            // available.
            boolean isFrameCaptureProgress = !isBurstCapture &
                    mIsAvailableResFrameCaptureProgress;
            // Constructing an adapter replaces the class-wide snapshot checker and registers the
            // new one.
            synchronized (mCaptureResultCheckerLock) {
                mSnapshotResultChecker = new SnapshotResultChecker(getDeviceThreadHandler(),
                        snapshotRequest.captureNum, isFrameCaptureProgress, isManualFocus,
                        isBurstCapture);
                mCaptureResultCheckerSet.add(mSnapshotResultChecker);
            }
            try {
                // Characteristics of the lens camera, used later for DNG writing; the field stays
                // null if the query fails.
                mCharacteristics =
                        mCameraManager.getCameraCharacteristics(getCameraInfo().getCameraId().getCameraInfo().getLensCameraId());
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onShutterProcessStart() {
            if(DEBUG) CamLog.d("CaptureProcessAdapter.onShutterProcessStart captureNum: " + mSnapshotRequest.captureNum);
            PerfLog.ON_SHUTTER_PROGRESS_START.transit();
            mCameraControllerCallback.onShutterStart(mSnapshotRequest);
        }

        /**
         * Uses the physical result of the lens camera when the total result contains one, and the
         * logical result otherwise. The metadata is queued; for bursts, progress is reported and
         * pairing is tried at once, while single captures pair on image arrival or at finish.
         */
        @Override
        public void onShutterProcessing(
                int actualCapture, int progress, boolean isAutoFocused,
                TotalCaptureResult totalCaptureResult) {
            if(DEBUG) CamLog.d("CaptureProcessAdapter.onShutterProcessing index: " + progress);
            String lensCameraId = getCameraInfo().getCameraId().getCameraInfo().getLensCameraId();

            CaptureResult lensCameraResult = totalCaptureResult;
            if (totalCaptureResult.getPhysicalCameraResults().containsKey(lensCameraId)) {
                lensCameraResult = totalCaptureResult.getPhysicalCameraResults().get(lensCameraId);
            }

            if (lensCameraResult == null) {
                throw new IllegalStateException("No TotalCaptureResult for captureId: " + actualCapture);
            }

            SnapshotMetaInfo metaInfo = new SnapshotMetaInfo(mSnapshotRequest, progress, isAutoFocused, lensCameraResult);
            synchronized (mCaptureProcessQueue) {
                mMetaQueue.add(metaInfo);
            }
            mLastMetaInfo = metaInfo;
            if(metaInfo.isBurst()){
                mCameraControllerCallback.onShutterProgress(actualCapture, metaInfo.progress, metaInfo.isAfSuccess, metaInfo.snapshotRequest);
                synchronized (mCaptureProcessQueue) {
                    check();
                }
            }
        }

        @Override
        public void onShutterProcessFinish(int captureId, int actualCapture) {
            if(DEBUG) CamLog.d("CaptureProcessAdapter.onShutterProcessFinish captureNum: " + actualCapture);
            PerfLog.ON_SHUTTER_PROGRESS_FINISH.transit();
            // endOfCapture marks the last metadata final and says whether the actual count reached
            // the requested one. For example, a burst of 30 that stops at 12 reports a burst
            // cancel with the last progress.
            boolean isFinal = mLastMetaInfo.endOfCapture(actualCapture);
            if(mLastMetaInfo.isBurst() && !isFinal) {
                mCameraControllerCallback.onShutterBurstCancel(captureId, actualCapture, mLastMetaInfo.progress, mLastMetaInfo.isAfSuccess, mLastMetaInfo.snapshotRequest);
            }
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_EXPOSURE_DONE, captureId, actualCapture, mLastMetaInfo.isAfSuccess, mSnapshotRequest);
            synchronized (mCaptureProcessQueue) {
                check();
                // The adapter leaves the queue here only when all metadata is already paired;
                // otherwise check() removes it when the final pairing happens.
                if(mMetaQueue.isEmpty()){
                    onCaptureProcessFinished(this);
                }
            }
        }

        /**
         * Drops the snapshot checker, removes this adapter from the queue, and reports the failure
         * to the state machine.
         */
        @Override
        public void onShutterProcessFail(int captureId) {
            synchronized (mCaptureResultCheckerLock) {
                mCaptureResultCheckerSet.remove(mSnapshotResultChecker);
                mSnapshotResultChecker = null;
            }
            onCaptureProcessFinished(this);
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_SHUTTER_PROCESS_FAIL,
                    mSnapshotRequest);
        }

        @Override
        public void onBurstShutterDone() {
            mCameraControllerCallback.onBurstShutterDone();
        }

        private void onCaptureProcessStarted(int captureId){
            mCameraControllerCallback.onSnapshotRequestDone(captureId, mSnapshotRequest);
        }

        /**
         * The running total lets shutdown work out how many frames are still unsubmitted.
         */
        private void onPartialCaptureProcessStarted(int captureCount){
            mPartialRequestedCount += captureCount;
            mCameraControllerCallback.onSnapshotRequestSubmitted(captureCount);
        }

        /**
         * Only JPEG and RAW_SENSOR images are queued, but check() runs for every image.
         */
        private void onImageAvailable(Image image){
            if(DEBUG) CamLog.d("CaptureProcessAdapter.onImageAvailable");
            if(image.getFormat() == ImageFormat.JPEG){
                mJpegImageQueue.add(image);
            }
            if(image.getFormat() == ImageFormat.RAW_SENSOR){
                mRawImageQueue.add(image);
            }
            check();
        }

        /**
         * Burst: the head metadata is paired only when more metadata follows or it is final, and
         * the adapter is removed only after the final one. Single capture: pairing also removes
         * the adapter. RAW_JPEG needs one image of each (RAW first), RAW needs a RAW image, other
         * formats a JPEG. Each call pairs at most one set.
         */
        private void check(){
            if(!mJpegImageQueue.isEmpty() || !mRawImageQueue.isEmpty()) {
                if(!mMetaQueue.isEmpty()){
                    boolean lastImageRequest = false;
                    boolean removeThis = false;
                    boolean isBurst = mMetaQueue.getFirst().isBurst();
                    if(isBurst){
                        if(mMetaQueue.size() > 1 || mMetaQueue.getFirst().isFinal){
                            lastImageRequest = true;
                            removeThis = mMetaQueue.getFirst().isFinal;
                        }
                    }
                    else{
                        lastImageRequest = true;
                        removeThis = true;
                    }

                    if(lastImageRequest){
                        SnapshotMetaInfo metaInfo = null;
                        final List<Image> imageList = new ArrayList<>();
                        if (mSnapshotRequest.photoFormat == PhotoFormat.RAW_JPEG) {
                            if (!mJpegImageQueue.isEmpty() && !mRawImageQueue.isEmpty()) {
                                imageList.add(mRawImageQueue.poll());
                                imageList.add(mJpegImageQueue.poll());
                                metaInfo = mMetaQueue.poll();
                            }
                        } else if (mSnapshotRequest.photoFormat == PhotoFormat.RAW) {
                            if (!mRawImageQueue.isEmpty()) {
                                imageList.add(mRawImageQueue.poll());
                                metaInfo = mMetaQueue.poll();
                            }
                        } else {
                            if (!mJpegImageQueue.isEmpty()) {
                                imageList.add(mJpegImageQueue.poll());
                                metaInfo = mMetaQueue.poll();
                            }
                        }
                        if( metaInfo != null) {
                            final SnapshotMetaInfo finalMetaInfo = metaInfo;
                            // The field is read once because quitSourceAdapterThread may clear it.
                            // With no thread, the images are closed but the metadata is still
                            // consumed.
                            Handler sourceAdapterHandler = mSourceAdapterHandler;
                            if (sourceAdapterHandler != null) {
                                sourceAdapterHandler.post(new ImageConvertTask(imageList, finalMetaInfo, mCharacteristics));
                            } else {
                                for (Image image : imageList) {
                                    image.close();
                                }
                            }
                            if (removeThis) {
                                onCaptureProcessFinished(this);
                            }
                        }
                    }
                }
            }
        }
        /**
         * Runs on the source-adapter thread: RAW images become DNG bytes and JPEG images are
         * passed on with their buffers. EVENT_ON_TAKE_PICTURE_DONE is sent only when at least one
         * image converted.
         */
        private class ImageConvertTask implements Runnable{
            private  List<Image> mImageList;
            private SnapshotMetaInfo mMetaInfo;
            private String mDateTime;
            private String mSubSecTime;
            private CameraCharacteristics mCameraCharacteristics;

            ImageConvertTask(List<Image> imageList, SnapshotMetaInfo metaInfo, CameraCharacteristics cameraCharacteristics){
                mImageList = imageList;
                mMetaInfo = metaInfo;
                mCameraCharacteristics = cameraCharacteristics;
            }

            @Override
            public void run() {
                List<CameraController.ImageDataInfo> imageDataInfoList = new ArrayList<>();

                for (Image image: mImageList) {
                    if (ImageFormat.RAW_SENSOR == image.getFormat()) {
                        // In a RAW and JPEG pair, the DNG date fields come from the JPEG EXIF; for
                        // RAW alone they stay null.
                        if (mImageList.size() > 1) {
                            for(Image jpeg : mImageList){
                                if (ImageFormat.JPEG == jpeg.getFormat()) {
                                    getTimestamps(jpeg);
                                    break;
                                }
                            }
                        }
                        ByteArrayOutputStream localOutputStream = new ByteArrayOutputStream();
                        ByteBuffer byteBufferRaw = null;
                        long t1 = 0;
                        long t2 = 0;
                        long t3 = 0;
                        // t1, t2 and t3 are all measured from t0, so the logged writeImage and
                        // wrap figures are cumulative.
                        long t0 = SystemClock.elapsedRealtime();
                        DngCreator dngCreator = new DngCreator(mCameraCharacteristics,
                                mMetaInfo.captureResult, mDateTime, mSubSecTime);
                        t1 = SystemClock.elapsedRealtime();
                        int orientation =
                                ExifOption.getExifOrientation(mMetaInfo.snapshotRequest.orientation);
                        dngCreator.setOrientation(orientation);
                        // A GPS location is added only when the capture result carries one.
                        Location location =
                                mMetaInfo.captureResult.get(CaptureResult.JPEG_GPS_LOCATION);
                        if (location != null) {
                            dngCreator.setLocation(location);
                        }
                        try {
                            dngCreator.writeImage(localOutputStream, image);
                            t2 = SystemClock.elapsedRealtime();
                            byteBufferRaw = ByteBuffer.wrap(localOutputStream.toByteArray());
                            t3 = SystemClock.elapsedRealtime();
                            imageDataInfoList.add(new CameraController.ImageDataInfo(
                                    null, byteBufferRaw, ImageFormat.RAW_SENSOR));
                        } catch (IOException e) {
                            CamLog.e("Cannot convert raw image to ByteBuffer because of IOException.",e);
                        } finally {
                            // The RAW image is closed whether or not writing succeeded; on
                            // IOException nothing is added for it.
                            image.close();
                            CamLog.d("ImageConvert Performance: DngCreator create: " + (t1 - t0)+
                                    ", writeImage: " + (t2 - t0) + ", ByteBuffer wrap: " + (t3 - t0) + ", ByteBuffer size: " + (byteBufferRaw != null? byteBufferRaw.limit():0));
                        }

                    } else {
                        // Plane 0 of a JPEG image holds the compressed bytes. The image is not
                        // closed here and travels with its buffer in ImageDataInfo.
                        ByteBuffer yuvByteBuffer = image.getPlanes()[0].getBuffer();
                        imageDataInfoList.add(new CameraController.ImageDataInfo(
                                image, yuvByteBuffer, ImageFormat.JPEG));
                    }
                }

                if(!imageDataInfoList.isEmpty()) {
                    mDeviceStateMachine.sendEvent(
                            DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_TAKE_PICTURE_DONE,
                            imageDataInfoList, mMetaInfo.snapshotRequest, mSourceAdapterHandler);
                }
            }
            /**
             * Parses EXIF by reading the JPEG buffer through the stream wrapper, which moves its
             * position; the rewind in finally restores it so the full buffer is sent later. A
             * parse failure leaves both fields null.
             */
            private void getTimestamps(Image jpegImage) {
                long t0 = SystemClock.elapsedRealtime();
                ByteBufferInputStream inputStream;
                ByteBuffer yuvByteBuffer = jpegImage.getPlanes()[0].getBuffer();
                inputStream = new ByteBufferInputStream(yuvByteBuffer);
                long t1 = SystemClock.elapsedRealtime();
                long t2 = 0;
                try {
                    ExifInterface exif = new ExifInterface(inputStream);
                    t2 = SystemClock.elapsedRealtime();
                    mDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                    mSubSecTime = exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    yuvByteBuffer.rewind();
                }
                long t3 = SystemClock.elapsedRealtime();
                CamLog.d((t1-t0)+","+(t2-t0)+","+(t3-t0));
            }

            /**
             * Reads from the buffer's current position and advances it, returning -1 at the end
             * and each single byte as 0 to 255.
             */
            class ByteBufferInputStream extends InputStream {
                private final ByteBuffer mBuf;

                public ByteBufferInputStream(ByteBuffer buf) {
                    mBuf = buf;
                }

                public int read(){
                    if (!mBuf.hasRemaining()){
                        return -1;
                    }
                    return mBuf.get() & 0xFF;
                }

                /**
                 * Copies min(len, remaining) bytes: with 10 remaining and len 4096, 10 are read
                 * and returned.
                 */
                public int read(byte[] bytes, int off, int len){
                    if (!mBuf.hasRemaining()) {
                        return -1;
                    }
                    len = Math.min(len, mBuf.remaining());
                    mBuf.get(bytes, off, len);
                    return len;
                }

                @Override
                public int available() throws IOException {
                    return mBuf.remaining();
                }
            }
        }

        /**
         * The cancel count is requested minus submitted; for example, captureNum 30 with 18
         * submitted cancels 12.
         */
        public void shutdown() {
            synchronized (mCaptureResultCheckerLock) {
                if (mSnapshotResultChecker != null) {
                    int cancelCount = mSnapshotRequest.captureNum - mPartialRequestedCount;
                    mSnapshotResultChecker.shutdown(cancelCount);
                }
            }
        }

        /**
         * Closes held images and drops metadata but leaves the adapter in the queue;
         * cancelCaptureRequest polls it out itself.
         */
        public void abort() {
            for(Image image = mJpegImageQueue.poll(); image != null; image = mJpegImageQueue.poll()){
                image.close();
            }
            for(Image image = mRawImageQueue.poll(); image != null; image = mRawImageQueue.poll()){
                image.close();
            }
            mMetaQueue.clear();
        }

        /**
         * Per-frame metadata from one shutter callback, waiting to be paired with its images.
         */
        private class SnapshotMetaInfo{
            SnapshotRequest snapshotRequest;
            int progress;
            boolean isAfSuccess;
            CaptureResult captureResult;
            boolean isFinal;

            SnapshotMetaInfo(SnapshotRequest req, int progress, boolean success, CaptureResult result){
                this.snapshotRequest = req;
                this.progress = progress;
                this.isAfSuccess = success;
                this.captureResult = result;
            }

            boolean isBurst(){
                return this.snapshotRequest.fileType == SavingTaskManager.SavedFileType.BURST;
            }

            /**
             * Marks this entry final whatever the result.
             */
            boolean endOfCapture(int captureNum){
                isFinal = true;
                return this.snapshotRequest.captureNum == captureNum;
            }
        }

    }

    /**
     * Passes crop notifications from CropRegionChecker to the controller.
     */
    private class OnCropRegionCallback implements CaptureResultNotifier.CropRegionCallback {
        @Override
        public void onCropRegionReady() {
            mCameraControllerCallback.onCropRegionReady();
        }
        @Override
        public void onCropRegionChanged(Rect rect) {
            mCameraControllerCallback.onCropRegionChanged(rect);
        }
    }

    /**
     * Results that arrive after the face checker was removed are dropped.
     */
    private class OnFaceDetectionCallback implements CaptureResultNotifier.FaceDetectionCallback{
        @Override
        public void onFaceDetection(CaptureResultNotifier.FaceDetectionResult result, boolean isCancelable, boolean isUpdated) {
            if(mFaceDetectionResultChecker == null) {
                if (CamLog.DEBUG) {
                    CamLog.d("Face detection is stopped.");
                }
                return;
            }
            mCameraControllerCallback.onFaceDetected(result, isCancelable, isUpdated);
        }
    }

    /**
     * Results that arrive after scene recognition was removed are dropped.
     */
    private class OnSceneModeChangedCallback implements CaptureResultNotifier.SceneRecognitionCallback{
        @Override
        public void onSceneModeChanged(CaptureResultNotifier.SceneRecognitionResult result) {
            if(mSceneConditionRecognitionResultChecker == null){
                if (CamLog.DEBUG) {
                    CamLog.d("Scene recognition is stopped.");
                }
                return;
            }
            mCameraControllerCallback.onSceneModeChanged(result);
        }
    }

    /**
     * Results that arrive after pose rotation was removed are dropped.
     */
    private class OnPoseRotationCallback implements CaptureResultNotifier.PoseRotationCallback{
        @Override
        public void onPoseRotationChanged(CaptureResultNotifier.PoseRotationResult result) {
            if(mPoseRotationResultChecker == null) {
                if (CamLog.DEBUG) {
                    CamLog.d("poseRotation is stopped.");
                }
                return;
            }
            mCameraControllerCallback.onPoseRotationResultChanged(result);
        }
    }

    /**
     * Unlike the face, scene and pose callbacks, this and the callbacks below forward without
     * checking whether their checker is still active.
     */
    private class OnFusionResultChangedCallback implements CaptureResultNotifier.FusionResultCallback{
        @Override
        public void onFusionResultChanged(CaptureResultNotifier.FusionResult result) {
            mCameraControllerCallback.onFusionResultChanged(result);
        }
    }

    private class OnBokehResultChangedCallback implements CaptureResultNotifier.BokehResultCallback{
        @Override
        public void onBokehResultChanged(CaptureResultNotifier.BokehResult result) {
            mCameraControllerCallback.onBokehResultChanged(result);
        }
    }

    private class OnAutoFlashResultChangedCallback implements CaptureResultNotifier.AutoFlashResultCallback{
        @Override
        public void onAutoFlashResultChanged(boolean result) {
            mCameraControllerCallback.onAutoFlashResultChanged(result);
        }
    }

    private class OnWbStatusResultChangedCallback implements CaptureResultNotifier.WbStateChangedCallback{
        @Override
        public void onStatusChanged(CaptureResultNotifier.WbCustomStatusResult result) {
            mCameraControllerCallback.onWbStatusChanged(result);
        }
    }

    /**
     * Passes preview results, such as an AF failure, illuminance or exposure values, straight to
     * the controller.
     */
    private class OnPreviewResultCallback implements CaptureResultNotifier.PreviewResultCallback{
        @Override
        public void onAutoFocusFailureDetected(int session) {
            mCameraControllerCallback.onAutoFocusFailureDetected(session);
        }

        @Override
        public void onIlluminanceReceived(float illuminance) {
            mCameraControllerCallback.onIlluminanceReceived(illuminance);
        }

        @Override
        public void onSsIsoEvReceived(long exposureTimeNs, int sensitivityIso, int evCompensation) {
            mCameraControllerCallback.onSsIsoEvReceived(exposureTimeNs, sensitivityIso, evCompensation);
        }
    }

    /**
     * Turns AF lock, done and cancel into state-machine events carrying the trigger id and, for
     * done, the success flag.
     */
    private class AutoFocusResultCallback implements CaptureResultNotifier.AutoFocusResultCallback {
        @Override
        public void onAutoFocusLockRequested(CameraDeviceHandler.CameraSessionId sessionId, int triggerId) {
            if (DEBUG) {
                CamLog.d("invoke: requestId=" + triggerId);
            }
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_AUTO_FOCUS_REQUESTED, triggerId);
        }

        @Override
        public void onAutoFocusDone(CameraDeviceHandler.CameraSessionId sessionId, int triggerId, boolean success) {
            if (DEBUG) {
                CamLog.d("invoke: requestId=" + triggerId + ", afSuccess ? " + success);
            }
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_AUTO_FOCUS_DONE, triggerId, success);
        }

        @Override
        public void onAutoFocusCanceled(CameraDeviceHandler.CameraSessionId sessionId) {
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_AUTO_FOCUS_CANCELED);
        }
    }

    /**
     * Passes every preparation result field to the state machine in one event.
     */
    private class PreparePrepareSnapshotCallback implements CaptureResultNotifier.PrepareSnapshotCallback{
        @Override
        public void onPrepareSnapshotDone(
                CameraDeviceHandler.CameraSessionId sessionId, boolean success, boolean isCaptureStarted,
                CameraDeviceHandler.CaptureStartPoint startPoint, int requestNum, int delayCount) {
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_PREPARE_SNAPSHOT_DONE, success, isCaptureStarted, startPoint, requestNum, delayCount);
        }
        @Override
        public void onPrepareSnapshotCancelled(CameraDeviceHandler.CameraSessionId sessionId) {
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_PREPARE_SNAPSHOT_CANCELED);
        }
    }

    private class FocusRegionChangedCallback implements CaptureResultNotifier.FocusRegionChangedCallback {
        @Override
        public void onFocusAreaUpdate(boolean isCancelable, MeteringRectangle[] meteringRectangles) {
            mCameraControllerCallback.onFocusAreaUpdated(isCancelable, meteringRectangles);
        }
    }

    private class PreCaptureCallback implements CaptureResultNotifier.PreCaptureCallback{
        @Override
        public void onPreCaptureDone(
                CameraDeviceHandler.CameraSessionId sessionId,
                SnapshotRequest snapshotRequest,
                CameraDeviceHandler.CaptureStartPoint startPoint,
                int captureCount) {
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_PRE_CAPTURE_DONE, snapshotRequest, startPoint, captureCount);
        }
    }

    /**
     * Success sends PREPARE_BURST_DONE with true; failure ends the burst through
     * BURST_CAPTURE_DONE with false.
     */
    private class PrepareBurstCallback implements CaptureResultNotifier.PrepareBurstCallback{
        @Override
        public void onPrepareBurstDone(CameraDeviceHandler.CameraSessionId sessionId, boolean success) {
            if (success) {
                mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_PREPARE_BURST_DONE, true);
            } else {
                mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_BURST_CAPTURE_DONE, false);
            }
        }
    }

    /**
     * Mirror of PrepareBurstCallback: after a successful prepare, cancel ends the burst with
     * BURST_CAPTURE_DONE true, otherwise with PREPARE_BURST_DONE false.
     */
    private class CancelBurstCallback implements CaptureResultNotifier.CancelBurstCallback {
        private final boolean mIsPrepareSucceeded;
        private CancelBurstCallback(boolean isPrepareSucceeded) {
            mIsPrepareSucceeded = isPrepareSucceeded;
        }
        @Override
        public void onCancelBurstDone(CameraDeviceHandler.CameraSessionId sessionId) {
            if (mIsPrepareSucceeded) {
                // Burst shooting was completely canceled
                mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_BURST_CAPTURE_DONE, true);
            } else {
                // Burst shooting prepare was canceled
                mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_PREPARE_BURST_DONE, false);
            }
        }
    }
}
