// Stand-in for a device runtime: the network interface of the vendor's neural network runtime
// (SNPE). The stand-in builder never creates one.
package com.qualcomm.qti.snpe;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

public interface NeuralNetwork {

    enum Runtime {
        DSP
    }

    enum ExecutionPriorityHint {
        LOW
    }

    Set<String> getInputTensorsNames();

    Set<String> getOutputTensorsNames();

    Map<String, int[]> getInputTensorsShapes();

    TensorAttributes getTensorAttributes(String name);

    TF8UserBufferTensor createTF8UserBufferTensor(int size, int[] strides, int offset,
            float stepSize, ByteBuffer buffer);

    boolean execute(Map<String, TF8UserBufferTensor> inputs,
            Map<String, TF8UserBufferTensor> outputs);

    void release();
}
