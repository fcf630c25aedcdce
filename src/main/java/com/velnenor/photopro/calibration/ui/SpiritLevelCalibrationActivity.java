/*
 * Hosts the spirit level calibration screen: on first creation it puts a new calibration fragment
 * in the container, then sets up an idle timer, a receiver for the critical-heat broadcast and,
 * where the platform offers it, blocking of preview screenshots. The idle timer is armed in
 * onResume only while permissions are granted, disarmed in onPause, and restarted on user
 * interaction at most once per second. When it fires, a background Timer thread hands off to a
 * main-thread Handler that closes the whole task. The heat broadcast adds an error dialog over the
 * fragment. Volume, camera and focus keys are consumed at all times, and every key is consumed
 * once the activity is finishing.
 */
package com.velnenor.photopro.calibration.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.velnenor.photopro.R;
import com.velnenor.photopro.util.PermissionsUtil;
import com.velnenor.photopro.view.LayoutDependencyResolver;

import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity shows the screen of the spirit level calibration.
 */
public class SpiritLevelCalibrationActivity extends AppCompatActivity {

    /**
     * Set only when onCreate builds a new fragment; after a restore from saved state it stays
     * null, because the fragment manager restores the fragment itself.
     */
    private SpiritLevelCalibrationFragment mSpiritLevelCalibrationFragment;

    private AutoPowerOffTimer mAutoPowerOffTimer;

    private static final String ACTION_CAMERA_HEATED_OVER_CRITICAL =
        "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL";
    /**
     * Created once per process on the main looper, so anything posted to it runs on the UI thread;
     * other classes reach it through getUiThreadHandler.
     */
    private static final Handler sUiThreadHandler = new Handler(Looper.getMainLooper());
    private ThermalAlertReceiver mThermalAlertReceiver;
    public static final String EXTRA_CALIBRATION_OFFSET = "EXTRA_CALIBRATION_OFFSET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_main);

        // Only a fresh start adds the fragment; on recreation the restored fragment is already in
        // the container, and replacing it again would create a second instance.
        if (savedInstanceState == null) {
            mSpiritLevelCalibrationFragment = SpiritLevelCalibrationFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mSpiritLevelCalibrationFragment).commit();
        }

        mAutoPowerOffTimer = new AutoPowerOffTimer(this);
        // Registered here and unregistered only in onDestroy, so the heat alert is still received
        // while the activity is paused.
        registerThermalAlertReceiver();
        disablePreviewScreenshots();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // The field is cleared in onDestroy, hence the null check.
        if (null != mAutoPowerOffTimer) {
            mAutoPowerOffTimer.restartAutoPowerOffTimer();
        }
    }

    @Override
    public final void onResume() {
        // Lets the content lay out behind the system bars; this is redone on every resume.
        getWindow().setDecorFitsSystemWindows(false);
        LayoutDependencyResolver.requestToRemoveSystemUi(getWindow().getDecorView());
        // Without the required permissions the screen closes instead of arming the timer;
        // super.onResume still runs because finish() does not return early.
        if (PermissionsUtil.arePermissionsGranted(this)) {
            if (null != mAutoPowerOffTimer) {
                mAutoPowerOffTimer.enableAutoPowerOffTimer();
            }
        } else {
            finish();
        }
        super.onResume();
    }

    @Override
    public final void onPause() {
        // Disarming here keeps the timeout from closing the app while it is in the background;
        // onResume arms it again from scratch, so the full three minutes start over.
        if (null != mAutoPowerOffTimer) {
            mAutoPowerOffTimer.disableAutoPowerOffTimer();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later onUserInteraction calls then skip the timer.
        mAutoPowerOffTimer = null;
        unRegisterThermalAlertReceiver();
    }

    /**
     * Each key callback first consumes every key while the activity is finishing, then consumes
     * the ignored keys, so down, up and long press of a key are all treated the same way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isFinishing()) {
            return true;
        }
        if (isIgnoreKey(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isFinishing()) {
            return true;
        }
        if (isIgnoreKey(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (isFinishing()) {
            return true;
        }
        if (isIgnoreKey(keyCode)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    private void registerThermalAlertReceiver() {
        // The null check stops a second call from registering a second receiver; unregistering
        // clears the field, so the pair can be repeated.
        if (null == mThermalAlertReceiver) {
            mThermalAlertReceiver = new ThermalAlertReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_CAMERA_HEATED_OVER_CRITICAL);
            // No scheduler handler is given, so onReceive runs on the main thread.
            registerReceiver(mThermalAlertReceiver, intentFilter);
        }
    }

    private void unRegisterThermalAlertReceiver() {
        if (null != mThermalAlertReceiver) {
            unregisterReceiver(mThermalAlertReceiver);
            mThermalAlertReceiver = null;
        }
    }

    /**
     * Gets UI thread Handler.
     *
     * @return UI thread Handler
     */
    public static final Handler getUiThreadHandler() {
        return sUiThreadHandler;
    }


    /**
     * Disable save preview as screenshot
     * This API will prevent users from taking preview thumbnail screenshot.
     */
    public void disablePreviewScreenshots() {
        // Looked up by reflection rather than called directly; if the method is absent,
        // inaccessible or throws, the exception is ignored and nothing changes.
        try {
            Class c = Activity.class;
            java.lang.reflect.Method m = c.getMethod("setDisablePreviewScreenshots", boolean.class);
            m.invoke(this, true);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    private class ThermalAlertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_CAMERA_HEATED_OVER_CRITICAL.equals(action)) {
                // commitAllowingStateLoss lets the dialog be added even when the broadcast arrives
                // after the activity state was saved, where a plain commit would throw.
                getSupportFragmentManager().beginTransaction()
                        .add(SpiritLevelCalibrationFragment.ErrorDialog.newInstance(getString(R.string.photopro_strings_dialog_high_temp_title_txt),
                        getString(R.string.photopro_strings_error_high_temp_shutting_down_txt),
                        true), "dialog").commitAllowingStateLoss();
            }
        }
    }

    /**
     * Idle timeout that closes the app after three minutes without interaction. mTimer holds at
     * most one pending java.util.Timer, and mIsAutoPowerOffTimerEnabled gates every start. The
     * handler is built with the current thread's looper, which is the main thread because this
     * object is created in onCreate.
     */
    private class AutoPowerOffTimer {
        private static final int AUTO_POWER_OFF_TIME_OUT_DURATION_MILLIS = 3 * 60 * 1000; /* 3 minutes */
        private static final long AUTO_POWER_OFF_RESTART_INTERVAL_MILLIS = 1000; /* 1 second */

        private Context mContext;
        private Timer mTimer;
        /**
         * Uptime of the last start, read by restart to throttle resets; starting at 0, the first
         * restart is not throttled once uptime passes one second.
         */
        private long mStartTimeMillis = 0;
        private boolean mIsAutoPowerOffTimerEnabled = false;
        private final AutoPowerOffHandler mHandler = new AutoPowerOffHandler();

        public AutoPowerOffTimer(Context context) {
            mContext = context;
        }

        public final void enableAutoPowerOffTimer() {
            mIsAutoPowerOffTimerEnabled = true;
            startAutoPowerOffTimer();
        }

        public final void disableAutoPowerOffTimer() {
            // Queued expiry messages are removed first, so an expiry already handed to the main
            // thread cannot close the app after pausing; the flag is cleared last.
            mHandler.removeAllMessages();
            stopAutoPowerOffTimer();
            mIsAutoPowerOffTimerEnabled = false;
        }

        public final synchronized void restartAutoPowerOffTimer() {
            // Throttles resets to one per second: with a start at uptime 10000 ms, a touch at
            // 10400 ms gives 400 < 1000 and is ignored, while one at 11200 ms gives 1200 and
            // schedules a fresh three minutes.
            if ((SystemClock.uptimeMillis() - mStartTimeMillis) < AUTO_POWER_OFF_RESTART_INTERVAL_MILLIS) {
                /* reset auto power off only if interval is at least AUTO_POWER_OFF_RESTART_INTERVAL_MILLIS */
                return;
            }

            // The old timer must be stopped first, because startAutoPowerOff refuses to schedule
            // while mTimer is set; when disabled, start does nothing, so a restart then only
            // cancels.
            mHandler.removeAllMessages();
            stopAutoPowerOffTimer();
            startAutoPowerOffTimer();
        }

        private final synchronized void startAutoPowerOffTimer() {
            if (!mIsAutoPowerOffTimerEnabled) {
                return;
            }

            mStartTimeMillis = SystemClock.uptimeMillis();
            startAutoPowerOff(AUTO_POWER_OFF_TIME_OUT_DURATION_MILLIS);
        }

        private final synchronized void stopAutoPowerOffTimer() {
            if (mTimer != null) {
                // cancel ends the timer thread and drops its task, purge clears cancelled tasks
                // from its queue, and nulling the field lets the next start create a new timer.
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }

        private synchronized boolean startAutoPowerOff(int duration) {
            // Returns false and keeps the existing schedule when a timer is already pending.
            if (mTimer != null) {
                return false;
            }

            // Daemon thread, so the timer alone does not keep the process alive.
            mTimer = new Timer(true);
            mTimer.schedule(new AutoPowerOffTask(), duration);
            return true;
        }

        /**
         * Runs on the timer thread, so it only posts a message and leaves the closing to the
         * handler on the main thread.
         */
        private class AutoPowerOffTask extends TimerTask {
            @Override
            public void run() {
                /* Transfer to handler thread and run. */
                mHandler.sendAutoPowerOffMessage();
            }
        }

        private class AutoPowerOffHandler extends Handler {
            private static final int MSG_AUTO_POWER_OFF = 1;

            public void sendAutoPowerOffMessage () {
                sendEmptyMessage(MSG_AUTO_POWER_OFF);
            }

            public void removeAllMessages() {
                removeMessages(MSG_AUTO_POWER_OFF);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_AUTO_POWER_OFF:
                        // Runs on the main thread: the fired timer is released, then
                        // finishAffinity closes this activity and every activity below it in the
                        // task with the same affinity.
                        stopAutoPowerOffTimer();
                        finishAffinity();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Volume, camera and focus keys return true here, so the key callbacks consume them and they
     * never reach default handling such as changing the volume.
     */
    static boolean isIgnoreKey(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_VOLUME_UP
            || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_CAMERA
            || keyCode == KeyEvent.KEYCODE_FOCUS);
    }

}
