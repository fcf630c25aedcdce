/*
 * Configures an ArcRuler for zooming on a given camera. setZoomRange spans steps from 0 to the
 * camera's maximum zoom step and scales the sweep to it. setLabels rebuilds the labels at focal
 * lengths, each placed at the zoom step for its ratio to the shortest focal length.
 */
package com.velnenor.photopro.view.widget

import android.content.Context
import android.util.AttributeSet

import com.velnenor.photopro.R
import com.velnenor.photopro.configuration.parameters.ZoomStep
import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.util.capability.CameraSensorInfo
import com.velnenor.photopro.util.capability.PlatformCapability

import kotlin.math.roundToInt

/**
 * Zoom slider specialized for the Photo Pro's zooming operation using ArcRuler.
 */
class ZoomRuler : ArcRuler {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    /**
     * Set range of zoom ruler.
     */
    fun setZoomRange(id: CameraInfo.CameraId) {
        val maxZoomStep = ZoomStep.getMaxZoomStep(id)
        min = 0
        max = maxZoomStep
        var sweep = (maxZoomStep * RATIO_OF_ZOOM_STEP_TO_SEEP).roundToInt()
        // Examples: a maximum step of 25 gives 40, 100 gives 100, and 300 gives 160.
        sweep = if (sweep < SWEEP_MIN) SWEEP_MIN else if (SWEEP_MAX < sweep) SWEEP_MAX else sweep
        sweepAngle = sweep
    }

    /**
     * Set labels of zoom ruler
     */
    fun setLabels(id: CameraInfo.CameraId) {
        clearLabel()

        val sensorName = PlatformCapability.getSensorName(id)
        val minFl = CameraSensorInfo.getMinFocalLength(sensorName)
        val maxFl = CameraSensorInfo.getMaxFocalLength(sensorName)
        // If either focal length is not positive, the ruler is left with no labels.
        if (minFl > 0 && maxFl > 0) {
            addLabel(createLabel(minFl, minFl, true))
            for (number in resources.getIntArray(R.array.zoom_ruler_labeled_focal_length)) {
                // Only lengths strictly between minFl and maxFl pass. With 24 and 70, a value of
                // 50 is added, but 24 or 70 would duplicate an end label.
                if (minFl + 1 <= number && maxFl > number) {
                    addLabel(createLabel(minFl, number, true))
                }
            }
            // The longest focal length label is added without a mark.
            addLabel(createLabel(minFl, maxFl, false))
        }
    }

    private fun createLabel(minFl: Int, fl:Int, isMarkEnabled: Boolean): ArcRuler.Label {
        // Example: with minFl 24, the length 48 gives ratio 2, and minFl itself gives ratio 1.
        val step = ZoomStep.getZoomStepWithoutRounding(fl.toFloat() / minFl.toFloat())
        return ArcRuler.Label(step, fl.toString(), isMarkEnabled)
    }

    companion object {
        private const val RATIO_OF_ZOOM_STEP_TO_SEEP = 1f
        private const val SWEEP_MIN = 40
        private const val SWEEP_MAX = 160
    }
}
