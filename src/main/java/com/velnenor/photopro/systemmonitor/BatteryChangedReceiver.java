/*
 * Tracks the battery charge in percent from battery broadcasts; getBatteryLevel reads 0 until a
 * broadcast with a level and a positive scale has arrived.
 */
package com.velnenor.photopro.systemmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Holds the battery level, in percent, from the last ACTION_BATTERY_CHANGED broadcast it received.
 */
public class BatteryChangedReceiver extends BroadcastReceiver {
    private int mBatteryLevel;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            // Integer math truncates: a level of 37 on a scale of 50 gives 3700 / 50 = 74.
            mBatteryLevel = level * 100 / scale;
        }
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }
}
