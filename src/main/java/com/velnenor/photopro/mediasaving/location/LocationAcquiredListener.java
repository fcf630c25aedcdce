package com.velnenor.photopro.mediasaving.location;

/**
 * Hears whether a location fix for geotagging is at hand.
 */
public interface LocationAcquiredListener {

    void onAcquired(boolean gpsAcquired, boolean networkAcquired);

    void onLost();

    /** The location service was turned off. */
    void onDisabled();
}
