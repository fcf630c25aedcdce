/*
 * Moves a VariableIndex one step toward a start index, or toward its minimum, with the step size
 * fixed on the first call. objects[0] must be an Integer start index. If the current index is
 * below the start, it steps up and is capped at the start; otherwise it steps down and is floored
 * at mMinIndex.
 */
package com.velnenor.photopro.view.angle;

/**
 * Calculator to design the angle change for Front operation.
 */
public class FrontAngleChangeCalculator implements VariableIndex.Calculator {
    /**
     * The loop count for Zoom change angle.
     */
    public static final int ZOOM_CHANGE_ANGLE_LOOP_COUNT = 1;

    /**
     * -1 marks the interval as unset; once computed it is kept for the life of the instance.
     */
    private int mStepInterval = -1;

    @Override
    public VariableIndex calculate(VariableIndex index, Object... objects) {
        boolean isZoomIn = false;
        int startIndex = (int) objects[0];
        if (mStepInterval == -1) {
            if (startIndex == index.mMinIndex) {
                // With a loop count of 1, one step covers the whole distance. Example: min 0,
                // start 0, index 30 gives an interval of 30, so the index goes to 0.
                mStepInterval = index.mIndex / ZOOM_CHANGE_ANGLE_LOOP_COUNT;
            } else {
                mStepInterval = startIndex / ZOOM_CHANGE_ANGLE_LOOP_COUNT;
            }
        }
        if (index.mIndex < startIndex) {
            isZoomIn = true;
        }
        int tempIndex = isZoomIn ? index.mIndex + mStepInterval :
                index.mIndex - mStepInterval;
        // Example: start 50, index 20 and interval 50 give 70, which is capped to 50.
        if (isZoomIn && tempIndex > startIndex) {
            tempIndex = startIndex;
        } else if (!isZoomIn && index.mMinIndex > tempIndex) {
            tempIndex = index.mMinIndex;
        }
        index.mIndex = tempIndex;
        return index;
    }
}
