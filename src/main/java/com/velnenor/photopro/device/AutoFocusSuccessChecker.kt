/*
 * Judges whether autofocus succeeded for each capture and stores the verdict in isAfSuccess, which
 * subclasses can read but only this class writes. Each request picks one of two tests. With AF
 * drive mode 0 and AF region mode 1, only the completed result counts, and it needs a valid AF
 * region plus an accepted failure reason. Otherwise the AF state must be FOCUSED_LOCKED, checked
 * on partial and completed results.
 */
package com.velnenor.photopro.device

import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.os.Handler

import com.velnenor.photopro.util.CamLog

/**
 * Create new AutoFocusSuccessChecker.
 *
 * @param handler The Handler for CaptureResultChecker.
 * @param isAvailableResAfDriveMode The flag for SONYMOBILE_CONTROL_AF_DRIVE_MODE.
 */
abstract class AutoFocusSuccessChecker(handler: Handler,
                                       private val isAvailableResAfDriveMode: Boolean)
    : CaptureResultCheckerBase(handler) {

    protected var isAfSuccess = false
        private set

    override fun checkOnPartial(request: CaptureRequest?, result: CaptureResult?) {
        if (result == null || request == null) return
        // In region mode, partial results are skipped because the region test waits for the
        // completed result.
        if (!determinesAfSuccessByAfRegions(request)) {
            isAfSuccess = checkAfState(result.get(CaptureResult.CONTROL_AF_STATE))
        }
    }

    override fun checkOnCompleted(request: CaptureRequest?, resultHolder: CaptureResultHolder?) {
        if (request == null) return
        // A null holder, or one with no latest result, leaves the previous verdict in place.
        val acquiredResult = resultHolder?.latest ?: return
        if (determinesAfSuccessByAfRegions(request)) {
            val afRegions = acquiredResult.get(CaptureResult.CONTROL_AF_REGIONS)
            val failureReason = acquiredResult.get(SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_FAILURE_REASON)
            isAfSuccess = checkAfRegion(afRegions) && checkAfFailureReason(failureReason)
        } else {
            isAfSuccess = checkAfState(acquiredResult.get(CaptureResult.CONTROL_AF_STATE))
        }
    }

    /**
     * If the drive-mode key is unavailable, this reports 0 and region mode alone decides. If the
     * key is available but unset, it returns null, which rules out the region test.
     */
    private fun getAfDriveMode(request: CaptureRequest): Int? {
        return if (isAvailableResAfDriveMode) {
            request.get(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AF_DRIVE_MODE)
        } else {
            0
        }
    }

    /**
     * Example: drive mode 0 with region mode 1 gives true. Drive mode 0 with region mode null or 2
     * gives false and falls back to the AF state test.
     */
    private fun determinesAfSuccessByAfRegions(request: CaptureRequest): Boolean {
        val afDriveMode = getAfDriveMode(request)
        val afRegionMode = request.get(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AF_REGION_MODE)
        return (afDriveMode != null && afDriveMode == 0
                && afRegionMode != null && afRegionMode == 1)
    }

    private fun checkAfState(state: Int?): Boolean {
        return state != null && state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
    }

    private fun checkAfFailureReason(failureReason: Int?): Boolean {
        return failureReason != null && failureReason == CaptureResult.FLASH_STATE_UNAVAILABLE
    }

    /**
     * Null or empty regions fail. Otherwise the first rectangle that is not all zero passes, so
     * [Rect(0,0,0,0), Rect(10,10,50,50)] gives true.
     */
    private fun checkAfRegion(regions: Array<MeteringRectangle>?): Boolean {
        if (regions == null || regions.size == 0) {
            return false
        }

        regions.forEach {
            if (it.rect != INVALID_RECT) {
                return true
            }
        }

        CamLog.d("There is no valid rect. Treated as AF failure.")
        return false
    }

    companion object {
        /**
         * Compared with equals, so any rectangle with all four edges at 0 counts as invalid.
         */
        private val INVALID_RECT = Rect(0, 0, 0, 0)
    }
}
