/*
 * Keeps every camera setting in memory and routes reads and writes to the right store. That store
 * is one CommonSettings, a map of CameraSettings keyed by (CapturingMode, CameraId), or a per-lens
 * Memory Recall map. The constructor loads common settings on a background executor, and
 * loadAllCameraSettings fills both maps later. Entries can also be created on demand when a
 * primary key becomes current, and mSettingsMapLock guards both maps while the synchronized get
 * and set methods also hold the instance monitor. Each camera-key set schedules a task that copies
 * the value to other primary keys, chosen by shouldTakeOver from the key's take-over flag bits.
 */
package com.velnenor.photopro.setting;

import static com.velnenor.photopro.configuration.parameters.CapturingMode.I_AUTO;
import static com.velnenor.photopro.configuration.parameters.CapturingMode.I_AUTO_FRONT;
import static com.velnenor.photopro.configuration.parameters.CapturingMode.MANUAL_M;
import static com.velnenor.photopro.configuration.parameters.CapturingMode.MANUAL_P;
import static com.velnenor.photopro.configuration.parameters.CapturingMode.MANUAL_S;
import static com.velnenor.photopro.configuration.parameters.CapturingMode.MR;
import static com.velnenor.photopro.configuration.parameters.CapturingMode.SLOW_MOTION;
import static com.velnenor.photopro.configuration.parameters.CapturingMode.VIDEO;
import static com.velnenor.photopro.configuration.parameters.CapturingMode.VIDEO_FRONT;

import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import com.velnenor.photopro.configuration.Configurations;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.FocusDistance;
import com.velnenor.photopro.configuration.parameters.VideoCodec;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.device.CameraInfo.CameraId;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stores all application setting values, e.g. default value, available values, in-use values,
 * to give access to read/update shared preference easily.
 */
public class CameraProSetting {

    /**
     * Written into common settings by init(); a stored version that differs from this value, or a
     * changed build fingerprint, makes init() run the migrator.
     */
    private static final Integer CURRENT_SETTING_VERSION = 1;

    /**
     * Primary keys that LoadCameraSettingsTask loads up front, in this order, and the only keys
     * TakeOverSettingsTask may copy values into.
     */
    private static final List<Pair<CapturingMode, CameraId>> AVAILABLE_PRIMARY_KEYS;
    /**
     * Lenses walked, in insertion order, by replaceMemoryRecallCameraSettings and
     * saveMemoryRecallOriginalSettings.
     */
    private static final List<CameraId> MEMORY_RECALL_ACTIVE_LENS = new ArrayList<>();

    /**
     * Executor thread names passed to ThreadUtil.buildExecutor.
     */
    private static final String LOAD_THREAD_NAME = "SettingLoad";
    private static final String TAKE_OVER_THREAD_NAME = "TakeOver";

    /**
     * Created lazily by getInstance(); the first creation starts the common-settings load.
     */
    private static CameraProSetting sInstance;

    /**
     * Each listener with the Handler to notify it on; passed along on every user-driven set, while
     * take-over writes pass null instead. Registering a listener again replaces its handler.
     */
    private final Map<CameraProSettingChangedListener, Handler> mListenersMap =
            new HashMap<CameraProSettingChangedListener, Handler>();
    /**
     * Filled by LoadCameraSettingsTask and on demand by setCurrentCameraSettings; always read and
     * written under mSettingsMapLock. Existing entries are never replaced, so settings that were
     * set early survive the bulk load.
     */
    private final Map<Pair<CapturingMode, CameraId>, CameraSettings> mCameraSettingsMap =
            new HashMap<Pair<CapturingMode, CameraId>, CameraSettings>();
    /**
     * Per-lens Memory Recall copies built with the single-argument CameraSettings constructor;
     * only LoadCameraSettingsTask adds entries, one for every CameraId value.
     */
    private final Map<CameraId, CameraSettings> mMrSettingsMap = new HashMap<>();
    /**
     * Guards both settings maps. The synchronized get and set methods take the instance monitor
     * first and this lock second.
     */
    private final Object mSettingsMapLock = new Object();

    /**
     * The common-settings future lets getCurrentPrimaryKey block until the background load has
     * finished.
     */
    private Future<?> mLoadCommonSettingsTaskFuture;
    private Future<?> mLoadCameraSettingsTaskFuture;

    private CommonSettings mCommonSettings;
    /**
     * Null until setCurrentCameraSettings first runs. The get, set and getOptions paths
     * dereference it, so a current primary key must be prepared before they are used.
     */
    private CameraSettings mCurrentCameraSettings;

    static {
        // Order matters: the replace method stops at the first lens without a source, so
        // ULTRA_WIDE is handled before WIDE and TELE.
        MEMORY_RECALL_ACTIVE_LENS.add(CameraId.ULTRA_WIDE);
        MEMORY_RECALL_ACTIVE_LENS.add(CameraId.WIDE);
        MEMORY_RECALL_ACTIVE_LENS.add(CameraId.TELE);
    }

    static {
        // 27 keys: four back-facing lenses for I_AUTO, MANUAL_P, MANUAL_S, MANUAL_M, VIDEO and MR,
        // FRONT only for the two front modes, and BACK only for SLOW_MOTION.
        AVAILABLE_PRIMARY_KEYS = new ArrayList<Pair<CapturingMode, CameraId>>();
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(I_AUTO, CameraId.BACK));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(I_AUTO, CameraId.TELE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(I_AUTO, CameraId.WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(I_AUTO, CameraId.ULTRA_WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_P, CameraId.BACK));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_P, CameraId.TELE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_P, CameraId.WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_P, CameraId.ULTRA_WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_S, CameraId.BACK));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_S, CameraId.TELE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_S, CameraId.WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_S, CameraId.ULTRA_WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_M, CameraId.BACK));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_M, CameraId.TELE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_M, CameraId.WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MANUAL_M, CameraId.ULTRA_WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(I_AUTO_FRONT, CameraId.FRONT));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(VIDEO, CameraId.BACK));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(VIDEO, CameraId.TELE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(VIDEO, CameraId.WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(VIDEO, CameraId.ULTRA_WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(VIDEO_FRONT, CameraId.FRONT));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(SLOW_MOTION, CameraId.BACK));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MR, CameraId.BACK));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MR, CameraId.TELE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MR, CameraId.WIDE));
        AVAILABLE_PRIMARY_KEYS.add(Pair.create(MR, CameraId.ULTRA_WIDE));
    }

    private CameraProSetting() {
        mCommonSettings = new CommonSettings();

        /*
         * Only common settings are loaded here. Camera settings are loaded
         * later by loadAllCameraSettings(). The primary key getter waits
         * for this task if it has not finished yet.
         */
        ExecutorService executor = ThreadUtil.buildExecutor(LOAD_THREAD_NAME);
        // The executor is handed to the task so the task can shut it down once loading completes.
        mLoadCommonSettingsTaskFuture = executor.submit(
                new LoadCommonSettingsTask(executor));
    }

    /**
     * Get the singleton camera pro setting instance.
     *
     * @return The camera pro setting.
     */
    public static CameraProSetting getInstance() {
        // A second call returns the same instance and starts no further load.
        if (sInstance == null) {
            sInstance = new CameraProSetting();
        }
        return sInstance;
    }

    /**
     * Update setting version if it's the first time after upgrading software.
     */
    public void init() {
        // Three cases. With no stored version (first run), the current version and fingerprint are
        // simply recorded. With a different version or fingerprint, settings are migrated and then
        // re-stamped. With both matching, nothing is written.
        Integer settingVersion = mCommonSettings.getSettingVersion();
        String fingerPrint = mCommonSettings.getFingerPrint();
        if (settingVersion == null) {
            mCommonSettings.setSettingVersion(CURRENT_SETTING_VERSION);
            mCommonSettings.setFingerPrint(Build.FINGERPRINT);
        } else if (settingVersion.intValue() != CURRENT_SETTING_VERSION.intValue()
                || !Build.FINGERPRINT.equals(fingerPrint)) {
            // There are previous setting version in preference.
            CamLog.d("Found previous setting version"
                    + " or finger print change in preference.");
            // The exception is thrown before the new version is stored, so the old version stays
            // and the next init() attempts the migration again.
            if (!CameraProSettingMigrator.migrate()) {
                throw new RuntimeException("Failed to migration");
            }
            mCommonSettings.setSettingVersion(CURRENT_SETTING_VERSION);
            mCommonSettings.setFingerPrint(Build.FINGERPRINT);
        }
    }

    /**
     * Load all settings for all modes and cameras.
     */
    public void loadAllCameraSettings() {
        // Each call builds a fresh executor; a repeated call starts another pass that skips every
        // key already present in the maps.
        ExecutorService executor = ThreadUtil.buildExecutor(LOAD_THREAD_NAME);
        mLoadCameraSettingsTaskFuture = executor
                .submit(new LoadCameraSettingsTask(executor));
    }

    /**
     * Get the current primary key (CapturingMode and CameraId).
     *
     * @return The current primary key.
     */
    public Pair<CapturingMode, CameraId> getCurrentPrimaryKey() {
        // A null key means the background load may still be running; the wait is skipped entirely
        // once a key is present.
        if (mCommonSettings.getPrimaryKey() == null) {
            /*
             * Protection from calling before load common setting task
             * finished. We will wait for load common setting task
             * finished. If task finished already, it will return
             * immediately.
             */
            CamLog.d("Accessed before loading key data.");
            try {
                // Interruption or a failure inside the load task is only logged, and execution
                // continues with whatever key common settings now hold.
                mLoadCommonSettingsTaskFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                CamLog.e("", e);
            }
        }
        Pair<CapturingMode, CameraId> primaryKey = mCommonSettings.getPrimaryKey();
        // In Memory Recall mode the stored camera is replaced by the lens kept under
        // CAMERA_ID_ON_MR. For example, a stored (MR, BACK) with CAMERA_ID_ON_MR set to TELE
        // yields (MR, TELE).
        if (primaryKey.first.isMemoryRecall()) {
            primaryKey = Pair.create(primaryKey.first,
                    get(CommonSettings.CAMERA_ID_ON_MR));
        }
        return primaryKey;
    }

    public Pair<CapturingMode, CameraId> getLastBackPrimaryKey() {
        return mCommonSettings.getLastBackPrimaryKey();
    }

    public CameraId getCurrentCameraId() {
        return getCurrentPrimaryKey().second;
    }

    /**
     * Change the current camera setting to the specified settings
     * (CapturingMode and CameraId).
     *
     * @param newMode The specified CapturingMode.
     * @param newCameraId The specified CameraId.
     */
    public void changeCameraSetting(CapturingMode newMode, CameraId newCameraId) {
        // Both previous values are read before the primary key changes, because each is derived
        // from the current key.
        CapturingMode prevMode = get(CommonSettings.CAPTURING_MODE);
        CameraId prevCameraId = getCurrentCameraId();

        Pair<CapturingMode, CameraId> primaryKey = Pair.create(newMode, newCameraId);
        // Current settings are switched before the key is stored, so the take-over and resolver
        // calls below see the new settings as current. takeOverKeysNotSavedInMR writes into
        // mCurrentCameraSettings and depends on this order.
        setCurrentCameraSettings(primaryKey);
        mCommonSettings.setPrimaryKey(primaryKey);
        // Camera handling runs before mode handling, and both resolver calls receive the previous
        // mode and camera. Leaving MR for another lens first copies the display mode and focus
        // distance across.
        if (prevCameraId != newCameraId) {
            if (prevMode == MR) {
                takeOverKeysNotSavedInMR(prevMode, prevCameraId);
            }
            CameraProSettingResolver.onCameraChanged(this, prevMode, prevCameraId);
        }
        if (prevMode != newMode) {
            CameraProSettingResolver.onModeChanged(this, prevMode, prevCameraId);
        }
    }

    /**
     * Makes the settings of the primary key current, loading them first if they are not in the map.
     */
    private void setCurrentCameraSettings(Pair<CapturingMode, CameraId> primaryKey) {
        // Check, load outside the lock, then recheck. If LoadCameraSettingsTask inserted the same
        // key meanwhile, its entry is kept and the freshly loaded one is discarded, so both
        // callers share one instance.
        boolean isLoaded;
        synchronized (mSettingsMapLock) {
            isLoaded = mCameraSettingsMap.containsKey(primaryKey);
        }
        CameraSettings settings = null;
        if (!isLoaded) {
            // Loaded outside the map lock, as in LoadCameraSettingsTask.
            settings = new CameraSettings(primaryKey.first, primaryKey.second);
            settings.loadAll();
        }
        synchronized (mSettingsMapLock) {
            if (settings != null && !mCameraSettingsMap.containsKey(primaryKey)) {
                mCameraSettingsMap.put(primaryKey, settings);
            }
            mCurrentCameraSettings = mCameraSettingsMap.get(primaryKey);
        }
    }

    /**
     * Change the current camera setting to Memory recall settings.
     *
     * @param newCameraId The specified CameraId.
     */
    public void changeToMemoryRecallSetting(CameraId newCameraId) {
        // Unlike changeCameraSetting, the resolver is not called, and the display mode and focus
        // distance are always carried over from the previous key.
        CapturingMode prevMode = get(CommonSettings.CAPTURING_MODE);
        CameraId prevCameraId = getCurrentCameraId();

        Pair<CapturingMode, CameraId> primaryKey = Pair.create(MR, newCameraId);
        setCurrentCameraSettings(primaryKey);
        mCommonSettings.setPrimaryKey(primaryKey);
        takeOverKeysNotSavedInMR(prevMode, prevCameraId);
    }

    /**
     * Copies display mode and focus distance from the given previous key into the now-current
     * settings. When the resolver reports a focus reset, the default distance is used instead. If
     * the previous key is not in the map, get returns null and that null is what gets written.
     */
    private void takeOverKeysNotSavedInMR(CapturingMode mode, CameraId id) {
        // Camera Display mode
        DisplayMode preDisplayMode = get(mode, id, CameraSettings.DISPLAY_MODE);
        // Camera focus distance
        Float preFocusDist = CameraProSettingResolver.isResetFocusDistance(this, mode, id) ?
                Float.valueOf(FocusDistance.getDefaultDistance())
                : get(mode, id, CameraSettings.FOCUS_DISTANCE);
        mCurrentCameraSettings.set(CameraSettings.DISPLAY_MODE, preDisplayMode);
        mCurrentCameraSettings.set(CameraSettings.FOCUS_DISTANCE, preFocusDist);
    }

    /**
     * Reset camera settings and common settings.
     */
    public void resetCameraSetting() {
        // Every loaded entry in both maps is reset under the map lock. Keys not yet loaded have no
        // entry and are not touched.
        synchronized (mSettingsMapLock) {
            mCommonSettings.setDefault(true);
            for (Map.Entry<Pair<CapturingMode, CameraId>, CameraSettings> entry : mCameraSettingsMap
                    .entrySet()) {
                entry.getValue().setDefault(true);
            }
            for (Map.Entry<CameraId, CameraSettings> entry : mMrSettingsMap.entrySet()) {
                entry.getValue().setDefault(true);
            }
        }
    }

    /**
     * Prepare the general camera settings (CameraSettings) by
     * primary key.
     *
     * @param primaryKey The specified primary key.
     * @return A holder of the camera setting loaded by the specified primary key.
     */
    public CameraSettingsHolder prepareCameraSetting(
            Pair<CapturingMode, CameraId> primaryKey) {
        // Same ordering as changeCameraSetting, but without resolver or take-over calls; the
        // returned holder is built after the key is current.
        setCurrentCameraSettings(primaryKey);
        mCommonSettings.setPrimaryKey(primaryKey);
        return createCameraSettingsHolder();
    }

    /**
     * Replace all the specific Memory Recall settings by the specified mode
     * settings.
     *
     * @param mode The specified mode.
     * @param temporaryDataNotNeeded true to copy the settings of the specified
     *            mode, false to copy the saved Memory Recall settings.
     */
    public void replaceMemoryRecallCameraSettings(CapturingMode mode,
            boolean temporaryDataNotNeeded) {
        // For each lens the source is either (mode, lens) from the main map or the saved per-lens
        // Memory Recall copy. Its preferences are loaded into the (MR, lens) entry and then
        // written back with setAll().
        synchronized (mSettingsMapLock) {
            for (CameraId cameraId : MEMORY_RECALL_ACTIVE_LENS) {
                CameraSettings modeSetting = null;
                if (temporaryDataNotNeeded) {
                    modeSetting = mCameraSettingsMap.get(Pair.create(mode, cameraId));
                } else {
                    modeSetting = mMrSettingsMap.get(cameraId);
                }
                // A missing source ends the whole loop. For example, if (mode, WIDE) is absent,
                // ULTRA_WIDE has already been copied while WIDE and TELE keep their old values.
                if (modeSetting == null) {
                    return;
                }
                CameraSettings mrSetting = mCameraSettingsMap
                        .get(Pair.create(MR, cameraId));
                // A missing MR entry skips only this lens, unlike a missing source.
                if (mrSetting != null) {
                    mrSetting.loadAll(modeSetting.mPreferences);
                    mrSetting.setAll();
                }
            }
        }
    }

    /**
     * Save original Memory Recall settings for the specific lens.
     */
    public void saveMemoryRecallOriginalSettings() {
        // Reverse of the replace method: copies (MR, lens) into the per-lens saved copy. A source
        // with empty preferences is skipped so it cannot wipe out an earlier saved copy.
        synchronized (mSettingsMapLock) {
            for (CameraId cameraId : MEMORY_RECALL_ACTIVE_LENS) {
                CameraSettings srcMrSettings =
                        mCameraSettingsMap.get(Pair.create(MR, cameraId));
                CameraSettings desMrSettings = mMrSettingsMap
                        .get(cameraId);
                if (srcMrSettings != null && desMrSettings != null
                        && !srcMrSettings.mPreferences.getAll().isEmpty()) {
                    desMrSettings.loadAll(srcMrSettings.mPreferences);
                    desMrSettings.setAll();
                }
            }
        }
    }

    /**
     * Get the value of specified setting key.
     *
     * @param mode The specified mode.
     * @param cameraId The specified camera ID.
     * @param key The specified setting key.
     * @return The value of specified setting key in the specified mode and
     *         camera ID.
     */
    public synchronized <T> T get(
            CapturingMode mode, CameraId cameraId, SettingKey.Key<T> key) {
        // Fast path when the requested key is the current one; otherwise the map is consulted and
        // null means that key has not been loaded yet.
        if (mCurrentCameraSettings.isSameKey(mode, cameraId)) {
            return mCurrentCameraSettings.get(key);
        } else {
            Pair<CapturingMode, CameraId> primaryKey = Pair.create(mode, cameraId);
            synchronized (mSettingsMapLock) {
                CameraSettings cameraSettings = mCameraSettingsMap.get(primaryKey);
                if (cameraSettings != null) {
                    return cameraSettings.get(key);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Get the value of specified setting key in current CapturingMode and
     * CameraId.
     *
     * @param key The specified setting key
     * @return The value of specified setting key in current CapturingMode and
     *         CameraId.
     */
    public synchronized <T> T get(SettingKey.Key<T> key) {
        // Common keys never reach camera settings. Other keys resolve against the stored capturing
        // mode and the current camera, which in MR mode is the lens from CAMERA_ID_ON_MR.
        if (key instanceof CommonSettings.Key) {
            return mCommonSettings.get(key);
        }
        return get(mCommonSettings.getCapturingMode(), getCurrentCameraId(), key);
    }

    /**
     * Get specified setting key value of specified Memory Recall lens.
     *
     * @param cameraId Target lens.
     * @param key The specified setting key
     * @return The value of specified setting key value of specified Memory
     *         Recall lens.
     */
    public synchronized <T> T get(CameraId cameraId, SettingKey.Key<T> key) {
        // Returns null for a lens that LoadCameraSettingsTask has not reached yet.
        CameraSettings mrSettings = mMrSettingsMap.get(cameraId);
        if (mrSettings != null) {
            return mrSettings.get(key);
        }
        return null;
    }

    /**
     * Set the value of specified setting key.
     *
     * @param mode The specified CapturingMode.
     * @param cameraId The specified CameraId.
     * @param key The specified setting key.
     * @param value The value of specified setting key.
     */
    public synchronized <T> void set(CapturingMode mode, CameraId cameraId,
            SettingKey.Key<T> key, T value) {
        if (CamLog.DEBUG) {
            CamLog.d("key : " + key.getName() + " , value : " + value);
        }
        // If the key is not loaded, the local write is dropped, but the take-over task below is
        // still scheduled.
        if (mCurrentCameraSettings.isSameKey(mode, cameraId)) {
            mCurrentCameraSettings.set(key, value, mListenersMap);
        } else {
            Pair<CapturingMode, CameraId> primaryKey = Pair.create(mode, cameraId);
            synchronized (mSettingsMapLock) {
                CameraSettings cameraSettings = mCameraSettingsMap.get(primaryKey);
                if (cameraSettings != null) {
                    cameraSettings.set(key, value, mListenersMap);
                }
            }
        }
        // One-shot executor per write. shutdown() lets the submitted task finish while refusing
        // more work, so other primary keys receive the value asynchronously after set returns.
        ExecutorService executor = ThreadUtil.buildExecutor(TAKE_OVER_THREAD_NAME);
        TakeOverSettingsTask<T> task = new TakeOverSettingsTask<T>(
                mode, cameraId, key, value, executor);
        executor.submit(task);
        executor.shutdown();
    }

    /**
     * Set the value of specified setting key to current CapturingMode and
     * CameraId.
     *
     * @param key The specified setting key.
     * @param value The value of specified setting key.
     */
    public synchronized <T> void set(SettingKey.Key<T> key, T value) {
        // Common keys are written only to common settings and never schedule a take-over.
        if (key instanceof CommonSettings.Key) {
            if (CamLog.DEBUG) {
                CamLog.d("key : " + key.getName() + " , value : " + value);
            }
            mCommonSettings.set(key, value, mListenersMap);
        } else {
            set(mCommonSettings.getCapturingMode(), getCurrentCameraId(), key, value);
        }
    }

    /**
     * Commits common settings and every entry of the main map. The per-lens Memory Recall map is
     * not iterated here.
     */
    public synchronized void apply() {
        mCommonSettings.apply();
        synchronized (mSettingsMapLock) {
            for (CameraSettings settings : mCameraSettingsMap.values()) {
                settings.apply();
            }
        }
    }

    /**
     * Same routing as the three-argument get, but without the instance monitor; it returns null
     * when the key is not loaded.
     */
    public <T> T[] getOptions(CapturingMode mode, CameraId cameraId,
            SettingKey.Key<T> key) {
        if (mCurrentCameraSettings.isSameKey(mode, cameraId)) {
            return mCurrentCameraSettings.getOptions(key);
        } else {
            Pair<CapturingMode, CameraId> primaryKey = Pair.create(mode, cameraId);
            synchronized (mSettingsMapLock) {
                CameraSettings cameraSettings = mCameraSettingsMap.get(primaryKey);
                if (cameraSettings != null) {
                    return cameraSettings.getOptions(key);
                } else {
                    return null;
                }
            }
        }
    }

    public <T> T[] getOptions(SettingKey.Key<T> key) {
        if (key instanceof CommonSettings.Key) {
            return mCommonSettings.getOptions(key);
        }
        // Always reads the current settings; unlike get(Key), it does not resolve the mode and
        // camera through common settings.
        return mCurrentCameraSettings.getOptions(key);
    }

    public CameraSettingsHolder createCameraSettingsHolder() {
        return new CameraSettingsHolder();
    }

    public CameraSettingsHolder createCameraSettingsHolder(CapturingMode mode, CameraId cameraId) {
        return new CameraSettingsHolder(mode, cameraId);
    }

    public CameraSettingsHolder createCameraSettingsHolder(
            List<Pair> primaryKeyList) {
        return new CameraSettingsHolder(primaryKeyList);
    }

    public CameraSettingsHolder createMemoryRecallSettingsHolder(CameraId id) {
        return new CameraSettingsHolder(id);
    }

    public void registerSettingChangedListener(CameraProSettingChangedListener listener,
            Handler handler) {
        // HashMap put: a listener registered twice keeps only the latest handler.
        mListenersMap.put(listener, handler);
    }

    public void unregisterSettingChangedListener(CameraProSettingChangedListener listener) {
        mListenersMap.remove(listener);
    }

    /**
     * Acts only in VIDEO mode with current settings present. A non-4K size is switched to the 4K
     * UHD size matching an H264 or H265 codec, and any other codec keeps its size. HDR is then
     * turned on regardless, and each set also schedules a take-over.
     */
    public void updateSettingsTo4kVideo() {
        if (mCurrentCameraSettings != null
                && mCommonSettings.getCapturingMode() == CapturingMode.VIDEO) {
            boolean is4kVideo = get(CameraSettings.VIDEO_SIZE).is4KVideo();
            VideoCodec videoCOdec = get(CameraSettings.VIDEO_CODEC);
            if (!is4kVideo) {
                if (videoCOdec == VideoCodec.H264) {
                    set(CameraSettings.VIDEO_SIZE, VideoSize.FOUR_K_UHD_H264);
                } else if (videoCOdec == VideoCodec.H265) {
                    set(CameraSettings.VIDEO_SIZE, VideoSize.FOUR_K_UHD_H265);
                }
            }
            set(CameraSettings.VIDEO_HDR, VideoHdr.HDR_ON);
        }
    }

    public Configurations getConfiguration() {
        // Requires current settings; delegates to the current CameraSettings.
        return mCurrentCameraSettings.geConfigurations();
    }

    public boolean isLimitForSizeOrDuration() {
        // recording size limit or duration
        CameraSettings currentCameraSettings = mCurrentCameraSettings;
        return currentCameraSettings != null &&
                currentCameraSettings.isLimitForSizeOrDuration();
    }

    /**
     * Loads common settings on the load executor; getCurrentPrimaryKey waits on its future.
     */
    private class LoadCommonSettingsTask implements Callable<String> {
        private ExecutorService mService;
        LoadCommonSettingsTask(ExecutorService service) {
            mService = service;
        }

        @Override
        public String call() {
            mCommonSettings.loadAll();
            final ExecutorService service = mService;
            // The executor is shut down from a separate short-lived thread after loading; shutdown
            // does not cancel this running task.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    service.shutdown();
                }
            }).start();
            return null;
        }
    }

    private class LoadCameraSettingsTask implements Callable<String> {
        private ExecutorService mService;

        LoadCameraSettingsTask(ExecutorService service) {
            mService = service;
        }

        @Override
        public String call() {
            // load all mode(include non-user controlled mode) settings from
            // preference
            for (Pair<CapturingMode, CameraId> primaryKey : AVAILABLE_PRIMARY_KEYS) {
                // The lock is taken per key, so callers can interleave with loading. Entries
                // created earlier on demand, with any values set since, are kept. loadAll() runs
                // outside the lock: for Memory Recall it reads get(), which locks this setting
                // before the map, so loading under the map lock could deadlock with a caller.
                synchronized (mSettingsMapLock) {
                    // Keys created on demand before the load reached them are left as they are.
                    if (mCameraSettingsMap.containsKey(primaryKey)) {
                        continue;
                    }
                }
                CameraSettings settings = new CameraSettings(primaryKey.first,
                        primaryKey.second);
                settings.loadAll();
                synchronized (mSettingsMapLock) {
                    // Recheck: an entry inserted by setCurrentCameraSettings while this one was
                    // loading wins.
                    if (!mCameraSettingsMap.containsKey(primaryKey)) {
                        mCameraSettingsMap.put(primaryKey, settings);
                    }
                }
            }
            // Memory Recall copies are built for every CameraId value, including BACK and FRONT,
            // using the same skip, load and recheck pattern.
            for (CameraId id : CameraId.values()) {
                synchronized (mSettingsMapLock) {
                    if (mMrSettingsMap.containsKey(id)) {
                        continue;
                    }
                }
                CameraSettings settings = new CameraSettings(id);
                settings.loadAll();
                synchronized (mSettingsMapLock) {
                    if (!mMrSettingsMap.containsKey(id)) {
                        mMrSettingsMap.put(id, settings);
                    }
                }
            }
            final ExecutorService service = mService;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    service.shutdown();
                }
            }).start();
            return null;
        }
    }

    /**
     * Copies one written value from its source key to every other primary key that shouldTakeOver
     * selects.
     */
    private class TakeOverSettingsTask<T> implements Runnable {
        private final Pair<CapturingMode, CameraId> mCurrentPk;
        private final SettingKey.Key<T> mTargetKey;
        private final T mTargetValue;
        private ExecutorService mService;

        TakeOverSettingsTask(CapturingMode mode, CameraId id, SettingKey.Key<T> key, T value,
                ExecutorService executor) {
            mCurrentPk = new Pair<>(mode, id);
            mTargetKey = key;
            mTargetValue = value;
            mService = executor;
        }

        @Override
        public void run() {
            // Targets are computed without the lock; the lock is then taken once per target, so
            // other callers can interleave.
            List<Pair<CapturingMode, CameraId>> applyTargetPk = getApplyTargetPk();
            for (Pair<CapturingMode, CameraId> pk : applyTargetPk) {
                synchronized (mSettingsMapLock) {
                    if (mCameraSettingsMap.containsKey(pk)) {
                        CameraSettings settings = mCameraSettingsMap.get(pk);
                        if (settings != null) {
                            if (CamLog.DEBUG) {
                                CamLog.d("Taking over " + mTargetKey.getName() + ":"
                                        + mTargetValue + " to " + pk);
                            }
                            // A null listener map is passed, so copied values are written without
                            // the handlers registered for user-driven writes.
                            settings.set(mTargetKey, mTargetValue, null);
                        }
                    }
                }
            }
            final ExecutorService service = mService;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    service.shutdown();
                }
            }).start();
        }

        private List<Pair<CapturingMode, CameraId>> getApplyTargetPk() {
            List<Pair<CapturingMode, CameraId>> targetList = new ArrayList<>();
            // A zero flag yields no targets. The source key itself is skipped, and keys outside
            // AVAILABLE_PRIMARY_KEYS never receive values.
            if (mTargetKey.getTakeOverFlag() != 0) {
                for (Pair<CapturingMode, CameraId> pk : AVAILABLE_PRIMARY_KEYS) {
                    if (mCurrentPk.equals(pk)) {
                        continue;
                    }
                    if (shouldTakeOver(
                            mCurrentPk.first,
                            pk.first,
                            mCurrentPk.second,
                            pk.second,
                            mTargetKey)) {
                        targetList.add(pk);
                    }
                }
            }
            return targetList;
        }
    }

    /**
     * Check if settings take over is needed.
     * <p/>
     * The CapturingMode and CameraId represented by pk1 are the current mode
     * and lens. If they are changed, settings take over may be needed.
     * <p/>
     * The mode and lens represented by pk2 are involved in take over.
     *
     * @return true should take over, false should not take over.
     */
    static boolean shouldTakeOver(CapturingMode pk1Mode, CapturingMode pk2Mode,
            CameraId pk1Id, CameraId pk2Id, SettingKey.Key key) {
        // Each flag bit is tested in a fixed order and only while no earlier test has matched. For
        // example, with only 0x80 set and neither mode video or Memory Recall, (MANUAL_S, TELE)
        // takes over from a TELE source, while (MANUAL_S, WIDE) does not.
        boolean shouldTakeOver;
        // Video source: bit 0x40 reaches every target except SLOW_MOTION and front modes. Failing
        // that, bit 0x4 reaches only targets in the same mode.
        if (pk1Mode.isVideo()) {
            shouldTakeOver = (key.getTakeOverFlag() & 0x40) != 0
                    && pk2Mode != SLOW_MOTION && !pk2Mode.isFront();
            if (!shouldTakeOver && (key.getTakeOverFlag() & 0x4) != 0) {
                shouldTakeOver = pk2Mode == pk1Mode;
            }
        } else if (pk1Mode.isMemoryRecall()) {
            // A Memory Recall source only ever reaches Memory Recall targets; any of bits 0x1, 0x2
            // or 0x4 is then enough on its own.
            if (!pk2Mode.isMemoryRecall()) {
                shouldTakeOver = false;
            } else {
                shouldTakeOver = (key.getTakeOverFlag() & 0x1) != 0;

                if (!shouldTakeOver && (key.getTakeOverFlag() & 0x2) != 0) {
                    shouldTakeOver = true;
                }

                if (!shouldTakeOver && (key.getTakeOverFlag() & 0x4) != 0) {
                    shouldTakeOver = true;
                }

                // Manual bits are checked against layout modes. 0x8 reaches any manual layout,
                // 0x10 reaches MANUAL_P or MANUAL_M, and 0x20 reaches MANUAL_S or MANUAL_M.
                if (!shouldTakeOver && pk1Mode.getLayoutMode().isManual()) {
                    CapturingMode pk2LayoutMode = pk2Mode.getLayoutMode();
                    if ((key.getTakeOverFlag() & 0x8) != 0) {
                        shouldTakeOver = pk2LayoutMode.isManual();
                    }

                    if (!shouldTakeOver && (key.getTakeOverFlag() & 0x10) != 0) {
                        shouldTakeOver = (pk2LayoutMode == MANUAL_P || pk2LayoutMode == MANUAL_M);
                    }

                    if (!shouldTakeOver && (key.getTakeOverFlag() & 0x20) != 0) {
                        shouldTakeOver = (pk2LayoutMode == MANUAL_S || pk2LayoutMode == MANUAL_M);
                    }
                }
            }
        } else if (pk2Mode.isMemoryRecall()) {
            // A non-video, non-Memory Recall source never reaches a Memory Recall target, whatever
            // its flags.
            shouldTakeOver = false;
        } else {
            // Photo source. Bit 0x1 reaches non-video targets; 0x2 reaches non-video, non-front
            // targets; 0x4 reaches the same mode; 0x40 reaches non-front video; 0x80 reaches the
            // same lens.
            shouldTakeOver = (key.getTakeOverFlag() & 0x1) != 0 && !pk2Mode.isVideo();

            if (!shouldTakeOver && (key.getTakeOverFlag() & 0x2) != 0) {
                shouldTakeOver =  !pk2Mode.isVideo() && !pk2Mode.isFront();
            }

            if (!shouldTakeOver && (key.getTakeOverFlag() & 0x4) != 0) {
                shouldTakeOver = pk2Mode == pk1Mode;
            }

            if (!shouldTakeOver && (key.getTakeOverFlag() & 0x40) != 0) {
                shouldTakeOver = pk2Mode.isVideo() && !pk2Mode.isFront();
            }

            if (!shouldTakeOver && (key.getTakeOverFlag() & 0x80) != 0) {
                shouldTakeOver = pk2Id == pk1Id;
            }

            // Manual bits apply only when the source mode itself is manual, and they compare modes
            // directly rather than layout modes as in the Memory Recall branch.
            if (!shouldTakeOver && pk1Mode.isManual()) {
                if ((key.getTakeOverFlag() & 0x8) != 0) {
                    shouldTakeOver = pk2Mode.isManual();
                }

                if (!shouldTakeOver && (key.getTakeOverFlag() & 0x10) != 0) {
                    shouldTakeOver = (pk2Mode == MANUAL_P || pk2Mode == MANUAL_M);
                }

                if (!shouldTakeOver && (key.getTakeOverFlag() & 0x20) != 0) {
                    shouldTakeOver = (pk2Mode == MANUAL_S || pk2Mode == MANUAL_M);
                }
            }
        }

        // Verbose trace of each decision, showing the source and target keys.
        if (CamLog.VERBOSE) {
            CamLog.d("key = " + key.getName() + " takeover = " + shouldTakeOver
                    + " <"
                    + pk1Mode + "," + pk1Id + " -> "
                    + pk2Mode + "," + pk2Id + ")");
        }
        return shouldTakeOver;
    }
}
