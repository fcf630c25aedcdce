/*
 * Runs one of two quantized SNPE models over bitmaps on a dedicated handler thread, serialising
 * build, execution and release there. The constructor picks the model configuration and starts the
 * thread. initialize() posts a build task to that thread and blocks on a latch for up to three
 * seconds. executeAsync() queues batches that run only while the state is INITIALIZED; each bitmap
 * is copied into an 8-bit user-buffer tensor, executed and dequantized to floats. deinitialize()
 * puts a release message at the front of the queue, and because state is shared between threads, a
 * deinit arriving mid-batch makes the batch stop between bitmaps and report an empty list.
 */
package com.velnenor.camera.faultdetector;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;
import com.qualcomm.qti.snpe.TF8UserBufferTensor;
import com.qualcomm.qti.snpe.TensorAttributes;
import com.qualcomm.qti.snpe.UserBufferTensor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The DetectorImpl class loads a specified model and executes with the loaded model.
 */
class DetectorImpl {
    private static final String TAG = "DetectorImpl";
    private static final String PERF_TAG = "DetectorImpl_PERF";

    /**
     * Caps how long initialize() blocks. On timeout it returns false, but the build task keeps
     * running and may still set INITIALIZED afterwards.
     */
    private static final long INIT_TIMEOUT_SECONDS = 3L;

    /**
     * Static, so it is shared by every instance: inferences of both models in this process run one
     * at a time. runInference is only called while holding it.
     */
    private static final Object EXECUTE_LOCK = new Object();

    private final Application application;
    private final DetectorModel model;
    /**
     * Supplies the model bytes as a stream in buildNetwork.
     */
    private ResourceDecryptor modelStreamLoader;

    /**
     * Written by caller threads (initialize, deinitialize) and by the worker thread, so it is
     * always accessed through the synchronized getState and setState.
     */
    private volatile DetectorState state;

    /**
     * Assigned on the worker thread by the build task and by releaseNetwork, and read from caller
     * threads in getInputSize.
     */
    private volatile NeuralNetwork network;
    private HandlerThread workerThread;
    private WorkerHandler workerHandler;

    /**
     * Set from the network's single input and output tensor during initialization and cleared in
     * releaseNetwork. The fill methods use them as tensor names and map keys.
     */
    private String inputTensorName;
    private String outputTensorName;

    /**
     * Per-model constants. quantizationScale and quantizationOffset are passed only to the input
     * tensor; the output tensor always gets offset 0 and scale 1.0. For KEY_POINT_DETECTOR,
     * 0.0078125 equals 1/128.
     */
    private enum DetectorModel {
        IN_HOUSE_FAULT_PHOTO_DETECTOR(R.raw.data2, NeuralNetwork.Runtime.DSP,
                true, false, 1.0f, 0, "IF"),
        KEY_POINT_DETECTOR(R.raw.data1, NeuralNetwork.Runtime.DSP,
                true, false, 0.0078125f, 128, "KP");

        final int resourceId;
        final NeuralNetwork.Runtime runtime;
        final boolean useQuantizedBuffers;
        final boolean cpuFallback;
        final float quantizationScale;
        final int quantizationOffset;
        final String modelName;

        DetectorModel(int resId, NeuralNetwork.Runtime runtime,
                      boolean quantizedBuffers, boolean cpuFallback,
                      float scale, int offset, String modelName) {
            resourceId = resId;
            this.runtime = runtime;
            useQuantizedBuffers = quantizedBuffers;
            this.cpuFallback = cpuFallback;
            quantizationScale = scale;
            quantizationOffset = offset;
            this.modelName = modelName;
        }
    }

    /**
     * Transitions: initialize() moves NOT_INITIALIZED to INITIALIZING, and the build then sets
     * INITIALIZED or NOT_INITIALIZED. The worker switches between INITIALIZED and EXECUTING around
     * a batch. deinitialize() sets DEINITIALIZING, and the worker sets NOT_INITIALIZED after
     * releasing.
     */
    private enum DetectorState {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        EXECUTING,
        DEINITIALIZING
    }

    private static class WorkerHandler extends Handler {
        static final int MSG_INIT = 1;
        static final int MSG_DEINIT = 2;
        static final int MSG_EXECUTE = 3;

        /**
         * A weak reference keeps the handler from holding the detector alive; messages handled
         * after the detector is collected are ignored.
         */
        private final WeakReference<DetectorImpl> detectorRef;

        WorkerHandler(DetectorImpl detector, Looper looper) {
            super(looper);
            detectorRef = new WeakReference<>(detector);
        }

        @Override
        public void handleMessage(Message msg) {
            final DetectorImpl detector = detectorRef.get();
            if (detector == null) {
                return;
            }
            switch (msg.what) {
                // The init message carries a Runnable, and Handler dispatches a message with a
                // callback to that Runnable instead of handleMessage. This case is therefore not
                // reached by it, and the what value only labels the message.
                case MSG_INIT: {
                    break;
                }

                case MSG_DEINIT: {
                    // releaseNetwork also clears the queue, so execute requests still waiting
                    // behind this message are discarded without their callbacks being called.
                    detector.releaseNetwork();
                    detector.setState(DetectorState.NOT_INITIALIZED);
                    break;
                }

                case MSG_EXECUTE: {
                    // Requests that arrive when the detector is not INITIALIZED are dropped, and
                    // their callback gets an empty list.
                    final ExecuteRequest request = (ExecuteRequest) msg.obj;
                    if (detector.getState() != DetectorState.INITIALIZED) {
                        if (request.callback != null) {
                            request.callback.onExecuted(new ArrayList<>());
                        }
                        break;
                    }
                    // EXECUTING marks a running batch. A concurrent deinitialize() replaces it
                    // with DEINITIALIZING, which executeBatch checks around each bitmap.
                    detector.setState(DetectorState.EXECUTING);
                    detector.executeBatch(request.inputs, request.callback);
                    // INITIALIZED is restored only if nothing changed the state meanwhile;
                    // otherwise a pending DEINITIALIZING would be overwritten.
                    if (detector.getState() == DetectorState.EXECUTING) {
                        detector.setState(DetectorState.INITIALIZED);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Carries a batch and its callback as Message.obj from executeAsync to the worker thread.
     */
    private static class ExecuteRequest {
        final List<Bitmap> inputs;
        final DetectorInterface.Callback callback;

        ExecuteRequest(List<Bitmap> inputs, DetectorInterface.Callback callback) {
            this.inputs = inputs;
            this.callback = callback;
        }
    }

    /**
     * An unsupported type throws before any thread is started. Otherwise the worker thread starts
     * here, so it already exists when initialize() is called.
     */
    DetectorImpl(Application application, DetectorManager.DetectorType type) {
        this.application = application;
        modelStreamLoader = new ResourceDecryptor();
        switch (type) {
            case IN_HOUSE_DETECTOR: {
                model = DetectorModel.IN_HOUSE_FAULT_PHOTO_DETECTOR;
                break;
            }
            case EYE_BLINK_DETECTOR: {
                model = DetectorModel.KEY_POINT_DETECTOR;
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported DetectorType: " + type);
        }

        setState(DetectorState.NOT_INITIALIZED);
        startWorkerThread();

        if (DetectorManager.IS_USERDEBUG) {
            final String snpeVersion = SNPE.getRuntimeVersion(application);
            Log.d(TAG, "Prepare detector for version: " + snpeVersion);
        }
    }

    /**
     * Builds a network.
     *
     * @param application A {@link Application} instance that will be used to build NN
     * @param model model type to be built
     * @return {@link NeuralNetwork} instance loaded with the specified model; null in case a model
     * could not be loaded.
     */
    private NeuralNetwork buildNetwork(Application application, DetectorModel model) {
        // Runs on the worker thread from the build task and returns null on every failure path. A
        // null result makes initialize() report false.
        final SNPE.NeuralNetworkBuilder builder = new SNPE.NeuralNetworkBuilder(application);

        if (DetectorManager.IS_USERDEBUG) {
            Log.d(TAG, "buildNetwork application.getProcessName(): " + Application.getProcessName());
            Log.d(TAG, "buildNetwork model.name(): " + model.name());
            Log.d(TAG, "buildNetwork model.runtime: " + model.runtime);
            Log.d(TAG, "buildNetwork model.resourceId: " + model.resourceId);
            Log.d(TAG, "buildNetwork model.isCpuFallbackNeeded: " + model.cpuFallback);
            Log.d(TAG, "buildNetwork model.isQuantized: " + model.useQuantizedBuffers);
            Log.d(TAG, "buildNetwork builder.isRuntimeSupported(model.runtime): "
                    + builder.isRuntimeSupported(model.runtime));
        }

        NeuralNetwork network = null;
        // For an unsupported runtime no stream is opened and null is returned.
        if (builder.isRuntimeSupported(model.runtime)) {
            // Try-with-resources closes the stream once build() has consumed it inside the block.
            try (InputStream is = modelStreamLoader.openDecryptedRawResource(
                        application, model.resourceId)) {
                if (is == null) {
                    Log.e(TAG, "Failed to get decrypted stream.");
                    return null;
                }
                if (DetectorManager.IS_USERDEBUG) {
                    Log.d(TAG, "buildNetwork is.available(): " + is.available());
                }
                // The user-supplied-buffer setting follows useQuantizedBuffers, which is true for
                // both models. This matches the TF8 user-buffer tensors created in the fill
                // methods.
                builder.setDebugEnabled(false)
                        .setRuntimeOrder(model.runtime)
                        .setModel(is, is.available())
                        .setCpuFallbackEnabled(model.cpuFallback)
                        .setUseUserSuppliedBuffers(model.useQuantizedBuffers)
                        .setExecutionPriorityHint(NeuralNetwork.ExecutionPriorityHint.LOW);

                long startTime = SystemClock.uptimeMillis();

                network = builder.build();

                if (DetectorManager.IS_USERDEBUG) {
                    long endTime = SystemClock.uptimeMillis();
                    Log.d(PERF_TAG, "Detector build time = " + (endTime - startTime) + " ms");
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to build network: " + model.name());
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Unsupported runtime: " + model.runtime.name());
        }
        return network;
    }

    private void fillInputTensor(Bitmap bitmap,
                                 Map<String, TF8UserBufferTensor> inputTensors,
                                 Map<String, ByteBuffer> inputBuffers) {
        // Copy the bitmap pixels into a buffer backing an 8-bit quantized tensor.
        final TensorAttributes attr = network.getTensorAttributes(inputTensorName);
        // strides[0] is the product of every dimension except the first. For example, dims [1,
        // 224, 224, 3] give strides [150528, 672, 3, 1] and a 150528-byte buffer, which equals the
        // full tensor only when the first dimension is 1.
        final int[] strides = computeStrides(attr);
        final int bufSize = strides[0];

        final ByteBuffer input = ByteBuffer.allocateDirect(bufSize).order(ByteOrder.nativeOrder());
        // Copies the bitmap's raw pixel bytes; Android throws if the bitmap holds more bytes than
        // bufSize.
        bitmap.copyPixelsToBuffer(input);

        inputBuffers.put(inputTensorName, input);
        // The input tensor uses the model's own offset and scale.
        inputTensors.put(inputTensorName, network.createTF8UserBufferTensor(
                bufSize, strides, model.quantizationOffset, model.quantizationScale, input));
    }

    private synchronized void setState(DetectorState state) {
        this.state = state;
    }

    /**
     * Allocates a zeroed direct buffer of the same stride-derived size for the network to write
     * into. The offset 0 and scale 1.0 given here are not what dequantizeOutput uses; it reads min
     * and step size from the tensor.
     */
    private void fillOutputTensor(Map<String, TF8UserBufferTensor> outputTensors,
                                  Map<String, ByteBuffer> outputBuffers) {
        final TensorAttributes attr = network.getTensorAttributes(outputTensorName);
        final int[] strides = computeStrides(attr);
        final int bufSize = strides[0];

        outputBuffers.put(outputTensorName,
                ByteBuffer.allocateDirect(bufSize).order(ByteOrder.nativeOrder()));
        outputTensors.put(outputTensorName, network.createTF8UserBufferTensor(bufSize, strides,
                0, 1.0f, outputBuffers.get(outputTensorName)));
    }

    /**
     * Releases only the native tensor objects; the ByteBuffers are left to garbage collection.
     */
    @SafeVarargs
    private final void releaseTensors(final Map<String, ? extends UserBufferTensor>... tensorsMap) {
        for (Map<String, ? extends UserBufferTensor> tensors : tensorsMap) {
            for (UserBufferTensor tensor : tensors.values()) {
                tensor.release();
            }
        }
    }

    // Run single inference.
    private float[] runInference(Bitmap bitmap) {
        final long startTime = SystemClock.uptimeMillis();

        final Map<String, TF8UserBufferTensor> inputTensors = new HashMap<>();
        final Map<String, TF8UserBufferTensor> outputTensors = new HashMap<>();
        final Map<String, ByteBuffer> inputBuffers = new HashMap<>();
        final Map<String, ByteBuffer> outputBuffers = new HashMap<>();

        fillInputTensor(bitmap, inputTensors, inputBuffers);
        fillOutputTensor(outputTensors, outputBuffers);

        long start = SystemClock.uptimeMillis();

        // Execute the input buffer map on the model with SNPE.
        boolean executeResult = false;
        // A native IllegalStateException is treated the same as a false result.
        try {
            executeResult = network.execute(inputTensors, outputTensors);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to execute in native.", e);
        }

        if (DetectorManager.IS_USERDEBUG) {
            long end = SystemClock.uptimeMillis();
            Log.d(PERF_TAG, "Network execution time = " + (end - start) + " ms");
        }

        if (!executeResult) {
            Log.e(TAG, "Failed to execute");
            releaseTensors(inputTensors, outputTensors);
            return null;
        }

        // Read output.
        final TF8UserBufferTensor outputTensor = outputTensors.get(outputTensorName);
        final ByteBuffer outputBuffer = outputBuffers.get(outputTensorName);
        if (outputBuffer == null) {
            Log.w(TAG, "Failed to get output buffers");
            releaseTensors(inputTensors, outputTensors);
            return null;
        }
        // The tensors are still alive here, because dequantizeOutput reads the output tensor's min
        // and step size before they are released.
        final float[] output = dequantizeOutput(outputTensor, outputBuffer);

        // Release tensor resources.
        releaseTensors(inputTensors);
        releaseTensors(outputTensors);

        if (DetectorManager.IS_USERDEBUG) {
            final long endTime = SystemClock.uptimeMillis();
            Log.d(PERF_TAG, "Total execution time = " + (endTime - startTime) + " ms");
        }
        return output;
    }

    /**
     * Each byte is read as unsigned (& 0xFF gives 0..255) and mapped to min + q * step. For
     * example, byte -56 becomes q = 200; with min -1.0 and step 0.01 the result is 1.0. The array
     * holds one float per output byte.
     */
    private float[] dequantizeOutput(TF8UserBufferTensor outputTensor,
                                     ByteBuffer outputBuffer) {
        if (outputTensor == null || outputBuffer == null) {
            return null;
        }
        final int outputSize = outputBuffer.capacity();
        final byte[] quantizedOutput = new byte[outputSize];
        outputBuffer.get(quantizedOutput);

        final float[] output = new float[outputSize];
        for (int ix = 0; ix < outputSize; ix++) {
            final int quantizedValue = quantizedOutput[ix] & 0xFF;
            output[ix] = outputTensor.getMin()
                    + quantizedValue * outputTensor.getQuantizedStepSize();
        }
        return output;
    }

    /**
     * Computes row-major strides in elements, one byte each for TF8. The last stride is 1 and each
     * earlier one multiplies by the next dimension. A rank-0 tensor would throw at strides[rank -
     * 1].
     */
    private static int[] computeStrides(TensorAttributes attr) {
        final int rank = attr.getDims().length;
        final int[] strides = new int[rank];
        strides[rank - 1] = 1;
        for (int i = rank - 1; i > 0; --i) {
            strides[i - 1] = strides[i] * attr.getDims()[i];
        }
        return strides;
    }

    /**
     * The state is checked before and after each bitmap. If it is no longer EXECUTING, partial
     * results are cleared and the callback gets an empty list. A null network or null items also
     * yield an empty list.
     */
    private void executeBatch(List<Bitmap> items, DetectorInterface.Callback callback) {
        final List<float[]> results = new ArrayList<>();
        if (network != null && items != null) {
            for (Bitmap item : items) {
                if (getState() != DetectorState.EXECUTING) {
                    results.clear();
                    break;
                }
                // Held per bitmap only, serialising inferences across detector instances.
                // releaseNetwork runs on this same worker thread, so it cannot overlap an
                // inference of this instance.
                synchronized (EXECUTE_LOCK) {
                    results.add(runInference(item));
                }

                if (getState() != DetectorState.EXECUTING) {
                    results.clear();
                    break;
                }
            }
        }

        if (callback != null) {
            callback.onExecuted(results);
        }
    }

    /**
     * Does nothing while a thread exists. After release() nulls workerThread, the next
     * initialize() creates a fresh thread and handler.
     */
    private void startWorkerThread() {
        if (workerThread == null) {
            workerThread = new HandlerThread("WT_" + model.modelName);
            workerThread.start();
            workerHandler = new WorkerHandler(this, workerThread.getLooper());
        }
    }

    private void releaseNetwork() {
        // Clearing the queue first ensures no queued execute request runs after the network is
        // released.
        workerHandler.removeCallbacksAndMessages(null);
        if (network != null) {
            try {
                network.release();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Failed to release network resources.");
            }
            network = null;
        }
        inputTensorName = null;
        outputTensorName = null;
    }

    private synchronized DetectorState getState() {
        return state;
    }

    /**
     * Runs the model with the list of bitmaps asynchronously within {@link #workerThread}.
     *
     * @param items a list of {@link Bitmap} to be processed
     * @param callback {@link DetectorInterface.Callback} instance that will be notified the result
     *                                                         (or in case, any failure)
     */
    void executeAsync(List<Bitmap> items, DetectorInterface.Callback callback) {
        // Returns immediately; requests are handled in order on the worker thread. A request that
        // is dequeued while the state is not INITIALIZED, including before initialize(), gets an
        // empty list.
        ExecuteRequest request = new ExecuteRequest(items, callback);
        Message.obtain(workerHandler, WorkerHandler.MSG_EXECUTE, request).sendToTarget();
    }

    /**
     * Loads a predefined model into memory within {@link #workerThread}.
     *
     * @return initialization result.
     */
    boolean initialize() {
        // A second caller arriving while a build is in progress also gets true, before the build
        // has finished.
        if (getState() == DetectorState.INITIALIZING || getState() == DetectorState.INITIALIZED) {
            return true;
        }
        setState(DetectorState.INITIALIZING);
        startWorkerThread();
        // Drops anything still queued, including earlier execute requests (whose callbacks are not
        // called) and a deinit message not yet handled.
        workerHandler.removeCallbacksAndMessages(null);

        CountDownLatch latch = new CountDownLatch(1);
        Message initMsg = Message.obtain(workerHandler, new Runnable() {
            @Override
            public void run() {
                network = buildNetwork(application, model);

                if (network != null) {
                    Set<String> inTensors = network.getInputTensorsNames();
                    Set<String> outTensors = network.getOutputTensorsNames();
                    // Throwing here leaves the latch uncounted and the state INITIALIZING, and the
                    // exception is uncaught on the worker thread.
                    if (inTensors.size() != 1 || outTensors.size() != 1) {
                        throw new IllegalStateException("Unexpected network input and/or output"
                                + " tensors.");
                    }
                    inputTensorName = inTensors.iterator().next();
                    outputTensorName = outTensors.iterator().next();

                    // getInputSize needs inputTensorName, which is why the names are set before
                    // this log.
                    if (DetectorManager.IS_USERDEBUG) {
                        Log.d(TAG, "Succeeded to initialize the network of " + model.name()
                                + ". Input size:" + getInputSize());
                    }

                    setState(DetectorState.INITIALIZED);
                } else {
                    // A failed build leaves the detector uninitialized, so a later initialize()
                    // tries again instead of reporting the INITIALIZING state as success.
                    setState(DetectorState.NOT_INITIALIZED);
                }
                // The latch is released even when the build fails, and the caller gets false.
                latch.countDown();
            }
        });
        initMsg.what = WorkerHandler.MSG_INIT;
        workerHandler.sendMessage(initMsg);

        try {
            if (!latch.await(INIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.e(TAG, "Initialization timeout");
                return false;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Initialization failed", e);
            return false;
        }
        // Reads the state the build task left after the latch released: INITIALIZED gives true,
        // NOT_INITIALIZED gives false.
        return getState() == DetectorState.INITIALIZED;
    }

    void deinitialize() {
        if (getState() == DetectorState.NOT_INITIALIZED
                || getState() == DetectorState.DEINITIALIZING) {
            return;
        }
        // Set on the caller thread so a batch running on the worker sees it between bitmaps and
        // stops.
        setState(DetectorState.DEINITIALIZING);

        Message msg = workerHandler.obtainMessage(WorkerHandler.MSG_DEINIT);
        // Placed at the front so the release runs before any queued execute; releaseNetwork then
        // clears the rest.
        workerHandler.sendMessageAtFrontOfQueue(msg);
    }

    void release() {
        if (getState() != DetectorState.NOT_INITIALIZED
                && getState() != DetectorState.DEINITIALIZING) {
            deinitialize();
        }
        if (workerThread != null) {
            // quitSafely still delivers messages already due, so a deinit message queued just
            // before is handled before the looper stops. join then waits for it.
            workerThread.quitSafely();
            try {
                workerThread.join();
                // Stays non-null if the join is interrupted, so a later startWorkerThread will not
                // create a new thread.
                workerThread = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "Failed to join worker thread.", e);
            }
        }
    }

    /**
     * Returns null before a network is built and throws unless the input shape has four
     * dimensions. For example, shape [1, 224, 224, 3] gives Size(224, 224) from shape[1] and
     * shape[2].
     */
    Size getInputSize() {
        if (network != null) {
            Map<String, int[]> shapeMap = network.getInputTensorsShapes();
            int[] shape = shapeMap.get(inputTensorName);

            // The input tensor is expected to have four dimensions.
            if (shape == null || shape.length != 4) {
                throw new RuntimeException("Failed to obtain appropriate shape of tensor");
            }
            return new Size(shape[1], shape[2]);
        }

        return null;
    }
}
