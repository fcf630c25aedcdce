package com.velnenor.photopro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.systemmonitor.StorageStateMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 3: battery, thermal and power broadcasts feed SystemEventNotifierImpl, and the storage
 * state feeds StorageStatusNotifierImpl; the listeners are those FragmentController registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhotoProApplication.class)
public class SystemStatusFeedTest {

    @Test
    public void lowBatteryThermalAndPowerBroadcastsReachTheSystemEventListener() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        SystemEventNotifierImpl notifier = new SystemEventNotifierImpl();
        SystemEventReceiver receiver = new SystemEventReceiver(notifier);
        receiver.register(app);
        notifier.registerSystemEventListener(new SystemEventNotifier.SystemEventListener() {
            @Override
            public void onBatteryStateChanged(SystemEventNotifier.BatteryStatus status) {
                events.add("battery " + status);
            }

            @Override
            public void onBatteryLevelChanged(int batteryLevel) {
                events.add("level " + batteryLevel);
            }

            @Override
            public void onThermalStateChanged(SystemEventNotifier.ThermalStatus status) {
                events.add("thermal " + status);
            }

            @Override
            public void onPowerConnectionChanged(boolean isConnect) {
                events.add("power " + isConnect);
            }
        });
        assertEquals(Arrays.asList("battery NORMAL", "level 100", "thermal NORMAL"), events);
        events.clear();

        app.sendBroadcast(battery(30, 200, true, false));
        app.sendBroadcast(battery(30, 200, true, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("level 15", "power false", "battery WARNING"), events);
        events.clear();

        app.sendBroadcast(battery(8, 200, true, false));
        app.sendBroadcast(battery(8, 200, true, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("level 4", "battery CRITICAL", "power true", "battery NORMAL"),
                events);
        events.clear();

        PowerManager powerManager = app.getSystemService(PowerManager.class);
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        app.sendBroadcast(new Intent("com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        assertEquals(Arrays.asList("thermal WARNING", "thermal CRITICAL", "thermal NORMAL"),
                events);

        receiver.unregister(app);
    }

    @Test
    public void fullStorageReachesTheStorageStateListener() {
        final List<String> events = new ArrayList<>();
        StorageStatusNotifierImpl notifier = new StorageStatusNotifierImpl();
        notifier.registerStorageStateListener(new StorageStatusNotifier.StorageStateListener() {
            @Override
            public void onSdPermissionGranted() {
            }

            @Override
            public void onStorageStateChanged(Storage.StorageType type, Storage.StorageState state,
                    boolean storageShouldChange, boolean inBurstMode) {
                events.add(type + " " + state + " " + storageShouldChange + " " + inBurstMode);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000,
                500_000);
        PhotoProApplication app = (PhotoProApplication) RuntimeEnvironment.getApplication();
        StorageStateMonitor monitor = new StorageStateMonitor(app.getStorage(), notifier);
        monitor.start();
        monitor.check(false);

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 0, 0);
        monitor.check(true);
        monitor.check(true);

        // A media broadcast: the storage is read again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        monitor.stop();

        assertEquals(Arrays.asList("INTERNAL AVAILABLE false false", "INTERNAL FULL false true",
                "INTERNAL REMOVED false false"), events);
    }

    private static Intent battery(int level, int scale, boolean low, boolean plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_BATTERY_LOW, low)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
    }
}
