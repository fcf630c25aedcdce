/*
 * Turns each CameraAccessor call into work for two collaborators given at construction. Listener
 * registrations are stored on the CameraStatusNotifierImpl. Camera operations go to the
 * StateMachine, mostly as a TransitterEvent passed to sendEvent with the call's arguments as
 * payload, and in a few cases as a direct method call. The class keeps no state of its own beyond
 * those two references, so any ordering rules between operations are left to the state machine.
 * Every method returns void, so results come back only through the callbacks sent with an event or
 * the listeners set on the notifier.
 */
package com.velnenor.photopro;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;
import android.view.Surface;

import com.velnenor.photopro.configuration.parameters.FocusArea;
import com.velnenor.photopro.configuration.parameters.FocusMode;
import com.velnenor.photopro.configuration.parameters.Metering;
import com.velnenor.photopro.controller.StateMachine;
import com.velnenor.photopro.recorder.RecordingProfile;
import com.velnenor.photopro.setting.CameraSettingsHolder;

import java.util.List;

/**
 * Implementation of CameraAccessor interface.
 */
public final class CameraAccessorImpl implements CameraAccessor {
    /**
     * Receives every operation in this class except listener registration; calls are forwarded at
     * once, with no check of the current camera state here.
     */
    private final StateMachine mStateMachine;
    /**
     * Holds the listener slots: the setters below only store a listener there, and the notifier's
     * notify methods later deliver results to it.
     */
    private final CameraStatusNotifierImpl mCameraStatusNotifier;

    /**
     * Package-private, so instances are created from within this package with an already built
     * state machine and notifier. Neither argument is checked for null here, and a null would only
     * surface on the first forwarded call.
     */
    CameraAccessorImpl(StateMachine stateMachine, CameraStatusNotifierImpl cameraStatusNotifier) {
        mStateMachine = stateMachine;
        mCameraStatusNotifier = cameraStatusNotifier;
    }

    @Override
    public void setDetectSceneListener(CameraStatusNotifier.DetectSceneListener listener) {
        mCameraStatusNotifier.setDetectSceneListener(listener);
    }

    @Override
    public void setFaceDetectListener(CameraStatusNotifier.FaceDetectListener listener) {
        mCameraStatusNotifier.setFaceDetectListener(listener);
    }

    @Override
    public void setBokehResultListener(CameraStatusNotifier.BokehResultListener listener) {
        mCameraStatusNotifier.setBokehResultListener(listener);
    }

    @Override
    public void setDeviceListener(CameraStatusNotifier.DeviceListener listener) {
        mCameraStatusNotifier.setDeviceListener(listener);
    }

    @Override
    public void setSsIsoEvDetectListener(CameraStatusNotifier.SsIsoEvDetectListener listener) {
        mCameraStatusNotifier.setSsIsoEvDetectListener(listener);
    }

    @Override
    public void setHistogramUpdateListener(CameraStatusNotifier.HistogramUpdateListener listener) {
        mCameraStatusNotifier.setHistogramUpdateListener(listener);
    }

    @Override
    public void setAutoFlashListener(CameraStatusNotifier.AutoFlashListener listener) {
        mCameraStatusNotifier.setAutoFlashListener(listener);
    }

    @Override
    public void setCropRegionListener(CameraStatusNotifier.CropRegionListener listener) {
        mCameraStatusNotifier.setCropRegionListener(listener);
    }

    @Override
    public void setPoseRotationListener(CameraStatusNotifier.PoseRotationResultListener listener) {
        // The accessor's setPoseRotationListener maps onto the notifier's
        // setPoseRotationResultListener; the names differ but both take the same
        // PoseRotationResultListener.
        mCameraStatusNotifier.setPoseRotationResultListener(listener);
    }

    @Override
    public void startMonitorPoseRotation() {
        // Starting and stopping pose rotation monitoring are separate events with no payload.
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_START_MONITOR_POSEROTATION);
    }

    @Override
    public void stopMonitorPoseRotation() {
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_STOP_MONITOR_POSEROTATION);
    }

    @Override
    public void setSurface(Surface surface, Size size) {
        // The surface and its size travel together as the payload of the surface-prepared event.
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_ON_SURFACE_PREPARED,
                surface, size);
    }

    @Override
    public void stopPreview() {
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_REQUEST_STOP_PREVIEW);
    }

    @Override
    public void applyChangedSetting(List<String> reloadModes,
            CameraSettingsHolder cameraSettingsHolder, PreviewCallback previewCallback) {
        // Settings changes bypass sendEvent and call the state machine directly, passing the
        // reload modes, the settings holder and the preview callback unchanged.
        mStateMachine.applyChangedSetting(reloadModes, cameraSettingsHolder, previewCallback);
    }

    @Override
    public void applyShutterSoundSetting(boolean isShutterSoundEnabled, boolean isFocusSoundEnabled) {
        mStateMachine.setShutterSoundSetting(isShutterSoundEnabled, isFocusSoundEnabled);
    }

    @Override
    public void switchModeAndCamera(CameraSettingsHolder settings,
            ModeAndCameraSwitchCallback callback) {
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_REQUEST_SWITCH_MODE_AND_CAMERA,
                settings, callback);
    }

    @Override
    public void setFocusPosition(Rect rect, boolean isDetected, boolean locked, Metering metering,
                                 FocusArea focusArea, AutoFocusCallback callback) {
        // The touch rectangle, detection and lock flags, metering, focus area and callback go as
        // one payload, in this order.
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_SET_TOUCHED_POSITION,
                rect, isDetected, locked, metering, focusArea, callback);
    }

    @Override
    public void clearFocus() {
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_CLEAR_FOCUS);
    }

    @Override
    public void clearTouchFocus(FocusArea focusArea, Metering metering, boolean fromSetting) {
        // Sends the same EVENT_CLEAR_FOCUS as clearFocus, but with focus area, metering and the
        // fromSetting flag attached, so this event is sent both with an empty payload and with
        // these three values.
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_CLEAR_FOCUS, focusArea, metering, fromSetting);
    }

    @Override
    public void selectObjectPosition(Point start, Point end, AutoFocusCallback callback) {

    }

    @Override
    public void selectFace(Point touchPoint) {
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_CHANGE_SELECTED_FACE,
                touchPoint);
    }

    @Override
    public void deselectObjectPosition() {
        // stopObjectTracking sends this same event, so to the state machine deselecting an object
        // position and stopping tracking are one operation.
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_DESELECT_OBJECT_POSITION);
    }

    @Override
    public void startAutoFocusAfterObjectTracked(Point point, Rect originalRect,
            AutoFocusCallback callback) {
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_START_AF_AFTER_OBJECT_TRACKED,
                point, originalRect, callback);
    }

    @Override
    public void lockAutoFocus(AutoFocusCallback callback) {
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_REQUEST_AF_LOCK, callback);
    }

    @Override
    public void unlockAutoFocus() {
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_REQUEST_AF_UNLOCK);
    }

    @Override
    public void prepareCapture(AutoFocusCallback autoFocusCallback,
                               PrepareCaptureCallback callback) {
        // Capture preparation carries two callbacks: one for the focus result and one for the
        // readiness result.
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_CAPTURE_READY,
                autoFocusCallback, callback);
    }

    @Override
    public void cancelPrepareCapture(boolean forceCancel) {
        // forceCancel is passed through unchanged as the event payload.
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_CANCEL_PREPARE_CAPTURE, forceCancel);
    }

    @Override
    public void startCapture(RequestCaptureParam param, CaptureCallback callback) {
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_CAPTURE, param, callback);
    }

    @Override
    public void cancelCapture() {
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_CAPTURE_CANCEL);
    }

    @Override
    public void startBurstCaptures(RequestCaptureParam param, CaptureCallback callback) {
        // Single and burst capture take the same parameter and callback types and differ only in
        // the event sent.
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_CAPTURE_BURST, param, callback);
    }

    @Override
    public void startRecording(RequestRecordingParam param) {
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_START_RECORDING, param);
    }

    @Override
    public void stopRecording() {

    }

    @Override
    public void pauseRecording() {

    }

    @Override
    public void resumeRecording() {

    }

    @Override
    public void prepareRecording() {

    }

    @Override
    public void registerCallback(RecordingCallback recordingCallback) {
        // Recording results are reported through a callback registered directly on the state
        // machine, not one passed with startRecording.
        mStateMachine.registerRecordingCallback(recordingCallback);
    }

    @Override
    public void startObjectTracking(Rect rect, FocusMode focusMode,
            ObjectTrackingCallback callback) {
        // Uses a different event from startAutoFocusAfterObjectTracked; this one carries the
        // selected rectangle, the focus mode and the tracking callback.
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_SET_SELECTED_OBJECT_POSITION,
                rect, focusMode, callback);
    }

    @Override
    public void stopObjectTracking() {
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_DESELECT_OBJECT_POSITION);
    }

    @Override
    public void startFaceDetection() {
        // Face detection start and stop are direct state machine calls rather than events.
        mStateMachine.startFaceDetection();
    }

    @Override
    public void stopFaceDetection() {
        mStateMachine.stopFaceDetection();
    }

    @Override
    public void setRecordingProfile(RecordingProfile profile) {
        mStateMachine.setRecordingProfile(profile);
    }

    @Override
    public void setBokehEnabled(boolean enabled, Float subjectArea) {

    }

    @Override
    public void changeBokehStrength(Float subjectArea) {

    }

    @Override
    public void setTorch(boolean on) {
        // Torch changes go straight to the state machine instead of through sendEvent.
        mStateMachine.setTorchAndCommit(on);
    }

    @Override
    public void closeCamera() {
        // Closing the camera also bypasses sendEvent.
        mStateMachine.closeCamera();
    }

    @Override
    public void startWbCustom(WbCustomStateChangedCallback callback) {
        // Starting custom white balance carries a callback for its state changes, while the stop
        // event carries nothing.
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_START_WB_CUSTOM_TRIGGER,
                callback);
    }

    @Override
    public void stopWbCustom() {
        mStateMachine.sendEvent(StateMachine.TransitterEvent.EVENT_STOP_WB_CUSTOM_TRIGGER);
    }

    @Override
    public void startHistogram() {
        // Histogram start and stop send the same event and differ only in the boolean payload:
        // true here, false in stopHistogram.
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_REQUEST_HISTOGRAM_PREVIEW_FRAME, true);
    }

    @Override
    public void stopHistogram() {
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_REQUEST_HISTOGRAM_PREVIEW_FRAME, false);
    }

    @Override
    public void prepareSurfaceSwitch(SurfaceSwitchCallback callback) {
        // The callback travels with the event as its only payload.
        mStateMachine.sendEvent(
                StateMachine.TransitterEvent.EVENT_PREPARE_SURFACE_SWITCH, callback);
    }
}
