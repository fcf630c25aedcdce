/*
 * Keeps the last notified value of each battery and thermal field and calls the notifier only on a
 * change, so repeated broadcasts with the same values stay silent. The battery level is turned
 * into a percentage and combined with the plug state and the low-battery flag into one status. The
 * thermal status comes from two sources, the platform listener and the heated broadcast, which
 * share one stored value. register and unregister have to be called in pairs.
 */
package com.velnenor.photopro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.velnenor.photopro.SystemEventNotifier.BatteryStatus;
import com.velnenor.photopro.SystemEventNotifier.ThermalStatus;

/**
 * Feeds a SystemEventNotifierImpl from the battery broadcast (level, low battery and power
 * connection), the platform thermal status and the camera-heated broadcast. Each value is notified
 * when it changes. It sits in this package because the notify methods are package-private.
 */
public class SystemEventReceiver extends BroadcastReceiver
        implements PowerManager.OnThermalStatusChangedListener {
    private static final String ACTION_CAMERA_HEATED_OVER_CRITICAL =
            "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL";
    /** At or below this level, in percent, off power, the battery is critical. */
    private static final int CRITICAL_BATTERY_LEVEL = 5;

    private final SystemEventNotifierImpl mNotifier;
    private BatteryStatus mBatteryStatus;
    /**
     * The -1 here and the null fields never equal a real reading, so the first valid broadcast
     * notifies every value.
     */
    private int mBatteryLevel = -1;
    private Boolean mIsPowerConnected;
    private ThermalStatus mThermalStatus;

    public SystemEventReceiver(SystemEventNotifierImpl notifier) {
        mNotifier = notifier;
    }

    /**
     * The battery broadcast is sticky, so the current battery state is notified at once.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ACTION_CAMERA_HEATED_OVER_CRITICAL);
        context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        context.getSystemService(PowerManager.class).addThermalStatusListener(this);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
        context.getSystemService(PowerManager.class).removeThermalStatusListener(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CAMERA_HEATED_OVER_CRITICAL.equals(intent.getAction())) {
            updateThermalStatus(ThermalStatus.CRITICAL);
        } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            boolean isPowerConnected = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            // A broadcast without a usable level or scale is ignored entirely, including its plug
            // state.
            if (level < 0 || scale <= 0) {
                return;
            }
            // Integer percentage, rounded down: level 45 of scale 50 gives 90, and 9 of 200 gives
            // 4.
            level = level * 100 / scale;

            BatteryStatus status = BatteryStatus.NORMAL;
            // On power the status is always NORMAL; off power, 3 percent is CRITICAL even without
            // the low flag, and 20 percent with the low flag is WARNING.
            if (!isPowerConnected) {
                if (level <= CRITICAL_BATTERY_LEVEL) {
                    status = BatteryStatus.CRITICAL;
                } else if (intent.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false)) {
                    status = BatteryStatus.WARNING;
                }
            }
            if (level != mBatteryLevel) {
                mBatteryLevel = level;
                mNotifier.notifyBatteryLevelChanged(level);
            }
            if (mIsPowerConnected == null || mIsPowerConnected != isPowerConnected) {
                mIsPowerConnected = isPowerConnected;
                mNotifier.notifyPowerConnectionStateChanged(isPowerConnected);
            }
            if (status != mBatteryStatus) {
                mBatteryStatus = status;
                mNotifier.notifyBatteryStateChanged(status);
            }
        }
    }

    @Override
    public void onThermalStatusChanged(int status) {
        // Platform levels are ordered, so MODERATE and SEVERE map to WARNING, and CRITICAL and
        // anything above it map to CRITICAL.
        if (status >= PowerManager.THERMAL_STATUS_CRITICAL) {
            updateThermalStatus(ThermalStatus.CRITICAL);
        } else if (status >= PowerManager.THERMAL_STATUS_MODERATE) {
            updateThermalStatus(ThermalStatus.WARNING);
        } else {
            updateThermalStatus(ThermalStatus.NORMAL);
        }
    }

    /**
     * Shared by both thermal sources, so a heated broadcast followed by a platform CRITICAL
     * notifies once, and a later platform NORMAL clears it.
     */
    private void updateThermalStatus(ThermalStatus status) {
        if (status != mThermalStatus) {
            mThermalStatus = status;
            mNotifier.notifyThermalStateChanged(status);
        }
    }
}
