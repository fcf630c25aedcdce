package com.velnenor.photopro

import com.velnenor.photopro.storage.Storage

/**
 * Interface for Storage Status.
 */
interface StorageStatusNotifier {
    /**
     * Registers listener for storage listener.
     *
     * @param listener The listener to check storage status.
     */
    fun registerStorageStateListener(listener: StorageStateListener?)

    /**
     * Unregisters listener for storage listener.
     *
     */
    fun unregisterSystemEventListener()

    /**
     * Interface for Storage State change listener.
     */
    interface StorageStateListener {
        /**
         * Invoked when SD card permission granted.
         */
        fun onSdPermissionGranted()

        /**
         * Invoked when storage state changed.
         *
         * @param type Target storage type.
         * @param state New storage state.
         * @param storageShouldChange True if storage should change.
         * @param inBurstMode True if in burst mode.
         */
        fun onStorageStateChanged(type: Storage.StorageType?, state: Storage.StorageState?
                , storageShouldChange: Boolean, inBurstMode: Boolean)
    }
}
