/*
 * Declares one handler per camera-device event, each taking the shared DeviceStateContext plus an
 * untyped argument list, so that one implementing object can answer every event the context may
 * send it. Because the arguments arrive as Object varargs, the count and types expected for each
 * event are an agreement between caller and implementation that the compiler does not check, and a
 * wrong cast fails only at runtime. Every implementation must give a body for every method, so a
 * state that ignores an event still needs an empty handler. The entry and exit hooks take the
 * context alone.
 */
package com.velnenor.photopro.device.state;

public interface IDeviceState {

    /**
     * When a caller passes no extra arguments, args is an empty array rather than null, so
     * implementations should check args.length before indexing; only an explicit null passed as
     * the whole array arrives as null.
     */
    void handleInitialize(DeviceStateContext c, Object... args);

    void handleCameraOpen(DeviceStateContext c, Object... args);

    void handleCameraOpened(DeviceStateContext c, Object... args);

    void handleRequestAutoFocus(DeviceStateContext c, Object... args);

    void handleCancelAutoFocus(DeviceStateContext c, Object... args);

    void handleCreateSession(DeviceStateContext c, Object... args);

    void handleCaptureSessionConfigured(DeviceStateContext c, Object... args);

    void handleCaptureSessionReady(DeviceStateContext c, Object... args);

    void handleStartPreview(DeviceStateContext c, Object... args);

    void handleEvfPrepared(DeviceStateContext c, Object... args);

    void handleStopPreview(DeviceStateContext c, Object... args);

    void handleCapture(DeviceStateContext c, Object... args);

    void handleRequestPrepareSnapshot(DeviceStateContext c, Object... args);

    void handleCancelPrepareSnapshot(DeviceStateContext c, Object... args);

    void handlePrepareSnapshotCanceled(DeviceStateContext c, Object... args);

    void handleCaptureBurst(DeviceStateContext c, Object... args);

    void handleFinishBurst(DeviceStateContext c, Object... args);

    void handleCancelBurst(DeviceStateContext c, Object... args);

    void handleCameraClose(DeviceStateContext c, Object... args);

    void handleFinalize(DeviceStateContext c, Object... args);

    /**
     * From here most methods come as start and stop pairs, but the interface does not tie them
     * together, so each state has to handle the stop of any start it accepts on its own.
     */
    void handleStartFaceDetection(DeviceStateContext c, Object... args);

    void handleStopFaceDetection(DeviceStateContext c, Object... args);

    void handleStartObjectTracking(DeviceStateContext c, Object... args);

    void handleStopObjectTracking(DeviceStateContext c, Object... args);

    void handleStartFusionMonitoring(DeviceStateContext c, Object... args);

    void handleStopFusionMonitoring(DeviceStateContext c, Object... args);

    void handleStartSceneRecognition(DeviceStateContext c, Object... args);

    void handleStopSceneRecognition(DeviceStateContext c, Object... args);

    void handleStartAutoFlashMonitoring(DeviceStateContext c, Object... args);

    void handleStopAutoFlashMonitoring(DeviceStateContext c, Object... args);

    void handleOnPreCaptureDone(DeviceStateContext c, Object... args);

    void handleOnTakePictureDone(DeviceStateContext c, Object... args);

    void handleOnShutterProcessFail(DeviceStateContext c, Object... args);

    void handleOnBurstCaptureDone(DeviceStateContext c, Object... args);

    void handleOnBokehEnable(DeviceStateContext c, Object... args);

    void handleOnBokehDisable(DeviceStateContext c, Object... args);

    void handleOnExposureDone(DeviceStateContext c, Object... args);

    void handleOnRequestPreviewFrameProvider(DeviceStateContext c,
            Object... args);

    void handleOnRequestHistogramPreviewFrame(DeviceStateContext c,
            Object... args);

    void handleChangeLens(DeviceStateContext c, Object... args);

    void handleOnPrepareSnapshotDone(DeviceStateContext c, Object... args);

    void handleOnPrepareBurstDone(DeviceStateContext c, Object... args);

    void handleRecordingReady(DeviceStateContext c, Object... args);

    void handleError(DeviceStateContext c, Object... args);

    void handleSetHistogramEnabled(DeviceStateContext c, Object... args);

    void handleCaptureAfterObjectTracked(DeviceStateContext c, Object... args);

    void handleBurstCaptureAfterObjectTracked(DeviceStateContext c,
            Object... args);

    void handleOnObjectTracked(DeviceStateContext c, Object... args);

    void handleOnObjectTrackingLost(DeviceStateContext c, Object... args);

    void handleChangeSelectedFace(DeviceStateContext c, Object... args);

    void handleStartWbCustom(DeviceStateContext c, Object... args);

    void handleStopWbCustom(DeviceStateContext c, Object... args);

    void handleOnAutoFocusRequested(DeviceStateContext c, Object... args);

    void handleOnAutoFocusDone(DeviceStateContext c, Object... args);

    void handleOnAutoFocusCanceled(DeviceStateContext c, Object... args);

    void handleStartBokehMonitoring(DeviceStateContext c, Object... args);

    void handleStopBokehMonitoring(DeviceStateContext c, Object... args);

    void handleStartMonitorPoseRotation(DeviceStateContext c, Object... args);

    void handleStopMonitorPoseRotation(DeviceStateContext c, Object... args);

    void handleOnGreenMagentaColorChanged(DeviceStateContext c, Object... args);

    void handleOnAmberBlueColorChanged(DeviceStateContext c, Object... args);

    /**
     * Unlike the handle methods this receives no argument list, so any data a state needs here has
     * to come from the context or from the state itself.
     */
    void entry(DeviceStateContext c);

    /**
     * Like entry, this gets only the context and returns nothing.
     */
    void exit(DeviceStateContext c);
}
