package com.velnenor.photopro.view.angle;

/**
 * An index moved between a minimum and a maximum by a {@link Calculator}. The index is a zoom
 * step: the ratio is 10 ^ (index * coefficient / transfer constant).
 */
public class VariableIndex {
    public int mIndex;
    public int mMinIndex;
    public int mMaxIndex;
    final float mTransferConstant;
    final float mCoefficient;

    public VariableIndex(int maxIndex, int minIndex, int index, float transferConstant,
            float coefficient) {
        mMaxIndex = maxIndex;
        mMinIndex = minIndex;
        mIndex = index;
        mTransferConstant = transferConstant;
        mCoefficient = coefficient;
    }

    public int getIndex() {
        return mIndex;
    }

    public interface Calculator {
        VariableIndex calculate(VariableIndex index, Object... objects);
    }
}
