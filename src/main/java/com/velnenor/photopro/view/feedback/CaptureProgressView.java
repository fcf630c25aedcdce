package com.velnenor.photopro.view.feedback;

/**
 * The capture progress (self-timer) circle as the operation screen uses it. The view that draws
 * it is {@link CaptureProgressCircleView}.
 */
public interface CaptureProgressView {
    int getVisibility();

    void setVisibility(int visibility);

    void setAnimationProgressListener(CaptureProgressCircleView.AnimationProgressListener listener);

    void setDuration(int milliSecond);

    void startAnimation();

    void cancelAnimation();
}
