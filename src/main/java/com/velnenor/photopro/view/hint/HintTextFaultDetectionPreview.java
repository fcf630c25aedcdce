/*
 * Fault-detection hint for the preview, built with the FAULT_DETECTION_PREVIEW message type,
 * returning -1 for both its button message id and its timed-out duration. Its Type records which
 * fault was reported, and vibration is requested only for FINGER_COVERING, so an unset type gives
 * false. Each Type carries a priority from 1 to 3, and isPriorityHigh is true when the given
 * type's priority is at least this one's: OUT_OF_FOCUS_DARK.isPriorityHigh(FINGER_COVERING)
 * compares 1 >= 3 and returns false.
 */
package com.velnenor.photopro.view.hint;

public class HintTextFaultDetectionPreview extends HintTextTimedOutMessage {
    private int mResourceId;
    private Type mType;

    public HintTextFaultDetectionPreview() {
        super(HintTextTimedOutMessage.MessageType.FAULT_DETECTION_PREVIEW);
    }

    @Override
    public int getMessageResourceId() {
        return mResourceId;
    }

    @Override
    public int getButtonMessageResourceId() {
        return -1;
    }

    @Override
    public long getTimedOutDuration() {
        return -1;
    }

    @Override
    public boolean shouldVibrate() {
        boolean vibrate = false;
        if (getType() == Type.FINGER_COVERING) {
            vibrate = true;
        }
        return vibrate;
    }

    @Override
    public String getTag() {
        return getClass().getSimpleName();
    }

    public void setType(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    public void setMessageResourceId(Type type) {
    }

    public enum Type {
        FINGER_COVERING(1),
        OUT_OF_FOCUS_NEAR(2),
        OUT_OF_FOCUS_DARK(3);

        private int mPriority = 0;

        private Type(int priority) {
            mPriority = priority;
        }

        public int getPriority() {
            return mPriority;
        }

        public boolean isPriorityHigh(Type type) {
            boolean priorityState = false;
            if (type.getPriority() >= this.getPriority()) {
                priorityState = true;
            }
            return priorityState;
        }
    }
}
