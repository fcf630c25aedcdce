/*
 * Drives the camera viewfinder's status bar row inside a fragment's view, covering storage icon,
 * free-space text, resolution, flash, scene indicator, photo format, geotag, battery, thermal and
 * burst count, plus a progress bar shown while captures are stored. Call onViewCreated first to
 * look up the child views, then setupSystemStatusBar to attach the geotag manager and storage.
 * Later, lifecycle, capture and setting callbacks drive the views. Most paths end in
 * handleVisibility, which shows or hides each view by display mode and re-reads values from the
 * CameraProSetting singleton through updateViews. The progress bar's visibility is shared state:
 * while it is visible, the free-space text stays hidden.
 */
package com.velnenor.photopro.view.widget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.DestinationToSave;
import com.velnenor.photopro.configuration.parameters.DisplayMode;
import com.velnenor.photopro.configuration.parameters.Flash;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.configuration.parameters.Resolution;
import com.velnenor.photopro.mediasaving.location.GeotagManager;
import com.velnenor.photopro.mediasaving.location.LocationAcquiredListener;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.storage.Storage.StorageState;
import com.velnenor.photopro.storage.Storage.StorageType;
import com.velnenor.photopro.viewfinder.indicators.GeotagIndicator;
import com.velnenor.photopro.viewfinder.indicators.Indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class SystemStatusBarPresenter {
    /**
     * These divisors treat the value from getRemainStorage as kilobytes, stepping up by 1000 per
     * unit, so 1000000 means one GB.
     */
    private static final long DIVIDER_NUM_GB = 1000000L;
    private static final long DIVIDER_NUM_MB = 1000L;
    private static final long DIVIDER_NUM_KB = 1L;
    private final Fragment mFragment;

    private Storage mStorage = null;
    private GeotagManager mGeotagManager;
    private ImageView mStorageIcon;
    private TextView mMemoryText;
    private ImageView mFlashIcon;
    private ImageView mPhotoFormat;

    private TextView mBurstCountText;
    private ImageView mBurstCountIcon;
    private GeotagIndicator mGeotagIndicator;
    private boolean mIsAutoFlashRequired;
    private ImageView mPowerIcon;
    private ImageView mBatteryIcon;
    private TextView mBatteryText;
    private TextView mResolution;
    private ProgressBar mProgressBar;
    /**
     * Id of the last capture request seen. onCaptureRequestDone compares against it so a repeated
     * id does not show the progress bar again. onResume resets it to 0.
     */
    private int mLastCaptureRequestId;

    /**
     * Cached so notifyPowerConnectionStatus can redraw the battery with the last known level. It
     * stays 0 until notifyBatteryStatus runs with the views present.
     */
    private int mBatteryLevel;
    private boolean mIsPowerConnected;
    private ImageView mSceneIndicatorIcon;
    private ImageView mSceneIndicatorCondition;
    private Indicator mThermalIndicator;

    public SystemStatusBarPresenter(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Must run once the fragment's view exists, because getView() returns null otherwise and every
     * lookup below dereferences barView.
     */
    public void onViewCreated(View view, Bundle savedInstance) {
        View barView = getView();
        mStorageIcon = (ImageView) barView.findViewById(R.id.storage);
        mMemoryText = (TextView) barView.findViewById(R.id.memory);
        mBurstCountText = (TextView) barView.findViewById(R.id.burst_count_text);
        mBurstCountIcon = (ImageView) barView.findViewById(R.id.burst_count_icon);
        mResolution = (TextView) barView.findViewById(R.id.resolution);
        mGeotagIndicator = new
            GeotagIndicator((ImageView) barView.findViewById(R.id.geo_tag));

        mFlashIcon = (ImageView) barView.findViewById(R.id.flash);

        mSceneIndicatorIcon = (ImageView) barView.findViewById(R.id.scene_indicator_icon);
        mSceneIndicatorCondition = (ImageView) barView.findViewById(R.id.scene_indicator_condition);

        mThermalIndicator = new Indicator((ImageView) barView.findViewById(R.id.thermal));

        mBatteryIcon = (ImageView) barView.findViewById(R.id.battery_image);
        mPowerIcon = (ImageView) barView.findViewById(R.id.power_image);
        mBatteryText = (TextView) barView.findViewById(R.id.battery_text);

        mProgressBar = (ProgressBar) barView.findViewById(R.id.progress);
        mPhotoFormat = (ImageView) barView.findViewById(R.id.photo_format);
        // Seeds the charging flag from the current battery broadcast, so the power icon is right
        // before any notifyPowerConnectionStatus call.
        mIsPowerConnected = isPowerCharging();
    }

    public void onResume() {
        // Resetting to 0 means the first capture after resume counts as new, unless its id is 0.
        mLastCaptureRequestId = 0;
        mProgressBar.setVisibility(View.INVISIBLE);
        handleVisibility();
    }

    public void onPause() {
        if (mGeotagIndicator != null) {
            mGeotagIndicator.release();
        }
        // Clears the low-light flag so a stale reading cannot keep the flash icon lit after
        // resume.
        mIsAutoFlashRequired = false;
    }

    /**
     * Refreshes the four keys that applySettingsToViews(settings, key) reacts to, one at a time.
     */
    public void applySettingsToViews(CameraSettingsHolder settings) {
        String[] target = {CommonSettings.CAPTURING_MODE.getName(),
                            CameraSettings.FLASH.getName(),
                            CameraSettings.ASPECT_RATIO.getName(),
                            CameraSettings.PHOTO_FORMAT.getName()};
        for (String key : target) {
            applySettingsToViews(settings, key);
        }
    }

    /**
     * Update configuration value to view.
     *
     * @param settings setting holder.
     * @param changedSetting value descriptor list.
     */
    public void applySettingsToViews(CameraSettingsHolder settings, List<String> changedSetting) {
        for (String key : changedSetting) {
            applySettingsToViews(settings, key);
        }
    }

    /**
     * Routes one changed key to its update. Unknown keys are ignored, and nothing happens while
     * the fragment has no view.
     */
    private void applySettingsToViews(CameraSettingsHolder settings, String key) {
        if (mFragment.getView() == null) {
            return;
        }
        if (CommonSettings.CAPTURING_MODE.getName().equals(key)) {
            // Passing -1 for both ids clears and hides both scene indicator views.
            applySceneMode(-1, -1);
        } else if (CameraSettings.FLASH.getName().equals(key)) {
            updateFlash(settings.getFlash());
        } else if (CameraSettings.ASPECT_RATIO.getName().equals(key)) {
            applyAspectRatio();
        } else if (CameraSettings.PHOTO_FORMAT.getName().equals(key)) {
            applyPhotoFormat();
        }
    }

    /**
     * Update scene mode and indicator.
     * @param conditionResId Resource Id of scene indicator condition
     * @param iconResId Resource Id of scene indicator icon
     */
    public void applySceneMode(int conditionResId, int iconResId) {
        if (mSceneIndicatorCondition != null) {
            setIconResource(mSceneIndicatorCondition, conditionResId);
        }
        if (mSceneIndicatorIcon != null) {
            setIconResource(mSceneIndicatorIcon, iconResId);
        }
        handleVisibility();
    }

    public void applyAspectRatio() {
        handleVisibility();
    }

    public void applyPhotoFormat() {
        handleVisibility();
    }

    /**
     * Only a FULL state refreshes the storage icon. Other states are ignored, and so is every
     * state in hidden display mode.
     */
    public void applyStorageStateToUi(StorageType storageType, StorageState state) {
        if (isDisplayModeHidden()) {
            return;
        }

        if (state == StorageState.FULL) {
            updateStorage(CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION));
        }
    }

    /**
     * mGeotagIndicator is used without a null check, so onViewCreated must already have run. Free
     * space is only filled in when a Storage is supplied.
     */
    public void setupSystemStatusBar(GeotagManager geotagManager, Storage storage) {
        mGeotagManager = geotagManager;
        if (mGeotagManager != null) {
            mGeotagManager.setLocationAcquiredListener(new LocationAcquiredListenerImpl());
        }
        mGeotagIndicator.set(GeotagManager.isGeoTagEnabled(getContext()));
        mStorage = storage;
        if (mStorage != null) {
            updateMemory();
        }
        if (!isDisplayModeHidden()) {
            updateStorage(CameraProSetting.getInstance().get(CommonSettings.SAVE_DESTINATION));
        }
        handleVisibility();
    }

    /**
     * -1 is the no-icon sentinel: it clears the drawable and uses INVISIBLE, so the view keeps its
     * layout space.
     */
    private void setIconResource(ImageView imageView, int resId) {
        if (imageView == null) {
            return;
        }

        if (-1 == resId) {
            imageView.setImageResource(0);
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A low-light signal makes updateFlash show the flash icon for any flash setting except OFF,
     * unless the display mode is hidden.
     */
    public void onAutoFlashChanged(boolean isLightWeak) {
        mIsAutoFlashRequired = isLightWeak;
        updateFlash(CameraProSetting.getInstance().get(CameraSettings.FLASH));
    }

    /**
     * Swaps the free-space text for the progress bar only when the bar is not already showing and
     * the id differs from the last one. Example: last id 3 and done id 4 shows progress; a second
     * call with id 4 changes nothing. In hidden display mode the memory text is still hidden but
     * the bar stays off.
     */
    public void onCaptureRequestDone(int requestId) {
        if (mProgressBar != null && mMemoryText != null) {
            int visibility = mProgressBar.getVisibility();

            if (visibility != View.VISIBLE && requestId != mLastCaptureRequestId) {
                if (!isDisplayModeHidden()) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mMemoryText.setVisibility(View.INVISIBLE);
            }
        }

        mLastCaptureRequestId = requestId;
    }

    /**
     * Hiding the bar first matters: handleVisibility shows the memory text only when the progress
     * bar is not VISIBLE, and it refreshes the free-space figure at the same time.
     */
    public void onStoreFinished(int requestId) {
        if (mProgressBar != null && mMemoryText != null) {
            int visibility = mProgressBar.getVisibility();

            if (visibility == View.VISIBLE) {
                mProgressBar.setVisibility(View.INVISIBLE);
                handleVisibility();
            }
        }

        mLastCaptureRequestId = requestId;
    }


    /**
     * Shows number of burst images.
     */
    public void showBurstCount() {
        if (mBurstCountText != null && mBurstCountIcon != null) {
            mBurstCountText.setVisibility(View.VISIBLE);
            mBurstCountIcon.setVisibility(View.VISIBLE);
        }
        if (mMemoryText != null) {
            mMemoryText.setVisibility(View.INVISIBLE);
        }
    }

    public void setBurstCount(int count) {
        if (mBurstCountText != null) {
            mBurstCountText.setText(String.valueOf(count));
        }
    }

    public void hideBustCount() {
        if (mBurstCountText != null && mBurstCountIcon != null) {
            // Acts only if either view is still showing, which avoids a redundant handleVisibility
            // pass.
            if (mBurstCountText.getVisibility() != View.INVISIBLE
                    || mBurstCountIcon.getVisibility() != View.INVISIBLE) {
                mBurstCountText.setVisibility(View.INVISIBLE);
                mBurstCountIcon.setVisibility(View.INVISIBLE);

                handleVisibility();
            }
        }
    }

    /**
     * Notify changes of battery level.
     *
     * @param level percent level of battery.
     */
    public void notifyBatteryStatus(int level) {
        // The level is cached only when the battery views exist, so a notification before
        // onViewCreated is dropped.
        if (mBatteryText != null && mBatteryIcon != null) {
            mBatteryLevel = level;
            updateBattery(level);
        }
    }

    /**
     * Notify changes of thermal status.
     * @param isHot true if the android terminal is overheated.
     */
    public void notifyThermalStatus(boolean isHot) {
        if (mThermalIndicator != null) {
            mThermalIndicator.set(isHot);
            if (isHot) {
                mThermalIndicator.show();
            } else {
                mThermalIndicator.hide();
            }
        }
    }

    /**
     * The charging flag is stored even without views, so the next updateBattery uses it.
     */
    public void notifyPowerConnectionStatus(boolean charging) {
        mIsPowerConnected = charging;
        if (mBatteryText != null && mBatteryIcon != null) {
            updateBattery(mBatteryLevel);
        }
    }

    public void show() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private Context getContext() {
        return mFragment.getContext();
    }

    /**
     * Returns the status bar container inside the fragment's view, or null when the fragment has
     * no view yet.
     */
    private View getView() {
        View view = mFragment.getView();
        if (view == null) {
            return null;
        }
        return view.findViewById(R.id.fragment_view_finder_system_status_bar);
    }

    /**
     * Returns true only when a manager and indicator exist and the GEOTAG setting is ON. As a side
     * effect it refreshes the acquired state. The non-short-circuit | calls both the GPS and
     * network queries.
     */
    private boolean isGeotagShown() {
        if (mGeotagManager != null && mGeotagIndicator != null && CameraProSetting.getInstance()
                .get(CommonSettings.GEOTAG) == Geotag.ON) {
            mGeotagIndicator.isAcquired(
                    mGeotagManager.isGpsAcquired() | mGeotagManager.isNetworkAcquired());
            return true;
        }
        return false;
    }

    public void handleVisibility() {
        if (getView() == null) {
            return;
        }
        // The visible array runs parallel to views by index. Only index 1, the memory text, has
        // the extra condition that the progress bar is not VISIBLE.
        View[] views = new View[]{mStorageIcon, mMemoryText, mResolution, mFlashIcon, mSceneIndicatorIcon, mSceneIndicatorCondition, mPhotoFormat};
        boolean isDisplayHidden = isDisplayModeHidden();
        boolean[] visible = new boolean[]{!isDisplayHidden, !isDisplayHidden && mProgressBar.getVisibility() != View.VISIBLE,
                !isDisplayHidden, !isDisplayHidden, !isDisplayHidden, !isDisplayHidden, !isDisplayHidden};

        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            if (v != null) {
                if (visible[i]) {
                    v.setVisibility(View.VISIBLE);
                    // Refreshes content only for views being shown. Hidden views keep stale
                    // content until they are next shown.
                    updateViews(v);
                } else {
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The geotag indicator is handled apart from the array because its visibility also depends
        // on the GEOTAG setting and the manager.
        if (mGeotagIndicator != null) {
            if (!isDisplayHidden && isGeotagShown()) {
                mGeotagIndicator.show();
            } else {
                mGeotagIndicator.hide();
            }
        }
    }

    /**
     * Turns the indicator on with the current GPS or network fix state when GEOTAG is ON.
     * Otherwise it only hides the indicator.
     */
    private void updateGeotag() {
        if (mGeotagManager != null && mGeotagIndicator != null) {
            if (CameraProSetting.getInstance().get(CommonSettings.GEOTAG) == Geotag.ON) {
                mGeotagIndicator.isAcquired(
                        mGeotagManager.isGpsAcquired() | mGeotagManager.isNetworkAcquired());

                mGeotagIndicator.set(true);
                mGeotagIndicator.show();
            } else {
                mGeotagIndicator.hide();
            }
        }
    }

    private void updateBattery(int level) {
        if (mPowerIcon != null) {
            // GONE rather than INVISIBLE lets the battery views take the power icon's space when
            // unplugged.
            mPowerIcon.setVisibility(mIsPowerConnected ? View.VISIBLE : View.GONE);
        }
        setIconResource(mBatteryIcon, SystemStatusBarResource.getBatteryIconResId(level));
        if (mBatteryText != null) {
            mBatteryText.setText(level + "%");
        }
    }

    private void updateStorage(DestinationToSave destination) {
        if (mFragment.getView() == null) {
            return;
        }
        // An unmapped destination yields -1, which hides the icon.
        int resId = SystemStatusBarResource.getStorageIconResId(destination);
        setIconResource(mStorageIcon, resId);
    }

    /**
     * Reads free space for internal storage when the chosen destination's type is INTERNAL, and
     * for the external card otherwise.
     */
    private void updateMemory() {
        if (mStorage != null) {
            DestinationToSave selectedDestination = CameraProSetting.getInstance()
                    .get(CommonSettings.SAVE_DESTINATION);
            long remainStorage = mStorage.getRemainStorage(
                    StorageType.INTERNAL.equals(selectedDestination.getType())
                            ? StorageType.INTERNAL : StorageType.EXTERNAL_CARD);
            String inspectedFreeSpaceText = createFreeSpaceText(remainStorage);
            mMemoryText.setText(inspectedFreeSpaceText);
        }
    }

    private void updateResolution(Resolution resolution) {
        if (mResolution != null) {
            // A size id of -1 means the resolution has no label, so the text is cleared and the
            // view hidden.
            boolean noVisibleResolution = resolution.getSizeId() == -1;
            mResolution
                    .setText(noVisibleResolution ? null : getContext().getString(resolution.getSizeId()));
            mResolution.setVisibility(noVisibleResolution ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void updateFlash(Flash flash) {
        // Hidden display mode or flash OFF always clears the icon, whatever the low-light flag
        // says.
        if (isDisplayModeHidden() || flash.equals(Flash.OFF)) {
            setIconResource(mFlashIcon, -1);
            return;
        }
        int resId;
        // Any other setting shows the icon only when low light was reported or flash is forced on
        // (ON or LED_ON).
        if (mIsAutoFlashRequired || Flash.ON.equals(flash) || Flash.LED_ON.equals(flash)) {
            resId = R.drawable.photopro_header_flash_icn;
        } else {
            resId = -1;
        }

        setIconResource(mFlashIcon, resId);
    }

    private void updatePhotoFormat(PhotoFormat photoFormat) {
        int resId;
        if (PhotoFormat.JPEG.equals(photoFormat)) {
            resId = R.drawable.photopro_header_file_format_jpeg_icn;
        } else if (PhotoFormat.RAW.equals(photoFormat)) {
            resId = R.drawable.photopro_header_file_format_raw_icn;
        } else if (PhotoFormat.RAW_JPEG.equals(photoFormat)) {
            resId = R.drawable.photopro_header_file_format_raw_plus_jpeg_icn;
        } else {
            resId = -1;
        }

        setIconResource(mPhotoFormat, resId);
    }

    private void updateViews(View view) {
        CameraProSetting setting = CameraProSetting.getInstance();
        // Views are matched by id. The scene indicator views reach default because only
        // applySceneMode sets them.
        switch (view.getId()) {
            case R.id.storage:
                updateStorage(setting.get(CommonSettings.SAVE_DESTINATION));
                break;
            case R.id.memory:
                updateMemory();
                break;
            case R.id.resolution:
                updateResolution(setting.get(CameraSettings.RESOLUTION));
                break;
            case R.id.geo_tag:
                updateGeotag();
                break;
            case R.id.flash:
                updateFlash(setting.get(CameraSettings.FLASH));
                break;

            case R.id.photo_format:
                PhotoFormat photoFormat = setting.get(CameraSettings.PHOTO_FORMAT);
                updatePhotoFormat(photoFormat);
                break;
            default:
                //do nothing
        }
    }

    /**
     * Picks the largest unit the value reaches, then keeps one decimal (HALF_UP) when the whole
     * part has under three digits, else none (DOWN). Example: 2345678 gives GB, whole part 2, so
     * 2.345678 prints as 2.3. Another: 456789 gives MB, whole part 456, so it prints 456. At 99960
     * the MB result rounds to 100.0.
     */
    private String createFreeSpaceText(long freeSpace) {
        int resId;
        long divideNum;
        if (freeSpace >= DIVIDER_NUM_GB) {
            resId = R.string.photopro_strings_header_unit_gb_txt;
            divideNum = DIVIDER_NUM_GB;
        } else if (freeSpace >= DIVIDER_NUM_MB) {
            resId = R.string.photopro_strings_header_unit_mb_txt;
            divideNum = DIVIDER_NUM_MB;
        } else {
            resId = R.string.photopro_strings_header_unit_kb_txt;
            divideNum = DIVIDER_NUM_KB;
        }
        int digits;
        RoundingMode roundingMode;
        if (String.valueOf((int) (freeSpace / divideNum)).length() >= 3) {
            digits = 0;
            roundingMode = RoundingMode.DOWN;
        } else {
            digits = 1;
            roundingMode = RoundingMode.HALF_UP;
        }

        return BigDecimal.valueOf(freeSpace).divide(BigDecimal.valueOf(divideNum), digits, roundingMode).toString()
                + getContext().getString(resId);
    }

    private boolean hasEnoughFreeSpace(StorageType type, StorageState state, DestinationToSave destination) {
        boolean hasEnoughSpace = false;
        if (destination.getType() == type) {
            if (state == StorageState.AVAILABLE) {
                hasEnoughSpace = true;
            }
        } else {
            if (state == StorageState.AVAILABLE || state == StorageState.REMOVED) {
                hasEnoughSpace = true;
            }
        }
        return hasEnoughSpace;
    }

    /**
     * Reads the singleton on every call, so a display-mode change takes effect at the next update
     * without extra state.
     */
    private boolean isDisplayModeHidden() {
        return CameraProSetting.getInstance().get(CameraSettings.DISPLAY_MODE) == DisplayMode.HIDDEN;
    }

    /**
     * Returns if power is connected. It returns true if device is charging.
     *
     * @return if power is connected. It returns true if device is charging.
     */
    private boolean isPowerCharging() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast only returns the last
        // battery intent. Nothing stays registered.
        Intent batteryStatus = getContext().registerReceiver(null, ifilter);

        if (batteryStatus == null) {
            return false;
        }

        int chargingType = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A FULL status counts as connected as well as CHARGING. A missing extra gives -1 and
        // false.
        return chargingType == BatteryManager.BATTERY_STATUS_CHARGING
                || chargingType == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Receives fix changes from the geotag manager and forwards them to the indicator.
     */
    private class LocationAcquiredListenerImpl implements LocationAcquiredListener {

        @Override
        public void onAcquired(boolean gps, boolean network) {
            if (mGeotagIndicator == null) {
                return;
            }
            mGeotagIndicator.isAcquired(gps || network);
        }

        @Override
        public void onLost() {
            if (mGeotagIndicator == null) {
                return;
            }
            mGeotagIndicator.isAcquired(false);
        }

        @Override
        public void onDisabled() {
            // The GEOTAG setting is turned OFF before the null check, so it changes even when the
            // indicator is gone.
            CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.OFF);
            if (mGeotagIndicator == null) {
                return;
            }
            mGeotagIndicator.set(false);
            if (getContext() != null) {
                // mGeotagManager is non-null here because this listener is only registered on it
                // in setupSystemStatusBar.
                mGeotagManager.readLocationSettings(getContext());
            }
        }
    }
}
