/*
 * Keeps a binding to a camera extension service in another package and forwards screen-off and
 * camera-status calls to it. Each public method only queues a task on a background executor, so
 * binding, unbinding and forwarded calls all run off the caller's thread. Binding creates a
 * one-shot latch that either connection callback releases. A forwarded call made before the
 * connection arrives waits on that latch, then uses whatever service reference is set, or drops
 * the call if none is.
 */
package com.velnenor.photopro.util;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.cameracommon.ICameraExtensionService;
import com.velnenor.photopro.PhotoProApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class CameraExtensionServiceUtil {

    private static final String CAMERA_COMMON_PACKAGE = "com.velnenor.cameracommon";
    private static final String CAMERA_EXTENSION_SERVICE_CLASS = CAMERA_COMMON_PACKAGE
            + ".CameraExtensionService";

    /**
     * Upper bound on how long one forwarded call in getService waits for the connection.
     */
    private static final int CAMERA_EXTENSION_SERVICE_WAIT_TIMEOUT_MILLIS = 3000;

    private static final CameraExtensionServiceUtil sInstance = new CameraExtensionServiceUtil();

    /**
     * Count of one, created by each bind and released by either callback; getService or
     * stopService sets it back to null.
     */
    private CountDownLatch mConnectedSignal;
    private ServiceConnectionCallback mServiceConnection;
    /**
     * True only while bindService reported success, so stopService unbinds only a connection that
     * was actually made.
     */
    private boolean mShouldUnbind;
    private ICameraExtensionService mService;
    private ExecutorService mBackWorker = null;

    private CameraExtensionServiceUtil() {
        if (mBackWorker == null) {
            mBackWorker = ThreadUtil.buildExecutor("CameraExtensionService-Thread");
        }
    }

    public static CameraExtensionServiceUtil getInstance() {
        return sInstance;
    }

    private class ServiceConnectionCallback implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ICameraExtensionService.Stub.asInterface(service);
            // Releases any task blocked in getService so it can go on with the new reference.
            if (mConnectedSignal != null && mConnectedSignal.getCount() > 0) {
                mConnectedSignal.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect also releases waiters, which then see null and skip their call.
            mService = null;
            if (mConnectedSignal != null && mConnectedSignal.getCount() > 0) {
                mConnectedSignal.countDown();
            }
        }

    }

    private void startService() {
        mConnectedSignal = new CountDownLatch(1);
        mServiceConnection = new ServiceConnectionCallback();

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(CAMERA_COMMON_PACKAGE, CAMERA_EXTENSION_SERVICE_CLASS);
        Context context = PhotoProApplication.getContext();
        // Returns false when the service cannot be bound; the connection object is then released
        // right away.
        mShouldUnbind = context.bindService(serviceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        if (mShouldUnbind) {
            if (CamLog.DEBUG) {
                CamLog.d("bind Camera extension service succeed");
            }
        } else {
            // The latch is never released after a failed bind, so the first forwarded call waits
            // the full 3000 ms, gets null and skips. Later calls skip at once because that wait
            // cleared the latch.
            context.unbindService(mServiceConnection);
        }
    }

    private void stopService() {
        if (mShouldUnbind) {
            mShouldUnbind = false;
            Context context = PhotoProApplication.getContext();
            if (CamLog.DEBUG) {
                CamLog.d("unbindService Camera extension service");
            }
            context.unbindService(mServiceConnection);
            mServiceConnection = null;
            mService = null;
            // With the latch cleared, calls queued after unbinding return null at once instead of
            // waiting.
            mConnectedSignal = null;
        }
    }

    private class OnScreenOffTask implements Runnable {

        @Override
        public void run() {
            ICameraExtensionService service = getService();
            if (service != null) {
                try {
                    service.screenOff();
                } catch (Exception e) {
                    CamLog.e("Camera extension service screenOff failed");
                }
            }
        }
    }

    private class UpdateCameraStatusTask implements Runnable {
        private ContentValues mContentValues;

        public UpdateCameraStatusTask(ContentValues contentValues) {
            mContentValues = contentValues;
        }

        @Override
        public void run() {
            ICameraExtensionService service = getService();
            if (service != null) {
                try {
                    service.updateCameraStatus(mContentValues);
                } catch (Exception e) {
                    CamLog.e("Camera extension service updateCameraStatus failed ContentValues = "
                            + mContentValues);
                }
            }
        }
    }

    // Waits once, up to the timeout, for a pending connection before returning the service.
    private ICameraExtensionService getService() {
        if (mService == null) {
            if (mConnectedSignal != null && mConnectedSignal.getCount() > 0) {
                try {
                    mConnectedSignal.await(CAMERA_EXTENSION_SERVICE_WAIT_TIMEOUT_MILLIS,
                            TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    CamLog.e("getCameraExtensionService fail " + e);
                } finally {
                    // Cleared whether the wait succeeded, timed out or was interrupted, so only
                    // one call per bind pays for the wait.
                    mConnectedSignal = null;
                }
            }
        }
        return mService;
    }

    public void screenOff() {
        // Returns at once; the call runs later on the background worker.
        mBackWorker.execute(new OnScreenOffTask());
    }

    public void updateCameraStatus(ContentValues values) {
        mBackWorker.execute(new UpdateCameraStatusTask(values));
    }

    public void bindService() {
        mBackWorker.execute(new Runnable() {

            @Override
            public void run() {
                startService();
            }
        });
    }

    public void unBindService() {
        mBackWorker.execute(new Runnable() {

            @Override
            public void run() {
                stopService();
            }
        });
    }
}
