/*
 * Finds out which cameras in the product's camera table the device really has, and answers
 * capability questions about them. prepareAsync runs prepare on a worker executor. prepare checks
 * the camera permission, picks the camera table by model name, matches it against CameraManager's
 * ids, and builds info, characteristics and capability maps in locals. Only a successful run
 * publishes those maps into volatile static fields. awaitPrepare blocks on the latest run's latch.
 * The getters look a camera up in the published maps, and a camera that isn't there gives null
 * characteristics, which go to the CameraCapabilityList helpers along with a default value.
 */
package com.velnenor.photopro.util.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.MediaActionSound;
import android.os.Build;
import android.util.Range;

import com.velnenor.camera.faultdetector.DetectorManager;
import com.velnenor.camera.faultdetector.DetectorManager.DetectorType;
import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CameraInfo.CameraId;
import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.device.SomcCaptureResultKeys;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * What the platform and each camera can do. The cameras are read once through CameraManager by
 * prepareAsync() or awaitPrepare(); until then no camera is available. Features that only vendor
 * keys describe are read from the camera's vendor characteristics, or from the vendor request and
 * result keys it lists as available.
 */
public class PlatformCapability {
    /**
     * Key of the fallback camera table, used when ProductsSensorMap has no entry for Build.MODEL.
     */
    private static final String UNKNOWN_PRODUCT = "Unknown";

    /**
     * Outcome of one preparation; prepare itself returns only SUCCEEDED, PERMISSION_DENIED or
     * FAILED, while TIMED_OUT comes from awaitPrepare when the wait ends early or is interrupted.
     */
    public enum PrepareResult {
        SUCCEEDED,
        PERMISSION_DENIED,
        FAILED,
        TIMED_OUT
    }

    /**
     * Called on the executor thread after a successful prepare, and before that run's waiters are
     * released.
     */
    public interface OnPlatformCapabilityPreparedCallback {
        void onPrepared();
    }

    /**
     * One run of prepare: the latch opens when the run ends, and mResult is written before
     * countDown, so a waiter that passes the latch reads the run's result.
     */
    private static class Preparation {
        final CountDownLatch mDone = new CountDownLatch(1);
        volatile PrepareResult mResult;
    }

    private static final ExecutorService sExecutor = ThreadUtil.buildExecutor("PlatformCapability");
    /**
     * Latest run, guarded by the class lock; every prepareAsync replaces it, so later awaitPrepare
     * calls wait on the newest run.
     */
    private static Preparation sPreparation;

    private static volatile boolean sIsPrepared = false;
    /**
     * The published maps start empty, so lookups before the first successful run find no camera;
     * prepare replaces each one whole on success.
     */
    private static volatile Map<CameraId, CameraInfo> sCameraInfoMap = Collections.emptyMap();
    private static volatile Map<CameraId, CameraCharacteristics> sCharacteristicsMap =
            Collections.emptyMap();
    private static volatile Map<CameraId, CameraCapabilityList> sCapabilityMap =
            Collections.emptyMap();
    /**
     * Null until the first successful run, which isTransferAndTaggingSupported checks for.
     */
    private static volatile PlatformCapabilityList sPlatformCapabilityList;

    /**
     * Starts reading the capabilities again; the callback runs on the worker thread on success.
     */
    public static synchronized void prepareAsync(final OnPlatformCapabilityPreparedCallback callback) {
        // A new Preparation per call: waiters already holding an older run still get that run's
        // result, while later waiters use this one.
        final Preparation preparation = new Preparation();
        sPreparation = preparation;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PrepareResult result = prepare();
                // The callback runs only on success; a failed run just records its result for
                // waiters.
                if (result == PrepareResult.SUCCEEDED && callback != null) {
                    callback.onPrepared();
                }
                // Set before countDown so awaitPrepare never reads a null result once the latch
                // has opened.
                preparation.mResult = result;
                preparation.mDone.countDown();
            }
        });
    }

    /**
     * Waits for the latest preparation, starting one if none was started.
     */
    public static PrepareResult awaitPrepare(long timeout, TimeUnit unit) {
        Preparation preparation;
        // Read and started under the class lock, which prepareAsync also holds, so concurrent
        // first callers start one run between them and share it.
        synchronized (PlatformCapability.class) {
            if (sPreparation == null) {
                prepareAsync(null);
            }
            preparation = sPreparation;
        }
        try {
            // Waits only for this run; with a zero timeout this gives TIMED_OUT unless the run has
            // already ended.
            if (!preparation.mDone.await(timeout, unit)) {
                return PrepareResult.TIMED_OUT;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the broken wait is reported as a
            // timeout.
            Thread.currentThread().interrupt();
            return PrepareResult.TIMED_OUT;
        }
        return preparation.mResult;
    }

    /**
     * True after any successful run, and it stays true when a later run fails, because nothing
     * sets it back to false.
     */
    public static boolean isPrepared() {
        return sIsPrepared;
    }

    private static PrepareResult prepare() {
        Context context = PhotoProApplication.getContext();
        // Returning here publishes nothing, so maps from an earlier successful run stay in place.
        if (context.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return PrepareResult.PERMISSION_DENIED;
        }
        // Camera table for this product, keyed by role; a model missing from ProductsSensorMap
        // uses the UNKNOWN_PRODUCT table.
        Map<CameraId, CameraInfo> product = ProductsSensorMap.get(Build.MODEL);
        if (product == null) {
            product = ProductsSensorMap.get(UNKNOWN_PRODUCT);
        }
        CameraManager manager = context.getSystemService(CameraManager.class);
        // Built in locals so readers never see a half-filled set; EnumMap iterates in CameraId
        // declaration order.
        Map<CameraId, CameraInfo> infoMap = new EnumMap<>(CameraId.class);
        Map<CameraId, CameraCharacteristics> characteristicsMap = new EnumMap<>(CameraId.class);
        Map<CameraId, CameraCapabilityList> capabilityMap = new EnumMap<>(CameraId.class);
        try {
            List<String> cameraIds = Arrays.asList(manager.getCameraIdList());
            for (Map.Entry<CameraId, CameraInfo> entry : product.entrySet()) {
                CameraInfo info = entry.getValue();
                String openId = info.getOpenCameraId();
                String lensId = info.getLensCameraId();
                // A role whose open id the device doesn't list is dropped, so isCameraSupported is
                // false for it.
                if (!cameraIds.contains(openId)) {
                    continue;
                }
                // The lens id must be either a listed id or a physical camera of the logical open
                // camera. If it is neither, only the default role survives, by using the open
                // camera as its own lens, and any other role is dropped.
                if (!cameraIds.contains(lensId) && !isPhysicalCamera(manager, openId, lensId)) {
                    if (entry.getKey() != CameraId.getDefaultValue()) {
                        continue;
                    }
                    // A camera with no separate lenses serves the default lens itself.
                    lensId = openId;
                }
                // Characteristics come from the lens id, so orientation and every capability query
                // describe that lens rather than the camera that is opened.
                CameraCharacteristics c = manager.getCameraCharacteristics(lensId);
                CameraInfo available = new CameraInfo(info.getSensorName(), openId, lensId);
                available.facing = entry.getKey().getFacingId();
                available.orientation = CameraCapabilityList.get(c,
                        CameraCharacteristics.SENSOR_ORIENTATION, 0);
                // A device-wide value, copied into each camera's info.
                available.canDisableShutterSound = !MediaActionSound.mustPlayShutterSound();
                infoMap.put(entry.getKey(), available);
                characteristicsMap.put(entry.getKey(), c);
                capabilityMap.put(entry.getKey(), new CameraCapabilityList(c));
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            CamLog.e("Reading the cameras failed", e);
            return PrepareResult.FAILED;
        }
        // No usable camera counts as failure too, and it leaves the earlier maps in place.
        if (infoMap.isEmpty()) {
            CamLog.w("No camera is available");
            return PrepareResult.FAILED;
        }
        // sCameraInfoMap is written after the other maps and sIsPrepared last, all volatile, so a
        // reader that finds a camera in sCameraInfoMap also sees its characteristics and
        // capability list from this run.
        sPlatformCapabilityList = new PlatformCapabilityList(context);
        sCharacteristicsMap = characteristicsMap;
        sCapabilityMap = capabilityMap;
        sCameraInfoMap = infoMap;
        sIsPrepared = true;
        // The cameras answered again, so an earlier device error is over.
        PlatformCapabilityValidator.clearDeviceError();
        return PrepareResult.SUCCEEDED;
    }

    /**
     * True when logicalId is a logical multi-camera that lists id among its physical cameras; the
     * characteristics lookup can throw, which prepare treats as failure.
     */
    private static boolean isPhysicalCamera(CameraManager manager, String logicalId, String id)
            throws CameraAccessException {
        CameraCharacteristics c = manager.getCameraCharacteristics(logicalId);
        return CameraCapabilityList.hasCapability(c,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
                && c.getPhysicalCameraIds().contains(id);
    }

    public static boolean hasDeviceError() {
        return PlatformCapabilityValidator.hasDeviceError();
    }

    /**
     * Records a device error together with the current cameras, or clears it.
     */
    public static void setDeviceError(boolean hasError) {
        // On an error, the validator is handed the cameras last published together with the flag.
        if (hasError) {
            PlatformCapabilityValidator.remainDeviceErrorDetection(sCameraInfoMap);
        } else {
            PlatformCapabilityValidator.clearDeviceError();
        }
    }

    /**
     * Returns the published map itself, which is empty before the first successful run.
     */
    public static Map<CameraId, CameraInfo> getAvailableCameraIdsMap() {
        return sCameraInfoMap;
    }

    public static boolean isCameraSupported(CameraId cameraId) {
        return sCameraInfoMap.containsKey(cameraId);
    }

    public static String getSensorName(CameraId cameraId) {
        CameraInfo info = sCameraInfoMap.get(cameraId);
        // An unavailable camera gives an empty name rather than null.
        return info == null ? "" : info.getSensorName();
    }

    public static CameraCapabilityList getCameraCapability(CameraId cameraId) {
        CameraCapabilityList capability = sCapabilityMap.get(cameraId);
        // A camera that isn't available gets a new list built from null characteristics, so
        // callers never receive null and can chain get() straight away.
        return capability == null ? new CameraCapabilityList(null) : capability;
    }

    private static CameraCharacteristics characteristics(CameraId cameraId) {
        // A null id gives null characteristics, the same as a camera that isn't available.
        return cameraId == null ? null : sCharacteristicsMap.get(cameraId);
    }

    private static <T> T get(CameraId cameraId, CameraCharacteristics.Key<T> key, T defaultValue) {
        return CameraCapabilityList.get(characteristics(cameraId), key, defaultValue);
    }

    private static boolean hasCapability(CameraId cameraId, int capability) {
        return CameraCapabilityList.hasCapability(characteristics(cameraId), capability);
    }

    // Per-camera values from camera2.

    public static boolean isRawCaptureSupported(CameraId cameraId) {
        return hasCapability(cameraId, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW);
    }

    public static List<Rect> getSupportedRawPictureSizes(CameraId cameraId) {
        return CameraCapabilityList.getOutputSizes(characteristics(cameraId), ImageFormat.RAW_SENSOR);
    }

    public static boolean isVideoHdrSupported(CameraId cameraId) {
        return hasCapability(cameraId,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DYNAMIC_RANGE_TEN_BIT);
    }

    /**
     * True where the shutter sound may not be turned off; the same for every camera.
     */
    public static boolean isForceSound(CameraId cameraId) {
        // cameraId is ignored: the platform decides this for the whole device.
        return MediaActionSound.mustPlayShutterSound();
    }

    public static boolean isFocusSupported(CameraId cameraId) {
        // Focusable when the minimum focus distance is above 0; for example, 10 diopters means
        // focus down to 0.1 m. The default passed for an absent value is also 0.
        return getMacroValue(cameraId) > 0;
    }

    /**
     * The nearest focus distance in diopters; 0 for a fixed-focus lens.
     */
    public static float getMacroValue(CameraId cameraId) {
        return get(cameraId, CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
    }

    public static int getMaxNumFocusAreas(CameraId cameraId) {
        return get(cameraId, CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
    }

    public static boolean isMultiAutoFocusSupported(CameraId cameraId) {
        return getMaxNumFocusAreas(cameraId) > 1;
    }

    public static boolean isMultiAutoFocusAreaSupported(CameraId cameraId) {
        // The same test as isMultiAutoFocusSupported: CONTROL_MAX_REGIONS_AF of 1 gives false, and
        // 2 or more gives true.
        return getMaxNumFocusAreas(cameraId) > 1;
    }

    public static boolean isTouchAeSupported(CameraId cameraId) {
        return get(cameraId, CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0) > 0;
    }

    public static boolean isFlashSupported(CameraId cameraId) {
        return get(cameraId, CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
    }

    public static boolean isAeLockAvailable(CameraId cameraId) {
        return get(cameraId, CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, false);
    }

    public static boolean isFaceDetectionAvailable(CameraId cameraId) {
        return get(cameraId, CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 0) > 0;
    }

    public static boolean isDistortionCorrectionSupported(CameraId cameraId) {
        // Either real correction mode counts; a camera that offers only OFF gives false.
        int[] modes = get(cameraId, CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES,
                new int[0]);
        return CameraCapabilityList.contains(modes, CameraMetadata.DISTORTION_CORRECTION_MODE_FAST)
                || CameraCapabilityList.contains(modes,
                CameraMetadata.DISTORTION_CORRECTION_MODE_HIGH_QUALITY);
    }

    public static boolean isMultiFameNrOffSupported(CameraId cameraId) {
        // Compares string mode names from the camera's capability list.
        return getCameraCapability(cameraId).MULTI_FRAME_NR_MODE.get().contains("off");
    }

    public static boolean isMultiFameNrModesSupported(CameraId cameraId) {
        return getCameraCapability(cameraId).MULTI_FRAME_NR_MODE.get().contains("auto");
    }

    public static List<String> getSupportedAeModes(CameraId cameraId) {
        return getCameraCapability(cameraId).AE.get();
    }

    public static List<int[]> getSupportedPreviewFpsRange(CameraId cameraId) {
        List<int[]> ranges = new ArrayList<>();
        // Each camera2 Range becomes {lower, upper}; for example, [15, 30] gives {15, 30}. The
        // default of no ranges gives an empty list.
        for (Range<Integer> range : get(cameraId,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[0])) {
            ranges.add(new int[] {range.getLower(), range.getUpper()});
        }
        return ranges;
    }

    public static int getMaxPreviewFps(CameraId cameraId) {
        // The highest upper bound over all ranges: [15, 30] and [30, 60] give 60, and no ranges
        // give 0.
        int max = 0;
        for (int[] range : getSupportedPreviewFpsRange(cameraId)) {
            max = Math.max(max, range[1]);
        }
        return max;
    }

    /**
     * For a camera that can capture bursts: from the lowest to the highest of its ranges' maximum
     * frame rates; else null.
     */
    public static Range<Integer> getSupportedBurstFps(CameraId cameraId) {
        if (!hasCapability(cameraId, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE)) {
            return null;
        }
        // Spans only the upper bounds: ranges [15, 30], [7, 30] and [30, 60] give [30, 60]. A
        // burst-capable camera with no ranges gives null.
        Range<Integer> burstFps = null;
        for (int[] range : getSupportedPreviewFpsRange(cameraId)) {
            burstFps = burstFps == null ? new Range<>(range[1], range[1]) : burstFps.extend(range[1]);
        }
        return burstFps;
    }

    public static float getMaxZoomRatio(CameraId cameraId) {
        // CONTROL_ZOOM_RATIO_RANGE is preferred when present, and its upper bound is the maximum.
        // Otherwise the max digital zoom is used, with 1 (no zoom) as the default.
        Range<Float> zoomRange = get(cameraId, CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, null);
        if (zoomRange != null) {
            return zoomRange.getUpper();
        }
        return get(cameraId, CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f);
    }

    public static Rect getActiveArraySize(CameraId cameraId) {
        // The default is an empty Rect, so a missing camera gives zero size.
        return get(cameraId, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect());
    }

    /**
     * The part of the sensor where touch focus is precise: the whole active array.
     */
    public static Rect getPreciseFocusArea(CameraId cameraId) {
        return getActiveArraySize(cameraId);
    }

    public static boolean isCaptureResultKeyAvailable(CameraId cameraId, CaptureResult.Key<?> key) {
        // False for a camera that isn't available, rather than throwing.
        CameraCharacteristics c = characteristics(cameraId);
        return c != null && c.getAvailableCaptureResultKeys().contains(key);
    }

    public static boolean isCaptureRequestKeyAvailable(CameraId cameraId, CaptureRequest.Key<?> key) {
        CameraCharacteristics c = characteristics(cameraId);
        return c != null && c.getAvailableCaptureRequestKeys().contains(key);
    }

    /**
     * Sensor orientation in degrees of the camera with the given camera2 id.
     */
    public static float getCameraOrientation(String cameraId) {
        // Looks through the published cameras by lens id, not open id. Only a miss asks
        // CameraManager directly, which also works before any preparation.
        for (Map.Entry<CameraId, CameraInfo> entry : sCameraInfoMap.entrySet()) {
            if (entry.getValue().getLensCameraId().equals(cameraId)) {
                return entry.getValue().orientation;
            }
        }
        try {
            CameraManager manager = PhotoProApplication.getContext()
                    .getSystemService(CameraManager.class);
            return CameraCapabilityList.get(manager.getCameraCharacteristics(cameraId),
                    CameraCharacteristics.SENSOR_ORIENTATION, 0);
        } catch (CameraAccessException | IllegalArgumentException e) {
            // An unknown id or an access failure is logged and reported as 0 degrees.
            CamLog.e("No orientation for camera " + cameraId, e);
            return 0;
        }
    }

    // Features that vendor keys describe, or camera2's face detection modes.

    /**
     * The camera scores the smile of each face it finds.
     */
    public static boolean isSmileDetectionAvailable(CameraId cameraId) {
        return isCaptureResultKeyAvailable(cameraId,
                SomcCaptureResultKeys.STATISTICS_FACE_SMILE_SCORES);
    }

    /**
     * The eyes are among the landmarks of the camera's full face detection.
     */
    public static boolean isEyeDetectionSupported(CameraId cameraId) {
        // Only FULL face detection counts, since camera2's SIMPLE mode reports no landmarks.
        return CameraCapabilityList.contains(get(cameraId,
                CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[0]),
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL);
    }

    /**
     * Eye detection on a camera that tells animal faces from human ones.
     */
    public static boolean isAnimalEyeDetectionAvailable(CameraId cameraId) {
        // Both conditions must hold: FULL face detection, and the vendor face type result key.
        return isEyeDetectionSupported(cameraId)
                && isCaptureResultKeyAvailable(cameraId, SomcCaptureResultKeys.STATISTICS_FACE_TYPES);
    }

    public static boolean isSoftSkinSupported(CameraId cameraId) {
        return getSoftSkinMaxLevel(cameraId) > 0;
    }

    public static int getSoftSkinMaxLevel(CameraId cameraId) {
        return get(cameraId, CameraCapabilityList.SOFT_SKIN_MAX_LEVEL, 0);
    }

    /**
     * The camera reports how its background blur goes.
     */
    public static boolean isBokehSupported(CameraId cameraId) {
        return isCaptureResultKeyAvailable(cameraId,
                SomcCaptureResultKeys.SONYMOBILE_LOGICAL_MULTI_CAMERA_BOKEH_STATUS);
    }

    public static boolean isAwbPrioritySupported(CameraId cameraId) {
        return !getCameraCapability(cameraId).AWB_PRIORITY.get().isEmpty();
    }

    /**
     * The camera takes the object to track and reports where it is.
     */
    public static boolean isObjectTrackingSupported(CameraId cameraId) {
        // The request key that sets the target and the result key that reports its rectangle must
        // both be available.
        return isCaptureRequestKeyAvailable(cameraId,
                SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER)
                && isCaptureResultKeyAvailable(cameraId,
                SomcCaptureResultKeys.SONYMOBILE_STATISTICS_OBJECT_TRACKING_RECT);
    }

    public static boolean isPowerSavingSupported(CameraId cameraId) {
        return get(cameraId, CameraCapabilityList.POWER_SAVING_AVAILABLE, false);
    }

    public static int getMaxAwbColorCompensationAb(CameraId cameraId) {
        // The range holds {min, max}, so index 1 is the maximum and index 0 the minimum; the
        // default {0, 0} makes both ends 0.
        return get(cameraId, CameraCapabilityList.AWB_COLOR_COMPENSATION_RANGE_AB, new int[2])[1];
    }

    public static int getMinAwbColorCompensationAb(CameraId cameraId) {
        return get(cameraId, CameraCapabilityList.AWB_COLOR_COMPENSATION_RANGE_AB, new int[2])[0];
    }

    public static int getMaxAwbColorCompensationGm(CameraId cameraId) {
        return get(cameraId, CameraCapabilityList.AWB_COLOR_COMPENSATION_RANGE_GM, new int[2])[1];
    }

    public static int getMinAwbColorCompensationGm(CameraId cameraId) {
        return get(cameraId, CameraCapabilityList.AWB_COLOR_COMPENSATION_RANGE_GM, new int[2])[0];
    }

    // Device-wide features.

    /**
     * The detectors' library offers the fault photo detector, and the main camera reports the AF
     * failure reason and the illuminance that the detection's preview hints rest on.
     */
    public static boolean isFaultPhotoDetectionSupported() {
        // A device-wide answer decided by the default camera alone; the detector and both result
        // keys must all be present.
        CameraId main = CameraId.getDefaultValue();
        return DetectorManager.getSupportedList().contains(DetectorType.IN_HOUSE_DETECTOR)
                && isCaptureResultKeyAvailable(main,
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_FAILURE_REASON)
                && isCaptureResultKeyAvailable(main, SomcCaptureResultKeys.SONYMOBILE_SENSOR_ILLUMINANCE);
    }

    /**
     * Eye blinks are looked for on the faces the main camera finds in the preview.
     */
    public static boolean isEyeBlinkDetectionSupported() {
        // Builds on fault photo detection, so it is false wherever that is false.
        return isFaultPhotoDetectionSupported()
                && DetectorManager.getSupportedList().contains(DetectorType.EYE_BLINK_DETECTOR)
                && isFaceDetectionAvailable(CameraId.getDefaultValue());
    }

    public static boolean isTransferAndTaggingSupported() {
        // Read into a local once, so the null check and the use see the same list.
        PlatformCapabilityList list = sPlatformCapabilityList;
        return list != null && list.TRANSFER_AND_TAGGING.get();
    }
}
