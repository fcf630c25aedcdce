/*
 * Reads one camera's camera2 characteristics once, in the constructor, into public CapabilityItem
 * fields that hold mode names, sizes and ranges. Every read goes through get, which turns a null
 * characteristics object or a missing key into a default, so a camera lacking a key yields an
 * empty list or null instead of an exception. Vendor keys built on VENDOR_PREFIX are read the same
 * way as platform keys. Size lists become Rects at the origin, and recording sizes become
 * VideoConfigurationMap entries with frame rates and function bits.
 */
package com.velnenor.photopro.util.capability;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Capabilities of one camera, read from its camera2 characteristics. Values are the platform
 * strings the parameter enums compare against. With no characteristics every list is empty.
 */
public class CameraCapabilityList {
    /**
     * Each vendor key name is this prefix plus the tag; a key the camera does not publish reads as
     * the default passed to get.
     */
    private static final String VENDOR_PREFIX = "com.velnenor.camera.";
    /** Lowest and highest A/B and G/M shift of the auto white balance, in steps. */
    static final CameraCharacteristics.Key<int[]> AWB_COLOR_COMPENSATION_RANGE_AB =
            new CameraCharacteristics.Key<>(VENDOR_PREFIX + "control.awbColorCompensationRangeAb",
                    int[].class);
    static final CameraCharacteristics.Key<int[]> AWB_COLOR_COMPENSATION_RANGE_GM =
            new CameraCharacteristics.Key<>(VENDOR_PREFIX + "control.awbColorCompensationRangeGm",
                    int[].class);
    /** True when the camera can measure a custom white balance. */
    private static final CameraCharacteristics.Key<Boolean> WB_CUSTOM_AVAILABLE =
            new CameraCharacteristics.Key<>(VENDOR_PREFIX + "control.wbCustomAvailable",
                    Boolean.class);
    /** The strongest soft skin effect; 0 without one. */
    static final CameraCharacteristics.Key<Integer> SOFT_SKIN_MAX_LEVEL =
            new CameraCharacteristics.Key<>(VENDOR_PREFIX + "control.softSkinMaxLevel",
                    Integer.class);
    /** What the auto white balance can favour: 0 standard, 1 ambience, 2 white. */
    private static final CameraCharacteristics.Key<int[]> AWB_PRIORITY_MODES =
            new CameraCharacteristics.Key<>(VENDOR_PREFIX + "control.awbPriorityAvailableModes",
                    int[].class);
    /** True when the camera saves power (less tracking) once the phone warns of heat. */
    static final CameraCharacteristics.Key<Boolean> POWER_SAVING_AVAILABLE =
            new CameraCharacteristics.Key<>(VENDOR_PREFIX + "control.powerSavingAvailable",
                    Boolean.class);

    /**
     * Every field is assigned once, in the constructor, from the characteristics passed there.
     */
    public final CapabilityItem<List<String>> AE;
    public final CapabilityItem<List<String>> HDR;
    public final CapabilityItem<List<String>> FOCUS_MODE;
    public final CapabilityItem<List<String>> METERING;
    public final CapabilityItem<List<String>> MULTI_FRAME_NR_MODE;
    public final CapabilityItem<List<String>> AWB_PRIORITY;
    /**
     * Holds the range 0..0 when the sensor reports no sensitivity range.
     */
    public final CapabilityItem<Range<Integer>> ISO_RANGE;
    public final CapabilityItem<List<Rect>> MANUAL_ISO_SUPPORTED_PICTURE_SIZE;
    public final CapabilityItem<List<Rect>> PICTURE_SIZE;
    public final CapabilityItem<List<VideoConfigurationMap>> VIDEO_CONFIGURATION_MAP;
    public final CapabilityItem<List<String>> WHITE_BALANCE;
    /**
     * EV_RANGE, EV_STEP and EXPOSURE_TIME_RANGE hold null when their key is absent, and exposure
     * time is also null without the manual sensor capability, so callers must check before use.
     */
    public final CapabilityItem<Range<Integer>> EV_RANGE;
    public final CapabilityItem<Rational> EV_STEP;
    public final CapabilityItem<Range<Long>> EXPOSURE_TIME_RANGE;

    /**
     * c may be null: each reader then returns its default, so the list fields are empty, ISO_RANGE
     * is 0..0 and the other ranges and EV_STEP are null.
     */
    public CameraCapabilityList(CameraCharacteristics c) {
        AE = new CapabilityItem<>(readAe(c));
        HDR = new CapabilityItem<>(readHdr(c));
        FOCUS_MODE = new CapabilityItem<>(readFocusModes(c));
        METERING = new CapabilityItem<>(readMetering(c));
        MULTI_FRAME_NR_MODE = new CapabilityItem<>(readNoiseReduction(c));
        AWB_PRIORITY = new CapabilityItem<>(readAwbPriority(c));
        ISO_RANGE = new CapabilityItem<>(get(c, CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE,
                new Range<>(0, 0)));
        // With the manual sensor capability this repeats the JPEG list of PICTURE_SIZE; otherwise
        // it is empty.
        MANUAL_ISO_SUPPORTED_PICTURE_SIZE = new CapabilityItem<>(
                hasCapability(c, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
                        ? getOutputSizes(c, ImageFormat.JPEG) : new ArrayList<Rect>());
        PICTURE_SIZE = new CapabilityItem<>(getOutputSizes(c, ImageFormat.JPEG));
        VIDEO_CONFIGURATION_MAP = new CapabilityItem<>(readVideoConfigurations(c));
        WHITE_BALANCE = new CapabilityItem<>(readWhiteBalance(c));
        EV_RANGE = new CapabilityItem<>(get(c, CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, null));
        EV_STEP = new CapabilityItem<>(get(c, CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, null));
        EXPOSURE_TIME_RANGE = new CapabilityItem<>(
                hasCapability(c, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
                        ? get(c, CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, null) : null);
    }

    /**
     * Recording sizes with the frame rates the recorder reaches at each, and the high-speed
     * sizes with theirs. A size is STEADY_SHOT capable when video stabilization is offered, and
     * VIDEO_HDR capable when the camera outputs 10-bit dynamic range.
     */
    private static List<VideoConfigurationMap> readVideoConfigurations(CameraCharacteristics c) {
        List<VideoConfigurationMap> configurations = new ArrayList<>();
        StreamConfigurationMap map = get(c, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, null);
        if (map == null) {
            return configurations;
        }
        // These function bits are shared by every regular size; high-speed entries get 0.
        int functions = 0;
        if (contains(get(c, CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES,
                new int[0]), CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON)) {
            functions |= VideoConfigurationMap.STEADY_SHOT_MASK;
        }
        if (hasCapability(c, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DYNAMIC_RANGE_TEN_BIT)) {
            functions |= VideoConfigurationMap.VIDEO_HDR_MASK;
        }
        // Across all target FPS ranges, fpsMin is the lowest lower bound and fpsMax the highest
        // upper bound, e.g. ranges [15,30] and [30,60] give 15 and 60. With no ranges fpsMax stays
        // 0 and the regular sizes are skipped.
        int fpsMin = Integer.MAX_VALUE;
        int fpsMax = 0;
        for (Range<Integer> range : get(c, CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[0])) {
            fpsMin = Math.min(fpsMin, range.getLower());
            fpsMax = Math.max(fpsMax, range.getUpper());
        }
        // Regular recording sizes are the ones the map lists for MediaRecorder output.
        Size[] sizes = map.getOutputSizes(MediaRecorder.class);
        if (sizes != null && fpsMax > 0) {
            for (Size size : sizes) {
                long minFrameDuration = map.getOutputMinFrameDuration(MediaRecorder.class, size);
                // A size's top rate is capped by its minimum frame duration: 33,333,333 ns gives
                // 1,000,000,000 / 33,333,333 = 30 fps, so with fpsMax 60 that size gets 30. A
                // non-positive duration keeps fpsMax.
                int sizeFpsMax = minFrameDuration > 0
                        ? (int) Math.min(fpsMax, 1_000_000_000L / minFrameDuration) : fpsMax;
                // The lower rate is clamped so it never exceeds the upper: with fpsMin 15 and
                // sizeFpsMax 10, both become 10.
                configurations.add(new VideoConfigurationMap(size.getWidth(), size.getHeight(),
                        Math.min(fpsMin, sizeFpsMax), sizeFpsMax, functions));
            }
        }
        // Each high-speed size adds one entry per fps range it supports, so the same size can
        // appear several times, and high-speed entries follow all regular ones.
        if (hasCapability(c, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO)) {
            for (Size size : map.getHighSpeedVideoSizes()) {
                for (Range<Integer> range : map.getHighSpeedVideoFpsRangesFor(size)) {
                    configurations.add(new VideoConfigurationMap(size.getWidth(), size.getHeight(),
                            range.getLower(), range.getUpper(), 0));
                }
            }
        }
        return configurations;
    }

    private static List<String> readWhiteBalance(CameraCharacteristics c) {
        List<String> modes = new ArrayList<>();
        if (c == null) {
            return modes;
        }
        // A camera with no AWB mode list is treated as offering auto only.
        int[] awbModes = get(c, CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
                new int[] {CameraMetadata.CONTROL_AWB_MODE_AUTO});
        for (int awbMode : awbModes) {
            // Platform modes without a name here, such as OFF, are skipped, and the list keeps the
            // camera's order.
            switch (awbMode) {
                case CameraMetadata.CONTROL_AWB_MODE_AUTO:
                    modes.add("auto");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT:
                    modes.add("daylight");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_SHADE:
                    modes.add("shade");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                    modes.add("cloudy-daylight");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT:
                    modes.add("incandescent");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT:
                    modes.add("fluorescent");
                    break;
                default:
                    break;
            }
        }
        // The three custom slots are added together, after the platform modes.
        if (get(c, WB_CUSTOM_AVAILABLE, false)) {
            modes.add("custom1");
            modes.add("custom2");
            modes.add("custom3");
        }
        return modes;
    }

    private static List<String> readAwbPriority(CameraCharacteristics c) {
        List<String> modes = new ArrayList<>();
        // A reported [2, 0, 5] yields white then standard: values outside 0..2 are dropped, and
        // the order follows the camera.
        String[] names = {"standard", "ambience", "white"};
        for (int mode : get(c, AWB_PRIORITY_MODES, new int[0])) {
            if (mode >= 0 && mode < names.length) {
                modes.add(names[mode]);
            }
        }
        return modes;
    }

    private static List<String> readAe(CameraCharacteristics c) {
        List<String> modes = new ArrayList<>();
        if (c == null) {
            return modes;
        }
        // With characteristics present, auto is always listed; the three manual-exposure names
        // need the manual sensor capability.
        modes.add("auto");
        if (hasCapability(c, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)) {
            modes.add("iso-prio");
            modes.add("shutter-prio");
            modes.add("manual");
        }
        return modes;
    }

    private static List<String> readHdr(CameraCharacteristics c) {
        List<String> modes = new ArrayList<>();
        if (c == null) {
            return modes;
        }
        // All three HDR names depend on the HDR scene mode, while off is listed whenever c is not
        // null, so a camera without that scene mode gets only off.
        if (contains(get(c, CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[0]),
                CameraMetadata.CONTROL_SCENE_MODE_HDR)) {
            modes.add("on-still-hdr");
            modes.add("auto");
            modes.add("hdr");
        }
        modes.add("off");
        return modes;
    }

    private static List<String> readFocusModes(CameraCharacteristics c) {
        List<String> modes = new ArrayList<>();
        if (c == null) {
            return modes;
        }
        // A camera with no AF mode list is treated as having AF off only, which becomes manual or
        // fixed below.
        int[] afModes = get(c, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] {CameraMetadata.CONTROL_AF_MODE_OFF});
        for (int afMode : afModes) {
            switch (afMode) {
                case CameraMetadata.CONTROL_AF_MODE_AUTO:
                    modes.add("auto");
                    break;
                case CameraMetadata.CONTROL_AF_MODE_MACRO:
                    modes.add("macro");
                    break;
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                    modes.add("continuous-picture");
                    break;
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                    modes.add("continuous-video");
                    break;
                case CameraMetadata.CONTROL_AF_MODE_EDOF:
                    modes.add("edof");
                    break;
                // The minimum focus distance decides the name: e.g. 10.0 gives manual, while 0 or
                // a missing key gives fixed.
                case CameraMetadata.CONTROL_AF_MODE_OFF:
                    // A lens that can move is focused by hand when AF is off.
                    modes.add(get(c, CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f) > 0
                            ? "manual" : "fixed");
                    break;
                default:
                    break;
            }
        }
        return modes;
    }

    private static List<String> readMetering(CameraCharacteristics c) {
        List<String> modes = new ArrayList<>();
        if (c == null) {
            return modes;
        }
        // multi is listed whenever c is not null; the other two need at least one AE region, e.g.
        // a CONTROL_MAX_REGIONS_AE of 1.
        modes.add("multi");
        // Centre-weighted and spot metering are set through AE regions.
        if (get(c, CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0) > 0) {
            modes.add("center-weighted");
            modes.add("spot");
        }
        return modes;
    }

    private static List<String> readNoiseReduction(CameraCharacteristics c) {
        List<String> modes = new ArrayList<>();
        if (c == null) {
            return modes;
        }
        int[] nrModes = get(c, CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
                new int[0]);
        // Only OFF and HIGH_QUALITY are mapped, to off and auto; FAST and other modes add nothing,
        // so a camera offering only FAST gets an empty list.
        if (contains(nrModes, CameraMetadata.NOISE_REDUCTION_MODE_OFF)) {
            modes.add("off");
        }
        if (contains(nrModes, CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY)) {
            modes.add("auto");
        }
        return modes;
    }

    /**
     * Returns defaultValue both for a null c and for a key the camera lacks; the default can
     * itself be null, so callers that pass null must handle it.
     */
    static <T> T get(CameraCharacteristics c, CameraCharacteristics.Key<T> key, T defaultValue) {
        T value = c == null ? null : c.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * True at the first equal element; false for an empty array.
     */
    static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A camera without the capabilities key, or a null c, has no capability.
     */
    static boolean hasCapability(CameraCharacteristics c, int capability) {
        return contains(get(c, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[0]),
                capability);
    }

    /**
     * Each size becomes a Rect anchored at 0,0, e.g. 4000x3000 gives Rect(0, 0, 4000, 3000); an
     * unsupported format or a missing map gives an empty list.
     */
    static List<Rect> getOutputSizes(CameraCharacteristics c, int format) {
        List<Rect> sizes = new ArrayList<>();
        StreamConfigurationMap map = get(c, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, null);
        Size[] outputSizes = map == null ? null : map.getOutputSizes(format);
        if (outputSizes != null) {
            for (Size size : outputSizes) {
                sizes.add(new Rect(0, 0, size.getWidth(), size.getHeight()));
            }
        }
        return sizes;
    }
}
