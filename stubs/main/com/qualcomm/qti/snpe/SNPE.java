// Stand-in for a device runtime: the vendor's neural network runtime (SNPE), which no registry
// serves. It offers the DSP runtime the detector asks for but holds no runtime that can run a
// model, so build() gives no network.
package com.qualcomm.qti.snpe;

import android.app.Application;

import java.io.InputStream;

public final class SNPE {

    private SNPE() {
    }

    public static String getRuntimeVersion(Application application) {
        return "stand-in";
    }

    public static class NeuralNetworkBuilder {

        public NeuralNetworkBuilder(Application application) {
        }

        public boolean isRuntimeSupported(NeuralNetwork.Runtime runtime) {
            return runtime == NeuralNetwork.Runtime.DSP;
        }

        public NeuralNetworkBuilder setDebugEnabled(boolean enabled) {
            return this;
        }

        public NeuralNetworkBuilder setRuntimeOrder(NeuralNetwork.Runtime runtime) {
            return this;
        }

        public NeuralNetworkBuilder setModel(InputStream model, int size) {
            return this;
        }

        public NeuralNetworkBuilder setCpuFallbackEnabled(boolean enabled) {
            return this;
        }

        public NeuralNetworkBuilder setUseUserSuppliedBuffers(boolean use) {
            return this;
        }

        public NeuralNetworkBuilder setExecutionPriorityHint(
                NeuralNetwork.ExecutionPriorityHint hint) {
            return this;
        }

        public NeuralNetwork build() {
            return null;
        }
    }
}
