/*
 * Converts between a manual focus step, 0 to 99, and a focus distance value along two linear
 * segments: steps 0 to 66 run from the camera's macro value down to 1.0, and steps 66 to 99 run
 * from 1.0 down to 0.0. calculateFocusDistance and calculateFocusStep invert each other up to
 * rounding, and only their macro-side branches ask PlatformCapability for the camera's macro
 * value.
 */
package com.velnenor.photopro.configuration.parameters

import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.util.CamLog
import com.velnenor.photopro.util.capability.PlatformCapability
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * Utility for converting between manual focus steps and focus distances.
 */
object FocusDistance {
    /**
     * The whole step range is split between macro..1m and 1m..infinity by these ratios.
     */
    private const val NUMBER_OF_DIVISION_FOR_THE_WHOLE_RANGE = 99
    private const val RATIO_OF_THE_RANGE_FROM_MACRO_TO_1M = 2.0f
    private const val RATIO_OF_THE_RANGE_FROM_1M_TO_INFINITY = 1.0f
    /**
     * Evaluates to round(99 * 2 / 3) = 66, so 66 steps cover macro to 1m and the other 33 steps
     * cover 1m to infinity.
     */
    private val ONE_METER_STEP = (NUMBER_OF_DIVISION_FOR_THE_WHOLE_RANGE * (RATIO_OF_THE_RANGE_FROM_MACRO_TO_1M /
            (RATIO_OF_THE_RANGE_FROM_MACRO_TO_1M + RATIO_OF_THE_RANGE_FROM_1M_TO_INFINITY))).roundToInt()

    /**
     * Focus distance values at 1m and at infinity.
     */
    private const val FOCUS_DISTANCE_1M = 1.0f
    private const val FOCUS_DISTANCE_INFINITY = 0.0f

    @JvmStatic
    fun getStepSize(): Int {
        return NUMBER_OF_DIVISION_FOR_THE_WHOLE_RANGE
    }

    @JvmStatic
    fun calculateFocusDistance(cameraId: CameraInfo.CameraId, step: Int): Float {
        CamLog.e("CAL DISTANCE:$step")
        if (step <= ONE_METER_STEP) {
            val macroValue = PlatformCapability.getMacroValue(cameraId)
            // Linear from the macro value at step 0 to exactly 1.0 at step 66; with a macro value
            // of 10, step 33 gives 10 - 9 / 66 * 33 = 5.5.
            return macroValue - (macroValue - FOCUS_DISTANCE_1M) / ONE_METER_STEP * step
        } else {
            // Each step past 66 lowers the value by 1/33, so step 67 gives 32/33 and step 99 gives
            // 0.
            val stepSize = (FOCUS_DISTANCE_1M - FOCUS_DISTANCE_INFINITY) / (NUMBER_OF_DIVISION_FOR_THE_WHOLE_RANGE - ONE_METER_STEP)
            return stepSize * (NUMBER_OF_DIVISION_FOR_THE_WHOLE_RANGE - step) + FOCUS_DISTANCE_INFINITY
        }
    }

    @JvmStatic
    fun calculateFocusStep(cameraId: CameraInfo.CameraId, distance: Float): Int {
        if (distance >= FOCUS_DISTANCE_1M) {
            val macroValue = PlatformCapability.getMacroValue(cameraId)
            return ((macroValue - distance) / ((macroValue - FOCUS_DISTANCE_1M) / ONE_METER_STEP)).roundToInt()
        } else {
            val stepSize = (FOCUS_DISTANCE_1M - FOCUS_DISTANCE_INFINITY) / (NUMBER_OF_DIVISION_FOR_THE_WHOLE_RANGE - ONE_METER_STEP)
            // Rounds to the nearest step: 0.5 gives round(16.5) + 66 = 83, which maps back to
            // 16/33 rather than 0.5.
            return ((FOCUS_DISTANCE_1M - distance) / stepSize).roundToInt() + ONE_METER_STEP
        }
    }

    @JvmStatic
    fun getDefaultStep(): Int {
        return ONE_METER_STEP
    }

    @JvmStatic
    fun getDefaultDistance(): Float {
        return FOCUS_DISTANCE_1M
    }
}
