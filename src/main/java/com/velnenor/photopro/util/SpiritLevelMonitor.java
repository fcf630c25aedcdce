/*
 * Keeps one shared monitor that turns accelerometer readings into a device orientation (one of the
 * ROTATION_ constants) plus pitch and roll in degrees, and passes each result to every registered
 * listener. Registering the first listener starts a background HandlerThread, registers the
 * accelerometer on it and, when they have been set, hooks the pose-rotation fetcher and
 * calibration accessor to one internal pose listener; removing the last listener undoes all of
 * that. The sensor listener low-pass filters gravity, builds a rotation matrix with yaw fixed at
 * zero, remaps axes for the held orientation and reads pitch and roll. Reported roll is offset by
 * the latest camera pose roll, which the pose listener writes into a volatile field. A fetcher or
 * accessor set after monitoring has started is not hooked until monitoring stops and starts again.
 */
package com.velnenor.photopro.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.photopro.CameraStatusNotifier;
import com.velnenor.photopro.calibration.ui.SpiritLevelCalibrationFragment;
import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to manage the sensing of the orientation of the device,
 * and notifying the state change to registered listeners.
 * <p/>
 * Basic usage is as follows.<br>
 * <li>Get a instance of this class using {@link #getInstance(Context)}</li>
 * <li>Add listeners using {@link #registerSpiritLevelListener(SpiritLevelListener)}</li>
 * <li>Release listeners using {@link #unregisterSpiritLevelListener(SpiritLevelListener)}</li>
 */
public class SpiritLevelMonitor {

    /**
     * Orientation codes handed to listeners; ROTATION_UNKNOWN means no orientation could be
     * chosen, and passing it to getOrientation forces detection from scratch.
     */
    public static final int ROTATION_UNKNOWN = 0;
    public static final int ROTATION_0 = 1;
    public static final int ROTATION_90 = 2;
    public static final int ROTATION_180 = 3;
    public static final int ROTATION_270 = 4;

    private final SensorManager mSensorManager;
    /**
     * Copy-on-write so the sensor thread can iterate while other threads register or unregister
     * without a ConcurrentModificationException.
     */
    private final List<SpiritLevelListener> mSpiritLevelListeners =
            new CopyOnWriteArrayList<SpiritLevelListener>();
    /**
     * True between a start and the matching stop, so a second start cannot create another thread
     * or register the sensor twice.
     */
    private final AtomicBoolean mIsMonitoring = new AtomicBoolean();
    private SensorEventListener mSensorEventListener;
    private HandlerThread mHandlerThread;
    private static SpiritLevelMonitor sInstance;
    /**
     * Camera pose roll offset in degrees, added to every reported roll; it stays 0 until a pose
     * result arrives and is not reset by stopMonitoring, so a restart begins with the last offset.
     */
    private volatile float mPoseRotationRoll = 0;
    private PoseRotationFetcher mPoseRotationFetcher;
    private SpiritLevelCalibrationFragment.CameraCalibrationAccessor mCameraCalibrationAccessor;
    private PoseRotationListenerImpl mPoseRotationListener;

    private SpiritLevelMonitor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Each computed reading is forwarded to every listener in registration order, on the
        // monitor's handler thread.
        mSensorEventListener =
                new SensorEventListenerImpl() {
                    @Override
                    protected void notifySpiritLevelChanged(int deviceOrientation, float pitch,
                            float roll) {
                        for (SpiritLevelListener listener : mSpiritLevelListeners) {
                            listener.onSpiritLevelChanged(deviceOrientation, pitch, roll);
                        }
                    }
                };
        // A single pose listener is shared by the fetcher and the accessor, so both feed the same
        // mPoseRotationRoll.
        mPoseRotationListener = new PoseRotationListenerImpl();
    }

    /**
     * Get a instance of this class. If the instance is already created, returns the instance.
     * @param context used to get the sensor service when the instance is created.
     * @return {@link SpiritLevelMonitor}.
     */
    public static synchronized SpiritLevelMonitor getInstance(Context context) {
        // Synchronized so concurrent first calls create only one instance; the context passed on
        // any later call is ignored.
        if (sInstance == null) {
            sInstance = new SpiritLevelMonitor(context);
        }
        return sInstance;
    }

    /**
     * Set {@link PoseRotationFetcher} object.
     * @param fetcher {@link PoseRotationFetcher}
     */
    public void setPoseRotationFetcher(PoseRotationFetcher fetcher) {
        mPoseRotationFetcher = fetcher;
    }

    /**
     * Set {@link SpiritLevelCalibrationFragment.CameraCalibrationAccessor} object.
     * @param accessor {@link SpiritLevelCalibrationFragment.CameraCalibrationAccessor}
     */
    public void setCameraCalibrationAccessor(
            SpiritLevelCalibrationFragment.CameraCalibrationAccessor accessor) {
        mCameraCalibrationAccessor = accessor;
    }

    /**
     * Add {@link SpiritLevelListener}. The {@link SpiritLevelListener} will be notified when
     * the orientation of this device will be changed.
     * @param listener {@link SpiritLevelListener}
     */
    public void registerSpiritLevelListener(SpiritLevelListener listener) {
        // A listener already present is not added again, so it gets each reading once.
        if (!mSpiritLevelListeners.contains(listener)) {
            mSpiritLevelListeners.add(listener);
        }
        // Called even for a duplicate; startMonitoring does nothing when monitoring is already on.
        updateMonitoring();
    }

    /**
     * Remove {@link SpiritLevelListener}.
     * @param listener {@link SpiritLevelListener}
     */
    public void unregisterSpiritLevelListener(SpiritLevelListener listener) {
        // Removing a listener that was never registered changes nothing; monitoring stops only
        // once the list is empty.
        mSpiritLevelListeners.remove(listener);
        updateMonitoring();
    }

    /**
     * Synchronized so register and unregister calls from different threads cannot start and stop
     * monitoring at the same time.
     */
    private synchronized void updateMonitoring() {
        if (!mSpiritLevelListeners.isEmpty()) {
            startMonitoring();
        } else {
            stopMonitoring();
        }
    }

    private void startMonitoring() {
        if (!mIsMonitoring.get()) {
            // A new thread is created on each start; sensor callbacks run on its looper at
            // SENSOR_DELAY_UI rate, off the caller's thread.
            mHandlerThread = new HandlerThread("SpiritLevelMonitor");
            mHandlerThread.start();
            Handler handler = new Handler(mHandlerThread.getLooper());
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI, handler);
            mIsMonitoring.set(true);
            if (mPoseRotationFetcher != null) {
                // The listener is attached before the fetcher starts, so its first result is not
                // lost.
                mPoseRotationFetcher.setPoseRotationListener(mPoseRotationListener);
                mPoseRotationFetcher.startMonitorPoseRotation();
            }
            if (mCameraCalibrationAccessor != null) {
                mCameraCalibrationAccessor.setPoseRotationResultListener(mPoseRotationListener);
            }
        }
    }

    private void stopMonitoring() {
        if (mIsMonitoring.get()) {
            mHandlerThread.quit();
            mHandlerThread = null;
            // Stopping detaches the pose listener from the fetcher and accessor too, so later pose
            // results no longer change the roll offset.
            mSensorManager.unregisterListener(mSensorEventListener);
            mIsMonitoring.set(false);
            if (mPoseRotationFetcher != null) {
                mPoseRotationFetcher.setPoseRotationListener(null);
                mPoseRotationFetcher.stopMonitorPoseRotation();
            }
            if (mCameraCalibrationAccessor != null) {
                mCameraCalibrationAccessor.setPoseRotationResultListener(null);
            }
        }
    }

    /**
     * Callback interface for spirit level changes.
     */
    public interface SpiritLevelListener {
        /**
         * Callback method to notified when the device orientation will be
         * changed.<br>
         *
         * @param deviceOrientation see {@link #ROTATION_0},
         *            {@link #ROTATION_90}, {@link #ROTATION_180},
         *            {@link #ROTATION_270}
         * @param pitch is inclination angle around X-axis. Unit is degree.
         * @param roll is inclination angle around Y-axis, corrected by the camera pose
         *             rotation. Unit is degree.
         */
        void onSpiritLevelChanged(int deviceOrientation, float pitch, float roll);
    }

    /**
     * Interface to fetch {@link CameraStatusNotifier.PoseRotationResultListener}.
     */
    public interface PoseRotationFetcher {
        void setPoseRotationListener(CameraStatusNotifier.PoseRotationResultListener listener);
        void startMonitorPoseRotation();
        void stopMonitorPoseRotation();
    }

    /**
     * Static nested class, so it holds no reference to the monitor; it reads the roll offset
     * through sInstance instead.
     */
    private static abstract class SensorEventListenerImpl implements SensorEventListener {
        private static final int AXIS_NUM = 3;
        private static final int MATRIX_SIZE = 9;

        private static final int AXIS_X = 0;
        private static final int AXIS_Y = 1;
        private static final int AXIS_Z = 2;

        private static final double _45_DEGREES_RAD = Math.toRadians(45);
        /**
         * The ±45° to ±135° pitch bands pick upright versus upside-down orientation in
         * getOrientation.
         */
        private static final double _135_DEGREES_RAD = Math.toRadians(135);
        private static final double PITCH_ROTATION_RANGE_RAD = Math.toRadians(45);
        /**
         * While pitch stays within ±45°, a roll beyond ±52° is taken as a turn to another
         * orientation and triggers re-detection.
         */
        private static final double ROLL_ROTATION_RANGE_RAD = Math.toRadians(52);

        private final float[] mRotationMatrix = new float[MATRIX_SIZE];
        private final float[] mTempRotationMatrix = new float[MATRIX_SIZE];
        private final float[] mRotationAngle = new float[AXIS_NUM];

        private int mOrientation = ROTATION_UNKNOWN;
        /**
         * Starts as a device lying flat face up, gravity along +Z; with alpha 0.8 a steady Z input
         * of 0 brings it to 7.85 after one event.
         */
        private final float[] mGravity = {0, 0, 9.80665f};
        /**
         * Tilt angles in radians: index 0 about X, 1 about Y, 2 yaw held at 0.
         */
        private double[] mAngle = new double[3];

        /**
         * Coefficient of filter.
         * This value used to calculate "mGravity = mGravity * LOW_PASS_ALPHA + inputValue * (1-LOW_PASS_ALPHA)"
         */
        private final float LOW_PASS_ALPHA =0.8f;

        public SensorEventListenerImpl() {
            for (int i = 0; i < MATRIX_SIZE; i++) {
                mRotationMatrix[i] = 0;
                mTempRotationMatrix[i] = 0;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Only accelerometer events refresh the matrix; any other event would reuse the last
            // matrix.
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Low pass filter
                mGravity[AXIS_X] = mGravity[AXIS_X] * LOW_PASS_ALPHA + event.values[AXIS_X] * (1 - LOW_PASS_ALPHA);
                // Each axis keeps 80% of the old value and takes 20% of the new; a steady X input
                // of 9.8 from 0 gives 1.96, 3.53, 4.78 over three events.
                mGravity[AXIS_Y] = mGravity[AXIS_Y] * LOW_PASS_ALPHA + event.values[AXIS_Y] * (1 - LOW_PASS_ALPHA);
                mGravity[AXIS_Z] = mGravity[AXIS_Z] * LOW_PASS_ALPHA + event.values[AXIS_Z] * (1 - LOW_PASS_ALPHA);

                // calculate Pitch(Roll) angle
                mAngle[AXIS_X] = -Math.atan2(mGravity[AXIS_Y], mGravity[AXIS_Z]);
                // The second atan2 argument is never negative, so this angle stays within ±90°;
                // gravity (0, 0, 9.8) gives both angles 0 and an identity matrix.
                mAngle[AXIS_Y] = -Math.atan2(-mGravity[AXIS_X], Math.sqrt(Math.pow(mGravity[AXIS_Y], 2.0d)+Math.pow(mGravity[AXIS_Z], 2.0d)));
                mAngle[AXIS_Z] = 0.0d; // Yaw angle is fixed to 0
                // Fills a row-major 3x3 rotation matrix from the two tilt angles, with no yaw, in
                // the layout SensorManager.getOrientation reads.
                mRotationMatrix[0] = (float)Math.cos(mAngle[AXIS_Y]);
                mRotationMatrix[1] = (float)(Math.sin(mAngle[AXIS_X])*Math.sin(mAngle[AXIS_Y]));
                mRotationMatrix[2] = (float)(-Math.sin(mAngle[AXIS_Y])*Math.cos(mAngle[AXIS_X]));
                mRotationMatrix[3] = 0.0f;
                mRotationMatrix[4] = (float)Math.cos(mAngle[AXIS_X]);
                mRotationMatrix[5] = (float)(Math.sin(mAngle[AXIS_X]));
                mRotationMatrix[6] = (float)Math.sin(mAngle[AXIS_Y]);
                mRotationMatrix[7] = (float)(-Math.sin(mAngle[AXIS_X])*Math.cos(mAngle[AXIS_Y]));
                mRotationMatrix[8] = (float)(Math.cos(mAngle[AXIS_X])*Math.cos(mAngle[AXIS_Y]));
            }
            // Passing the previous orientation keeps it fixed and only redoes the axis remap; it
            // changes only through the re-detection branch below or while it is still unknown.
            mOrientation = getOrientation(mOrientation, mRotationMatrix, mRotationAngle);

            // Re-detect the orientation when the pitch is in range but the roll is out of range
            boolean isNormalPitchRange = mRotationAngle[AXIS_Y] <= PITCH_ROTATION_RANGE_RAD
                    && mRotationAngle[AXIS_Y] >= -PITCH_ROTATION_RANGE_RAD;

            boolean isNormalRollRange = mRotationAngle[AXIS_Z] <= ROLL_ROTATION_RANGE_RAD
                    && mRotationAngle[AXIS_Z] >= -ROLL_ROTATION_RANGE_RAD;
            // Example: pitch 10° with roll 60° re-detects; pitch 60° with roll 60° keeps the
            // current orientation.
            if (isNormalPitchRange && !isNormalRollRange) {
                // The call overwrites mRotationAngle, so the angles reported next come from the
                // fresh remap.
                mOrientation = getOrientation(ROTATION_UNKNOWN, mRotationMatrix, mRotationAngle);
                notifySpiritLevelChanged(mOrientation,
                        (float) Math.toDegrees(mRotationAngle[AXIS_Y]),
                        (float) Math.toDegrees(mRotationAngle[AXIS_Z]) +
                                SpiritLevelMonitor.sInstance.mPoseRotationRoll);
            } else {
                // Same report with the current orientation kept.
                notifySpiritLevelChanged(mOrientation,
                        (float) Math.toDegrees(mRotationAngle[AXIS_Y]),
                        (float) Math.toDegrees(mRotationAngle[AXIS_Z]) +
                                SpiritLevelMonitor.sInstance.mPoseRotationRoll);
            }
        }

        /**
         * Runs on the handler thread once for each sensor event.
         */
        protected abstract void notifySpiritLevelChanged(int deviceOrientation, float pitch,
                float roll);

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Returns the orientation and fills rotationAngle with azimuth, pitch and roll in radians
         * for the remapped axes; if detection fails it returns ROTATION_UNKNOWN and rotationAngle
         * holds unremapped angles.
         */
        private int getOrientation(int orientation, final float[] rotationMatrix,
                final float[] rotationAngle) {
            if (orientation == ROTATION_UNKNOWN) {
                SensorManager.getOrientation(rotationMatrix, rotationAngle);
                // Pitch between -45° and -135° selects ROTATION_0, between 45° and 135°
                // ROTATION_180; otherwise the sign of roll picks 90 or 270, and a roll of exactly
                // 0 leaves it unknown, as for the flat starting gravity.
                if (rotationAngle[1] <= -_45_DEGREES_RAD &&
                        rotationAngle[1] >= -_135_DEGREES_RAD) {
                    orientation = ROTATION_0;
                } else if (rotationAngle[1] >= _45_DEGREES_RAD &&
                        rotationAngle[1] <= _135_DEGREES_RAD) {
                    orientation = ROTATION_180;
                } else if (rotationAngle[2] > 0) {
                    orientation = ROTATION_90;
                } else if (rotationAngle[2] < 0) {
                    orientation = ROTATION_270;
                }
            }

            if (orientation == ROTATION_UNKNOWN) {
                return orientation;
            }

            int xAxis;
            int yAxis;

            // Re-map X axis and Y axis according to the device orientation.
            switch (orientation) {
                // Each case remaps axes so pitch and roll are measured relative to the way the
                // device is held; ROTATION_0 maps X to X and Y to Z.
                case ROTATION_0:
                    xAxis = SensorManager.AXIS_X;
                    yAxis = SensorManager.AXIS_Z;
                    break;
                case ROTATION_90:
                    xAxis = SensorManager.AXIS_MINUS_Z;
                    yAxis = SensorManager.AXIS_X;
                    break;
                case ROTATION_180:
                    xAxis = SensorManager.AXIS_MINUS_X;
                    yAxis = SensorManager.AXIS_MINUS_Z;
                    break;
                case ROTATION_270:
                    xAxis = SensorManager.AXIS_Z;
                    yAxis = SensorManager.AXIS_MINUS_X;
                    break;
                // Any other value returns unchanged and leaves rotationAngle untouched.
                default:
                    return orientation;
            }

            // get PITCH and ROLL
            SensorManager.remapCoordinateSystem(rotationMatrix, xAxis, yAxis,
                    mTempRotationMatrix);
            // Index 1 now holds pitch and index 2 roll, which onSensorChanged reads.
            SensorManager.getOrientation(mTempRotationMatrix, rotationAngle);
            return orientation;
        }
    }

    /**
     * Inner class, so it can write the monitor's mPoseRotationRoll.
     */
    private class PoseRotationListenerImpl
            implements CameraStatusNotifier.PoseRotationResultListener {

        @Override
        public void onPoseRotationResultChanged(
                CaptureResultNotifier.PoseRotationResult poseRotationResult, String cameraId) {
            // A null result is ignored and the offset keeps its last value.
            if (poseRotationResult != null) {
                float cameraOrientation = PlatformCapability.getCameraOrientation(cameraId);
                float[] poseRotation = poseRotationResult.getPoseRotation();
                // Roll from the four quaternion values, in degrees; atan rather than atan2 keeps
                // it within ±90°, and {1, 0, 0, 0} gives 0.
                float roll = (float) (Math.atan(2 * (poseRotation[0] * poseRotation[1]
                        + poseRotation[2] * poseRotation[3])
                        / (poseRotation[0] * poseRotation[0]
                        - poseRotation[1] * poseRotation[1]
                        - poseRotation[2] * poseRotation[2]
                        + poseRotation[3] * poseRotation[3])) * 180 / Math.PI);

                // With a camera orientation of 90, roll 80 gives -10 and roll -80 gives 10.
                if (roll>= 0) {
                    mPoseRotationRoll = roll - cameraOrientation;
                } else {
                    mPoseRotationRoll = roll + cameraOrientation;
                }
            }
        }
    }
}
