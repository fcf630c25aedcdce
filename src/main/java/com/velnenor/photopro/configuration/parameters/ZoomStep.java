package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.util.capability.CameraSensorInfo;
import com.velnenor.photopro.util.capability.PlatformCapability;

/**
 * Calculates zoom step value for photo Pro.
 */
public class ZoomStep {
    public static final float TRANSFER_CONSTANT = 20;
    /**
     * Works out to log10(2) / 4, so calcZoomStep reduces to 80 * log2(ratio): each doubling of the
     * zoom ratio is 80 steps.
     */
    public static final float ZOOM_MAGNIFICATION_COEFFICIENT = (float) Math.log10(2)
            * TRANSFER_CONSTANT / 80;

    public static final int MIN_STEP = 0;

    /**
     * Calculates maximum zoom step from the maximum zoom ratio and the sensor focal lengths.
     *
     * @param cameraId Camera ID
     * @return maximum zoom step
     */
    public static int getMaxZoomStep(final CameraInfo.CameraId cameraId) {
        final String sensorName = PlatformCapability.getSensorName(cameraId);
        // Ceil keeps the platform maximum from being cut short, e.g. a ratio of 8 gives exactly
        // 240.
        int maxZoomStep = (int) Math
                .ceil(calcZoomStep(PlatformCapability.getMaxZoomRatio(cameraId)));
        float minFocalLen = CameraSensorInfo.getMinFocalLength(sensorName);
        float maxFocalLen = CameraSensorInfo.getMaxFocalLength(sensorName);
        // Unknown or non-positive focal lengths turn zoom stepping off by returning 0.
        if (minFocalLen <= 0 || maxFocalLen <= 0) {
            return 0;
        }
        float cameraZoomRatio = maxFocalLen / minFocalLen;
        // Example: a focal ratio of 3 gives 80 * log2(3) ≈ 126.8, rounded to 127, minus 1 is 126.
        // Equal focal lengths give -1, which the clamp below turns into 0.
        int cameraZoomStep = (int) Math.round(calcZoomStep(cameraZoomRatio)) - 1;

        // The result is never negative and never exceeds the step of the platform maximum zoom
        // ratio.
        return (cameraZoomStep >= MIN_STEP) ? Math.min(cameraZoomStep, maxZoomStep) : 0;
    }

    /**
     * Calculates zoom magnification from current zoom step.
     *
     * @param zoomStep From Settings ZoomStep value
     * @return zoom ratio
     */
    public static float getZoomRatio(final int zoomStep) {
        return (float) calcRatio(zoomStep);
    }

    /**
     * Calculates zoom step from zoom magnification.
     * val zoomStep calculates and returns CURRENT ZoomStep.
     *
     * @param zoomRatio zoomRatio calculate ZoomStep
     * @return CURRENT ZoomStep
     */
    public static float getZoomStepWithoutRounding(final float zoomRatio) {
        return (float) calcZoomStep(zoomRatio);
    }

    /**
     * Calculates zoom step from zoom magnification.
     * val zoomStep calculates and returns CURRENT ZoomStep.
     *
     * @param zoomRatio zoomRatio calculate ZoomStep
     * @return CURRENT ZoomStep
     */
    public static int getZoomStep(final float zoomRatio) {
        // A ratio of 0 gives -Infinity, which Math.round turns into Integer.MIN_VALUE. A negative
        // ratio gives NaN, which rounds to 0.
        return Math.round(getZoomStepWithoutRounding(zoomRatio));
    }

    private static double calcZoomStep(final double zoomRatio) {
        double logOfMagnification = Math.log10(zoomRatio);

        double transferConstant = TRANSFER_CONSTANT;
        double zoomMagnificationCoefficient = ZOOM_MAGNIFICATION_COEFFICIENT;
        double retValue = transferConstant * logOfMagnification / zoomMagnificationCoefficient;

        return retValue;
    }

    private static double calcRatio(final int zoomStep) {
        float mulVal = zoomStep * ZOOM_MAGNIFICATION_COEFFICIENT;
        // Inverse of calcZoomStep, 2^(step / 80), so step 80 gives 2.0. The product is computed in
        // float before widening.
        double retValue = Math.pow(10, mulVal / TRANSFER_CONSTANT);

        return retValue;
    }
}
