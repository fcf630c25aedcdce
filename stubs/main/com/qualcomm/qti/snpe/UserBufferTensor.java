// Stand-in for a device runtime: a tensor over a user buffer in the vendor's neural network
// runtime (SNPE).
package com.qualcomm.qti.snpe;

public interface UserBufferTensor {

    void release();
}
