/*
 * Maps the two StorageType values onto Android storage: INTERNAL onto the primary external storage
 * from Environment, EXTERNAL_CARD onto the first removable StorageVolume that StorageManager
 * lists. getCurrentState turns mount state and free space into a StorageState, which the saving
 * code checks before each write, and getMediaStoreVolumeName names the volume rows go to. While at
 * least one StorageReadyStateListener is attached, a media broadcast receiver is registered, and
 * it tells every listener COMPLETED on each mount, unmount or removal event.
 */
package com.velnenor.photopro.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import com.velnenor.photopro.mediasaving.StoreDataResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The places pictures can be saved to: the primary shared storage (INTERNAL) and a removable
 * card (EXTERNAL_CARD).
 */
public class Storage {

    /** Below this many free bytes a storage counts as full. */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    public enum StorageType {
        INTERNAL,
        EXTERNAL_CARD
    }

    public enum StorageState {
        AVAILABLE,
        FULL,
        READ_ONLY,
        REMOVED,
        UNAVAILABLE,
        CORRUPT;

        /**
         * Only AVAILABLE counts as writable; FULL, READ_ONLY, REMOVED, UNAVAILABLE and CORRUPT all
         * block saving.
         */
        public boolean isWritable() {
            return this == AVAILABLE;
        }
    }

    public enum StorageReadyState {
        COMPLETED
    }

    public interface StorageReadyStateListener {
        void onStorageReadyStateChanged(StorageType type, StorageReadyState state);
    }

    public interface OnStoreCompletedListener {
        void onStoreCompleted(StoreDataResult result);
    }

    private final Context mContext;
    /**
     * Iteration runs over a snapshot, so the receiver can loop over listeners while others are
     * added or removed.
     */
    private final List<StorageReadyStateListener> mListeners = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An event counts as the card's only when its data path equals the removable volume's
            // directory; every other event, including one with no data, is reported as INTERNAL.
            StorageType type = StorageType.INTERNAL;
            StorageVolume card = getRemovableVolume();
            if (card != null && card.getDirectory() != null && intent.getData() != null
                    && card.getDirectory().getPath().equals(intent.getData().getPath())) {
                type = StorageType.EXTERNAL_CARD;
            }
            for (StorageReadyStateListener listener : mListeners) {
                listener.onStorageReadyStateChanged(type, StorageReadyState.COMPLETED);
            }
        }
    };

    public Storage(Context context) {
        // Only the application context is kept, and the receiver is registered and unregistered on
        // it.
        mContext = context.getApplicationContext();
    }

    public StorageState getCurrentState(StorageType type) {
        String state;
        File dir;
        if (type == StorageType.INTERNAL) {
            state = Environment.getExternalStorageState();
            dir = Environment.getExternalStorageDirectory();
        } else {
            StorageVolume volume = getRemovableVolume();
            if (volume == null) {
                // With no removable volume listed, the card counts as REMOVED without reading any
                // state.
                return StorageState.REMOVED;
            }
            state = volume.getState();
            dir = volume.getDirectory();
        }
        switch (state) {
            case Environment.MEDIA_MOUNTED:
                // Mounted still means FULL when the directory is unknown or less than
                // MIN_FREE_BYTES (52428800 bytes) is free; e.g. 40 MiB free gives FULL.
                if (dir == null || new StatFs(dir.getPath()).getAvailableBytes() < MIN_FREE_BYTES) {
                    return StorageState.FULL;
                }
                return StorageState.AVAILABLE;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                return StorageState.READ_ONLY;
            case Environment.MEDIA_REMOVED:
            // A card pulled out without unmounting counts as REMOVED, the same as a normal
            // removal.
            case Environment.MEDIA_BAD_REMOVAL:
                return StorageState.REMOVED;
            case Environment.MEDIA_UNMOUNTABLE:
                return StorageState.CORRUPT;
            // Every other mount state, such as unmounted or checking, gives UNAVAILABLE.
            default:
                return StorageState.UNAVAILABLE;
        }
    }

    /**
     * The storage types that can be written to now.
     */
    public List<StorageType> getAvailableStorage() {
        // The list follows StorageType declaration order, so INTERNAL comes before EXTERNAL_CARD
        // when both are writable; each call asks the system again.
        List<StorageType> types = new ArrayList<>();
        for (StorageType type : StorageType.values()) {
            if (getCurrentState(type).isWritable()) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * The free space in kilobytes (of 1000 bytes); 0 when the storage is not there.
     */
    public long getRemainStorage(StorageType type) {
        File dir = Environment.getExternalStorageDirectory();
        if (type == StorageType.EXTERNAL_CARD) {
            StorageVolume volume = getRemovableVolume();
            dir = volume != null ? volume.getDirectory() : null;
        }
        // Divides by 1000, not 1024: 52428800 free bytes gives 52428; no mount state or free-space
        // floor is checked here.
        return dir == null ? 0L : new StatFs(dir.getPath()).getAvailableBytes() / 1000L;
    }

    /**
     * The media store volume the pictures of this storage go to.
     */
    public String getMediaStoreVolumeName(StorageType type) {
        // INTERNAL, and EXTERNAL_CARD when no removable volume is listed, both give the primary
        // external volume.
        StorageVolume volume = type == StorageType.EXTERNAL_CARD ? getRemovableVolume() : null;
        return volume != null ? volume.getMediaStoreVolumeName() : MediaStore.VOLUME_EXTERNAL_PRIMARY;
    }

    /**
     * Deletes a saved file and its media store entry.
     */
    public boolean deleteFile(Uri uri) {
        // Returns true only when the resolver reports at least one row deleted.
        return mContext.getContentResolver().delete(uri, null, null) > 0;
    }

    public void addStorageReadyStateListener(StorageReadyStateListener listener) {
        // The receiver is registered only when the first listener arrives; media broadcasts carry
        // the volume path as a file: Uri, so without this data scheme the filter would match none
        // of them.
        if (mListeners.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addDataScheme("file");
            mContext.registerReceiver(mMediaReceiver, filter);
        }
        mListeners.add(listener);
    }

    public void removeStorageReadyStateListener(StorageReadyStateListener listener) {
        // Unregisters only when a listener was really removed and none remain; removing an unknown
        // listener changes nothing.
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            mContext.unregisterReceiver(mMediaReceiver);
        }
    }

    /**
     * Returns the first removable volume in StorageManager's order, so with several cards only
     * that one is used; null means none is listed.
     */
    private StorageVolume getRemovableVolume() {
        StorageManager manager = mContext.getSystemService(StorageManager.class);
        for (StorageVolume volume : manager.getStorageVolumes()) {
            if (volume.isRemovable()) {
                return volume;
            }
        }
        return null;
    }
}
