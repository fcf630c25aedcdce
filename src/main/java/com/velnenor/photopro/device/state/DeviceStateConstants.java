package com.velnenor.photopro.device.state;

/**
 * This class contains constants for device state.
 */
public class DeviceStateConstants {

    /** FPS for preview during burst capture. */
    public static final int PREVIEW_FPS_DURING_BURST = 30;

    /** FPS for preview during burst capture. This is used only for wide camera. */
    public static final int PREVIEW_FPS_DURING_BURST_FOR_WIDE = 20;

    /** The FPS threshold to decide to slow down preview. */
    public static final int BURST_FPS_SLOW_DOWN_THRESHOLD = 50;

    /** Allowed maximum JPEG dequeue number for still capture */
    public static final int MAX_JPEG_DEQUEUE_NUM = 54;
    /** Allowed maximum RAW dequeue number for still capture */
    public static final int MAX_RAW_DEQUEUE_NUM = 24;

    /** The size of EXIF thumbnail image */
    public static final int EXIF_THUMBNAIL_WIDTH = 160;
    /**
     * 160 x 120 gives a 4:3 thumbnail.
     */
    public static final int EXIF_THUMBNAIL_HEIGHT = 120;
    /** The JPEG quality value of EXIF thumbnail image */
    public static final int EXIF_THUMBNAIL_QUALITY = 80;

    /** JPEG quality values of output JPEG Image */
    public static final int JPEG_QUALITY_FINE = 97;
    /**
     * These are on the JPEG 0 to 100 quality scale, with fine > standard > economy, so 97 > 93 >
     * 85.
     */
    public static final int JPEG_QUALITY_STANDARD = 93;
    public static final int JPEG_QUALITY_ECONOMY = 85;
}
