/*
 * Sets up process-wide state once per process: it stores a static context, initializes the Idd
 * logging and the camera settings, and starts reading platform capabilities in the background,
 * loading all camera settings when that finishes. It also hands out a main-thread handler and one
 * lazily created Storage.
 */
package com.velnenor.photopro;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.photopro.idd.IddCamLog;
import com.velnenor.photopro.idd.core.IddManager;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.capability.PlatformCapability;

public class PhotoProApplication extends Application {
    private static Context sContext;
    private static final Handler sUiThreadHandler = new Handler(Looper.getMainLooper());

    private Storage mStorage;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        IddManager.init(this, new IddCamLog());
        CameraProSetting.getInstance().init();
        // The camera settings depend on the capabilities, so they are loaded once these are read.
        PlatformCapability.prepareAsync(new PlatformCapability.OnPlatformCapabilityPreparedCallback() {
            @Override
            public void onPrepared() {
                CameraProSetting.getInstance().loadAllCameraSettings();
            }
        });
    }

    public static Context getContext() {
        return sContext;
    }

    public static Handler getUiThreadHandler() {
        return sUiThreadHandler;
    }

    /**
     * Synchronized so concurrent first calls still create a single Storage, which every caller
     * then shares.
     */
    public synchronized Storage getStorage() {
        if (mStorage == null) {
            mStorage = new Storage(this);
        }
        return mStorage;
    }
}
