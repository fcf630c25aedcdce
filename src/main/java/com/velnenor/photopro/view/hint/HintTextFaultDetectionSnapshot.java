/*
 * Fault-detection hint for a captured snapshot, built with the FAULT_DETECTION_SNAPSHOT message
 * type, timing out after 5000 milliseconds and returning -1 as its button message id. It also
 * holds an optional click listener for a show-content button, null until set. Type priorities run
 * EYE_BLINK 1, HAND_BLUR 2, FINGER_COVERING 3, and isPriorityHigh is true when lastType's priority
 * is at least this one's: HAND_BLUR.isPriorityHigh(EYE_BLINK) compares 1 >= 2 and returns false.
 */
package com.velnenor.photopro.view.hint;

import android.view.View;

public class HintTextFaultDetectionSnapshot extends HintTextTimedOutMessage {
    private int mResourceId;
    private static final long TIMEOUT_MILLIS = 5000;

    private View.OnClickListener mShowContentListener = null;

    public HintTextFaultDetectionSnapshot() {
        super(HintTextTimedOutMessage.MessageType.FAULT_DETECTION_SNAPSHOT);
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
        return TIMEOUT_MILLIS;
    }

    @Override
    public String getTag() {
        return getClass().getSimpleName();
    }

    public void setShowContentButtonClickListener(View.OnClickListener listener) {
        mShowContentListener = listener;
    }

    public View.OnClickListener getShowContentButtonClickListener() {
        return mShowContentListener;
    }

    public void setMessageResourceId(Type type) {
    }

    public enum Type {
        EYE_BLINK(1),
        HAND_BLUR(2),
        FINGER_COVERING(3);

        private int mPriority = 0;

        private Type(int priority) {
            mPriority = priority;
        }

        public int getPriority() {
            return mPriority;
        }

        public boolean isPriorityHigh(Type lastType) {
            boolean priorityState = false;
            if (lastType.getPriority() >= this.getPriority()) {
                priorityState = true;
            }
            return priorityState;
        }
    }
}
