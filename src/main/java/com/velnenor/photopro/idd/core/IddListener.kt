/*
 * Listener for IDD events whose callbacks all default to doing nothing.
 */
package com.velnenor.photopro.idd.core

interface IddListener {
    fun onIddInitialized(isSupported: Boolean) {

    }

    fun onIddError(message: String, e: Throwable) {

    }

    fun onIddEventSent(payload: String) {

    }
}
