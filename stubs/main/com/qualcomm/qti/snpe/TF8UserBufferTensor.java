// Stand-in for a device runtime: an 8-bit quantized user buffer tensor of the vendor's neural
// network runtime (SNPE).
package com.qualcomm.qti.snpe;

public interface TF8UserBufferTensor extends UserBufferTensor {

    float getMin();

    float getQuantizedStepSize();
}
