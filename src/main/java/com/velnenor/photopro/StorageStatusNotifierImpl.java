package com.velnenor.photopro;

import com.velnenor.photopro.storage.Storage;

/**
 * The implementation class of {@code StorageStatusNotifier}.
 * <p/>
 * This is the actual implementation of {@code StorageStatusNotifier} but it will notify the
 * registered singleton listener.
 */
public class StorageStatusNotifierImpl implements StorageStatusNotifier {

    /**
     * Holds one listener only; registering another replaces it rather than adding to it.
     */
    private StorageStateListener mStorageStateListener;

    /* package */ StorageStatusNotifierImpl() {

    }

    @Override
    public void registerStorageStateListener(StorageStateListener listener) {
        mStorageStateListener = listener;
    }

    @Override
    public void unregisterSystemEventListener() {
        // Clears whichever listener is set, even one registered by another caller.
        mStorageStateListener = null;
    }

    public void notifyStorageStateChanged(Storage.StorageType type, Storage.StorageState state,
            boolean storageShouldChange, boolean inBurstMode) {
        // Without a listener the event is dropped, not queued for later.
        if (mStorageStateListener != null) {
            mStorageStateListener.onStorageStateChanged(type, state, storageShouldChange,
                    inBurstMode);
        }
    }

    public void notifySdPermissionGranted() {
        if (mStorageStateListener != null) {
            mStorageStateListener.onSdPermissionGranted();
        }
    }

}
