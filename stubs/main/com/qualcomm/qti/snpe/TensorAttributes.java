// Stand-in for a device runtime: tensor attributes of the vendor's neural network runtime (SNPE).
package com.qualcomm.qti.snpe;

public interface TensorAttributes {

    int[] getDims();
}
