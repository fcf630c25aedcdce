/*
 * Stand-in for the camera device (host side, tests and the start command only). install() puts
 * one back camera, id "0", into Robolectric's CameraManager with the characteristics the app reads;
 * its vendor characteristics are those of white balance (shift ranges, custom white balance),
 * soft skin, AWB priority and power saving, and it lists the vendor requests and results it takes
 * (REQUEST_KEYS, RESULT_KEYS: among them the exposure hints and the illuminance). Its scene
 * (sPreviewScene, sFaces) can be set by a test. The camera works with these shadows in
 * @Config(shadows = ...): ShadowStandInCaptureSession, ShadowStandInImageReader,
 * ShadowStandInSurfaceUtils and ShadowStandInCameraCharacteristics.
 */
package com.velnenor.standin.camera;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;

import com.velnenor.photopro.device.SomcCaptureRequestKeys;
import com.velnenor.photopro.device.SomcCaptureResultKeys;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StandInCamera {
    public static final String CAMERA_ID = "0";
    public static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4032, 3024);
    /** The face the scene holds unless a test sets others. */
    public static final Face FACE = new Face.Builder().setBounds(new Rect(1616, 1112, 2416, 1912))
            .setScore(100).build();
    /** The faces of the scene, which the camera finds while face detection is on. */
    public static volatile List<SceneFace> sFaces =
            Collections.singletonList(new SceneFace(FACE.getBounds(), 0, false));
    /** What the preview frames (YUV) show, stretched to the frame; null: plain grey. */
    public static volatile BufferedImage sPreviewScene;
    static final long EXPOSURE_TIME_NS = 10000000L;
    private static final String VENDOR = "com.velnenor.camera.";
    static final int SENSITIVITY = 100;
    private static final int MAX_SENSITIVITY = 3200;
    /** The vendor result keys the camera lists as available, beside those of white balance. */
    static final List<CaptureResult.Key<?>> RESULT_KEYS = Arrays.asList(
            SomcCaptureResultKeys.SONYMOBILE_SENSOR_EXPOSURE_TIME_HINT,
            SomcCaptureResultKeys.SONYMOBILE_SENSOR_SENSITIVITY_HINT,
            SomcCaptureResultKeys.SONYMOBILE_CONTROL_AF_FAILURE_REASON,
            SomcCaptureResultKeys.SONYMOBILE_SENSOR_ILLUMINANCE,
            SomcCaptureResultKeys.STATISTICS_FACE_SMILE_SCORES,
            SomcCaptureResultKeys.STATISTICS_FACE_TYPES,
            SomcCaptureResultKeys.SONYMOBILE_STATISTICS_OBJECT_TRACKING_RECT,
            SomcCaptureResultKeys.SONYMOBILE_LOGICAL_MULTI_CAMERA_BOKEH_STATUS,
            SomcCaptureResultKeys.SONYMOBILE_LOGICAL_MULTI_CAMERA_BOKEH_QUALITY);
    /** The vendor request keys the camera lists as available, beside those of white balance. */
    static final List<CaptureRequest.Key<?>> REQUEST_KEYS = Arrays.asList(
            SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER,
            SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER_AREA,
            SomcCaptureRequestKeys.CONTROL_SOFT_SKIN_LEVEL,
            SomcCaptureRequestKeys.CONTROL_AWB_PRIORITY,
            SomcCaptureRequestKeys.LOGICAL_MULTI_CAMERA_BOKEH_MODE);
    /** Below this mean luma of the scene the camera cannot focus, for want of light. */
    static final int MIN_FOCUS_LUMA = 16;
    /** The AF failure reason of a scene too dark to focus on (1 too near, 3 low contrast). */
    static final int AF_FAILURE_DARK = 2;

    private static final long FRAME_DURATION_NS = 33333333L;
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;
    private static final int[][] JPEG_SIZES = {{4000, 3000}, {4032, 3024}, {4608, 2592},
            {4224, 2376}, {3888, 2592}, {3456, 3456}, {640, 480}};
    /** The sensor's RAW readout, binned 2 x 2. */
    private static final int[] RAW_SIZE = {2016, 1512};
    private static final int[][] STREAM_SIZES = {{3840, 2160}, {1920, 1080}, {1440, 1080},
            {1080, 1080}, {1280, 720}, {640, 480}, {176, 144}};

    private static final Map<String, byte[]> sJpegs = new HashMap<>();

    private StandInCamera() {
    }

    /**
     * Registers the camera and grants the camera permission to the application.
     */
    public static void install(Context context) {
        CameraCharacteristics characteristics = new CameraCharacteristics(new CameraMetadataNative());
        CameraMetadataNative c = ReflectionHelpers.getField(characteristics, "mProperties");
        c.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        c.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, 1023);
        c.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
                CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE});
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW});
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT,
                CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT,
                CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_SHADE});
        c.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[] {
                CameraMetadata.NOISE_REDUCTION_MODE_OFF, CameraMetadata.NOISE_REDUCTION_MODE_FAST,
                CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY});
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON});
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        c.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        c.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(125000L, 1000000000L));
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 9);
        c.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5);
        c.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF,
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE,
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL});
        c.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamConfigurationMap());
        c.set(new CameraCharacteristics.Key<>(VENDOR + "control.awbColorCompensationRangeAb",
                int[].class), new int[] {-7, 7});
        c.set(new CameraCharacteristics.Key<>(VENDOR + "control.awbColorCompensationRangeGm",
                int[].class), new int[] {-7, 7});
        c.set(new CameraCharacteristics.Key<>(VENDOR + "control.wbCustomAvailable", Boolean.class),
                true);
        c.set(new CameraCharacteristics.Key<>(VENDOR + "control.powerSavingAvailable",
                Boolean.class), true);
        c.set(new CameraCharacteristics.Key<>(VENDOR + "control.softSkinMaxLevel", Integer.class),
                10);
        c.set(new CameraCharacteristics.Key<>(VENDOR + "control.awbPriorityAvailableModes",
                int[].class), new int[] {0, 1, 2});
        // No other vendor keys: the app takes its plain camera2 paths.
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_REQUEST_KEYS, new int[0]);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_RESULT_KEYS, new int[0]);
        CameraManager manager = context.getSystemService(CameraManager.class);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        shadowManager.addCamera(CAMERA_ID, characteristics);
        ShadowApplication application = Shadow.extract((Application) context.getApplicationContext());
        application.grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * JPEG at the picture sizes of the app's resolutions, RAW at the binned sensor size, YUV and
     * PRIVATE (display, recorder) at
     * the usual preview and video sizes, all at 30 fps.
     */
    private static StreamConfigurationMap streamConfigurationMap() {
        List<StreamConfiguration> configurations = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        for (int[] size : JPEG_SIZES) {
            add(configurations, durations, HAL_PIXEL_FORMAT_BLOB, size);
        }
        add(configurations, durations, ImageFormat.RAW_SENSOR, RAW_SIZE);
        for (int[] size : STREAM_SIZES) {
            add(configurations, durations, ImageFormat.YUV_420_888, size);
            add(configurations, durations, HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, size);
        }
        return new StreamConfigurationMap(configurations.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]),
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, true);
    }

    private static void add(List<StreamConfiguration> configurations,
            List<StreamConfigurationDuration> durations, int format, int[] size) {
        configurations.add(new StreamConfiguration(format, size[0], size[1], false));
        durations.add(new StreamConfigurationDuration(format, size[0], size[1], FRAME_DURATION_NS));
    }

    /**
     * The luminance of a preview frame of the given size.
     */
    static byte[] previewLuma(int width, int height) {
        byte[] luma = new byte[width * height];
        BufferedImage scene = sPreviewScene;
        if (scene == null) {
            java.util.Arrays.fill(luma, (byte) 0x80);
            return luma;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scene.getRGB(x * scene.getWidth() / width, y * scene.getHeight() / height);
                luma[y * width + x] = (byte) (((rgb >> 16 & 0xff) * 299
                        + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114) / 1000);
            }
        }
        return luma;
    }

    /**
     * The exposure time (ns) and sensitivity AE chooses for the scene metered on the area (of the
     * active array; null: all of it), with the exposure compensation in thirds of a stop: mid grey
     * takes 10 ms at ISO 100; the time is at most a frame, the sensitivity makes up the rest.
     */
    static long[] autoExposure(Rect area, int compensation) {
        double exposure = EXPOSURE_TIME_NS * 128.0 / Math.max(1, sceneLuma(area))
                * Math.pow(2, compensation / 3.0);
        long time = (long) Math.min(exposure, FRAME_DURATION_NS);
        return new long[] {time,
                Math.min(MAX_SENSITIVITY, Math.round(SENSITIVITY * exposure / time))};
    }

    /**
     * The light on the scene in lux, from its mean luminance: mid grey is 1000 lx.
     */
    static float illuminance() {
        return 1000f * sceneLuma(null) / 128;
    }

    /**
     * A face of the scene: its place on the sensor, its smile (0 to 100), and whether it is an
     * animal's.
     */
    public static final class SceneFace {
        final Rect bounds;
        final int smile;
        final boolean isAnimal;

        public SceneFace(Rect bounds, int smile, boolean isAnimal) {
            this.bounds = bounds;
            this.smile = smile;
            this.isAnimal = isAnimal;
        }

        /**
         * As the camera reports it; with landmarks (FULL mode) the eyes a third down the face, a
         * third in from each side, and the mouth three quarters down.
         */
        Face detect(int id, boolean withLandmarks) {
            Face.Builder face = new Face.Builder().setBounds(bounds).setScore(100);
            if (withLandmarks) {
                int eyeY = bounds.top + bounds.height() / 3;
                face.setId(id)
                        .setLeftEyePosition(new Point(bounds.left + bounds.width() / 3, eyeY))
                        .setRightEyePosition(new Point(bounds.right - bounds.width() / 3, eyeY))
                        .setMouthPosition(new Point(bounds.centerX(),
                                bounds.top + bounds.height() * 3 / 4));
            }
            return face.build();
        }
    }

    /**
     * The scene as the sensor records it: 16-bit little-endian values (white level 1023) under
     * its RGGB colour filter.
     */
    static byte[] raw(int width, int height) {
        BufferedImage scene = sPreviewScene;
        byte[] raw = new byte[width * height * 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scene == null ? 0x808080
                        : scene.getRGB(x * scene.getWidth() / width, y * scene.getHeight() / height);
                // R at even rows and columns, B at odd ones, G between.
                int shift = y % 2 == 0 && x % 2 == 0 ? 16 : y % 2 == 1 && x % 2 == 1 ? 0 : 8;
                int value = (rgb >> shift & 0xff) * 1023 / 255;
                raw[(y * width + x) * 2] = (byte) value;
                raw[(y * width + x) * 2 + 1] = (byte) (value >> 8);
            }
        }
        return raw;
    }

    /**
     * The colour of the scene at a point of the active array.
     */
    static int sceneColor(int x, int y) {
        BufferedImage scene = sPreviewScene;
        return scene == null ? 0x808080 : scene.getRGB(
                Math.min(scene.getWidth() - 1, Math.max(0, x * scene.getWidth() / ACTIVE_ARRAY.width())),
                Math.min(scene.getHeight() - 1, Math.max(0, y * scene.getHeight() / ACTIVE_ARRAY.height())))
                & 0xffffff;
    }

    /**
     * Where the scene shows the colour (each channel within 16 of it), as left, top, right,
     * bottom on the active array; all 0 where it shows it nowhere.
     */
    static int[] findObject(int rgb) {
        BufferedImage scene = sPreviewScene;
        if (scene == null) {
            return rgb == 0x808080 ? new int[] {0, 0, ACTIVE_ARRAY.width(), ACTIVE_ARRAY.height()}
                    : new int[4];
        }
        int[] box = null;
        for (int y = 0; y < scene.getHeight(); y++) {
            for (int x = 0; x < scene.getWidth(); x++) {
                int pixel = scene.getRGB(x, y);
                if (Math.abs((pixel >> 16 & 0xff) - (rgb >> 16 & 0xff)) <= 16
                        && Math.abs((pixel >> 8 & 0xff) - (rgb >> 8 & 0xff)) <= 16
                        && Math.abs((pixel & 0xff) - (rgb & 0xff)) <= 16) {
                    int left = x * ACTIVE_ARRAY.width() / scene.getWidth();
                    int top = y * ACTIVE_ARRAY.height() / scene.getHeight();
                    int right = (x + 1) * ACTIVE_ARRAY.width() / scene.getWidth();
                    int bottom = (y + 1) * ACTIVE_ARRAY.height() / scene.getHeight();
                    box = box == null ? new int[] {left, top, right, bottom} : new int[] {
                            Math.min(box[0], left), Math.min(box[1], top),
                            Math.max(box[2], right), Math.max(box[3], bottom)};
                }
            }
        }
        return box == null ? new int[4] : box;
    }

    /**
     * The mean luminance of the scene on the area of the active array (null: all of it).
     */
    static int sceneLuma(Rect area) {
        BufferedImage scene = sPreviewScene;
        if (scene == null) {
            return 0x80;
        }
        Rect a = area == null ? ACTIVE_ARRAY : area;
        int w = scene.getWidth();
        int h = scene.getHeight();
        int left = Math.min(w - 1, Math.max(0, a.left * w / ACTIVE_ARRAY.width()));
        int top = Math.min(h - 1, Math.max(0, a.top * h / ACTIVE_ARRAY.height()));
        int right = Math.max(left + 1, Math.min(w, a.right * w / ACTIVE_ARRAY.width()));
        int bottom = Math.max(top + 1, Math.min(h, a.bottom * h / ACTIVE_ARRAY.height()));
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int rgb = scene.getRGB(x, y);
                sum += ((rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587
                        + (rgb & 0xff) * 114) / 1000;
            }
        }
        return (int) (sum / ((long) (right - left) * (bottom - top)));
    }

    /**
     * The custom white balance measured on the centre fifth of the scene: its red and blue
     * against its green, in thousandths; null when the centre is too dark to measure.
     */
    static int[] measureWbRatio() {
        BufferedImage scene = sPreviewScene;
        long[] sum = {0x80, 0x80, 0x80};
        if (scene != null) {
            int w = scene.getWidth();
            int h = scene.getHeight();
            sum = new long[3];
            for (int y = h * 2 / 5; y < h * 3 / 5; y++) {
                for (int x = w * 2 / 5; x < w * 3 / 5; x++) {
                    int rgb = scene.getRGB(x, y);
                    sum[0] += rgb >> 16 & 0xff;
                    sum[1] += rgb >> 8 & 0xff;
                    sum[2] += rgb & 0xff;
                }
            }
            int count = Math.max(1, (h * 3 / 5 - h * 2 / 5) * (w * 3 / 5 - w * 2 / 5));
            for (int i = 0; i < 3; i++) {
                sum[i] /= count;
            }
        }
        if (Math.min(sum[0], Math.min(sum[1], sum[2])) < 16) {
            return null;
        }
        return new int[] {(int) (sum[0] * 1000 / sum[1]), (int) (sum[2] * 1000 / sum[1])};
    }

    /**
     * A JPEG of the given size: a plain gradient, encoded once per size.
     */
    static synchronized byte[] jpeg(int width, int height) {
        String size = width + "x" + height;
        byte[] jpeg = sJpegs.get(size);
        if (jpeg == null) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setPaint(new GradientPaint(0, 0, Color.DARK_GRAY, width, height, Color.ORANGE));
            graphics.fillRect(0, 0, width, height);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            jpeg = out.toByteArray();
            sJpegs.put(size, jpeg);
        }
        return jpeg;
    }
}
