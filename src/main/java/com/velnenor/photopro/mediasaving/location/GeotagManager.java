/*
 * Tracks the latest location fix from two providers, GPS and network, for tagging saved pictures.
 * assignResource() fetches the LocationManager and must come before initGeotag or updateLocation,
 * which do nothing without it. updateLocation turns both provider subscriptions on or off as a
 * pair, guarded by mIsUpdating, and turning them off drops both cached fixes. Each
 * ProviderListener writes into its own provider's field on the main looper and tells the optional
 * LocationAcquiredListener which fixes are held. getCurrentLocation returns whichever cached fix
 * is newer.
 */
package com.velnenor.photopro.mediasaving.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.controller.launcher.RequestCode;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.util.CamLog;

/**
 * Follows the device location from the GPS and network providers while geotagging is on, so
 * pictures can be tagged with where they were taken.
 */
public class GeotagManager {

    /**
     * Either permission is enough for hasLocationPermission, and canSetGeotag asks for both
     * together.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private final Context mContext;
    /**
     * Null before assignResource() and after releaseResource(); every path that subscribes checks
     * it first.
     */
    private LocationManager mLocationManager;
    private LocationAcquiredListener mListener;
    /**
     * True when at least one provider accepted a subscription; it keeps a second ON from
     * subscribing twice and lets OFF skip removal when nothing was subscribed.
     */
    private boolean mIsUpdating;
    /**
     * Most recent fix from each provider. It is null until the first fix arrives, and again after
     * that provider is disabled or updates stop.
     */
    private Location mGpsLocation;
    private Location mNetworkLocation;

    /**
     * Two separate instances let a callback tell its provider by comparing itself with these
     * fields.
     */
    private final LocationListener mGpsListener = new ProviderListener();
    private final LocationListener mNetworkListener = new ProviderListener();

    public GeotagManager(Context context) {
        mContext = context;
    }

    public void assignResource() {
        mLocationManager = mContext.getSystemService(LocationManager.class);
    }

    public void releaseResource() {
        // Updates are stopped before the manager is dropped, because updateLocation returns early
        // once it is null and could no longer remove the listeners.
        updateLocation(Geotag.OFF);
        mLocationManager = null;
    }

    public void release() {
        // Unlike releaseResource, this keeps the LocationManager so updates can be started again,
        // but it forgets the listener.
        updateLocation(Geotag.OFF);
        mListener = null;
    }

    /**
     * Starts following the location when the GEOTAG setting is on and the location service is
     * enabled. Returns false when geotagging cannot work here (no location service or no
     * permission).
     */
    public boolean initGeotag(Context context) {
        // Fails when assignResource() found no location service or the app holds neither location
        // permission; the setting is not read in that case.
        if (mLocationManager == null || !hasLocationPermission(context)) {
            return false;
        }
        readLocationSettings(context);
        return true;
    }

    /**
     * Re-reads the GEOTAG setting and the location service state and follows the location
     * accordingly.
     */
    public void readLocationSettings(Context context) {
        updateLocation(isGeoTagEnabled(context) ? Geotag.ON : Geotag.OFF);
    }

    public void updateLocation(Geotag geotag) {
        if (mLocationManager == null) {
            return;
        }
        if (geotag == Geotag.ON) {
            if (mIsUpdating) {
                return;
            }
            // The non-short-circuit | requests the network provider even after GPS succeeds, and
            // updating counts as on if either works; for example, a device without GPS whose
            // network request is accepted gives true.
            mIsUpdating = requestUpdates(LocationManager.GPS_PROVIDER, mGpsListener)
                    | requestUpdates(LocationManager.NETWORK_PROVIDER, mNetworkListener);
        } else if (mIsUpdating) {
            mLocationManager.removeUpdates(mGpsListener);
            mLocationManager.removeUpdates(mNetworkListener);
            mIsUpdating = false;
            // Cached fixes are dropped so getCurrentLocation returns null once geotagging is off.
            mGpsLocation = null;
            mNetworkLocation = null;
        }
    }

    /**
     * Whether the value may be set: turning geotagging on needs the location service. A missing
     * location permission is asked for.
     */
    public boolean canSetGeotag(Geotag geotag, Activity activity, int themeResId) {
        // Turning geotagging off is always allowed.
        if (geotag != Geotag.ON) {
            return true;
        }
        // The permission request is sent without waiting for the answer; the result below reflects
        // only whether the location service is on.
        if (!hasLocationPermission(activity)) {
            activity.requestPermissions(LOCATION_PERMISSIONS,
                    RequestCode.REQUEST_OPTIONAL_PERMISSIONS);
        }
        return isGeoTagEnabled(Geotag.ON, activity);
    }

    public void setLocationAcquiredListener(LocationAcquiredListener listener) {
        mListener = listener;
    }

    public boolean isGpsAcquired() {
        return mGpsLocation != null;
    }

    public boolean isNetworkAcquired() {
        return mNetworkLocation != null;
    }

    /**
     * The newest fix while geotagging is on, or null.
     */
    public Location getCurrentLocation() {
        // The network fix wins when GPS has none or when its getTime() is later. For example, GPS
        // at 1000 and network at 1500 gives the network fix, equal times keep the GPS fix, and two
        // nulls give null.
        if (mGpsLocation == null || (mNetworkLocation != null
                && mNetworkLocation.getTime() > mGpsLocation.getTime())) {
            return mNetworkLocation;
        }
        return mGpsLocation;
    }

    /**
     * Whether the value turns geotagging on and the location service is enabled.
     */
    public static boolean isGeoTagEnabled(Geotag geotag, Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        // The service is looked up on each call, so this static check works before
        // assignResource().
        return geotag == Geotag.ON && manager != null && manager.isLocationEnabled();
    }

    public static boolean isGeoTagEnabled(Context context) {
        return isGeoTagEnabled(CameraProSetting.getInstance().get(CommonSettings.GEOTAG), context);
    }

    private static boolean hasLocationPermission(Context context) {
        for (String permission : LOCATION_PERMISSIONS) {
            // Returns on the first granted permission, so coarse location alone counts.
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private boolean requestUpdates(String provider, LocationListener listener) {
        // A provider the device lacks is not requested and counts as failed.
        if (!mLocationManager.getAllProviders().contains(provider)) {
            return false;
        }
        try {
            // Zero interval and zero distance ask for every update, and callbacks run on the main
            // looper, so the fix fields are written on that thread.
            mLocationManager.requestLocationUpdates(provider, 0L, 0f, listener,
                    Looper.getMainLooper());
            return true;
        } catch (SecurityException e) {
            CamLog.w("No location from " + provider, e);
            return false;
        }
    }

    private class ProviderListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Identity comparison with the two listener fields decides which provider's cache this
            // update fills.
            if (this == mGpsListener) {
                mGpsLocation = location;
            } else {
                mNetworkLocation = location;
            }
            if (mListener != null) {
                mListener.onAcquired(isGpsAcquired(), isNetworkAcquired());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (this == mGpsListener) {
                mGpsLocation = null;
            } else {
                mNetworkLocation = null;
            }
            if (mListener == null) {
                return;
            }
            // While the location service is off, a disabled provider reports onDisabled; with the
            // service on, onLost fires only when neither fix remains, so disabling GPS while a
            // network fix is held reports nothing.
            if (!mLocationManager.isLocationEnabled()) {
                mListener.onDisabled();
            } else if (!isGpsAcquired() && !isNetworkAcquired()) {
                mListener.onLost();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }
    }
}
