/*
 * Holds one video configuration (frame size, frame-rate range and a bitmask of functions) and
 * builds lists of them from one string. parse splits the string into entries, then each entry on
 * slashes, keeping only entries that have five fields.
 */
package com.velnenor.photopro.util.capability;

import java.util.ArrayList;
import java.util.List;

public class VideoConfigurationMap {

    public static final String TAG = "VideoConfigurationMap";

    /**
     * Single-bit flags meant to be tested against functions, so they combine: a functions value of
     * 5 has bits 1 and 4 set.
     */
    public static final int STEADY_SHOT_MASK = 1;
    public static final int INTELLIGENT_ACTIVE_MASK = 2;
    public static final int VIDEO_HDR_MASK = 4;

    private static final String DELIMITER_SLASH = "/";

    public final int width;
    public final int height;

    public final int fpsMin;
    public final int fpsMax;

    public final int functions;

    public VideoConfigurationMap(int width, int height, int fpsMin, int fpsMax, int functions) {
        this.width = width;
        this.height = height;
        this.fpsMin = fpsMin;
        this.fpsMax = fpsMax;
        this.functions = functions;
    }

    /**
     * Parses entries of the form "width/height/fpsMin/fpsMax/functions" separated by
     * entryDelimiter. Entries without exactly five fields are skipped.
     */
    public static List<VideoConfigurationMap> parse(String videoConfigMapsString, String entryDelimiter) {
        // Null input gives null rather than an empty list, so callers must check for it.
        if (videoConfigMapsString == null || entryDelimiter == null) {
            return null;
        }

        List<VideoConfigurationMap> videoConfigMapsList = new ArrayList<VideoConfigurationMap>();
        // String.split reads entryDelimiter as a regular expression, so a delimiter such as "|" or
        // "." must be escaped.
        String[] maps = videoConfigMapsString.split(entryDelimiter);
        for (String videoConfigMapString : maps) {
            // With limit 5, an entry such as "1/2/3/4/5/6" leaves "5/6" in the last field, and
            // parseInt then throws NumberFormatException out of parse.
            String[] settings = videoConfigMapString.split(DELIMITER_SLASH, 5);
            if (settings.length == 5) {
                int width = Integer.parseInt(settings[0]);
                int height = Integer.parseInt(settings[1]);
                int fpsMin = Integer.parseInt(settings[2]);
                int fpsMax = Integer.parseInt(settings[3]);
                int functions = Integer.parseInt(settings[4]);

                videoConfigMapsList.add(new VideoConfigurationMap(width, height, fpsMin, fpsMax, functions));
            }
        }

        return videoConfigMapsList;
    }

    @Override
    public String toString() {
        return String.format("(%s,%s,%s,%s,%s)", width, height, fpsMin, fpsMax, functions);
    }
}
