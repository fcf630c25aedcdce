/*
 * Builds four boolean capability items, either by probing the running device or by reading them
 * back from SharedPreferences, and exposes them in a fixed order through values(). Probing gives
 * side sense a constant false. It checks the vibration effect by looking up a class at runtime,
 * reads transfer and tagging from a boolean resource, and asks AudioManager about wind noise
 * reduction. Both constructors build the items under the same four keys, so a list probed from the
 * device and a list loaded from preferences line up item by item.
 */
package com.velnenor.photopro.util.capability;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.R;
import com.velnenor.photopro.util.CamLog;

import java.util.ArrayList;
import java.util.List;

/**
 * PlatformCapabilityList
 * <ul>
 *     <li>Platform/Device specific Capabilities</li>
 * </ul>
 */

public class PlatformCapabilityList {

    private static final String TAG = PlatformCapabilityList.class.getSimpleName();
    /**
     * Parameter name passed to AudioManager.getParameters; the reply is parsed as "key=value".
     */
    private static final String WIND_NR_SUPPORT_KEY = "wind_nr_supported";
    /**
     * Only the presence of this fully qualified class is tested, via Class.forName.
     */
    private static final String SOMC_VIBRATION_EFFECT_CLASS_NAME =
            "com.velnenor.vibrationeffect.VibrationEffect";

    /**
     * These keys are shared by both constructors, which keeps a device-probed list and a
     * preference-loaded list aligned key for key.
     */
    private static final String KEY_SIDE_SENSE = "somc_side_sense";
    private static final String KEY_SOMC_VIBRATION_EFFECT = "somc_vibration_effect";
    private static final String KEY_TRANSFER_AND_TAGGING = "transfer_and_tagging";
    private static final String KEY_WIND_NOISE_REDUCTION = "wind_noise_reduction";

    public final CapabilityItem<Boolean> SIDE_SENSE;
    public final CapabilityItem<Boolean> SOMC_VIBRATION_EFFECT;
    public final CapabilityItem<Boolean> TRANSFER_AND_TAGGING;
    public final CapabilityItem<Boolean> WIND_NOISE_REDUCTION;
    /**
     * Built by createList only after all four final fields are set, in the order SIDE_SENSE,
     * SOMC_VIBRATION_EFFECT, TRANSFER_AND_TAGGING, WIND_NOISE_REDUCTION.
     */
    private final List<CapabilityItem<?>> mValues;

    /**
     * Load PlatformCapabilityList from device
     */
    public PlatformCapabilityList(Context context) {
        if (CamLog.VERBOSE) {
            CamLog.d("loadPlatformCapabilityFromDevice");
        }
        // Probing happens here in the constructor, and the wind noise probe uses the application
        // context rather than the context argument.
        SIDE_SENSE = new BooleanCapabilityItem(KEY_SIDE_SENSE, isSideSenseSupported());
        SOMC_VIBRATION_EFFECT = new BooleanCapabilityItem(KEY_SOMC_VIBRATION_EFFECT, isSomcVibrationEffectSupported());
        TRANSFER_AND_TAGGING = new BooleanCapabilityItem(KEY_TRANSFER_AND_TAGGING, isTransferAndTaggingSupported(context));
        WIND_NOISE_REDUCTION = new BooleanCapabilityItem(KEY_WIND_NOISE_REDUCTION, isWindNoiseReductionSupported());
        // Must stay after the four assignments, or the list would pick up null entries for fields
        // not yet assigned.
        mValues = createList();
    }

    /**
     * Load PlatformCapabilityList from sharedPreferences
     */
    public PlatformCapabilityList(Context context, SharedPreferences sharedPreferences) {
        if (CamLog.VERBOSE) {
            CamLog.d("loadPlatformCapabilityFromSharedPreferences");
        }
        // Each item takes its value from sharedPreferences under its own key instead of probing
        // the device.
        SIDE_SENSE = new BooleanCapabilityItem(KEY_SIDE_SENSE, sharedPreferences);
        SOMC_VIBRATION_EFFECT = new BooleanCapabilityItem(KEY_SOMC_VIBRATION_EFFECT, sharedPreferences);
        TRANSFER_AND_TAGGING = new BooleanCapabilityItem(KEY_TRANSFER_AND_TAGGING, sharedPreferences);
        WIND_NOISE_REDUCTION = new BooleanCapabilityItem(KEY_WIND_NOISE_REDUCTION, sharedPreferences);
        mValues = createList();
    }

    private List<CapabilityItem<?>> createList() {
        final List<CapabilityItem<?>> capabilities = new ArrayList<>();
        capabilities.add(SIDE_SENSE);
        capabilities.add(SOMC_VIBRATION_EFFECT);
        capabilities.add(TRANSFER_AND_TAGGING);
        capabilities.add(WIND_NOISE_REDUCTION);

        return capabilities;
    }

    /**
     * Returns the same mutable ArrayList on every call, so changes made by a caller are seen by
     * every later caller.
     */
    public List<CapabilityItem<?>> values() {
        return mValues;
    }

    private boolean isSideSenseSupported() {
        boolean isSupported = false;
        // Side sense is always reported as unsupported.
        return isSupported;
    }

    private boolean isTransferAndTaggingSupported(Context context) {
        final Resources resources = context.getResources();
        // The value comes from the app's resources, so resource qualifiers decide it per
        // configuration.
        boolean isSupported =
                resources.getBoolean(R.bool.enable_transfer_and_tagging_support);

        return isSupported;
    }

    private boolean isWindNoiseReductionSupported() {
        boolean isSupported = false;

        AudioManager audioManager = (AudioManager) PhotoProApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // A reply of "wind_nr_supported=1" splits into two parts with "1" second, giving true.
        String windNRSettings = audioManager.getParameters(WIND_NR_SUPPORT_KEY);

        // A null reply is treated as unsupported.
        if (windNRSettings == null) {
            return isSupported;
        }

        final String[] result = windNRSettings.split("=");
        // "wind_nr_supported=" splits into one part because String.split drops trailing empty
        // strings, and an empty reply also gives one part; both return false.
        if (result.length != 2) {
            return isSupported;
        }

        // Only the exact text "1" counts as supported; "0" or "true" give false.
        if (result[1].equals("1")) {
            isSupported = true;
        }

        return isSupported;
    }

    private boolean isSomcVibrationEffectSupported() {
        boolean isSupported = false;
        try {
            Class.forName(SOMC_VIBRATION_EFFECT_CLASS_NAME);
            isSupported = true;
        } catch (ClassNotFoundException e) {
            // The missing class is logged and reported as unsupported; only ClassNotFoundException
            // is caught here.
            CamLog.e("isSomcVibrationEffectSupported() : " + e);
        }

        return isSupported;
    }
}
