/*
 * Creates one DeviceStateMachine per camera session, each with its own background HandlerThread,
 * and tracks live sessions in a FIFO list guarded by a lock. If another session is still active
 * when a new one is created, the new machine receives its initialize event with a flag telling it
 * to wait before opening. Each machine reports back through the inner callback when it becomes
 * invalid. That callback removes its session from the list and forwards the event to the outer
 * callback only if the session was still listed.
 */
package com.velnenor.photopro.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.util.CamLog;

import java.util.LinkedList;

/**
 * This is a Finite State Machine Manager for next camera session initialization.
 */
class DeviceStateMachineManager {
    private Context mApplicationContext;
    private CameraDeviceHandler.CameraDeviceHandlerInquirer mCameraDeviceHandler;
    private DeviceStateMachine.IDeviceStateMachineLifeCycle mDeviceStateMachineCallback = null;
    private Handler mUiThreadHandler;
    private final Object mActiveCameraSessionListLock = new Object();
    /**
     * Holds sessions in creation order, so getFirst is the oldest session still active; an entry
     * stays until removeActiveCameraSession drops it.
     */
    private LinkedList<CameraDeviceHandler.CameraSessionId> mActiveCameraSessionList;

    /**
     * Constructor.
     * @param applicationContext application context.
     * @param cameraDeviceHandler camera device handler.
     * @param deviceMachineCallback callback for device state machine.
     */
    DeviceStateMachineManager(final Context applicationContext,
                              final CameraDeviceHandler.CameraDeviceHandlerInquirer cameraDeviceHandler,
                              DeviceStateMachine.IDeviceStateMachineLifeCycle deviceMachineCallback) {
        mApplicationContext = applicationContext;
        mCameraDeviceHandler = cameraDeviceHandler;
        mUiThreadHandler = PhotoProApplication.getUiThreadHandler();
        mDeviceStateMachineCallback = deviceMachineCallback;
        mActiveCameraSessionList = new LinkedList<CameraDeviceHandler.CameraSessionId>();
    }

    /**
     * Create Device State Machine with the given argument.
     *
     * @param sessionId session id.
     * @param cameraId camera Id for creating camera session.
     * @param cameraController camera controller.
     * @return DeviceStateMachine device state machine.
     */
    DeviceStateMachine createDeviceStateMachine(final CameraDeviceHandler.CameraSessionId sessionId,
                                                final CameraInfo.CameraId cameraId,
                                                final CameraController cameraController) {
        if (CamLog.DEBUG) {
            CamLog.d("Initialize DeviceState. create sessionID:" + sessionId);
        }
        // Checking the list size and adding the new session under one lock means two concurrent
        // creations cannot both see an empty list and both skip waiting.
        synchronized (mActiveCameraSessionListLock) {
            // for prepare camera job operation.
            HandlerThread cameraHandlerThread =
                    new HandlerThread("CameraAccess_" + sessionId.toString(),
                            Process.THREAD_PRIORITY_BACKGROUND);
            cameraHandlerThread.start();
            Handler cameraHandler = new Handler(cameraHandlerThread.getLooper());
            // For example, with session A still listed, creating B sees size 1, so B is
            // initialized with isNeedWaitOpen true.
            boolean isNeedWaitOpen = mActiveCameraSessionList.size() > 0;
            if (isNeedWaitOpen) {
                CamLog.d("Session[" + sessionId + "] is pending to open due to active session["
                        + mActiveCameraSessionList.getFirst() + "] exists.");
            }

            DeviceStateMachine deviceStateMachine = new DeviceStateMachine(
                    mApplicationContext, mCameraDeviceHandler, cameraHandler,
                    mUiThreadHandler,
                    new DeviceStateMachineLifeCycleCallback());
            // The session is recorded before the initialize event is sent, so it counts as active
            // for any creation that follows.
            mActiveCameraSessionList.offer(sessionId);
            deviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_INITIALIZE,
                    sessionId, cameraId, isNeedWaitOpen, cameraController);
            return deviceStateMachine;
        }
    }

    /**
     * Returns true only when the session was listed and is now removed. A repeated or unknown id
     * logs a warning and returns false, which keeps the outer onInvalid to at most once per listed
     * entry.
     */
    boolean removeActiveCameraSession(CameraDeviceHandler.CameraSessionId sessionId) {
        synchronized (mActiveCameraSessionListLock) {
            if (mActiveCameraSessionList.contains(sessionId)) {
                mActiveCameraSessionList.remove(sessionId);
                return true;
            }
            CamLog.w("Session[" + sessionId + "] is already invalid.");
        }
        return false;
    }

    private class DeviceStateMachineLifeCycleCallback
            implements DeviceStateMachine.IDeviceStateMachineLifeCycle {
        @Override
        public void onInvalid(CameraDeviceHandler.CameraSessionId sessionId) {
            // Forwarding depends on the removal result, so a session already removed directly does
            // not notify the outer callback again.
            if (removeActiveCameraSession(sessionId)) {
                if (mDeviceStateMachineCallback != null) {
                    mDeviceStateMachineCallback.onInvalid(sessionId);
                }
            }
        }
    }

}
