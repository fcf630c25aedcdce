/*
 * Photo preview state used while autofocus is held locked, reusing the parent's handlers but
 * swapping the autofocus ones: requesting focus does nothing, and cancelling focus unlocks it and
 * moves to DeviceStateAfModeChanging with false. Prepare-snapshot and tracked-capture handlers
 * pass the opposite flags to the parent's, and session creation, surface-prepared and
 * session-ready events are ignored.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.SnapshotRequest;

public class DeviceStatePhotoPreviewWithAfLocked extends DeviceStatePhotoPreview {

    DeviceStatePhotoPreviewWithAfLocked() {
        // Passes false, so entry never restarts the repeating request.
        super("StatePhotoPreviewWithAfLocked", false);
    }

    @Override
    public void handleRequestAutoFocus(DeviceStateContext context, Object... args) {
        // No action
    }

    @Override
    public void handleCancelAutoFocus(DeviceStateContext context, Object... args) {
        cancelAutoFocus(context);
        setNextState(new DeviceStateAfModeChanging(false));
    }

    @Override
    public void handleRequestPrepareSnapshot(DeviceStateContext context, Object... args) {
        String debugTag = (String) args[0];
        // requestPrepareSnapshot gets false and the next state true, the reverse of the parent
        // state.
        requestPrepareSnapshot(context, debugTag, false);
        setNextState(new DeviceStatePhotoPrepareSnapshot(true));
    }

    @Override
    public void handleCaptureAfterObjectTracked(DeviceStateContext context, Object... args) {
        SnapshotRequest snapshotRequest = (SnapshotRequest) args[0];
        String debugTag = (String) args[1];
        Boolean isQuickCapture = (Boolean) args[2];
        context.setSnapshotRequestInfo(snapshotRequest, isQuickCapture);
        setNextState(new DeviceStatePhotoCaptureWaitingTrackedObject(debugTag, true));
    }

    @Override
    public void handleBurstCaptureAfterObjectTracked(DeviceStateContext context, Object... args) {
        SnapshotRequest snapshotRequest = (SnapshotRequest) args[0];
        String debugTag = (String) args[1];
        Boolean isQuickCapture = (Boolean) args[2];
        Boolean isAfLocked = (Boolean) args[3];
        context.setSnapshotRequestInfo(snapshotRequest, isQuickCapture);
        setNextState(new DeviceStateBurstWaitingTrackedObject(debugTag, isAfLocked, true));
    }

    @Override
    public void handleCaptureSessionReady(DeviceStateContext context, Object ... args) {
        // No action
    }

    /**
     * A session request made in this state is neither created nor parked for a later surface.
     */
    @Override
    public void handleCreateSession(DeviceStateContext context, Object ... args) {
        // No action
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object ... args){
        // No action
    }

    @Override
    public void handleOnAutoFocusDone(DeviceStateContext context, Object ... args) {
        // No action
    }
}
