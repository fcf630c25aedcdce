package com.velnenor.photopro.view.hint;

/**
 * A hint text shown over the preview: its message, optional button and how it is shown.
 * Resource ids of -1 (or 0) mean none.
 */
public abstract class HintTextContent {
    /**
     * HIGH is the most important. A controller showing a priority shows it and every higher one.
     */
    public enum HintPriority {
        HIGH, MIDDLE, LOW
    }

    protected boolean mTransparentBackground = true;

    public HintPriority getPriority() {
        return HintPriority.LOW;
    }

    public abstract int getMessageResourceId();

    public abstract int getButtonMessageResourceId();

    public int getButtonDescriptionResourceId() {
        return -1;
    }

    public boolean isTransparentBackground() {
        return mTransparentBackground;
    }

    /**
     * Contents with the same tag replace each other, and cancel(tag) removes them.
     */
    public String getTag() {
        return getClass().getSimpleName();
    }

    public boolean shouldVibrate() {
        return false;
    }

    /**
     * Time in ms after which the hint goes away by itself; -1 keeps it until it is cancelled.
     */
    public long getTimedOutDuration() {
        return -1;
    }
}
