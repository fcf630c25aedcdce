package com.velnenor.providers.media;

/**
 * defines extensions of _MediaColumns.
 */
public interface ExtensionColumns {

    /** Unique key for particular row */
    public static final String _ID = "_id";

    /** Absolute file path of the media entry <p>Type: TEXT</p> */
    public static final String DATA = "_data";

    /** File size in byte <p>Type: INTEGER</p> */
    public static final String SIZE = "_size";

    /**
     * The full filename of the media entry, with extension but not including
     * path.
     *
     * <p>Type: TEXT</p>
     */
    public static final String DISPLAY_NAME = "_display_name";

    /** The MIME type of the media entry <p>Type: TEXT</p> */
    public static final String MIME_TYPE = "mime_type";

    /**
     * Time when the media entry is added.
     * <br />
     * <p>Type: INTEGER.</p>
     */
    public static final String DATE_ADDED = "date_added";

    /**
     * The last time the media entry is modified.
     * <br />
     * <p>Type: INTEGER.</p>
     */
    public static final String DATE_MODIFIED = "date_modified";

    /**
     * The height of the image. For data streams that are long-form video,
     * this height must not be included. <p>Type: INTEGER</p>
     */
    public static final String HEIGHT = "height";

    /**
     * The width of the image. For data streams that are long-form video,
     * this width must not be included. <p>Type: INTEGER</p>
     */
    public static final String WIDTH = "width";

    /**
     * A {@link SpecialType} value that indicate special image type item.
     * <p>
     * Type: INTEGER
     */
    public static final String SPECIAL_TYPE = "special_type";
    /**
     * A relative path. This string must not mention /storage/sdcard0 etc.
     */
    public static final String RELATIVE_PATH = "relative_path";
    /**
     * The scanning status of the file. 0 = wait for scan 1 = scanned.
     * */
    public static final String STATE = "state";
    /**
     * values of STATE.
     */
    public static final int WAIT_SCAN = 0;
    /**
     * WAIT_SCAN and SCANNED are the only values defined for the STATE column, which is stored as
     * INTEGER. The column names here are plain strings, so a misspelt name in a query is not
     * caught at compile time.
     */
    public static final int SCANNED = 1;
    /**
     * The name of the volume that the media entry is stored on.
     */
    public static final String VOLUME_NAME = "volume_name";

    /*
     * Entry #_id in MediaStore
     */
    public static final String MEDIASTORE_ID = "mediastore_id";

    /* Whether the image is a hdr image */
    public static final String IS_HDR = "is_hdr";
    /* Whether the video is a Cinema Pro video */
    public static final String IS_CINEMA_PRO = "is_cinema_pro";
}
