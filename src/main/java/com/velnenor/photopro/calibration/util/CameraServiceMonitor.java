/*
 * Tracks camera availability reported by CameraManager and runs a pending action on the UI thread
 * once a camera becomes available, or an error action if none does within seven seconds.
 * runAfterCameraAvailable stores the action under mLock and posts a timeout to the monitor thread
 * handler. The first onCameraAvailable takes the action, posts it to the shared UI handler and
 * cancels the timeout, while the timeout instead drops the action and posts the error runnable.
 * Availability is kept per camera id, and isCameraAvailable is true only when every id seen so far
 * is available.
 */
package com.velnenor.photopro.calibration.util;

import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.velnenor.photopro.calibration.ui.SpiritLevelCalibrationActivity;

import java.util.HashMap;
import java.util.Map;

public class CameraServiceMonitor extends CameraManager.AvailabilityCallback {

    private static final long TIMEOUT_WAIT_FOR_CAMERA_AVAILABLE_MILLIS = 7000L;
    /**
     * Read and cleared together under mLock, so the action is posted at most once.
     */
    private Runnable mRunnable = null;
    private Runnable mErrorRunnable = null;
    private final Object mLock = new Object();

    private boolean mIsCameraAvailable = false;
    private CameraAvailableTimeoutTask mCameraAvailableTimeoutTask;

    private Handler mCameraMonitorThreadHandler = null;
    private Map<String, Boolean> mCameraAvailableMap = new HashMap<String, Boolean>();
    private Handler mUiThreadHandler;

    public CameraServiceMonitor(Handler handler) {
        mCameraMonitorThreadHandler = handler;
        mUiThreadHandler = SpiritLevelCalibrationActivity.getUiThreadHandler();
    }

    @Override
    public void onCameraAvailable(String cameraId) {
        super.onCameraAvailable(cameraId);
        setCameraAvailable(cameraId, true);
        Runnable runnable;
        synchronized (mLock) {
            // Any camera id becoming available releases the action; because it is swapped out
            // under the lock, a second callback finds null and posts nothing.
            runnable = mRunnable;
            mRunnable = null;
        }
        if (null != runnable) {
            mUiThreadHandler.post(runnable);
            cancelCameraAvailableTimeoutTask();
        }
    }

    @Override
    public void onCameraUnavailable(String cameraId) {
        super.onCameraUnavailable(cameraId);
        setCameraAvailable(cameraId, false);
    }

    public void runAfterCameraAvailable(Runnable runnable) {
        synchronized (mLock) {
            mRunnable = runnable;
        }
        requestCameraAvailableTimeoutTask();
    }

    public void cancelRunAfterCameraAvailable() {
        synchronized (mLock) {
            mUiThreadHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
        mErrorRunnable = null;
    }

    public void setErrorRunnable(Runnable runnable) {
        mErrorRunnable = runnable;
    }

    /**
     * Example: with id 0 available and id 1 unavailable the flag is false; once id 1 reports
     * available, every value is true and the flag becomes true.
     */
    private synchronized void setCameraAvailable(String cameraId, boolean isAvailable) {

        mCameraAvailableMap.put(cameraId, isAvailable);
        for (boolean cameraFlag : mCameraAvailableMap.values()) {
            if (!cameraFlag) {
                mIsCameraAvailable = false;
                return;
            }
        }
        mIsCameraAvailable = true;
    }

    public synchronized boolean isCameraAvailable() {
        return mIsCameraAvailable;
    }

    public void cancelDelayedRunnable() {
        cancelCameraAvailableTimeoutTask();
        cancelRunAfterCameraAvailable();
    }

    private void requestCameraAvailableTimeoutTask() {
        // The same task instance is kept, so removeCallbacks in cancel can find it; without a
        // monitor handler no timeout is scheduled and the error runnable is never posted.
        if (null == mCameraAvailableTimeoutTask) {
            mCameraAvailableTimeoutTask = new CameraAvailableTimeoutTask();
        }
        if (null != mCameraMonitorThreadHandler) {
            mCameraMonitorThreadHandler.postDelayed(mCameraAvailableTimeoutTask,
                    TIMEOUT_WAIT_FOR_CAMERA_AVAILABLE_MILLIS);
        }
    }

    private void cancelCameraAvailableTimeoutTask() {
        if (null != mCameraMonitorThreadHandler) {
            mCameraMonitorThreadHandler.removeCallbacks(mCameraAvailableTimeoutTask);
            mCameraAvailableTimeoutTask = null;
        }
    }

    private class CameraAvailableTimeoutTask implements Runnable {
        boolean mIsOpenCloseCompleted = false;

        @Override
        public void run() {
            // Clearing the action first means a camera that becomes available afterwards no longer
            // runs it.
            synchronized (mLock) {
                mRunnable = null;
            }
            mUiThreadHandler.post(mErrorRunnable);
            return;
        }
    }

}
