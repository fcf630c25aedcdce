/*
 * Runs the camera screen's life cycle. onCreate either hands off to data consent and finishes, or
 * builds the settings, launch condition, state machine, notifiers, receivers and QR detection and
 * gives them to a FragmentController; onResume checks permissions, applies a one-shot photo mode,
 * resumes the fragments and registers the receivers; onPause reverses this and puts the user's
 * settings back. A null mFragmentController marks a screen that finished in onCreate, and the
 * life-cycle, key and interaction callbacks check it first. Keys go to the FragmentController,
 * activity results to one stored listener, and an inner timer finishes the screen after
 * inactivity.
 */
package com.velnenor.photopro;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AppCompatActivity;

import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.QrCodeDetection;
import com.velnenor.photopro.controller.StateMachine;
import com.velnenor.photopro.controller.launcher.RequestCode;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.idd.event.IddLaunchEvent;
import com.velnenor.photopro.mediasaving.location.GeotagManager;
import com.velnenor.photopro.qrdetection.CameraNotificationManager;
import com.velnenor.photopro.qrdetection.QrCodeScannerImpl;
import com.velnenor.photopro.qrdetection.QrDetectionController;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingsFactory;
import com.velnenor.photopro.sound.SoundPlayer;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.systemmonitor.BatteryChangedReceiver;
import com.velnenor.photopro.systemmonitor.StorageStateMonitor;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.LayoutOrientationResolver;
import com.velnenor.photopro.util.PermissionsUtil;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.FragmentController;

/**
 * The camera screen. It builds the camera controller, the notifiers and the FragmentController
 * that runs the viewfinder and the controls, and hands them the activity's life cycle, keys and
 * activity results.
 */
public class PhotoProActivity extends AppCompatActivity {
    /**
     * How long onCreate blocks, waiting for the platform capabilities that PhotoProApplication
     * starts reading asynchronously.
     */
    private static final long PREPARE_TIMEOUT_SECONDS = 5;
    /** The longer side, at most, of the bitmap a one-shot capture without EXTRA_OUTPUT returns. */
    private static final int ONE_SHOT_BITMAP_SIZE = 320;

    /**
     * Orientation of the UI.
     */
    public enum LayoutOrientation {
        Unknown,
        Portrait,
        Landscape,
        ReversePortrait,
        ReverseLandscape
    }

    private LaunchConditionImpl mLaunchCondition;
    private Storage mStorage;
    private StateMachine mStateMachine;
    private GeotagManager mGeotagManager;
    private SoundPlayer mSoundPlayer;
    private SystemEventNotifierImpl mSystemEventNotifier;
    private FragmentController mFragmentController;
    private AutoPowerOffTimerController mAutoPowerOffTimer;
    private PreferenceManager.OnActivityResultListener mActivityResultListener;
    /**
     * True only while the last thermal notification was WARNING; a NORMAL or CRITICAL one sets it
     * back to false.
     */
    private boolean mIsThermalWarningReceived;
    private SystemEventReceiver mSystemEventReceiver;
    private StorageStateMonitor mStorageStateMonitor;
    private BatteryChangedReceiver mBatteryChangedReceiver;
    private QrCodeScannerImpl mQrCodeScanner;
    private CameraNotificationManager mCameraNotificationManager;
    private QrDetectionController mQrDetectionController;
    /**
     * Guards the receiver and monitor registration so onResume and onPause each register or
     * unregister at most once, including when onResume returned early for missing permissions.
     */
    private boolean mIsReceiverRegistered;
    /**
     * Set only by enterOneShotMode when the current mode was not a one-shot one; non-null means
     * onPause has to put these settings back.
     */
    private Pair<CapturingMode, CameraInfo.CameraId> mPrimaryKeyBeforeOneShot;
    private Pair<CapturingMode, CameraInfo.CameraId> mLastBackKeyBeforeOneShot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launched from the lock screen (CameraImageActivity's LOCK_MODE): shown over it.
        setShowWhenLocked(new LaunchConditionImpl(getIntent()).getLockMode()
                != LaunchCondition.LockMode.NONE_OR_DISMISSED);
        // When consent is still needed the activity finishes before setContentView and leaves
        // mFragmentController null; the start intent and whether the device is securely locked go
        // to DataConsentActivity.
        if (requireCtaDataConsent()) {
            Intent consent = new Intent(this, DataConsentActivity.class);
            consent.putExtra(DataConsentActivity.PHOTOPRO_START_INTENT, getIntent());
            consent.putExtra(DataConsentActivity.SHOW_WHEN_LOCK, isDeviceInSecurityLock());
            startActivity(consent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        // Blocks the main thread for up to five seconds, so the camera setting prepared next can
        // rely on the capabilities.
        PlatformCapability.awaitPrepare(PREPARE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        CameraProSetting setting = CameraProSetting.getInstance();
        setting.prepareCameraSetting(setting.getCurrentPrimaryKey());
        mLaunchCondition = new LaunchConditionImpl(getIntent());
        mStorage = ((PhotoProApplication) getApplication()).getStorage();
        mGeotagManager = new GeotagManager(this);
        mSoundPlayer = new SoundPlayer(this);
        // The camera status notifier is shared by the state machine and the camera accessor, and
        // the storage one by the storage monitor and the FragmentController, so status from one
        // side reaches the other.
        CameraStatusNotifierImpl cameraStatusNotifier = new CameraStatusNotifierImpl();
        StorageStatusNotifierImpl storageStatusNotifier = new StorageStatusNotifierImpl();
        mSystemEventNotifier = new SystemEventNotifierImpl();
        mStateMachine = new StateMachine(this, mStorage, cameraStatusNotifier, mGeotagManager,
                mSoundPlayer);
        CameraAccessorImpl cameraAccessor = new CameraAccessorImpl(mStateMachine,
                cameraStatusNotifier);
        mAutoPowerOffTimer = new AutoPowerOffTimerController();
        mSystemEventReceiver = new SystemEventReceiver(mSystemEventNotifier);
        mStorageStateMonitor = new StorageStateMonitor(mStorage, storageStatusNotifier);
        mBatteryChangedReceiver = new BatteryChangedReceiver();
        // Static hand-off of the battery receiver to the launch event context, before the receiver
        // is registered in onResume.
        IddLaunchEvent.Context.setBatteryChangedReceiver(mBatteryChangedReceiver);
        // Only the thermal callback matters here; the others are left empty.
        mSystemEventNotifier.registerSystemEventListener(new SystemEventNotifier.SystemEventListener() {
            @Override
            public void onBatteryStateChanged(SystemEventNotifier.BatteryStatus status) {
            }

            @Override
            public void onBatteryLevelChanged(int batteryLevel) {
            }

            @Override
            public void onThermalStateChanged(SystemEventNotifier.ThermalStatus status) {
                mIsThermalWarningReceived = status == SystemEventNotifier.ThermalStatus.WARNING;
            }

            @Override
            public void onPowerConnectionChanged(boolean isConnect) {
            }
        });
        mQrCodeScanner = new QrCodeScannerImpl(this);
        mCameraNotificationManager = new CameraNotificationManager(this, mQrCodeScanner,
                mAutoPowerOffTimer);
        mQrDetectionController = new QrDetectionController(mQrCodeScanner);
        // Detection starts from the default setting value, not a stored one.
        mQrDetectionController.handleSettingsChanged(
                QrCodeDetection.getDefaultValue().getBooleanValue());
        mStateMachine.setQrDetectionAndStorageMonitor(mQrDetectionController, mStorageStateMonitor);

        mFragmentController = new FragmentController(this, mLaunchCondition, mStorage,
                cameraAccessor, mSystemEventNotifier, storageStatusNotifier);
        mFragmentController.showBaseFragment();
        mFragmentController.initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFragmentController == null) {
            return;
        }
        // Without the mandatory permissions the camera, receivers and timer are not started on
        // this pass.
        if (!PermissionsUtil.arePermissionsGranted(this)) {
            PermissionsUtil.checkAndRequestSelfPermissions(this,
                    RequestCode.REQUEST_MANDATORY_PERMISSIONS);
            return;
        }
        mGeotagManager.assignResource();
        mGeotagManager.initGeotag(this);
        // Only a PHOTO one-shot changes the settings here, and it does so before
        // mFragmentController.onResume() so the one-shot mode is in place when the fragments
        // resume.
        if (mLaunchCondition.getOneShotMode() == LaunchCondition.OneShotMode.PHOTO) {
            enterOneShotMode();
        }
        mFragmentController.onResume();
        mStateMachine.setFaultDetectionListener(mFragmentController.getFaultDetectionListener(),
                mLaunchCondition.isOneShot());
        if (!mIsReceiverRegistered) {
            mIsReceiverRegistered = true;
            mSystemEventReceiver.register(this);
            registerReceiver(mBatteryChangedReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED), RECEIVER_EXPORTED);
            mStorageStateMonitor.start();
        }
        mQrCodeScanner.start();
        // Armed last, so the power-off countdown starts only once everything else has resumed.
        mAutoPowerOffTimer.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFragmentController == null) {
            return;
        }
        // Disabled first, so neither the hint nor the finish can run after the screen has paused.
        mAutoPowerOffTimer.disable();
        mFragmentController.onPause();
        if (mIsReceiverRegistered) {
            mIsReceiverRegistered = false;
            mSystemEventReceiver.unregister(this);
            unregisterReceiver(mBatteryChangedReceiver);
            mStorageStateMonitor.stop();
        }
        mStateMachine.closeCamera();
        mGeotagManager.releaseResource();
        mSoundPlayer.stop();
        if (mPrimaryKeyBeforeOneShot != null) {
            // The user's own mode and camera, and last back camera, come back for the next launch.
            CameraProSetting setting = CameraProSetting.getInstance();
            setting.prepareCameraSetting(mPrimaryKeyBeforeOneShot);
            setting.set(CommonSettings.LAST_BACK_CAPTURING_MODE, mLastBackKeyBeforeOneShot.first);
            setting.set(CommonSettings.LAST_BACK_CAMERA_ID, mLastBackKeyBeforeOneShot.second);
        }
    }

    /**
     * A launch for another app's picture (IMAGE_CAPTURE) shoots in the one-shot photo mode while
     * the screen is resumed; the mode the user had is kept to be set back on pause.
     */
    private void enterOneShotMode() {
        CameraProSetting setting = CameraProSetting.getInstance();
        // The user's mode is saved only when the current mode is not already one-shot, so a second
        // resume in one-shot mode does not overwrite it with the one-shot mode.
        if (!setting.get(CommonSettings.CAPTURING_MODE).isOneShot()) {
            mPrimaryKeyBeforeOneShot = setting.getCurrentPrimaryKey();
            mLastBackKeyBeforeOneShot = setting.getLastBackPrimaryKey();
        }
        // The mode and camera come from the launch condition: ONE_SHOT_PHOTO on the default
        // camera, unless a voice category replaced them.
        setting.prepareCameraSetting(Pair.create(mLaunchCondition.getCapturingMode(),
                mLaunchCondition.getCameraId()));
    }

    /**
     * A one-shot capture is done: the saved picture goes back to the calling app, written to its
     * EXTRA_OUTPUT when it gave one (a file in this app's own storage is refused), else as a
     * small bitmap in the result's "data", and the camera screen finishes.
     */
    public void returnOneShotPicture(Uri picture) {
        // On any failure below setResult is never called, so the caller gets the default
        // RESULT_CANCELED; finish() runs in every case.
        Intent result = new Intent();
        Uri output = mLaunchCondition.getExtraOutput();
        try {
            // getCanonicalPath resolves ".." and symbolic links before the prefix test, and the
            // appended separator keeps a sibling directory whose name merely starts with the data
            // directory's name from matching. Content URIs skip this test.
            if (output != null) {
                // Only where the calling app may write itself: never into this app's own storage.
                if (ContentResolver.SCHEME_FILE.equals(output.getScheme())
                        && new File(output.getPath()).getCanonicalPath()
                                .startsWith(getDataDir().getCanonicalPath() + File.separator)) {
                    // Thrown only to reach the shared catch: the picture is not written and no
                    // result is set.
                    throw new IOException("Not the caller's to write");
                }
                try (InputStream in = getContentResolver().openInputStream(picture);
                        OutputStream out = getContentResolver().openOutputStream(output)) {
                    // Streams the saved picture byte for byte into the caller's URI; both streams
                    // close after the copy.
                    FileUtils.copy(in, out);
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the size into outWidth and outHeight and returns no
                // bitmap.
                options.inJustDecodeBounds = true;
                decode(picture, options);
                // Decoders take powers of two.
                options.inSampleSize = 1;
                // Doubles the sample size until the longer side fits: for a 4000x3000 picture the
                // longer side goes 4000, 2000, 1000, 500, 250, stopping at 16 for a bitmap of
                // about 250x188.
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize
                        > ONE_SHOT_BITMAP_SIZE) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                // The scaled bitmap goes into the result under "data"; it is null if the stream
                // cannot be decoded.
                result.putExtra("data", decode(picture, options));
            }
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            CamLog.e("The picture could not be handed back to " + output, e);
        }
        finish();
    }

    private Bitmap decode(Uri picture, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(picture)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing was built when onCreate went to data consent, so there is nothing to release.
        if (mFragmentController == null) {
            return;
        }
        mFragmentController.release();
        mCameraNotificationManager.cancelNotification();
        mQrDetectionController.release();
        mStateMachine.release();
        mGeotagManager.release();
        mSoundPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RequestCode.REQUEST_MANDATORY_PERMISSIONS) {
            return;
        }
        // Once granted, the activity resumes when the permission dialog closes and starts the
        // camera then.
        if (!PermissionsUtil.arePermissionsGranted(this)) {
            // Refused permissions leave no usable camera, so the screen closes.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mFragmentController != null) {
            // Tracking the down event is what lets the platform deliver onKeyLongPress for the
            // same key later.
            event.startTracking();
            if (mFragmentController.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mFragmentController != null && mFragmentController.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (mFragmentController != null && mFragmentController.onKeyLongPress(keyCode, event)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mFragmentController != null) {
            restartAutoPowerOffTimer();
        }
    }

    /**
     * Starts an activity whose result goes to the given listener.
     */
    public void startActivityForResult(Intent intent, int requestCode,
            PreferenceManager.OnActivityResultListener listener) {
        // Only one listener is held: a second call before the result arrives replaces the first.
        mActivityResultListener = listener;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PreferenceManager.OnActivityResultListener listener = mActivityResultListener;
        // Cleared before the call, so the listener can start another activity and set a new
        // listener without it being wiped afterwards; a result with no stored listener is dropped.
        mActivityResultListener = null;
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @return whether the camera was launched over a secure keyguard
     */
    public boolean isDeviceInSecurityLock() {
        // Read from a fresh LaunchConditionImpl because onCreate calls this before
        // mLaunchCondition is assigned.
        return new LaunchConditionImpl(getIntent()).getLockMode()
                == LaunchCondition.LockMode.SECURE;
    }

    /**
     * @return whether data consent has still to be asked for (DataConsentActivity)
     */
    public boolean requireCtaDataConsent() {
        // Consent stays required until the message settings mark CTA_DATA_CONSENT as never to be
        // shown.
        return !SettingsFactory.create(this, null).getMessageSettings()
                .isNeverShow(MessageType.CTA_DATA_CONSENT);
    }

    public boolean isThermalWarningReceived() {
        return mIsThermalWarningReceived;
    }

    public Storage getStorage() {
        return mStorage;
    }

    public GeotagManager getGeoTagManager() {
        return mGeotagManager;
    }

    public LayoutOrientation getLayoutOrientation() {
        // Only two values come back: every resolver type other than PORTRAIT maps to Landscape,
        // and the reverse and Unknown values are never returned.
        return LayoutOrientationResolver.getInstance().getOrientation()
                == LayoutOrientationResolver.LayoutOrientationType.PORTRAIT
                ? LayoutOrientation.Portrait : LayoutOrientation.Landscape;
    }

    public void playSound(SoundPlayer.Type type) {
        mSoundPlayer.play(type);
    }

    public void stopPlayingSound() {
        mSoundPlayer.stop();
    }

    /**
     * Unlike restartAutoPowerOffTimer, this leaves any shown hint text in place.
     */
    public void setupAutoPowerOffTimeOutDuration() {
        mAutoPowerOffTimer.restart();
    }

    public void restartAutoPowerOffTimer() {
        mFragmentController.hideAutoPowerOffHintText();
        mAutoPowerOffTimer.restart();
    }

    public void terminateApplication() {
        finish();
    }

    /**
     * The process is killed straight after finish() is requested, without waiting for the rest of
     * the life cycle to run.
     */
    public void finishAndKillProcess() {
        finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * Finishes the camera after a time without user operation; the hint shows for the last
     * seconds before.
     */
    public class AutoPowerOffTimerController {
        /**
         * Three minutes in all; the hint is posted ten seconds earlier, at 170000 ms after the
         * last restart.
         */
        private static final long TIME_OUT_MILLIS = 3 * 60 * 1000;
        private static final long HINT_MILLIS = 10 * 1000;

        /**
         * Posts on the main looper, so both runnables touch the fragments and call finish() on the
         * UI thread; the handler belongs to this controller alone, so clearing it removes only
         * these two.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Runnable mShowHint = new Runnable() {
            @Override
            public void run() {
                mFragmentController.showAutoPowerOffHintText();
            }
        };
        private final Runnable mPowerOff = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        /**
         * While false, restart() only clears pending callbacks, so interaction after onPause does
         * not re-arm the countdown.
         */
        private boolean mIsEnabled;

        void enable() {
            mIsEnabled = true;
            restart();
        }

        void disable() {
            mIsEnabled = false;
            mHandler.removeCallbacksAndMessages(null);
        }

        void restart() {
            // Each restart drops both pending runnables before posting them again, so the
            // 180-second countdown always runs from the latest call.
            mHandler.removeCallbacksAndMessages(null);
            if (mIsEnabled) {
                mHandler.postDelayed(mShowHint, TIME_OUT_MILLIS - HINT_MILLIS);
                mHandler.postDelayed(mPowerOff, TIME_OUT_MILLIS);
            }
        }
    }
}
