package com.velnenor.photopro.status;

/**
 * A status value that is a number.
 */
public abstract class IntValue {
    private final int mValue;

    protected IntValue(int value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
