/*
 * Holds one value, fixed at construction, that callers read through get().
 */
package com.velnenor.photopro.util.capability;

/**
 * One capability value.
 */
public class CapabilityItem<T> {
    private final T mValue;

    public CapabilityItem(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }
}
