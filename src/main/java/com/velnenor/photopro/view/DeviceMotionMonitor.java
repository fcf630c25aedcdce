/*
 * Decides from the size of the linear acceleration whether the device is moving, and tells
 * registered listeners only when that state flips. startMonitoring and stopMonitoring attach and
 * detach the sensor; stopping also turns a moving state back to still and announces it, and
 * release drops all listeners as well.
 */
package com.velnenor.photopro.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the device is moving, from the linear acceleration sensor. The state changes when
 * the acceleration crosses a threshold, and listeners hear only of changes. Without the sensor
 * the device counts as still.
 */
public class DeviceMotionMonitor implements SensorEventListener {
    /**
     * Acceleration without gravity, in m/s^2, above which the device counts as moving.
     */
    private static final float MOVING_THRESHOLD = 1.0f;

    public interface MotionChangedListener {
        void onMotionChanged(boolean isMoving);
    }

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final List<MotionChangedListener> mListeners = new ArrayList<>();
    /**
     * Last state sent to listeners; it starts false, meaning still.
     */
    private boolean mIsMoving;

    public DeviceMotionMonitor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no sensor service or no such sensor; every sensor call below checks
        // mSensor first.
        mSensor = mSensorManager == null
                ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }

    public void registerListener(MotionChangedListener listener) {
        // Duplicates are ignored, so each listener hears each change once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(MotionChangedListener listener) {
        mListeners.remove(listener);
    }

    public void startMonitoring() {
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stopMonitoring() {
        if (mSensor != null) {
            mSensorManager.unregisterListener(this);
        }
        // With the sensor off no further events arrive, so a moving state is cleared and announced
        // here.
        if (mIsMoving) {
            mIsMoving = false;
            // Iterates a copy, so a listener may unregister itself inside its callback.
            for (MotionChangedListener listener : new ArrayList<>(mListeners)) {
                listener.onMotionChanged(false);
            }
        }
    }

    public void release() {
        stopMonitoring();
        mListeners.clear();
    }

    public boolean isMoving() {
        return mIsMoving;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Length of the gravity-free acceleration vector: (0.3, 0.4, 0) gives 0.5, which means
        // still, while (0, 0, 1.5) gives 1.5, which means moving.
        boolean isMoving = Math.sqrt(x * x + y * y + z * z) > MOVING_THRESHOLD;
        if (isMoving != mIsMoving) {
            mIsMoving = isMoving;
            for (MotionChangedListener listener : new ArrayList<>(mListeners)) {
                listener.onMotionChanged(isMoving);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
