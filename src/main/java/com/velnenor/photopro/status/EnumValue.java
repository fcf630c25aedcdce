package com.velnenor.photopro.status;

/**
 * A status value taken from an enum; it is published as the enum's toString().
 */
public abstract class EnumValue<T extends Enum<T>> {
    private final T mValue;

    protected EnumValue(T value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue.toString();
    }
}
