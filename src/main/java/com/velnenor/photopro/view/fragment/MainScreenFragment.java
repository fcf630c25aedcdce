/*
 * Keeps the camera's main-screen state in step with settings and location: geotag indicators,
 * scene and condition icons in both status-bar orientations, and a round trip to the settings
 * activity. setupGeotag hands a GeotagManager in, refreshes the indicators from the GEOTAG setting
 * and registers an inner listener whose callbacks update the same indicator list; onResume
 * refreshes them again and onPause releases each indicator. launchCameraSettings saves the launch
 * condition and starts the settings screen for a result. onActivityResult then writes the returned
 * capturing mode and camera id into that saved condition and notifies the listener given to
 * newInstance.
 */
package com.velnenor.photopro.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velnenor.photopro.CameraSettingsActivity;
import com.velnenor.photopro.LaunchConditionImpl;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.controller.launcher.RequestCode;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.mediasaving.location.GeotagManager;
import com.velnenor.photopro.mediasaving.location.LocationAcquiredListener;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.viewfinder.indicators.GeotagIndicator;

import java.util.List;

/**
 * Hosts main-screen state: geotag indicators, scene icons and the settings screen launch. Request
 * code REQUEST_SETTINGS links launchCameraSettings to onActivityResult.
 */
public class MainScreenFragment extends Fragment {
    /**
     * Static, so every instance shares it, and the listener passed to the most recent newInstance
     * call is the one onActivityResult notifies.
     */
    private static SettingsScreenResultListener mSettingsScreenResultListener;
    /**
     * Saved by launchCameraSettings and read by onActivityResult once the settings screen returns;
     * null until a launch has been attempted.
     */
    private LaunchConditionImpl mLaunchCondition;

    /**
     * The location callbacks, updateGeotag and onPause check this for null before iterating over
     * it.
     */
    private List<GeotagIndicator> mGeotagIndicators;
    private FrameLayout statusBarPortrait;
    private FrameLayout statusBarLandscape;
    /**
     * Set by setupGeotag; updateGeotag does nothing while it is null.
     */
    private GeotagManager mGeotagManager;

    /**
     * Non-static inner class, so its callbacks read the fragment's current indicator list and
     * manager rather than copies taken at registration.
     */
    private class LocationAcquiredListenerImpl implements LocationAcquiredListener {
        @Override
        public void onAcquired(boolean gpsAcquired, boolean networkAcquired) {
            if (mGeotagIndicators == null) {
                return;
            }
            for (GeotagIndicator indicator : mGeotagIndicators) {
                // One acquired source is enough: GPS lost but network acquired still marks each
                // indicator as acquired.
                indicator.isAcquired(gpsAcquired || networkAcquired);
            }
        }

        @Override
        public void onLost() {
            if (mGeotagIndicators == null) {
                return;
            }
            for (GeotagIndicator indicator : mGeotagIndicators) {
                indicator.isAcquired(false);
            }
        }

        @Override
        public void onDisabled() {
            // The stored setting is switched off first, so later updateGeotag calls hide the
            // indicators instead of showing them again.
            CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.OFF);
            if (mGeotagIndicators != null) {
                for (GeotagIndicator indicator : mGeotagIndicators) {
                    indicator.set(false);
                }
            }
            if (getActivity() != null) {
                // The manager is asked to reread location settings only while the fragment is
                // attached to an activity.
                mGeotagManager.readLocationSettings(MainScreenFragment.this.getActivity());
            }
        }
    }

    public interface SettingsScreenResultListener {
        void onResultOk();
    }

    public static MainScreenFragment newInstance(SettingsScreenResultListener settingsScreenResultListener) {
        MainScreenFragment fragment = new MainScreenFragment();
        // The listener goes into the static field, not into the returned instance.
        mSettingsScreenResultListener = settingsScreenResultListener;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the indicators on every resume so they reflect the GEOTAG setting and the
        // current acquisition state.
        updateGeotag();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGeotagIndicators != null) {
            for (GeotagIndicator geotagIndicator : mGeotagIndicators) {
                // Each indicator is released on pause; onResume sets their state again through
                // updateGeotag.
                geotagIndicator.release();
            }
        }
    }

    public List<GeotagIndicator> getGeoTagIndicators() {
        return mGeotagIndicators;
    }

    public void setOrientation(PhotoProActivity.LayoutOrientation orientation) {
        getView();
    }

    public void launchCameraSettings(boolean isDeviceInSecurityLock, boolean isValueSelect, LaunchConditionImpl launchCondition) {
        // Stored before the activity check, so onActivityResult sees this condition even when no
        // activity gets started.
        mLaunchCondition = launchCondition;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The settings intent reuses the action of the intent that launched the host activity, and
        // that action decides below whether video limits are forwarded.
        Intent cameraSettingIntent = new Intent(activity.getIntent().getAction());
        cameraSettingIntent.setClass(activity, CameraSettingsActivity.class);

        cameraSettingIntent.putExtra("capturing_mode", CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE).toString());
        cameraSettingIntent.putExtra("OneShotMode", launchCondition.getOneShotMode().toString());
        cameraSettingIntent.putExtra("DeviceInSecurityLock", isDeviceInSecurityLock);
        cameraSettingIntent.putExtra("shouldNotRemainRecentTask", launchCondition.shouldNotRemainRecentTask());
        cameraSettingIntent.putExtra("valueSelect", Boolean.valueOf(isValueSelect));
        cameraSettingIntent.setData(launchCondition.getExtraOutput());
        if (MediaStore.ACTION_VIDEO_CAPTURE.equals(cameraSettingIntent.getAction())) {
            // Each limit falls back to -1 when the caller's intent did not carry it, so the
            // settings screen receives all three extras either way.
            cameraSettingIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, activity.getIntent().getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, -1L));
            cameraSettingIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, activity.getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
            cameraSettingIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, activity.getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        }
        // The request code must match the check in onActivityResult.
        startActivityForResult(cameraSettingIntent, RequestCode.REQUEST_SETTINGS, new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Updates the condition icon and then the scene icon; -1 for either id hides that icon in both
     * status bars.
     */
    public void applySceneMode(int conditionId, int iconId) {
        updateConditionIcon(conditionId);
        updateSceneIcon(iconId);
    }

    private void updateConditionIcon(int conditionId) {
        // Both status bars must exist; otherwise neither icon is touched, so the two orientations
        // never disagree.
        if (statusBarPortrait == null || statusBarLandscape == null) {
            return;
        }
        ImageView portraitImageView = (ImageView) statusBarPortrait.findViewById(R.id.scene_indicator_condition);
        ImageView landscapeImageView = (ImageView) statusBarLandscape.findViewById(R.id.scene_indicator_condition);
        setIconResource(portraitImageView, landscapeImageView, conditionId);
    }

    private void updateSceneIcon(int iconId) {
        if (statusBarPortrait == null || statusBarLandscape == null) {
            return;
        }
        ImageView portraitImageView = (ImageView) statusBarPortrait.findViewById(R.id.scene_indicator_icon);
        ImageView landscapeImageView = (ImageView) statusBarLandscape.findViewById(R.id.scene_indicator_icon);
        setIconResource(portraitImageView, landscapeImageView, iconId);
    }

    private void setIconResource(ImageView portraitImageView, ImageView landscapeImageView, int resId) {
        // Both views are updated together or not at all.
        if (portraitImageView == null || landscapeImageView == null) {
            return;
        }
        // -1 means no icon: both views become INVISIBLE and keep their layout space instead of
        // showing a resource.
        if (-1 == resId) {
            portraitImageView.setVisibility(View.INVISIBLE);
            landscapeImageView.setVisibility(View.INVISIBLE);
        } else {
            portraitImageView.setImageResource(resId);
            portraitImageView.setVisibility(View.VISIBLE);
            landscapeImageView.setImageResource(resId);
            landscapeImageView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (CamLog.VERBOSE) {
            CamLog.d("onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
        super.onActivityResult(requestCode, resultCode, intent);

        // Results for other request codes are handled only by the superclass call above.
        if (requestCode != RequestCode.REQUEST_SETTINGS) {
            return;
        }
        // With a null intent the method returns before the listener is notified.
        if (intent == null) {
            CamLog.d("null intent was received unexpectedly");
            return;
        }

        // Only RESULT_OK reads the extras back; any other result code skips straight to the
        // listener.
        if (resultCode == Activity.RESULT_OK) {
            // A missing or unknown capturing_mode extra is handed to convertFrom with I_AUTO as
            // its fallback.
            CapturingMode lastActiveCapturingMode =
                    CapturingMode.convertFrom(intent.getStringExtra("capturing_mode"), CapturingMode.I_AUTO);
            String cameraIdString = intent.getStringExtra("camera_id");
            // WIDE is kept when camera_id is absent or names no CameraId constant; for example
            // "FOO" makes valueOf throw, and only a warning is logged.
            CameraInfo.CameraId lastActiveCameraId = CameraInfo.CameraId.WIDE;
            if (cameraIdString != null) {
                try {
                    lastActiveCameraId = CameraInfo.CameraId.valueOf(cameraIdString);
                } catch (IllegalArgumentException e) {
                    CamLog.w("CameraId[" + cameraIdString + "] is not supported.");
                }
            }

            boolean resetRequested = intent.getBooleanExtra("ResetSettings", false);
            if (CamLog.DEBUG) {
                CamLog.d("resetRequested: " + resetRequested);
            }
            // Three outcomes: without a reset the returned mode and camera are stored; a reset
            // from any mode other than MANUAL_M forces MANUAL_M with WIDE; a reset while already
            // in MANUAL_M leaves the condition unchanged.
            if (mLaunchCondition == null) {
                CamLog.w("launch condition is not available");
            } else if (!resetRequested) {
                mLaunchCondition.setCapturingModeAndCameraId(lastActiveCapturingMode, lastActiveCameraId);
            } else if (lastActiveCapturingMode != CapturingMode.MANUAL_M) {
                mLaunchCondition.setCapturingModeAndCameraId(CapturingMode.MANUAL_M, CameraInfo.CameraId.WIDE);
            }
        }

        // Called for any result code under REQUEST_SETTINGS with a non-null intent, not only for
        // RESULT_OK.
        if (mSettingsScreenResultListener != null) {
            mSettingsScreenResultListener.onResultOk();
        }
    }

    public enum NotificationId {
        ASPECT_RATIO,
        FORMAT,
        MEMORY,
        BATTERY,
        ANIMAL_EYE
    }

    public interface NotificationItemVisibilityChanger {
        void setNotificationItemVisibility(NotificationId notificationItem, int visibility);
    }

    public void updateNoticationBarItem(NotificationId notificationId, int visibility) {
        switch (notificationId) {
        case ASPECT_RATIO:
            break;
        case FORMAT:
            break;
        case MEMORY:
        case BATTERY:
        case ANIMAL_EYE:
            break;
        }
    }

    public void setupGeotag(GeotagManager geotagManager) {
        // Stored before updateGeotag runs because that method reads the field; passing null clears
        // it and registers no listener.
        mGeotagManager = geotagManager;
        if (mGeotagManager != null) {
            updateGeotag();
            // Registered after the initial refresh, so later location changes reach the indicators
            // through its callbacks.
            mGeotagManager.setLocationAcquiredListener(new LocationAcquiredListenerImpl());
        }
    }

    private void updateGeotag() {
        if (mGeotagManager != null && getGeoTagIndicators() != null) {
            boolean geoTag = (CameraProSetting.getInstance().get(CommonSettings.GEOTAG) == Geotag.ON);
            for (GeotagIndicator indicator : getGeoTagIndicators()) {
                if (geoTag) {
                    // The non-short-circuit | calls both isGpsAcquired and isNetworkAcquired every
                    // time; the indicator counts as acquired if either returns true.
                    indicator.isAcquired(mGeotagManager.isGpsAcquired() | mGeotagManager.isNetworkAcquired());
                    indicator.set(true);
                    indicator.show();
                } else {
                    // With GEOTAG not ON the indicator is only hidden, and its acquired state is
                    // left as it was.
                    indicator.hide();
                }
            }
        }
    }
}
