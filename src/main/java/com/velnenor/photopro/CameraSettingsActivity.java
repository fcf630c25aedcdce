/*
 * Runs the camera settings screen: it builds setting items from the shared CameraProSetting
 * instance, shows them in a list fragment, and opens value dialogs, detail pages, message dialogs
 * or other activities when an item is clicked. Fragment callbacks are posted to the main thread
 * and funnel into onSettingValueChanged, which writes the shared setting, may show follow-up
 * notices, refreshes the fragments through updateSetting and sends a setting event. A single
 * result intent carries the capturing mode, the camera id and a reset flag back to the caller, and
 * the reset flag also stops the apply calls made on pause, on back and on camera keys. The geotag
 * setting is reconciled with the system location state on dialog answers, on activity results and
 * on resume after the location settings screen. While the device is locked, clicks on some items
 * first ask for keyguard dismissal, and a successful or failed dismissal replays the remembered
 * click.
 */
package com.velnenor.photopro;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnenor.photopro.calibration.ui.SpiritLevelCalibrationActivity;
import com.velnenor.photopro.configuration.IntentReader;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DestinationToSave;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.HorizontalLevelCalibration;
import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.configuration.parameters.ResetSettings;
import com.velnenor.photopro.configuration.parameters.Tutorial;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.configuration.parameters.VideoCodec;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.controller.launcher.ApplicationLauncher;
import com.velnenor.photopro.controller.launcher.RequestCode;
import com.velnenor.photopro.idd.event.IddCloseDialogEvent;
import com.velnenor.photopro.idd.event.IddContext;
import com.velnenor.photopro.idd.event.IddSettingEvent;
import com.velnenor.photopro.idd.value.IddUserControl;
import com.velnenor.photopro.mediasaving.location.GeotagManager;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.setting.SettingAppearance;
import com.velnenor.photopro.setting.SettingAppearanceChecker;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.setting.SettingsFactory;
import com.velnenor.photopro.setting.StoredSettings;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.BackgroundWorker;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.KeyEventTranslator;
import com.velnenor.photopro.util.PermissionsUtil;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.LayoutDependencyResolver;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.messagedialog.MessageDialogRequest;
import com.velnenor.photopro.view.setting.fragment.CameraSettingsDetailFragment;
import com.velnenor.photopro.view.setting.fragment.CameraSettingsDialogFragment;
import com.velnenor.photopro.view.setting.fragment.CameraSettingsFragment;
import com.velnenor.photopro.view.setting.fragment.SettingMessageDialogFragment;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingCategoryItem;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItemBuilder;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItemChangedListener;

import java.util.List;

/**
 * The five listener interfaces let the list, value-dialog, detail and message-dialog fragments
 * call back into this activity, which owns every write to the shared settings.
 */
public class CameraSettingsActivity extends AppCompatActivity implements CameraSettingsFragment.OnListItemClickListener,
        SettingMessageDialogFragment.OnMessageDialogDismissListener,
        SettingMessageDialogFragment.OnMessageDialogCheckConfirmedListener,
        CameraSettingsDialogFragment.OnItemSelectedListener,
        CameraSettingsDetailFragment.OnDetailChangedListener {

    /**
     * Saved-state flag that is always written as true; on recreation its presence stops onCreate
     * from adding a second list fragment, because the fragment manager restores the old one.
     */
    private static final String STATE_IS_SAVED = "isSaved";
    /**
     * Put as true on the intent that starts SetupWizardActivity from the tutorial item.
     */
    public static final String EXTRA_TUTORIAL = "Tutorial";
    /**
     * Result extra set to true after a confirmed reset; isResetRequested reads it back from
     * mResultIntent, so it also serves as this activity's own reset flag.
     */
    public static final String EXTRA_RESET_SETTINGS = "ResetSettings";
    /**
     * Saved-state key for the last clicked item, which is stored as a Serializable so it survives
     * recreation.
     */
    private static final String STATE_LAST_SELECTED_ITEM_KEY = "LastCameraSettingItem";
    /**
     * When true on the launching intent, the list fragment is created with SAVE_DESTINATION as the
     * key to select at once.
     */
    public static final String EXTRA_VALUE_SELECT_IMMEDIATELY = "valueSelect";
    /**
     * String extra holding a OneShotMode constant name; a missing or empty value maps to NONE, any
     * other value goes through OneShotMode.valueOf.
     */
    public static final String EXTRA_ONESHOT_MODE = "OneShotMode";

    /**
     * When true on the launching intent, a screen-off event finishes this activity.
     */
    public static final String EXTRA_IN_SECURE = "DeviceInSecurityLock";

    /**
     * When true, a screen-off event finishes this activity and the children started with request
     * codes 12, 13 and 21; the flag is also passed to the list fragment.
     */
    public static final String EXTRA_SHOULD_NOT_REMAIN_RECENT = "shouldNotRemainRecentTask";

    /**
     * Result extra holding the capturing mode as a string; it is put in onCreate and travels with
     * every setResult.
     */
    public static final String EXTRA_CAPTURING_MODE = "capturing_mode";

    /**
     * Result extra holding the current camera id as a string.
     */
    public static final String EXTRA_CAMERA_ID = "camera_id";

    /**
     * Filled by prepareUserSettingsIfNeed, which must run before onResume registers the storage
     * listener and before any message dialog reads the never-show flags.
     */
    private Storage mStorage;
    private StoredSettings mStoredSettings;
    /**
     * One intent is reused for every setResult, so extras put into it (mode, camera id, reset
     * flag) stay attached whichever result code is set last.
     */
    private Intent mResultIntent = new Intent();
    /**
     * Read and cleared by StorageReadyStateAdapter; while true, a completed and writable external
     * card switches the save destination to SDCARD instead of only refreshing.
     */
    private boolean mIsSdPermissionFinished;
    private ScreenOffReceiver mScreenOffReceiver;
    /**
     * Read once in onCreate and reapplied to the shared settings and the event context on every
     * resume.
     */
    private CapturingMode mCapturingMode;
    /**
     * Set just before the system location settings screen is opened; onResume consumes it once and
     * reconciles the geotag setting.
     */
    private boolean isLocationSystemSettingsLaunched;
    /**
     * Posting through this handler defers work until the current callback (fragment click, dialog
     * dismiss, storage event) has returned.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered with storage in onResume and removed in onPause, so storage events arrive only
     * while the screen is in the foreground.
     */
    private StorageReadyStateAdapter mStorageReadyStateAdapter = new StorageReadyStateAdapter();
    /**
     * Worker thread used to save the never-show dialog flags; it is quit in onDestroy.
     */
    private BackgroundWorker mBackgroundWorker;
    private GeotagManager mGeotagManager;
    private CameraSettingItemBuilder mCameraSettingItemBuilder;
    /**
     * Last clicked item, kept for two uses: updateSetting refreshes the open detail page with the
     * item of the same key, and the keyguard callback replays the click.
     */
    private CameraSettingItem mLastClickedCameraSettingItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (CamLog.DEBUG) {
            CamLog.d("onCreate E");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // finish() inside onCreate skips onStart and onResume, so returning here leaves every
        // field null and onDestroy must tolerate that.
        if (!PlatformCapability.isPrepared()) {
            finish();
            return;
        }

        // Without the required permissions the screen closes before any setting is loaded.
        if (!PermissionsUtil.arePermissionsGranted(this)) {
            finish();
            return;
        }

        boolean isSaved = false;
        if (savedInstanceState != null) {
            isSaved = savedInstanceState.getBoolean(STATE_IS_SAVED, false);
            // Restores the last clicked item so a detail page restored by the fragment manager can
            // still be refreshed.
            mLastClickedCameraSettingItem = (CameraSettingItem) savedInstanceState.getSerializable(STATE_LAST_SELECTED_ITEM_KEY);
        }
        mCapturingMode = getCapturingMode(getIntent());
        // Must come before the item builder is created, because the builder receives mStorage.
        prepareUserSettingsIfNeed(false);

        mGeotagManager = new GeotagManager(this);
        mGeotagManager.assignResource();

        Resources res = getResources();
        boolean isEnable4KOptions = res.getBoolean(R.bool.enable_4k_videosize);
        LaunchCondition.OneShotMode oneShotMode = getOneShotMode(getIntent());
        boolean launchedByOneshot = oneShotMode.isEnabled();
        Uri allowVideoQualityUri = getIntent().getData();
        mCameraSettingItemBuilder = new CameraSettingItemBuilder(this, mCapturingMode, CameraProSetting.getInstance(),
                mStorage, launchedByOneshot);
        mBackgroundWorker = new BackgroundWorker(CameraSettingsActivity.class.getSimpleName());

        // Mode and camera id are put before the first setResult, so even a cancelled exit returns
        // them to the caller.
        mResultIntent.putExtra(EXTRA_CAPTURING_MODE, mCapturingMode.toString());
        mResultIntent.putExtra(EXTRA_CAMERA_ID, CameraProSetting.getInstance().getCurrentCameraId().toString());
        // Starts as RESULT_CANCELED; back, camera keys, reset and request code 21 replace it with
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED, mResultIntent);
        // Switches the shared settings to this mode and the current camera before any item list is
        // built.
        CameraProSetting.getInstance().changeCameraSetting(mCapturingMode, CameraProSetting.getInstance().getCurrentCameraId());
        mGeotagManager.initGeotag(this);

        // Only a fresh launch adds the list fragment; after recreation the fragment manager
        // restores it, and adding again would stack a second one.
        if (!isSaved) {
            boolean hasValueSelect = getIntent().getBooleanExtra(EXTRA_VALUE_SELECT_IMMEDIATELY, false);
            // A true EXTRA_VALUE_SELECT_IMMEDIATELY opens the list with the save destination
            // already selected; otherwise no key is preselected.
            launchCameraSettingsFragment(hasValueSelect ? CommonSettings.SAVE_DESTINATION : null);
        }

        // Only created here; registration happens in onResume.
        mScreenOffReceiver = new ScreenOffReceiver();
        if (CamLog.DEBUG) {
            CamLog.d("onCreate X");
        }
    }

    @Override
    protected void onStart() {
        if (CamLog.DEBUG) {
            CamLog.d("onStart E");
        }
        super.onStart();
        // Unlike onCreate there is no return, but nothing else follows in this method.
        if (!PlatformCapability.isPrepared()) {
            finish();
        }
        if (CamLog.DEBUG) {
            CamLog.d("onStart X");
        }
    }

    @Override
    protected void onResume() {
        if (CamLog.DEBUG) {
            CamLog.d("onResume E: capturingMode:" + mCapturingMode);
        }
        super.onResume();
        // Registered on every resume so screen-off events can finish the screen while it is
        // showing.
        mScreenOffReceiver.registerTo(this);

        if (!PlatformCapability.isPrepared()) {
            finish();
        }
        // Re-selects this mode and camera in the shared settings, which other screens may have
        // switched while this one was in the background.
        CameraProSetting.getInstance().changeCameraSetting(mCapturingMode, CameraProSetting.getInstance().getCurrentCameraId());
        // Setting events sent from this screen are tagged with the capturing mode.
        IddContext.INSTANCE.mode(mCapturingMode);
        boolean needRefresh = false;
        // Runs only after returning from the system location settings; the flag is cleared first
        // so a later resume does not repeat the check. Example: GEOTAG OFF and location now
        // enabled gives ON, needRefresh true and an OFF to ON event.
        if (isLocationSystemSettingsLaunched) {
            isLocationSystemSettingsLaunched = false;
            Geotag beforeVal = CameraProSetting.getInstance().get(CommonSettings.GEOTAG);
            if (GeotagManager.isGeoTagEnabled(Geotag.ON, this)) {
                CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.ON);
                needRefresh = true;
            } else {
                CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.OFF);
            }
            Geotag afterVal = CameraProSetting.getInstance().get(CommonSettings.GEOTAG);
            // The event is sent only when the value really changed, so an OFF that stays OFF sends
            // nothing.
            if (beforeVal != afterVal) {
                new IddSettingEvent()
                        .changeLocation(IddUserControl.MENU)
                        .setting(CommonSettings.GEOTAG, beforeVal, afterVal).send();
            }
        }
        // Only the switch to ON posts a refresh, deferred until after resume finishes.
        if (needRefresh) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateSetting();
                }
            });
        }

        // Paired with removal in onPause so storage events do not reach a paused screen.
        mStorage.addStorageReadyStateListener(mStorageReadyStateAdapter);

        // Lets content draw behind the system bars and then asks to hide the system UI.
        getWindow().setDecorFitsSystemWindows(false);
        LayoutDependencyResolver.requestToRemoveSystemUi(getWindow().getDecorView());

        if (CamLog.DEBUG) {
            CamLog.d("onResume X");
        }
    }

    @Override
    protected void onPause() {
        if (CamLog.DEBUG) {
            CamLog.d("onPause E");
        }
        super.onPause();
        // Skipped once a reset is confirmed; the reset path has already cleared the stored
        // settings and reset the shared instance.
        if (!isResetRequested()) {
            CameraProSetting.getInstance().apply();
        }
        mStorage.removeStorageReadyStateListener(mStorageReadyStateAdapter);
        if (CamLog.DEBUG) {
            CamLog.d("onPause X");
        }
    }

    @Override
    protected void onStop() {
        if (CamLog.DEBUG) {
            CamLog.d("onStop E");
        }
        super.onStop();
        if (CamLog.DEBUG) {
            CamLog.d("onStop X");
        }
    }

    @Override
    protected void onDestroy() {
        if (CamLog.DEBUG) {
            CamLog.d("onDestroy E");
        }
        super.onDestroy();

        // Matches the early exits of onCreate, where none of the objects below were created.
        if (!PlatformCapability.isPrepared()) {
            return;
        }
        // Each object is released once and set to null so a repeated release cannot happen.
        if (mScreenOffReceiver != null) {
            mScreenOffReceiver.unregisterFrom(this);
            mScreenOffReceiver = null;
        }

        if (mGeotagManager != null) {
            mGeotagManager.releaseResource();
            mGeotagManager.release();
            mGeotagManager = null;
        }
        try {
            if (mBackgroundWorker != null) {
                // quit can throw InterruptedException, which is only logged so the rest of
                // destruction goes on.
                mBackgroundWorker.quit();
            }
        } catch (InterruptedException e) {
            CamLog.w("failed to quit worker thread.", e);
        }

        if (CamLog.DEBUG) {
            CamLog.d("onDestroy X");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (CamLog.DEBUG) {
            CamLog.d("onBackPressed E");
        }
        if (!isResetRequested()) {
            // Applies only when no fragment is on the back stack, that is when back leaves the
            // list screen; from a detail page back just pops to the list.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                CameraProSetting.getInstance().apply();
            }
        }
        // Set on every back press, including one that only pops a detail page; the last result set
        // before the activity finishes is the one returned.
        setResult(Activity.RESULT_OK, mResultIntent);
        super.onBackPressed();

        if (CamLog.DEBUG) {
            CamLog.d("onBackPressed X");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Focus and shutter keys close the settings at once with RESULT_OK after applying the
        // settings (unless a reset was confirmed); other keys get the default handling.
        switch (KeyEventTranslator.translateKeyCode(keyCode)) {
            case FOCUS:
            case SHUTTER:
            case FOCUS_AND_SHUTTER_DOWN_KEY:
            case FOCUS_AND_SHUTTER_UP_KEY:
                if (!isResetRequested()) {
                    CameraProSetting.getInstance().apply();
                }
                setResult(Activity.RESULT_OK, mResultIntent);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (CamLog.DEBUG) {
            CamLog.d("onSaveInstanceState E");
        }
        // Marks the state as saved so that onCreate does not add a second list fragment after
        // recreation.
        outState.putBoolean(STATE_IS_SAVED, true);
        if (mLastClickedCameraSettingItem != null) {
            outState.putSerializable(STATE_LAST_SELECTED_ITEM_KEY, mLastClickedCameraSettingItem);
        }
        super.onSaveInstanceState(outState);
        if (CamLog.DEBUG) {
            CamLog.d("onSaveInstanceState X");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (CamLog.DEBUG) {
            CamLog.d("onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);
        }

        // The same guard as in onCreate; without a prepared platform no result is handled.
        if (!PlatformCapability.isPrepared()) {
            return;
        }
        // The spirit-level calibration is started from onClick. The memory recall request has no
        // case here.
        switch (requestCode) {
            // Request code 13: with RESULT_OK, geotag setup is retried after a post; any other
            // result turns geotag off in the manager and in the settings and refreshes the list.
            case 13:
                if (resultCode == Activity.RESULT_OK) {
                    mMainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            reInitGeoTag();
                        }
                    });

                } else {
                    mGeotagManager.updateLocation(Geotag.OFF);
                    CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.OFF);
                    updateSetting();
                }
                break;
            // Request code 21 closes the settings with RESULT_OK only when the result code is 2;
            // other result codes are ignored.
            case 21:
                switch (resultCode) {
                    case 2:
                        setResult(Activity.RESULT_OK, mResultIntent);
                        finish();
                        break;

                    default:
                        break;
                }
                break;
            case RequestCode.REQUEST_SPIRIT_LEVEL_CALIBRATION:
                if (resultCode == Activity.RESULT_OK) {
                    // The offset defaults to 0 when the extra is missing; it is stored and the
                    // screen finishes with the result most recently passed to setResult.
                    float offset = data.getFloatExtra("EXTRA_CALIBRATION_OFFSET", 0);
                    CameraProSetting.getInstance().set(CommonSettings.LEVEL_CALIBRATION_OFFSET, offset);
                    finish();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onDismiss(MessageDialogRequest request, int which) {
        // First pass: only these five notices send a close-dialog event; the second switch then
        // decides any action.
        switch (request.mDialogId) {
            case FLASH_UNABLE_FOR_LONG_EXPOSURE:
            case FLASH_UNABLE_FOR_CURRENT_LENS:
            case FLASH_UNABLE_FOR_CONTINUOUS_SHOOTING:
            case HDR_UNABLE_FOR_CONTINUOUS_SHOOTING:
            case PHOTOFORMAT_UNABLE_FOR_CURRENT_ASPECT_RATIO:
                new IddCloseDialogEvent(request.mDialogId).send();
                break;
            default:
                break;
        }

        // Every dialog id this screen can show must have a case here, because the default branch
        // throws; the informational ids below only log.
        switch (request.mDialogId) {
            case FLASH_UNABLE_FOR_LONG_EXPOSURE:
            case FLASH_UNABLE_FOR_CURRENT_LENS:
            case FLASH_UNABLE_FOR_CONTINUOUS_SHOOTING:
            case HDR_UNABLE_FOR_CONTINUOUS_SHOOTING:
            case PHOTOFORMAT_UNABLE_FOR_CURRENT_ASPECT_RATIO:
            case FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_DESTINATION_CHANGE:
            case VIDEO_HDR_RESTRICTION:
            case RESTRICT_STEADYSHOT_VIDEO_RESOLUTION:
            case RESTRICT_PHOTO_RESOLUTION:
            case RESTRICT_PHOTOFORMAT_PHOTO_RESOLUTION:
            case RESTRICT_SLOW_VIDEO_RESOLUTION:
            case HIGH_SPEED_SD_RECOMMENDATION_ON_SETTING_CHANGE:
            case BURST_HIGH_UNNABLE_FOR_CURRENT_LENS:
            case PHOTOFORMAT_UNABLE_FOR_CONTINUOUS_SHOOTING:
            case CONTINUOUS_SHOOTING_UNNABLE_FOR_CURRENT_PHOTOFORMAT:
            case SOFTWARE_LICENSE:
            case THERMAL_NOTE:
                if (CamLog.VERBOSE) {
                    CamLog.v("No handle " + request.mDialogId.toString());
                }
                break;
            // A positive answer asks to unlock; the keyguard callback replays the remembered click
            // so the original action goes on.
            case UNLOCK_REQUEST_FOR_OPENING_OPTION_MENU:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    requestDismissKeyguard();
                }
                break;
            // Order matters: stored settings are cleared, the shared instance reset, storage and
            // stored settings forced to reload, and the reset flag put into the result before
            // finish so onPause skips apply.
            case RESET_CONFIRMATION:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    new IddSettingEvent()
                            .changeLocation(IddUserControl.MENU)
                            .setting(CommonSettings.RESET_SETTINGS, ResetSettings.DUMMY_OFF, ResetSettings.DUMMY_ON)
                            .send();
                    mStoredSettings.clearAllSettings(mStorage);
                    CameraProSetting.getInstance().resetCameraSetting();
                    prepareUserSettingsIfNeed(true);
                    mResultIntent.putExtra(EXTRA_RESET_SETTINGS, true);
                    setResult(Activity.RESULT_OK, mResultIntent);
                    updateSetting();
                    finish();
                }
                break;
            case FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_VIDEOSIZE_CHANGE:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The event is built before the set call, so its before value is still the old
                    // destination.
                    new IddSettingEvent()
                            .changeLocation(IddUserControl.MENU)
                            .setting(CommonSettings.SAVE_DESTINATION,
                                    CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION), DestinationToSave.EMMC)
                            .send();
                    CameraProSetting.getInstance().set(CommonSettings.SAVE_DESTINATION, DestinationToSave.EMMC);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSetting();
                        }
                    });
                }
                break;
            case LOCATION_SERVICE_DISABLE_ON_CONTEXTUAL_SETTINGS:
                // Positive opens the system location settings and marks the flag that onResume
                // consumes; any other answer turns geotag off and posts a refresh.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    isLocationSystemSettingsLaunched = true;
                    ApplicationLauncher.launchLocationSourceSettings(this);
                } else {
                    mGeotagManager.updateLocation(Geotag.OFF);
                    CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.OFF);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSetting();
                        }
                    });
                }
                break;
            case PERSONAL_DATA:
                // Neutral or positive both lead on to the privacy policy dialog.
                if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE) {
                    showPrivacyPolicyInformation();
                }
                break;
            case PRIVACY_POLICY:
                // Answers other than positive and negative leave the policy setting untouched.
                if (which != DialogInterface.BUTTON_POSITIVE && which != DialogInterface.BUTTON_NEGATIVE) {
                    break;
                }

                // On a locked device the answer is not stored; unlocking replays the last click,
                // which shows the policy dialog again.
                if (getSystemService(KeyguardManager.class).isDeviceLocked()) {
                    requestDismissKeyguard();
                    break;
                }

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    CameraProSetting.getInstance().set(CommonSettings.PRIVACY_POLICY, PrivacyPolicy.ACCEPT);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    CameraProSetting.getInstance().set(CommonSettings.PRIVACY_POLICY, PrivacyPolicy.DECLINE);
                }
                break;
            default:
                CamLog.w("Please handle " + request.mDialogId.toString());
                throw new RuntimeException("There is unhandled Dialog. " + request.mDialogId.toString());
        }
    }

    @Override
    public void onCheckConfirmed(final DialogId dialogId, final boolean isChecked) {
        // The message settings object is fetched on the calling thread, while the change and save
        // run on the worker thread so save does not block the main thread.
        final MessageSettings messageSettings = mStoredSettings.getMessageSettings();
        mBackgroundWorker.getHandler().post(new Runnable() {
            @Override
            public void run() {
                messageSettings.setNeverShow(dialogId.getMessageType(), isChecked);
                messageSettings.save();
            }
        });
    }

    @Override
    public List<CameraSettingCategoryItem> getLatestItemList() {
        // Builds a new list from the current shared setting values on each call.
        return mCameraSettingItemBuilder.create();
    }

    @Override
    public void onClick(final CameraSettingItem item) {

        if (CamLog.DEBUG) {
            CamLog.d("onClick: " + item.getKey().toString());
        }
        // Stored before any branch, so keyguard replay and detail refresh use this item even when
        // the click ends early.
        mLastClickedCameraSettingItem = item;

        // On a locked device reset, geotag and privacy policy always need unlocking; save
        // destination needs it only when every option is enabled or selected.
        if (getSystemService(KeyguardManager.class).isDeviceLocked()) {
            boolean isCheckUnlockRequest = false;
            if (CommonSettings.SAVE_DESTINATION.equals(item.getKey())) {
                isCheckUnlockRequest = true;
                for (CameraSettingItem.CameraSettingValueItem value : item.getOptions()) {
                    // Example: options EMMC selected and SDCARD disabled; SDCARD is neither
                    // enabled nor selected, so no unlock is requested and the click goes on.
                    if (value.getAppearance() != SettingAppearance.ENABLED && !value.isSelected()) {
                        isCheckUnlockRequest = false;
                        break;
                    }
                }
            } else if (CommonSettings.RESET_SETTINGS.equals(item.getKey())
                    || CommonSettings.GEOTAG.equals(item.getKey())
                    || CommonSettings.PRIVACY_POLICY.equals(item.getKey())) {
                isCheckUnlockRequest = true;
            }

            if (isCheckUnlockRequest) {
                MessageDialogRequest request = new MessageDialogRequest();
                request.mDialogId = DialogId.UNLOCK_REQUEST_FOR_OPENING_OPTION_MENU;

                // If the unlock notice is suppressed or the activity is finishing, the keyguard
                // dismissal is requested without asking.
                if (!showSettingMessageDialog(request)) {
                    requestDismissKeyguard();
                }
                return;
            }
        }

        // A restricted item with a dialog id only explains the restriction; a restricted item with
        // DLG_INVALID goes on like any other.
        if (item.isRestricted() && item.getRestrictMessageDialogId() != DialogId.DLG_INVALID) {
            MessageDialogRequest request = new MessageDialogRequest();
            request.mDialogId = item.getRestrictMessageDialogId();
            showSettingMessageDialog(request);
            return;
        }

        // Drops clicks while a value dialog or a message dialog is showing, so dialogs never
        // stack.
        if (isDialogShowing()) {
            return;
        }

        // The action runs after the click callback returns; it is chosen by layout type, and items
        // of other types are matched by key.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (item.getSettingLayoutType()) {
                    case VALUES:
                        showValueSelectDialog(item);
                        break;
                    case SWITCH:
                        toggleSwitch(item);
                        break;
                    case SWITCH_DETAIL:
                    case VALUES_DETAIL:
                        showDetail(item);
                        break;
                    case MEMORY_RECALL:
                        showMemoryRecall();
                        break;
                    default:
                        // Keys are compared by name, so an item restored after recreation matches.
                        if (CommonSettings.RESET_SETTINGS.equals(item.getKey())) {
                            showResetDataConfirmation();
                        } else if (CommonSettings.HORIZONTAL_LEVEL_METER.equals(item.getKey())) {
                            Intent intent = new Intent(CameraSettingsActivity.this,
                                    SpiritLevelCalibrationActivity.class);
                            startActivityForResult(intent, RequestCode.REQUEST_SPIRIT_LEVEL_CALIBRATION);
                            // The calibration start is logged as a DUMMY_OFF to DUMMY_ON change.
                            new IddSettingEvent()
                                    .changeLocation(IddUserControl.MENU)
                                    .setting(CommonSettings.HORIZONTAL_LEVEL_METER,
                                            HorizontalLevelCalibration.DUMMY_OFF, HorizontalLevelCalibration.DUMMY_ON)
                                    .send();
                        } else if (CommonSettings.TUTORIAL.equals(item.getKey())) {
                            Intent intent = new Intent(CameraSettingsActivity.this, SetupWizardActivity.class);
                            intent.putExtra(CameraSettingsActivity.EXTRA_TUTORIAL, true);
                            startActivity(intent);
                            // The tutorial start is logged the same way, as a DUMMY_OFF to
                            // DUMMY_ON change.
                            new IddSettingEvent()
                                    .changeLocation(IddUserControl.MENU)
                                    .setting(CommonSettings.TUTORIAL, Tutorial.DUMMY_OFF, Tutorial.DUMMY_ON)
                                    .send();
                        } else if (CommonSettings.SOFTWARE_LICENSE.equals(item.getKey())) {
                            showSoftwareLicenseInformation();
                        } else if (CommonSettings.PRIVACY_POLICY.equals(item.getKey())) {
                            showPrivacyPolicyInformation();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onItemSelected(final SettingKey.Key itemKey, final UserSettingValue selectedValue, final SettingAppearance appearance) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSettingValueChanged(itemKey, selectedValue, appearance);
            }
        });
    }

    @Override
    public void onValueChanged(final SettingKey.Key itemKey, final UserSettingValue value, final SettingAppearance appearance) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSettingValueChanged(itemKey, value, appearance);
            }
        });
    }

    private void reInitGeoTag() {
        // The before value allows an event to be sent only if this method ends up changing the
        // geotag.
        Geotag beforeVal = CameraProSetting.getInstance().get(CommonSettings.GEOTAG);
        // Three outcomes: setup succeeds with location enabled gives ON; setup succeeds with
        // location disabled shows a dialog and leaves the value for the user's answer; setup fails
        // gives OFF.
        if (mGeotagManager.initGeotag(this)) {
            if (!GeotagManager.isGeoTagEnabled(Geotag.ON, this)) {
                MessageDialogRequest request = new MessageDialogRequest();
                request.mDialogId = DialogId.LOCATION_SERVICE_DISABLE_ON_CONTEXTUAL_SETTINGS;
                showSettingMessageDialog(request);
            } else {
                CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.ON);
                updateSetting();
            }
        } else {
            mGeotagManager.updateLocation(Geotag.OFF);
            CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.OFF);
            updateSetting();
        }
        Geotag afterVal = CameraProSetting.getInstance().get(CommonSettings.GEOTAG);
        if (beforeVal != afterVal) {
            new IddSettingEvent()
                    .changeLocation(IddUserControl.MENU)
                    .setting(CommonSettings.GEOTAG, beforeVal, afterVal).send();
        }
    }

    /**
     * Shows the personal-data notice; its positive or neutral answer opens the privacy policy
     * dialog through onDismiss.
     */
    public void showPersonDataInformation() {
        if (CamLog.DEBUG) {
            CamLog.d("showPersonDataInformation");
        }
        MessageDialogRequest request = new MessageDialogRequest();
        request.mDialogId = DialogId.PERSONAL_DATA;
        showSettingMessageDialog(request);
    }

    private void showPrivacyPolicyInformation() {
        if (CamLog.DEBUG) {
            CamLog.d("showPrivacyPolicyInformation");
        }
        MessageDialogRequest request = new MessageDialogRequest();
        request.mDialogId = DialogId.PRIVACY_POLICY;
        showSettingMessageDialog(request);
    }

    private void showResetDataConfirmation() {
        if (CamLog.DEBUG) {
            CamLog.d("showResetDataConfirmation");
        }
        MessageDialogRequest request = new MessageDialogRequest();
        request.mDialogId = DialogId.RESET_CONFIRMATION;
        showSettingMessageDialog(request);
    }

    private void showSoftwareLicenseInformation() {
        if (CamLog.DEBUG) {
            CamLog.d("showSoftwareLicenseInformation");
        }
        MessageDialogRequest request = new MessageDialogRequest();
        request.mDialogId = DialogId.SOFTWARE_LICENSE;
        showSettingMessageDialog(request);
    }

    private boolean isResetRequested() {
        // Reads the reset flag back from the result intent; false until a reset is confirmed.
        return mResultIntent.getBooleanExtra(EXTRA_RESET_SETTINGS, false);
    }

    public void showValueDisabledDialog(UserSettingValue value) {
        // The checker judges the restriction against the current shared settings; DLG_INVALID
        // means there is nothing to explain, so no dialog is shown.
        SettingAppearanceChecker appearanceChecker = new SettingAppearanceChecker(CameraProSetting.getInstance());
        DialogId dialogId = appearanceChecker.getValueRestrictionDialogId(value);
        if (dialogId != DialogId.DLG_INVALID) {
            MessageDialogRequest request = new MessageDialogRequest();
            request.mDialogId = dialogId;
            showSettingMessageDialog(request);
        }
    }

    /**
     * Central write path: geotag feasibility check, unchanged-value check, then by appearance
     * either write with follow-up notices or explain why the value is disabled.
     */
    private <T> void onSettingValueChanged(SettingKey.Key<T> key, T value, SettingAppearance appearance) {
        if (CamLog.DEBUG) {
            CamLog.d("onSettingValueChanged: key: " + key + ", value: " + value + ", appearance: " + appearance);
        }
        T beforeVal = CameraProSetting.getInstance().get(key);
        // Runs before the unchanged check, so even selecting the current geotag value can bring up
        // the location dialog.
        if (CommonSettings.GEOTAG.equals(key)) {
            if (!mGeotagManager.canSetGeotag((Geotag) value, this, R.style.Theme_CameraSettings)) {
                MessageDialogRequest request = new MessageDialogRequest();
                request.mDialogId = DialogId.LOCATION_SERVICE_DISABLE_ON_CONTEXTUAL_SETTINGS;
                showSettingMessageDialog(request);
                return;
            }
        }
        // Compared with ==; an equal value only logs, with no write, refresh or event.
        if(beforeVal == value){
            CamLog.d("not changed value: "+key + "/" + value );
            return;
        }
        // Only ENABLED writes; DISABLED_WITH_MESSAGE shows the reason; any other appearance is
        // ignored.
        switch (appearance) {
            case ENABLED:
                CameraProSetting.getInstance().set(key, value);
                // Read after the write, as the shared capturing mode, for the slow-motion check
                // below.
                CapturingMode capturingMode = CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE);
                if (CameraSettings.VIDEO_SIZE.equals(key)) {
                    VideoSize prevVideoSize = (VideoSize) beforeVal;
                    VideoSize videoSize = (VideoSize) value;
                    // Only a move from a non-4K size into 4K shows the thermal note; 4K to 4K
                    // shows nothing. If the note is suppressed, the SD card recommendation is
                    // tried instead.
                    if (videoSize.is4KVideo() && !prevVideoSize.is4KVideo()) {
                        MessageDialogRequest request = new MessageDialogRequest();
                        request.mDialogId = DialogId.THERMAL_NOTE;
                        if (!showSettingMessageDialog(request)) {
                            showHiSpeedSdCardRecommendDialogOnVideoSizeChange();
                        }
                    }
                } else if (CommonSettings.SAVE_DESTINATION.equals(key)) {
                    // Leaving EMMC for an available external card: a 4K size gets the 4K
                    // recommendation, otherwise a slow-motion layout gets the general high-speed
                    // recommendation.
                    if (beforeVal == DestinationToSave.EMMC && isNeedToShowHiSpeedSdCardRecommendation()) {
                        if (CameraProSetting.getInstance().get(CameraSettings.VIDEO_SIZE).is4KVideo()) {
                            MessageDialogRequest request = new MessageDialogRequest();
                            request.mDialogId = DialogId.FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_DESTINATION_CHANGE;
                            showSettingMessageDialog(request);
                        } else if (capturingMode.getLayoutMode() == CapturingMode.SLOW_MOTION) {
                            MessageDialogRequest request = new MessageDialogRequest();
                            request.mDialogId = DialogId.HIGH_SPEED_SD_RECOMMENDATION_ON_SETTING_CHANGE;
                            showSettingMessageDialog(request);
                        }
                    }
                } else if (CameraSettings.VIDEO_CODEC.equals(key)) {
                    VideoSize videoSize = CameraProSetting.getInstance().get(CameraSettings.VIDEO_SIZE);
                    // Keeps the 4K size in step with the codec: H264 turns FOUR_K_UHD_H265 into
                    // FOUR_K_UHD_H264 and H265 does the reverse; other sizes stay as they are.
                    if (value == VideoCodec.H264) {
                        if (videoSize == VideoSize.FOUR_K_UHD_H265) {
                            CameraProSetting.getInstance().set(CameraSettings.VIDEO_SIZE, VideoSize.FOUR_K_UHD_H264);
                        }
                    } else if (value == VideoCodec.H265) {
                        if (videoSize == VideoSize.FOUR_K_UHD_H264) {
                            CameraProSetting.getInstance().set(CameraSettings.VIDEO_SIZE, VideoSize.FOUR_K_UHD_H265);
                        }
                    }
                }
                // The refresh happens before the event, and the event records only the requested
                // key, not the size adjusted above.
                updateSetting();
                new IddSettingEvent()
                        .changeLocation(IddUserControl.MENU)
                        .setting(key, beforeVal, value).send();
                break;

            case DISABLED_WITH_MESSAGE:
                showValueDisabledDialog((UserSettingValue) value);
                break;
            default:
                break;
        }
    }

    private void updateSetting() {
        // One list feeds both fragments, which are found by the tags they were added with (each
        // class's simple name).
        List<CameraSettingCategoryItem> categoryItems = mCameraSettingItemBuilder.create();
        Fragment listFragment = getSupportFragmentManager().findFragmentByTag(CameraSettingsFragment.class.getSimpleName());
        if (listFragment instanceof CameraSettingItemChangedListener) {
            ((CameraSettingItemChangedListener) listFragment).onItemListChanged(categoryItems);
        }
        Fragment detailFragment = getSupportFragmentManager().findFragmentByTag(
                CameraSettingsDetailFragment.class.getSimpleName());
        if (detailFragment instanceof CameraSettingItemChangedListener) {
            // The detail page gets the fresh item whose key matches the last clicked one; with no
            // remembered item it is not refreshed.
            if (mLastClickedCameraSettingItem != null) {
                for (CameraSettingCategoryItem categoryItem : categoryItems) {
                    for (CameraSettingItem item: categoryItem.getCameraSettingItems()) {
                        if (item.getKey().equals(mLastClickedCameraSettingItem.getKey())) {
                            ((CameraSettingItemChangedListener) detailFragment).onItemChanged(item);
                        }
                    }
                }
            }
        }
    }

    private boolean isNeedToShowHiSpeedSdCardRecommendation() {
        // True only when the save destination is an external card and that storage is AVAILABLE;
        // internal storage always gives false.
        DestinationToSave dest = CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION);
        if (dest.getType() == Storage.StorageType.EXTERNAL_CARD) {
            return mStorage.getCurrentState(dest.getType()) == Storage.StorageState.AVAILABLE;
        }
        return false;
    }

    private void launchCameraSettingsFragment(SettingKey.Key valueSelectKey) {
        // The list is built from current values; the not-recent flag and the optional preselected
        // key are passed along.
        CameraSettingsFragment listFragment = CameraSettingsFragment.newInstance(
                mCameraSettingItemBuilder.create(), shouldNotRemainRecentTask(), valueSelectKey);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, listFragment, CameraSettingsFragment.class.getSimpleName());
        // Allowing state loss avoids an exception after state is saved, and executing pending
        // transactions attaches the fragment before this returns.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    private void toggleSwitch(CameraSettingItem item) {
        // Picks the first option that is not selected, which for a two-option switch is the other
        // value; with no unselected option nothing happens.
        UserSettingValue nextVal = null;
        SettingAppearance appearance = null;
        for (CameraSettingItem.CameraSettingValueItem value : item.getOptions()) {
            if (!value.isSelected()) {
                nextVal = value.getValue();
                appearance = value.getAppearance();
                break;
            }
        }
        if (nextVal != null && appearance != null) {
            onSettingValueChanged(item.getKey(), nextVal, appearance);
        }
    }

    private void showValueSelectDialog(CameraSettingItem item) {
        CameraSettingsDialogFragment dialogFragment = CameraSettingsDialogFragment.newInstance(item);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            // Added without a container under its class name, the tag isDialogShowing looks for;
            // setOrientation runs only after the transaction has executed.
            fragmentManager.beginTransaction().add(dialogFragment, CameraSettingsDialogFragment.class.getSimpleName()).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            dialogFragment.setOrientation(getResources().getConfiguration().orientation);
        }
    }

    private void showDetail(CameraSettingItem item) {
        CameraSettingsDetailFragment detailFragment = CameraSettingsDetailFragment.newInstance(item);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Put on the back stack so back returns to the list, and onBackPressed sees a non-zero
            // count and skips apply.
            transaction.addToBackStack(CameraSettingsDetailFragment.class.getSimpleName());
            transaction.replace(R.id.content_frame, detailFragment, CameraSettingsDetailFragment.class.getSimpleName());
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    private void showMemoryRecall() {
        Intent intent = new Intent(this, MemoryRecallActivity.class);
        // The memory recall screen is started in saving mode.
        intent.putExtra("isSaveMemoryRecall", true);
        startActivityForResult(intent, RequestCode.REQUEST_MEMORY_RECALL);
    }

    private boolean showSettingMessageDialog(MessageDialogRequest request) {
        // Returns false without showing anything when the message type is marked never-show or the
        // activity is finishing; callers use false to take a fallback path.
        if (mStoredSettings.getMessageSettings().isNeverShow(request.mDialogId.getMessageType()) || isFinishing()) {
            return false;
        }
        // Added under its class name so isDialogShowing and dismissSettingMessageDialog can find
        // it.
        SettingMessageDialogFragment dialogFragment = SettingMessageDialogFragment.newInstance(request);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialogFragment, SettingMessageDialogFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        // Upright on the screen as it is now (the fragment's default is a landscape display).
        dialogFragment.setOrientation(getResources().getConfiguration().orientation);
        return true;
    }

    public void dismissSettingMessageDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SettingMessageDialogFragment fragment = (SettingMessageDialogFragment) fragmentManager
                .findFragmentByTag(SettingMessageDialogFragment.class.getSimpleName());
        if (fragment != null) {
            // Dismisses the dialog and then removes the fragment so the tag lookup no longer finds
            // it.
            fragment.dismissAllowingStateLoss();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    private boolean isDialogShowing() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            DialogFragment settingDialogFragment = (DialogFragment) fragmentManager
                    .findFragmentByTag(CameraSettingsDialogFragment.class.getSimpleName());
            DialogFragment messageDialogFragment = (DialogFragment) fragmentManager
                    .findFragmentByTag(SettingMessageDialogFragment.class.getSimpleName());
            // Counts a value dialog or a message dialog as showing only when the fragment exists
            // and is set to show as a dialog.
            if (settingDialogFragment != null && settingDialogFragment.getShowsDialog() || (messageDialogFragment != null && messageDialogFragment.getShowsDialog())) {
                return true;
            }
        }
        return false;
    }

    private void showHiSpeedSdCardRecommendDialogOnVideoSizeChange() {
        VideoSize videoSize = CameraProSetting.getInstance().get(CameraSettings.VIDEO_SIZE);
        // Needs both an available external card as destination and a 4K video size.
        if (isNeedToShowHiSpeedSdCardRecommendation() && videoSize.is4KVideo()) {
            MessageDialogRequest request = new MessageDialogRequest();
            request.mDialogId = DialogId.FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_VIDEOSIZE_CHANGE;
            showSettingMessageDialog(request);
        }
    }

    private void prepareUserSettingsIfNeed(boolean isForcedPrepare) {
        // Runs when storage or stored settings are missing, or when forced after a reset so fresh
        // objects are loaded.
        if (mStorage == null || mStoredSettings == null || isForcedPrepare) {
            Intent intent = getIntent();
            // An intent without an action is given ACTION_MAIN before it is read.
            if (intent.getAction() == null) {
                intent.setAction(Intent.ACTION_MAIN);
            }
            mStorage = ((PhotoProApplication) getApplication()).getStorage();
            mStoredSettings = SettingsFactory.create(getApplicationContext(), mStorage);

            // Video quality configurations are read from the launching intent before the camera
            // setting is prepared.
            new IntentReader().getVideoQualityConfigurations(getIntent());

            CameraProSetting cameraProSetting = CameraProSetting.getInstance();
            CapturingMode mode = cameraProSetting.get(CommonSettings.CAPTURING_MODE);
            // Prepares settings for the stored capturing mode and the current camera id.
            cameraProSetting.prepareCameraSetting(new Pair<>(mode, cameraProSetting.getCurrentCameraId()));
        }

    }

    private CapturingMode getCapturingMode(Intent intent) {
        // Returns CAPTURING_MODE from the shared settings.
        return CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE);
    }

    private LaunchCondition.OneShotMode getOneShotMode(Intent intent) {
        String oneShotModeStr = intent.getStringExtra(EXTRA_ONESHOT_MODE);
        if (CamLog.DEBUG) {
            CamLog.d("EXTRA_ONESHOT_MODE: " + oneShotModeStr);
        }
        // A missing or empty extra gives NONE; any other text must name a OneShotMode constant.
        return TextUtils.isEmpty(oneShotModeStr) ? LaunchCondition.OneShotMode.NONE
                : LaunchCondition.OneShotMode.valueOf(oneShotModeStr);

    }

    private boolean isDeviceInSecureLock() {
        // False when there is no intent or the extra is missing.
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_IN_SECURE, false);
    }

    private boolean shouldNotRemainRecentTask() {
        // False when there is no intent or the extra is missing.
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_SHOULD_NOT_REMAIN_RECENT, false);
    }

    /**
     * Request to dismiss keyguard.
     */
    private void requestDismissKeyguard() {
        // Returns quietly when the keyguard service is unavailable.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(
                Context.KEYGUARD_SERVICE);
        if(keyguardManager == null) {
            return;
        }
        // On success or error the remembered click is replayed, so the interrupted action runs
        // again; a cancelled dismissal does nothing.
        keyguardManager.requestDismissKeyguard(this,
                new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissError() {
                if (mLastClickedCameraSettingItem != null) {
                    onClick(mLastClickedCameraSettingItem);
                }
            }

            @Override
            public void onDismissSucceeded() {
                if (mLastClickedCameraSettingItem != null) {
                    onClick(mLastClickedCameraSettingItem);
                }
            }

            @Override
            public void onDismissCancelled() {
            }
        });
    }

    private class StorageReadyStateAdapter implements Storage.StorageReadyStateListener {
        @Override
        public void onStorageReadyStateChanged(final  Storage.StorageType type, Storage.StorageReadyState state) {
            // Only COMPLETED states are handled; the work is posted to the main thread and dropped
            // if the activity is already destroyed.
            if (state == Storage.StorageReadyState.COMPLETED) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }

                        // With a pending SD request and the external card ready, the flag is
                        // cleared and the destination switches to SDCARD if writable; any other
                        // completion only refreshes the list.
                        if (mIsSdPermissionFinished && type == Storage.StorageType.EXTERNAL_CARD) {
                            mIsSdPermissionFinished = false;
                            if (mStorage.getCurrentState(type).isWritable()) {
                                onSettingValueChanged(CommonSettings.SAVE_DESTINATION,
                                        DestinationToSave.SDCARD, SettingAppearance.ENABLED);
                            }
                        } else {
                            updateSetting();
                        }
                    }
                });
            }
        }
    }

    private class ScreenOffReceiver extends ScreenOffReceiverBase {

        @Override
        public void onScreenOff() {
            if (CamLog.DEBUG) {
                CamLog.d("invoked");
            }
            // Screen off stops this screen from showing over the lock screen or turning the screen
            // on.
            setShowWhenLocked(false);
            setTurnScreenOn(false);
            if (shouldNotRemainRecentTask()) {
                // Finishes any children started with these request codes.
                finishActivity(12);
                finishActivity(13);
                finishActivity(21);
            }
            // Finishes this screen when it was opened from the secure lock or should not remain in
            // recents, unless it is already finishing or destroyed.
            if (!isFinishing() && !isDestroyed()
                    && (isDeviceInSecureLock() || shouldNotRemainRecentTask())) {
                finish();
            }
        }
    }
}
