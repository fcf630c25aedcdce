package com.velnenor.photopro;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The implementation class of {@code SystemEventNotifier}.
 * <p/>
 * This is the actual implementation of {@code SystemEventNotifier} and it will notify all the
 * registered listeners.
 */
public class SystemEventNotifierImpl implements SystemEventNotifier {

    /**
     * Copy-on-write so the notify loops walk a snapshot; a listener may register or unregister
     * from inside a callback without disturbing the loop.
     */
    private final CopyOnWriteArrayList<SystemEventListener> mSystemEventListeners =
            new CopyOnWriteArrayList<SystemEventListener>();

    /**
     * Cached states start at these defaults, so a listener registered before any notification is
     * told normal battery, level 100 and normal thermal.
     */
    private BatteryStatus mLastBatteryStatus = BatteryStatus.NORMAL;

    private int mLastBatteryLevel = 100;

    private ThermalStatus mLastThermalStatus = ThermalStatus.NORMAL;

    /* package */ SystemEventNotifierImpl() {

    }

    /**
     * Register {@link SystemEventListener}.
     * <p/>
     * The SystemEventListener will be invoked immediately it is registered with the current states.
     *
     * @param listener The {@link SystemEventListener} to register.
     */
    public void registerSystemEventListener(SystemEventListener listener) {
        // Duplicates are ignored, but the current states below are replayed to the listener on
        // every call.
        mSystemEventListeners.addIfAbsent(listener);

        listener.onBatteryStateChanged(mLastBatteryStatus);
        listener.onBatteryLevelChanged(mLastBatteryLevel);
        listener.onThermalStateChanged(mLastThermalStatus);
    }

    /**
     * Unregister {@code SystemEventListener}.
     * <p/>
     *
     * @param listener The {@code SystemEventListener} to unregister.
     */
    public void unregisterSystemEventListener(SystemEventListener listener) {
        mSystemEventListeners.remove(listener);
    }

    /**
     * Notify all the registered listeners of the current battery state.
     *
     * @param batteryStatus The current {@link BatteryStatus} of the battery.
     */
    /* package */void notifyBatteryStateChanged(BatteryStatus batteryStatus) {
        // Cached before the loop, so a listener added during this loop, which the snapshot misses,
        // still receives the new value on registration.
        mLastBatteryStatus = batteryStatus;

        for (SystemEventListener listener : mSystemEventListeners) {
            listener.onBatteryStateChanged(batteryStatus);
        }
    }

    /**
     * Notify all the registered listeners of the current battery level.
     *
     * @param batteryLevel The current level of the battery.
     */
    /* package */void notifyBatteryLevelChanged(int batteryLevel) {
        mLastBatteryLevel = batteryLevel;

        for (SystemEventListener listener : mSystemEventListeners) {
            listener.onBatteryLevelChanged(batteryLevel);
        }
    }

    /**
     * Notify all the registered listeners of the current thermal state.
     *
     * @param thermalStatus The current {@link ThermalStatus}.
     */
    /* package */void notifyThermalStateChanged(ThermalStatus thermalStatus) {
        mLastThermalStatus = thermalStatus;

        for (SystemEventListener listener : mSystemEventListeners) {
            listener.onThermalStateChanged(thermalStatus);
        }
    }

    /**
     * Notify all the registered listeners of the current power connection state.
     *
     * @param isPowerConnected If {@code true} the power is connected.
     */
    /* package */void notifyPowerConnectionStateChanged(boolean isPowerConnected) {
        // Not cached, so new listeners get no power state on registration.
        for (SystemEventListener listener : mSystemEventListeners) {
            listener.onPowerConnectionChanged(isPowerConnected);
        }
    }

}
