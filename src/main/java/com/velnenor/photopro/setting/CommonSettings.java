/*
 * Keeps the camera settings shared across capturing modes, one typed Key per setting. Each setting
 * has a default in a static map, a cached field and a lazy getter/setter pair that writes through
 * mPreferences. The overrides give SettingsBase one get, set and options command per key from
 * three static maps. The overridden set then posts a change callback to each listener's Handler
 * whenever the base set reports a change. Setting a non-front capturing mode or camera also
 * records it as the "last back" value. loadAll eagerly parses only the capturing mode and camera
 * id, setDefault fills in missing values, and the quick-launch value is also mirrored into
 * Settings.Secure.
 */
package com.velnenor.photopro.setting;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Pair;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.configuration.parameters.AutoReview;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DestinationToSave;
import com.velnenor.photopro.configuration.parameters.FastCapture;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.GridLine;
import com.velnenor.photopro.configuration.parameters.HorizontalLevelCalibration;
import com.velnenor.photopro.configuration.parameters.MemoryRecall;
import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.configuration.parameters.ResetSettings;
import com.velnenor.photopro.configuration.parameters.ShutterSound;
import com.velnenor.photopro.configuration.parameters.SoftwareLicense;
import com.velnenor.photopro.configuration.parameters.Tutorial;
import com.velnenor.photopro.configuration.parameters.VolumeKey;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * CommonSettings class.
 */
public class CommonSettings extends SettingsBase {
    /**
     * Default value per key, filled once in the static block and read only through Key.getDefault;
     * a key with no entry here (FINGER_PRINT) gets null from getDefault, the same as
     * SETTING_VERSION, which is stored with an explicit null.
     */
    private static final HashMap<SettingKey.Key, Object> sDefaultValuesMap = new HashMap<>();

    /**
     * Read through getSettingVersion, which treats a stored -1 as "no version"; this key has no
     * get, set or options command, so it is only reachable through the package methods.
     */
    public static final Key<Integer> SETTING_VERSION = new Key<>("SETTING_VERSION", Integer.class);
    /**
     * Like SETTING_VERSION, this key has no command entries; getFingerPrint falls back to the
     * running build's fingerprint when nothing is stored.
     */
    public static final Key<String> FINGER_PRINT = new Key<>("FINGER_PRINT", String.class);
    /**
     * Float key whose default is 0.0f; getLevelCalibration uses the same 0.0f as its fallback when
     * reading preferences.
     */
    public static final Key<Float> LEVEL_CALIBRATION_OFFSET
            = new Key<>("LEVEL_CALIBRATION_OFFSET", Float.class);

    /**
     * Together with CAMERA_ID this forms the pair returned by getPrimaryKey and written by
     * setPrimaryKey.
     */
    public static final Key<CapturingMode> CAPTURING_MODE
            = new Key<>("CAPTURING_MODE", CapturingMode.class);
    /**
     * Used as the camera id when the current capturing mode is not a memory-recall mode;
     * setPrimaryKey writes CAMERA_ID_ON_MR instead in that case.
     */
    public static final Key<CameraInfo.CameraId> CAMERA_ID
            = new Key<>("CAMERA_ID", CameraInfo.CameraId.class);

    /**
     * Written only as a side effect when a mode that is neither front nor video becomes current,
     * through setCapturingMode or setPrimaryKey.
     */
    public static final Key<CapturingMode> LAST_BACK_CAPTURING_MODE
            = new Key<>("LAST_BACK_CAPTURING_MODE", CapturingMode.class);
    /**
     * Written as a side effect of setCameraId or setPrimaryKey whenever the current mode is not a
     * front mode.
     */
    public static final Key<CameraInfo.CameraId> LAST_BACK_CAMERA_ID
            = new Key<>("LAST_BACK_CAMERA_ID", CameraInfo.CameraId.class);

    public static final Key<CapturingMode> LAYOUT_MODE
            = new Key<>("LAYOUT_MODE", CapturingMode.class);
    /**
     * Only read and written through its own getter, setter and setDefault; no other method here
     * touches it.
     */
    public static final Key<CameraInfo.CameraId> SAVED_CAMERA_ID_ON_MR
            = new Key<>("SAVED_CAMERA_ID_ON_MR", CameraInfo.CameraId.class);
    /**
     * Receives the camera id from setPrimaryKey when the given capturing mode reports
     * isMemoryRecall, leaving CAMERA_ID unchanged.
     */
    public static final Key<CameraInfo.CameraId> CAMERA_ID_ON_MR
            = new Key<>("CAMERA_ID_ON_MR", CameraInfo.CameraId.class);

    public static final Key<AutoReview> AUTO_REVIEW
            = new Key<>("AUTO_REVIEW", AutoReview.class);
    public static final Key<Geotag> GEOTAG
            = new Key<>("GEOTAG", Geotag.class);
    public static final Key<GridLine> GRID_LINE
            = new Key<>("GRID_LINE", GridLine.class);
    /**
     * HORIZONTAL_LEVEL_METER, TUTORIAL, SOFTWARE_LICENSE, RESET_SETTINGS and MEMORY_RECALL have no
     * backing field: their get command returns null, their set command returns false, and only
     * their options command does real work.
     */
    public static final Key<HorizontalLevelCalibration> HORIZONTAL_LEVEL_METER
            = new Key<>("HORIZONTAL_LEVEL_METER", HorizontalLevelCalibration.class);
    public static final Key<FastCapture> QUICK_LAUNCH
            = new Key<>("QUICK_LAUNCH", FastCapture.class);
    public static final Key<DestinationToSave> SAVE_DESTINATION
            = new Key<>("SAVE_DESTINATION", DestinationToSave.class);
    public static final Key<ShutterSound> SHUTTER_SOUND
            = new Key<>("SHUTTER_SOUND", ShutterSound.class);
    public static final Key<VolumeKey> VOLUME_KEY
            = new Key<>("VOLUME_KEY", VolumeKey.class);
    public static final Key<Tutorial> TUTORIAL
            = new Key<>("TUTORIAL", Tutorial.class);
    public static final Key<SoftwareLicense> SOFTWARE_LICENSE
            = new Key<>("SOFTWARE_LICENSE", SoftwareLicense.class);
    public static final Key<PrivacyPolicy> PRIVACY_POLICY
            = new Key<>("PRIVACY_POLICY", PrivacyPolicy.class);
    public static final Key<ResetSettings> RESET_SETTINGS
            = new Key<>("RESET_SETTINGS", ResetSettings.class);
    public static final Key<MemoryRecall> MEMORY_RECALL
            = new Key<>("MEMORY_RECALL", MemoryRecall.class);

    /**
     * Key-to-command tables built once in the static block; getGetCommand and the other two
     * lookups return null for a key that has no entry.
     */
    private static final HashMap<SettingKey.Key, SettingsBase.GetCommand> sGetCommandMap;
    private static final HashMap<SettingKey.Key, SettingsBase.SetCommand> sSetCommandMap;
    /**
     * Has no entry for LEVEL_CALIBRATION_OFFSET, LAST_BACK_*, LAYOUT_MODE, the two *_ON_MR ids,
     * SETTING_VERSION or FINGER_PRINT, so getGetOptionsCommand returns null for those keys.
     */
    private static final HashMap<SettingKey.Key, SettingsBase.GetOptionsCommand>
            sGetOptionsCommandMap;

    /**
     * Each cached field is null until first read or write; the matching getter then loads it from
     * mPreferences, so null means "not loaded yet", not "unset".
     */
    private Integer mSettingVersionCode;
    private String mFingerPrint;
    private Float mCalibration;
    private CapturingMode mCapturingMode;
    private CameraInfo.CameraId mCameraId;
    private CapturingMode mLastBackCapturingMode;
    private CameraInfo.CameraId mLastBackCameraId;
    private CapturingMode mLayoutMode;
    private CameraInfo.CameraId mSavedCameraIdOnMr;
    private CameraInfo.CameraId mCameraIdOnMr;
    private AutoReview mAutoReview;
    private Geotag mGeotag;
    private GridLine mGridLine;
    private HorizontalLevelCalibration mHorizontalLevelMeter;
    private FastCapture mQuickLaunch;
    /**
     * Created in the constructor; setQuickLaunch forwards every value to it so the quick-launch
     * choice is mirrored into system secure settings.
     */
    private SecureSetting mSecureSetting;
    private DestinationToSave mSaveDestination;
    private ShutterSound mShutterSound;
    private VolumeKey mVolumeKey;
    private PrivacyPolicy mPrivacyPolicy;

    private long mAppPauseTimeMillis = Long.MIN_VALUE;
    private boolean mIsFirstTimeLaunch = true;

    static {
        // Explicit null, so Key.getDefault for SETTING_VERSION yields null just as a missing entry
        // would.
        sDefaultValuesMap.put(SETTING_VERSION, null);
        sDefaultValuesMap.put(CAPTURING_MODE, CapturingMode.getDefaultValue());
        sDefaultValuesMap.put(CAMERA_ID, CameraInfo.CameraId.getDefaultValue());
        sDefaultValuesMap.put(LAST_BACK_CAPTURING_MODE, CapturingMode.getDefaultValue());
        sDefaultValuesMap.put(LAST_BACK_CAMERA_ID, CameraInfo.CameraId.getDefaultValue());
        sDefaultValuesMap.put(LAYOUT_MODE, CapturingMode.getDefaultValue());
        sDefaultValuesMap.put(SAVED_CAMERA_ID_ON_MR, CameraInfo.CameraId.getDefaultValue());
        sDefaultValuesMap.put(CAMERA_ID_ON_MR, CameraInfo.CameraId.getDefaultValue());
        // setDefault does not read this map for most keys; it calls the enum helpers (for example
        // AutoReview.getDefaultValue(false)) directly, and uses this map only for
        // LEVEL_CALIBRATION_OFFSET.
        sDefaultValuesMap.put(AUTO_REVIEW, AutoReview.FRONT_ONLY);
        sDefaultValuesMap.put(GEOTAG, Geotag.OFF);
        sDefaultValuesMap.put(GRID_LINE, GridLine.OFF);
        sDefaultValuesMap.put(HORIZONTAL_LEVEL_METER, HorizontalLevelCalibration.DUMMY_OFF);
        sDefaultValuesMap.put(QUICK_LAUNCH, FastCapture.LAUNCH_ONLY);
        sDefaultValuesMap.put(SAVE_DESTINATION, DestinationToSave.EMMC);
        sDefaultValuesMap.put(SHUTTER_SOUND, ShutterSound.ALL);
        sDefaultValuesMap.put(VOLUME_KEY, VolumeKey.ZOOM);
        sDefaultValuesMap.put(TUTORIAL, Tutorial.DUMMY_OFF);
        sDefaultValuesMap.put(SOFTWARE_LICENSE, SoftwareLicense.DUMMY_OFF);
        sDefaultValuesMap.put(PRIVACY_POLICY, PrivacyPolicy.getDefaultValue());
        sDefaultValuesMap.put(RESET_SETTINGS, ResetSettings.DUMMY_OFF);
        // Autoboxed to Float so the unchecked cast in Key.getDefault returns a Float for this key.
        sDefaultValuesMap.put(LEVEL_CALIBRATION_OFFSET, 0.0f);
        sDefaultValuesMap.put(MEMORY_RECALL, MemoryRecall.DUMMY_OFF);

        // Each command casts settings to CommonSettings, so passing any other SettingsBase
        // subclass throws ClassCastException; the result is an unchecked cast to T.
        sGetCommandMap = new HashMap<>();
        sGetCommandMap.put(CAPTURING_MODE, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                // Goes through the lazy getter, so the first call may read the value from
                // preferences.
                return (T) ((CommonSettings) settings).getCapturingMode();
            }
        });
        sGetCommandMap.put(CAMERA_ID, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getCameraId();
            }
        });
        sGetCommandMap.put(LAST_BACK_CAPTURING_MODE, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getLastBackCapturingMode();
            }
        });
        sGetCommandMap.put(LAST_BACK_CAMERA_ID, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getLastBackCameraId();
            }
        });
        sGetCommandMap.put(LAYOUT_MODE, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getLayoutMode();
            }
        });
        sGetCommandMap.put(SAVED_CAMERA_ID_ON_MR, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getSavedCameraIdOnMr();
            }
        });
        sGetCommandMap.put(CAMERA_ID_ON_MR, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getCameraIdOnMr();
            }
        });
        sGetCommandMap.put(AUTO_REVIEW, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getAutoReview();
            }
        });
        sGetCommandMap.put(GEOTAG, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getGeotag();
            }
        });
        sGetCommandMap.put(GRID_LINE, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getGridLine();
            }
        });
        // No stored value exists for this key, so callers always get null back.
        sGetCommandMap.put(HORIZONTAL_LEVEL_METER, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return null;
            }
        });
        sGetCommandMap.put(QUICK_LAUNCH, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getQuickLaunch();
            }
        });
        sGetCommandMap.put(SAVE_DESTINATION, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getSaveDestination();
            }
        });
        sGetCommandMap.put(SHUTTER_SOUND, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getShutterSound();
            }
        });
        sGetCommandMap.put(VOLUME_KEY, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getVolumeKey();
            }
        });
        // Same as HORIZONTAL_LEVEL_METER: the value is never stored and always reads as null.
        sGetCommandMap.put(TUTORIAL, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return null;
            }
        });
        sGetCommandMap.put(SOFTWARE_LICENSE, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return null;
            }
        });
        sGetCommandMap.put(PRIVACY_POLICY, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getPrivacyPolicy();
            }
        });
        sGetCommandMap.put(RESET_SETTINGS, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return null;
            }
        });
        // Returns the cached Float, or the stored value, or 0.0f when nothing is stored.
        sGetCommandMap.put(LEVEL_CALIBRATION_OFFSET, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return (T) ((CommonSettings) settings).getLevelCalibration();
            }
        });
        // MEMORY_RECALL is an options-only entry; its value always reads as null.
        sGetCommandMap.put(MEMORY_RECALL, new SettingsBase.GetCommand() {
            @Override
            public <T> T getValue(SettingsBase settings, SettingKey.Key<T> key) {
                return null;
            }
        });

        // Each set command returns the setter's "changed" flag, which decides in set whether
        // listeners are told; the listeners argument is not used inside the commands themselves.
        sSetCommandMap = new HashMap<>();
        sSetCommandMap.put(CAPTURING_MODE, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                // A value of the wrong type fails this cast with ClassCastException; a null passes
                // the cast, but setCapturingMode then throws when it calls isFront on null.
                return ((CommonSettings) settings).setCapturingMode((CapturingMode) value);
            }
        });
        sSetCommandMap.put(CAMERA_ID, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                // setCameraId checks the cached capturing mode, so mCapturingMode must already be
                // loaded when the id actually changes.
                return ((CommonSettings) settings).setCameraId((CameraInfo.CameraId) value);
            }
        });
        sSetCommandMap.put(LAST_BACK_CAPTURING_MODE, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setLastBackCapturingMode((CapturingMode) value);
            }
        });
        sSetCommandMap.put(LAST_BACK_CAMERA_ID, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setLastBackCameraId((CameraInfo.CameraId) value);
            }
        });
        sSetCommandMap.put(LAYOUT_MODE, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setLayoutMode((CapturingMode) value);
            }
        });
        sSetCommandMap.put(SAVED_CAMERA_ID_ON_MR, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setSavedCameraIdOnMr((CameraInfo.CameraId) value);
            }
        });
        sSetCommandMap.put(CAMERA_ID_ON_MR, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setCameraIdOnMr((CameraInfo.CameraId) value);
            }
        });
        sSetCommandMap.put(AUTO_REVIEW, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setAutoReview((AutoReview) value);
            }
        });
        sSetCommandMap.put(GEOTAG, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setGeotag((Geotag) value);
            }
        });
        sSetCommandMap.put(GRID_LINE, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setGridLine((GridLine) value);
            }
        });
        // Always reports "unchanged", so the overridden set returns false and no listener is
        // notified for this key.
        sSetCommandMap.put(HORIZONTAL_LEVEL_METER, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return false;
            }
        });
        sSetCommandMap.put(QUICK_LAUNCH, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                // setQuickLaunch writes to Settings.Secure even when the value is unchanged.
                return ((CommonSettings) settings).setQuickLaunch((FastCapture) value);
            }
        });
        sSetCommandMap.put(SAVE_DESTINATION, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setSaveDestination((DestinationToSave) value);
            }
        });
        sSetCommandMap.put(SHUTTER_SOUND, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setShutterSound((ShutterSound) value);
            }
        });
        sSetCommandMap.put(VOLUME_KEY, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setVolumeKey((VolumeKey) value);
            }
        });
        // Like the other options-only keys, set always returns false, so these keys never trigger
        // a change callback.
        sSetCommandMap.put(TUTORIAL, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return false;
            }
        });
        sSetCommandMap.put(SOFTWARE_LICENSE, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return false;
            }
        });
        sSetCommandMap.put(PRIVACY_POLICY, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setPrivacyPolicy((PrivacyPolicy) value);
            }
        });
        sSetCommandMap.put(RESET_SETTINGS, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return false;
            }
        });
        // Cast to Float; setLevelCalibration compares with Objects.equals, so an equal boxed value
        // reports no change.
        sSetCommandMap.put(LEVEL_CALIBRATION_OFFSET, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return ((CommonSettings) settings).setLevelCalibration((Float) value);
            }
        });
        sSetCommandMap.put(MEMORY_RECALL, new SettingsBase.SetCommand() {
            @Override
            public <T> boolean setValue(SettingsBase settings, SettingKey.Key<T> key, T value,
                    Map<CameraProSettingChangedListener, Handler> listeners) {
                return false;
            }
        });

        // Most commands return the full enum values() array via an unchecked cast;
        // SAVE_DESTINATION, SHUTTER_SOUND, SOFTWARE_LICENSE and PRIVACY_POLICY ask the enum for a
        // filtered list instead.
        sGetOptionsCommandMap = new HashMap<>();
        sGetOptionsCommandMap.put(CAPTURING_MODE, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) CapturingMode.values();
            }
        });
        sGetOptionsCommandMap.put(CAMERA_ID, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) CameraInfo.CameraId.values();
            }
        });
        sGetOptionsCommandMap.put(AUTO_REVIEW, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) AutoReview.values();
            }
        });
        sGetOptionsCommandMap.put(GEOTAG, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) Geotag.values();
            }
        });
        sGetOptionsCommandMap.put(GRID_LINE, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) GridLine.values();
            }
        });
        sGetOptionsCommandMap.put(HORIZONTAL_LEVEL_METER, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) HorizontalLevelCalibration.values();
            }
        });
        sGetOptionsCommandMap.put(QUICK_LAUNCH, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) FastCapture.values();
            }
        });
        sGetOptionsCommandMap.put(SAVE_DESTINATION, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                // Options come from DestinationToSave.getOptions rather than values(), so the list
                // can be narrower than the full enum.
                return (T[]) DestinationToSave.getOptions();
            }
        });
        sGetOptionsCommandMap.put(SHUTTER_SOUND, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                // Reads the mCameraId field directly rather than calling getCameraId, so before
                // loadAll or a getter has filled it, isForceSound receives null.
                return (T[]) ShutterSound.getOptions(PlatformCapability.isForceSound(
                        ((CommonSettings) settings).mCameraId));
            }
        });
        sGetOptionsCommandMap.put(VOLUME_KEY, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) VolumeKey.values();
            }
        });
        sGetOptionsCommandMap.put(TUTORIAL, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) Tutorial.values();
            }
        });
        sGetOptionsCommandMap.put(SOFTWARE_LICENSE, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                // Uses SoftwareLicense.getOptions rather than values().
                return (T[]) SoftwareLicense.getOptions();
            }
        });
        sGetOptionsCommandMap.put(PRIVACY_POLICY, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                // Uses PrivacyPolicy.getOptions rather than values().
                return (T[]) PrivacyPolicy.getOptions();
            }
        });
        sGetOptionsCommandMap.put(RESET_SETTINGS, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) ResetSettings.values();
            }
        });
        sGetOptionsCommandMap.put(MEMORY_RECALL, new SettingsBase.GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(SettingsBase settings, SettingKey.Key<T> key) {
                return (T[]) MemoryRecall.values();
            }
        });
    }

    /* package */ CommonSettings() {
        // No values are read here; callers are expected to run loadAll and then setDefault before
        // relying on the cached fields (setCameraId, for example, dereferences mCapturingMode).
        mSecureSetting = new SecureSetting();
        // mPreferences is set up here, and every getter and setter in this class reads or writes
        // through it.
        mPreferences = new CameraProPreferences(PhotoProApplication.getContext(),
                CameraProPreferences.getCommonPreferencesName(), true);
    }

    @Override
    <T> GetCommand getGetCommand(SettingKey.Key<T> key) {
        // Returns null when the key is not in the get map, for example SETTING_VERSION.
        return sGetCommandMap.get(key);
    }

    @Override
    <T> SetCommand getSetCommand(SettingKey.Key<T> key) {
        return sSetCommandMap.get(key);
    }

    @Override
    <T> GetOptionsCommand getGetOptionsCommand(SettingKey.Key<T> key) {
        // Returns null for keys that have no options entry, such as LEVEL_CALIBRATION_OFFSET.
        return sGetOptionsCommandMap.get(key);
    }

    /**
     * Adds change notification on top of the base set. Listeners are notified only when super.set
     * returns true, which for this class means the setter saw a different value. Example: setting
     * GEOTAG to its current value returns false and posts nothing.
     */
    @Override
    <T> boolean set(SettingKey.Key<T> key, T value,
            Map<CameraProSettingChangedListener, Handler> listeners) {
        // onSettingChanged runs after the value is stored, so a callback that reads the setting
        // sees the new value.
        if (super.set(key, value, listeners)) {
            onSettingChanged(key, value, listeners);
        } else {
            return false;
        }
        return true;
    }

    /* package */ void apply() {
        // Forwards to mPreferences.apply; the setters call mPreferences.set and never call apply
        // themselves.
        mPreferences.apply();
    }

    /* package */ void loadAll() {
        // Start time for the debug elapsed-time log.
        long begin = SystemClock.uptimeMillis();
        if (CamLog.DEBUG) {
            CamLog.d("E");
        }
        // Reads every stored entry in one call; only two of them are parsed here.
        Map<String, ?> keyValueMap = mPreferences.getAll();

        // Only CAPTURING_MODE and CAMERA_ID are parsed eagerly; all other fields stay null and are
        // filled lazily by their getters.
        for (Map.Entry<String, ?> entry : keyValueMap.entrySet()) {
            // Null values are skipped, so the field stays null and setDefault will later write a
            // default for it.
            if (entry.getValue() == null) {
                continue;
            }
            if (CAPTURING_MODE.getName().equals(entry.getKey())) {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // constant name, and the cast throws ClassCastException if the stored value is not
                // a String.
                mCapturingMode = Enum.valueOf(CapturingMode.class, (String) entry.getValue());
            } else if (CAMERA_ID.getName().equals(entry.getKey())) {
                mCameraId = Enum.valueOf(CameraInfo.CameraId.class, (String) entry.getValue());
            }
        }

        // Measured with uptimeMillis, which is monotonic and does not jump when the wall clock
        // changes.
        long elapsedTime = SystemClock.uptimeMillis() - begin;
        if (CamLog.DEBUG) {
            CamLog.d("X: elapsed time " + elapsedTime + " ms");
        }
    }

    /* package */ void setDefault(boolean initialize) {
        // With initialize true, every listed setting is overwritten with its default. With false,
        // a default is written only where no value exists. Capturing mode and camera id are
        // checked on the field, which relies on loadAll having run; the others go through their
        // getters, which first try preferences. Example: initialize false, preferences hold a
        // geotag value, mGeotag is null, so getGeotag loads it and it is kept. The last-back keys
        // are not defaulted here. Writes go straight to mPreferences and do not notify listeners.
        if (initialize || mCapturingMode == null) {
            mCapturingMode = CapturingMode.getDefaultValue();
            mPreferences.set(CAPTURING_MODE, mCapturingMode);
        }
        if (initialize || mCameraId == null) {
            mCameraId = CameraInfo.CameraId.getDefaultValue();
            mPreferences.set(CAMERA_ID, mCameraId);
        }
        // Uses the getter rather than the field, so a value already in preferences counts as
        // present even though loadAll did not parse it.
        if (initialize || getLayoutMode() == null) {
            mLayoutMode = CapturingMode.getDefaultValue();
            mPreferences.set(LAYOUT_MODE, mLayoutMode);
        }
        if (initialize || getSavedCameraIdOnMr() == null) {
            mSavedCameraIdOnMr = CameraInfo.CameraId.getDefaultValue();
            mPreferences.set(SAVED_CAMERA_ID_ON_MR, mSavedCameraIdOnMr);
        }
        if (initialize || getCameraIdOnMr() == null) {
            mCameraIdOnMr = CameraInfo.CameraId.getDefaultValue();
            mPreferences.set(CAMERA_ID_ON_MR, mCameraIdOnMr);
        }
        if (initialize || getAutoReview() == null) {
            // Takes its default from the AutoReview helper, not from sDefaultValuesMap, so the two
            // sources can hold different values.
            mAutoReview = AutoReview.getDefaultValue(false);
            mPreferences.set(AUTO_REVIEW, mAutoReview);
        }
        if (initialize || getGeotag() == null) {
            mGeotag = Geotag.OFF;
            mPreferences.set(GEOTAG, mGeotag);
        }
        if (initialize || getGridLine() == null) {
            mGridLine = GridLine.getDefaultValue();
            mPreferences.set(GRID_LINE, mGridLine);
        }
        if (initialize || getQuickLaunch() == null) {
            mQuickLaunch = FastCapture.getDefault();
            mPreferences.set(QUICK_LAUNCH, mQuickLaunch);
        }
        if (initialize || getSaveDestination() == null) {
            mSaveDestination = DestinationToSave.EMMC;
            mPreferences.set(SAVE_DESTINATION, mSaveDestination);
        }
        if (initialize || getShutterSound() == null) {
            mShutterSound = ShutterSound.ALL;
            mPreferences.set(SHUTTER_SOUND, mShutterSound);
        }
        if (initialize || getVolumeKey() == null) {
            mVolumeKey = VolumeKey.getDefault();
            mPreferences.set(VOLUME_KEY, mVolumeKey);
        }
        if (initialize || getPrivacyPolicy() == null) {
            mPrivacyPolicy = PrivacyPolicy.getDefaultValue();
            mPreferences.set(PRIVACY_POLICY, mPrivacyPolicy);
        }
        if (initialize || getLevelCalibration() == null) {
            // The only branch that takes its default from sDefaultValuesMap via Key.getDefault,
            // giving 0.0f.
            mCalibration = LEVEL_CALIBRATION_OFFSET.getDefault();
            mPreferences.set(LEVEL_CALIBRATION_OFFSET, mCalibration);
        }
    }

    /* package */ Pair<CapturingMode, CameraInfo.CameraId> getPrimaryKey() {
        // Either half of the returned Pair can still be null if preferences hold nothing for that
        // key.
        if (mCapturingMode == null) {
            mCapturingMode = (CapturingMode) mPreferences.get(CAPTURING_MODE);
        }
        if (mCameraId == null) {
            mCameraId = (CameraInfo.CameraId) mPreferences.get(CAMERA_ID);
        }
        return new Pair<>(mCapturingMode, mCameraId);
    }

    /* package */ void setPrimaryKey(Pair<CapturingMode, CameraInfo.CameraId> primaryKey) {
        // Writes straight to mPreferences and does not go through set, so no listener is notified.
        // A null primaryKey.first throws NullPointerException at isMemoryRecall.
        mCapturingMode = primaryKey.first;
        mPreferences.set(CAPTURING_MODE, mCapturingMode);
        // In a memory-recall mode the id goes to CAMERA_ID_ON_MR and mCameraId keeps its old
        // value.
        if (!mCapturingMode.isMemoryRecall()) {
            mCameraId = primaryKey.second;
            mPreferences.set(CAMERA_ID, mCameraId);
        } else {
            mCameraIdOnMr = primaryKey.second;
            mPreferences.set(CAMERA_ID_ON_MR, mCameraIdOnMr);
        }
        // The last-back id is taken from mCameraId, not from primaryKey.second. Example: a
        // non-front memory-recall mode with id X stores X in CAMERA_ID_ON_MR, and the last-back id
        // becomes the previous mCameraId.
        if (!mCapturingMode.isFront()) {
            // Video modes never become the last back capturing mode, but the camera id is still
            // recorded for them.
            if (!mCapturingMode.isVideo()) {
                setLastBackCapturingMode(mCapturingMode);
            }
            setLastBackCameraId(mCameraId);
        }
    }

    /* package */ Pair<CapturingMode, CameraInfo.CameraId> getLastBackPrimaryKey() {
        // Both halves load lazily and may be null if never written, because setDefault does not
        // fill the last-back keys.
        return new Pair<>(getLastBackCapturingMode(), getLastBackCameraId());
    }

    /* package */ Integer getSettingVersion() {
        // A missing value and a stored -1 both leave the cache null, so each call reads
        // preferences again until a real version is stored; the method then returns null.
        if (mSettingVersionCode == null) {
            Integer code = mPreferences.get(SETTING_VERSION, -1);
            if (code != null && code != -1) {
                mSettingVersionCode = code;
            }
        }
        return mSettingVersionCode;
    }

    /* package */ void setSettingVersion(Integer versionCode) {
        // Compares int values rather than Integer references, so boxed values outside the Integer
        // cache still count as equal. A null versionCode throws NullPointerException at intValue.
        if (mSettingVersionCode == null
                || mSettingVersionCode.intValue() != versionCode.intValue()) {
            mSettingVersionCode = versionCode;
            mPreferences.set(SETTING_VERSION, versionCode);
        }
    }

    /* package */ String getFingerPrint() {
        if (mFingerPrint == null) {
            // With nothing stored, this caches the running build's Build.FINGERPRINT without
            // writing it back, so later calls return that value until setFingerPrint stores one.
            mFingerPrint = mPreferences.get(FINGER_PRINT, Build.FINGERPRINT);
        }
        return mFingerPrint;
    }

    /* package */ void setFingerPrint(String fingerPrint) {
        // Writes only when the text differs; a null fingerPrint throws NullPointerException from
        // equals only when a fingerprint is already cached.
        if (mFingerPrint == null || !mFingerPrint.equals(fingerPrint)) {
            mFingerPrint = fingerPrint;
            mPreferences.set(FINGER_PRINT, fingerPrint);
        }
    }

    /* package */ Float getLevelCalibration() {
        if (mCalibration == null) {
            // Falls back to 0.0f when no offset is stored; that value is cached but not written.
            mCalibration = mPreferences.get(LEVEL_CALIBRATION_OFFSET, 0.0f);
        }
        return mCalibration;
    }

    /* package */ boolean setLevelCalibration(Float calibration) {
        // Compares Float values, treating null as distinct from any number.
        boolean changed = !Objects.equals(mCalibration, calibration);
        // Objects.equals uses Float.equals here, so 0.0f and -0.0f count as a change, and NaN
        // compared with NaN counts as no change.
        if (changed) {
            mCalibration = calibration;
            mPreferences.set(LEVEL_CALIBRATION_OFFSET, calibration);
        }
        return changed;
    }

    /* package */ CapturingMode getCapturingMode() {
        if (mCapturingMode == null) {
            mCapturingMode = (CapturingMode) mPreferences.get(CAPTURING_MODE);
        }
        return mCapturingMode;
    }

    /* package */ boolean setCapturingMode(CapturingMode mode) {
        // Enum constants are singletons, so a reference comparison is enough to detect a change.
        boolean changed = (mCapturingMode != mode);
        if (changed) {
            mCapturingMode = mode;
            mPreferences.set(CAPTURING_MODE, mCapturingMode);
            // Only a mode that is neither front nor video becomes the last back mode; a front or
            // video mode leaves the previous one in place.
            if (!mCapturingMode.isFront() && !mCapturingMode.isVideo()) {
                setLastBackCapturingMode(mCapturingMode);
            }
        }
        return changed;
    }

    /**
     * The cast assumes mPreferences.get returns a CameraInfo.CameraId for this key.
     */
    private CameraInfo.CameraId getCameraId() {
        if (mCameraId == null) {
            mCameraId = (CameraInfo.CameraId) mPreferences.get(CAMERA_ID);
        }
        return mCameraId;
    }

    private boolean setCameraId(CameraInfo.CameraId id) {
        boolean changed = (mCameraId != id);
        if (changed) {
            mCameraId = id;
            mPreferences.set(CAMERA_ID, mCameraId);
            // Reads the mCapturingMode field rather than getCapturingMode, so it throws
            // NullPointerException if the mode was never loaded when the id changes.
            if (!mCapturingMode.isFront()) {
                setLastBackCameraId(mCameraId);
            }
        }
        return changed;
    }

    private CapturingMode getLastBackCapturingMode() {
        if (mLastBackCapturingMode == null) {
            mLastBackCapturingMode = (CapturingMode) mPreferences.get(LAST_BACK_CAPTURING_MODE);
        }
        return mLastBackCapturingMode;
    }

    /**
     * Called by setCapturingMode and setPrimaryKey as well as through its set command; writes only
     * when the value differs.
     */
    private boolean setLastBackCapturingMode(CapturingMode mode) {
        boolean changed = (mLastBackCapturingMode != mode);
        if (changed) {
            mLastBackCapturingMode = mode;
            mPreferences.set(LAST_BACK_CAPTURING_MODE, mLastBackCapturingMode);
        }
        return changed;
    }

    private CameraInfo.CameraId getLastBackCameraId() {
        if (mLastBackCameraId == null) {
            mLastBackCameraId = (CameraInfo.CameraId) mPreferences.get(LAST_BACK_CAMERA_ID);
        }
        return mLastBackCameraId;
    }

    /**
     * Also reached through setCameraId and setPrimaryKey, so in those paths it follows the current
     * camera id.
     */
    private boolean setLastBackCameraId(CameraInfo.CameraId id) {
        boolean changed = (mLastBackCameraId != id);
        if (changed) {
            mLastBackCameraId = id;
            mPreferences.set(LAST_BACK_CAMERA_ID, mLastBackCameraId);
        }
        return changed;
    }

    /* package */ CapturingMode getLayoutMode() {
        if (mLayoutMode == null) {
            mLayoutMode = (CapturingMode) mPreferences.get(LAYOUT_MODE);
        }
        return mLayoutMode;
    }

    /* package */ boolean setLayoutMode(CapturingMode mode) {
        // Stores the layout mode separately from CAPTURING_MODE; no other setter here updates it.
        boolean changed = (mLayoutMode != mode);
        if (changed) {
            mLayoutMode = mode;
            mPreferences.set(LAYOUT_MODE, mLayoutMode);
        }
        return changed;
    }

    private CameraInfo.CameraId getSavedCameraIdOnMr() {
        if (mSavedCameraIdOnMr == null) {
            mSavedCameraIdOnMr = (CameraInfo.CameraId) mPreferences.get(SAVED_CAMERA_ID_ON_MR);
        }
        return mSavedCameraIdOnMr;
    }

    private boolean setSavedCameraIdOnMr(CameraInfo.CameraId id) {
        boolean changed = (mSavedCameraIdOnMr != id);
        if (changed) {
            mSavedCameraIdOnMr = id;
            mPreferences.set(SAVED_CAMERA_ID_ON_MR, mSavedCameraIdOnMr);
        }
        return changed;
    }

    private CameraInfo.CameraId getCameraIdOnMr() {
        if (mCameraIdOnMr == null) {
            mCameraIdOnMr = (CameraInfo.CameraId) mPreferences.get(CAMERA_ID_ON_MR);
        }
        return mCameraIdOnMr;
    }

    /**
     * setPrimaryKey writes mCameraIdOnMr directly instead of calling this setter.
     */
    private boolean setCameraIdOnMr(CameraInfo.CameraId id) {
        boolean changed = (mCameraIdOnMr != id);
        if (changed) {
            mCameraIdOnMr = id;
            mPreferences.set(CAMERA_ID_ON_MR, mCameraIdOnMr);
        }
        return changed;
    }

    private AutoReview getAutoReview() {
        if (mAutoReview == null) {
            mAutoReview = (AutoReview) mPreferences.get(AUTO_REVIEW);
        }
        return mAutoReview;
    }

    private boolean setAutoReview(AutoReview autoReview) {
        boolean changed = (mAutoReview != autoReview);
        if (changed) {
            mAutoReview = autoReview;
            mPreferences.set(AUTO_REVIEW, mAutoReview);
        }
        return changed;
    }

    private Geotag getGeotag() {
        if (mGeotag == null) {
            mGeotag = (Geotag) mPreferences.get(GEOTAG);
        }
        return mGeotag;
    }

    private boolean setGeotag(Geotag geotag) {
        boolean changed = (mGeotag != geotag);
        if (changed) {
            mGeotag = geotag;
            mPreferences.set(GEOTAG, mGeotag);
        }
        return changed;
    }

    private GridLine getGridLine() {
        if (mGridLine == null) {
            mGridLine = (GridLine) mPreferences.get(GRID_LINE);
        }
        return mGridLine;
    }

    private boolean setGridLine(GridLine gridLine) {
        boolean changed = (mGridLine != gridLine);
        if (changed) {
            mGridLine = gridLine;
            mPreferences.set(GRID_LINE, mGridLine);
        }
        return changed;
    }

    private FastCapture getQuickLaunch() {
        if (mQuickLaunch == null) {
            mQuickLaunch = (FastCapture) mPreferences.get(QUICK_LAUNCH);
        }
        return mQuickLaunch;
    }

    /**
     * The preference is written only on change, but the secure-setting mirror is refreshed on
     * every call, even when the value is unchanged.
     */
    private boolean setQuickLaunch(FastCapture quickLaunch) {
        boolean changed = (mQuickLaunch != quickLaunch);
        if (changed) {
            mQuickLaunch = quickLaunch;
            mPreferences.set(QUICK_LAUNCH, mQuickLaunch);
        }
        // SecureSetting casts the value to FastCapture and calls getSecureValue, so a null
        // quickLaunch throws NullPointerException here.
        mSecureSetting.set(QUICK_LAUNCH, quickLaunch);
        return changed;
    }

    private DestinationToSave getSaveDestination() {
        if (mSaveDestination == null) {
            mSaveDestination = (DestinationToSave) mPreferences.get(SAVE_DESTINATION);
        }
        return mSaveDestination;
    }

    /**
     * Persisted only on change; the options offered for this key come from
     * DestinationToSave.getOptions.
     */
    private boolean setSaveDestination(DestinationToSave saveDestination) {
        boolean changed = (mSaveDestination != saveDestination);
        if (changed) {
            mSaveDestination = saveDestination;
            mPreferences.set(SAVE_DESTINATION, mSaveDestination);
        }
        return changed;
    }

    private ShutterSound getShutterSound() {
        if (mShutterSound == null) {
            mShutterSound = (ShutterSound) mPreferences.get(SHUTTER_SOUND);
        }
        return mShutterSound;
    }

    private boolean setShutterSound(ShutterSound shutterSound) {
        boolean changed = (mShutterSound != shutterSound);
        if (changed) {
            mShutterSound = shutterSound;
            mPreferences.set(SHUTTER_SOUND, mShutterSound);
        }
        return changed;
    }

    private VolumeKey getVolumeKey() {
        if (mVolumeKey == null) {
            mVolumeKey = (VolumeKey) mPreferences.get(VOLUME_KEY);
        }
        return mVolumeKey;
    }

    private boolean setVolumeKey(VolumeKey volumeKey) {
        boolean changed = (mVolumeKey != volumeKey);
        if (changed) {
            mVolumeKey = volumeKey;
            mPreferences.set(VOLUME_KEY, mVolumeKey);
        }
        return changed;
    }

    private PrivacyPolicy getPrivacyPolicy() {
        if (mPrivacyPolicy == null) {
            mPrivacyPolicy = (PrivacyPolicy) mPreferences.get(PRIVACY_POLICY);
        }
        return mPrivacyPolicy;
    }

    /**
     * Same change-detecting write-through as the other enum setters.
     */
    private boolean setPrivacyPolicy(PrivacyPolicy privacyPolicy) {
        boolean changed = (mPrivacyPolicy != privacyPolicy);
        if (changed) {
            mPrivacyPolicy = privacyPolicy;
            mPreferences.set(PRIVACY_POLICY, mPrivacyPolicy);
        }
        return changed;
    }

    /**
     * Posts one callback per listener to that listener's own Handler, so each callback runs later
     * on the handler's thread rather than inside set. Entries with a null Handler are skipped, and
     * a null map means no work.
     */
    private <T> void onSettingChanged(final SettingKey.Key<T> key, final T value,
            Map<CameraProSettingChangedListener, Handler> listeners) {
        if (listeners == null) {
            return;
        }
        for (final Map.Entry<CameraProSettingChangedListener, Handler> entry
                : listeners.entrySet()) {
            Handler handler = entry.getValue();
            if (handler != null) {
                // The loop entry, key and value are final so the anonymous Runnable can capture
                // them for the deferred call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unchecked cast from SettingKey.Key to CommonSettings.Key; it holds
                        // because every key in this class's maps is a CommonSettings.Key.
                        entry.getKey().onCommonSettingChanged((Key<T>) key, value);
                    }
                });
            }
        }
    }

    /**
     * Typed setting key used by every map in this class; its default lookup is tied to
     * sDefaultValuesMap.
     */
    public static final class Key<T> extends SettingKey.Key<T> {

        /* package */ Key(String settingName, Class<T> type) {
            // Passes 0 as the base key's second constructor argument for every key in this class.
            super(settingName, 0, type);
        }

        @Override
        /* package */ T getDefault() {
            // Unchecked cast of the map entry; returns null for keys with no entry and for
            // SETTING_VERSION.
            return (T) sDefaultValuesMap.get(this);
        }
    }

    // Mirrors selected settings into Settings.Secure.
    private class SecureSetting {
        /**
         * System secure-setting name that receives the quick-launch value.
         */
        private static final String KEY_LONG_PRESS_POWER_KEY_DISABLED =
                "camera_long_press_camera_key_gesture_disabled";
        /**
         * Maps each mirrored key to its secure-setting name; QUICK_LAUNCH is the only entry, so
         * set ignores every other key.
         */
        private final Map<SettingKey.Key, String> mKeyMap = new ArrayMap<SettingKey.Key, String>();

        SecureSetting() {
            mKeyMap.put(QUICK_LAUNCH, KEY_LONG_PRESS_POWER_KEY_DISABLED);
        }

        /**
         * Writes the value's secure form into Settings.Secure through the application's
         * ContentResolver. Keys without a mapping are ignored, and a null secure value skips the
         * write, leaving the previous system value in place.
         */
        public <T> void set(SettingKey.Key key, T value) {
            if (!mKeyMap.containsKey(key)) {
                return;
            }

            String secureValue = null;
            if (QUICK_LAUNCH.equals(key)) {
                // Cast to FastCapture holds because QUICK_LAUNCH is typed Key<FastCapture>; a null
                // value throws NullPointerException at getSecureValue.
                secureValue = ((FastCapture) value).getSecureValue();
            }
            if (secureValue != null) {
                Settings.Secure.putString(PhotoProApplication.getContext().getContentResolver(),
                        mKeyMap.get(key),
                        secureValue);
            }

        }

        /**
         * Restores the secure setting to the secure form of FastCapture.getDefault(); the stored
         * preference and mQuickLaunch are not touched.
         */
        public void clear() {
            set(QUICK_LAUNCH, FastCapture.getDefault());
        }
    }
}
