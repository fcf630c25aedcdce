package com.velnenor.photopro.systemmonitor;

import com.velnenor.photopro.StorageStatusNotifierImpl;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.storage.Storage;

/**
 * Feeds a StorageStatusNotifierImpl with the state of the storage pictures are saved to. The state
 * is read when a storage is mounted or removed and on each check(), and notified when it changes,
 * with whether the other storage could take the pictures instead.
 */
public class StorageStateMonitor implements Storage.StorageReadyStateListener {
    private final Storage mStorage;
    private final StorageStatusNotifierImpl mNotifier;
    private Storage.StorageType mLastType;
    private Storage.StorageState mLastState;

    public StorageStateMonitor(Storage storage, StorageStatusNotifierImpl notifier) {
        mStorage = storage;
        mNotifier = notifier;
    }

    public void start() {
        mStorage.addStorageReadyStateListener(this);
        check(false);
    }

    public void stop() {
        mStorage.removeStorageReadyStateListener(this);
    }

    @Override
    public void onStorageReadyStateChanged(Storage.StorageType type,
            Storage.StorageReadyState state) {
        check(false);
    }

    /**
     * Reads the state of the save destination again, for example after a picture was saved.
     *
     * @param inBurstMode true while a burst is being saved
     */
    public void check(boolean inBurstMode) {
        Storage.StorageType type = CameraProSetting.getInstance()
                .get(CommonSettings.SAVE_DESTINATION).getType();
        Storage.StorageState state = mStorage.getCurrentState(type);
        if (type == mLastType && state == mLastState) {
            return;
        }
        mLastType = type;
        mLastState = state;
        Storage.StorageType other = type == Storage.StorageType.INTERNAL
                ? Storage.StorageType.EXTERNAL_CARD : Storage.StorageType.INTERNAL;
        boolean storageShouldChange = state != Storage.StorageState.AVAILABLE
                && mStorage.getCurrentState(other) == Storage.StorageState.AVAILABLE;
        mNotifier.notifyStorageStateChanged(type, state, storageShouldChange, inBurstMode);
    }
}
