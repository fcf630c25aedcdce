/*
 * Reports a cancelled snapshot preparation. Every partial and completed result is checked. When
 * the result's request tag equals token and its AF trigger is CANCEL or IDLE, the callback
 * receives sessionId. Because both paths run the same check, the callback can fire twice for one
 * request.
 */
package com.velnenor.photopro.device

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.Handler

import com.velnenor.photopro.util.CamLog

class PrepareSnapshotCancelChecker(
        handler: Handler,
        private val sessionId: CameraDeviceHandler.CameraSessionId,
        private val token: Any,
        private val prepareSnapshotCallback: CaptureResultNotifier.PrepareSnapshotCallback)
    : CaptureResultCheckerBase(handler) {

    override fun checkOnPartial(request: CaptureRequest, result: CaptureResult) {
        super.checkOnPartial(request, result)

        if (CamLog.DEBUG) CamLog.d("invoke")
        check(request, result)
    }

    override fun checkOnCompleted(request: CaptureRequest, resultHolder: CaptureResultHolder) {
        super.checkOnCompleted(request, resultHolder)

        if (CamLog.DEBUG) CamLog.d("invoke")
        // The holder's latest result stands for the whole capture. check reads the request from
        // result.request, not from its own parameter.
        val totalResult = resultHolder.latest
        check(request, totalResult)
    }

    private fun check(request: CaptureRequest, result: CaptureResult) {
        if (CamLog.VERBOSE) CamLog.d("result.request.tag: ${result.request.tag}, token: $token")
        val current = result.get(CaptureResult.CONTROL_AF_TRIGGER)
        if (CamLog.DEBUG) CamLog.d("invoke current:$current")

        // expect CancelAf case
        if (result.request.tag == token &&
                (current == CaptureResult.CONTROL_AF_TRIGGER_CANCEL || current == CaptureResult.CONTROL_AF_TRIGGER_IDLE)) {
            prepareSnapshotCallback.onPrepareSnapshotCancelled(sessionId)
        }
    }
}
