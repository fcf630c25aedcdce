package com.velnenor.photopro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Superclass to implement in order to hook a callback when the screen is turned off.
 */
public abstract class ScreenOffReceiverBase extends BroadcastReceiver {

    private boolean mIsRegistered;

    public abstract void onScreenOff();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The broadcast can arrive after the screen is already back on, so the callback fires
            // only while the device is not interactive. A missing PowerManager counts as screen
            // off.
            boolean isScreenOn = manager != null && manager.isInteractive();
            if (!isScreenOn) {
                onScreenOff();
            }
        }
    }

    /**
     * This method registers this receiver to given context.
     * @param context the caller context.
     */
    public final void registerTo(Context context) {
        // The flag is per instance, not per context, so repeated registration is a no-op until
        // unregisterFrom runs.
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(this, intentFilter);
        }
        mIsRegistered = true;
    }

    /**
     * This method unregisters this receiver from given context.
     * @param context the caller context.
     */
    public final void unregisterFrom(Context context) {
        // unregisterReceiver throws for a receiver that is not registered, so it is called only
        // when the flag says registration happened.
        if (mIsRegistered) {
            context.unregisterReceiver(this);
        }
        mIsRegistered = false;
    }
}
