package com.velnenor.photopro.faultdetection;

/**
 * Types of detected faults with their priority.
 */
public enum DetectionType {
    /** eye blinking.  */
    EYE_BLINK(1),

    /** hand blurred detected. */
    HAND_BLUR(2),

    /** finger covering detected. */
    FINGER_COVERING(3),

    /** out of focus. too near */
    OUT_OF_FOCUS_NEAR(4),

    /** out of focus dark */
    OUT_OF_FOCUS_DARK(5),

    /** out of focus low contrast */
    OUT_OF_FOCUS_LOW_CONTRAST(6),

    /** out of focus no faults */
    OUT_OF_FOCUS_NONE(7),

    /**
     * no error. It should be at last as the lowest priority.
     */
    NONE(9);

    /**
     * A smaller value means a higher priority: EYE_BLINK (1) outranks NONE (9). For NONE, priority
     * and ordinal() differ.
     */
    public final int priority;

    DetectionType(int priority) {
        this.priority = priority;
    }
}
