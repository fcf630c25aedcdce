/*
 * Builds a minimal DNG in memory and streams it. writeImage first copies the 16-bit samples of the
 * first image plane into a packed array. It then collects TIFF entries as parallel lists of (tag,
 * type, count) triples and encoded values. From these it computes where each IFD and the pixels
 * will sit and patches the offset entries. Finally it writes the header, the main IFD, an optional
 * GPS IFD and the pixels. Orientation and location must be set before writeImage to be included.
 * Values of up to four bytes sit inline in their entry; longer ones follow the IFD padded to even
 * length, and ifdSize and writeIfd must agree on that rule.
 */
package com.velnenor.photopro.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a RAW_SENSOR image as a DNG: one little-endian TIFF IFD holding the 16-bit CFA data, with
 * the colour filter layout and white level of the camera, exposure time and ISO of the result, the
 * original date of the picture, its orientation and, when set, a GPS IFD.
 */
public class DngCreator {
    private static final short TYPE_BYTE = 1;
    private static final short TYPE_ASCII = 2;
    private static final short TYPE_SHORT = 3;
    private static final short TYPE_LONG = 4;
    private static final short TYPE_RATIONAL = 5;
    private static final int TAG_GPS_IFD = 34853;

    private final CameraCharacteristics mCharacteristics;
    private final CaptureResult mResult;
    private final String mDateTimeOriginal;
    private final String mSubSecTime;
    /**
     * Defaults to 1, the EXIF value for an unrotated picture.
     */
    private int mOrientation = 1;
    private Location mLocation;

    public DngCreator(CameraCharacteristics characteristics, CaptureResult result,
            String dateTimeOriginal, String subSecTime) {
        mCharacteristics = characteristics;
        mResult = result;
        mDateTimeOriginal = dateTimeOriginal;
        mSubSecTime = subSecTime;
    }

    /**
     * An EXIF orientation value, 1 to 8.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void writeImage(OutputStream out, Image image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // Packed output at 2 bytes per pixel, e.g. 4000x3000 gives 24,000,000 bytes, which is also
        // the strip byte count written below.
        byte[] pixels = new byte[width * height * 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Row and pixel strides come from the plane, so any padding at row ends is
                // skipped; each sample's two bytes are copied in buffer order, row-major.
                int offset = row * plane.getRowStride() + col * plane.getPixelStride();
                pixels[(row * width + col) * 2] = buffer.get(offset);
                pixels[(row * width + col) * 2 + 1] = buffer.get(offset + 1);
            }
        }

        List<int[]> mainTags = new ArrayList<>();
        List<byte[]> mainData = new ArrayList<>();
        add(mainTags, mainData, 254, TYPE_LONG, 1, ints(0));
        add(mainTags, mainData, 256, TYPE_LONG, 1, ints(width));
        add(mainTags, mainData, 257, TYPE_LONG, 1, ints(height));
        add(mainTags, mainData, 258, TYPE_SHORT, 1, shorts(16));
        add(mainTags, mainData, 259, TYPE_SHORT, 1, shorts(1));
        add(mainTags, mainData, 262, TYPE_SHORT, 1, shorts(32803));
        // Strip offset placeholder, replaced with the real pixel offset once the IFD sizes are
        // known.
        add(mainTags, mainData, 273, TYPE_LONG, 1, ints(0));
        add(mainTags, mainData, 274, TYPE_SHORT, 1, shorts(mOrientation));
        add(mainTags, mainData, 277, TYPE_SHORT, 1, shorts(1));
        // Rows per strip equals the height, so all pixels form one strip.
        add(mainTags, mainData, 278, TYPE_LONG, 1, ints(height));
        add(mainTags, mainData, 279, TYPE_LONG, 1, ints(pixels.length));
        add(mainTags, mainData, 284, TYPE_SHORT, 1, shorts(1));
        // CFA repeat pattern of 2x2, matching the four bytes from getCfaPattern.
        add(mainTags, mainData, 33421, TYPE_SHORT, 2, shorts(2, 2));
        add(mainTags, mainData, 33422, TYPE_BYTE, 4, getCfaPattern());
        if (mDateTimeOriginal != null) {
            byte[] date = ascii(mDateTimeOriginal);
            add(mainTags, mainData, 36867, TYPE_ASCII, date.length, date);
        }
        if (mSubSecTime != null) {
            byte[] subSec = ascii(mSubSecTime);
            add(mainTags, mainData, 37521, TYPE_ASCII, subSec.length, subSec);
        }
        Long exposureTime = mResult == null ? null : mResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (exposureTime != null) {
            // Exposure time is in nanoseconds; dividing by 1000 gives microseconds over a
            // denominator of 1,000,000. For example, 16,666,667 ns becomes 16666/1000000 s.
            add(mainTags, mainData, 33434, TYPE_RATIONAL, 1, ints((int) (exposureTime / 1000), 1000000));
        }
        Integer sensitivity = mResult == null ? null : mResult.get(CaptureResult.SENSOR_SENSITIVITY);
        if (sensitivity != null) {
            add(mainTags, mainData, 34855, TYPE_SHORT, 1, shorts(sensitivity));
        }
        add(mainTags, mainData, 50706, TYPE_BYTE, 4, new byte[] {1, 4, 0, 0});
        Integer whiteLevel = mCharacteristics == null ? null
                : mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        if (whiteLevel != null) {
            add(mainTags, mainData, 50717, TYPE_LONG, 1, ints(whiteLevel));
        }
        if (mLocation != null) {
            // GPS IFD pointer placeholder, set once gpsOffset is known; it is added before sizing
            // so the main IFD size counts this entry.
            add(mainTags, mainData, TAG_GPS_IFD, TYPE_LONG, 1, ints(0));
        }

        // Layout: header, main IFD and its data, GPS IFD and its data, pixels.
        int mainIfdSize = ifdSize(mainTags, mainData);
        // The GPS IFD starts right after the 8-byte header and the main IFD with its out-of-line
        // data.
        int gpsOffset = 8 + mainIfdSize;
        List<int[]> gpsTags = new ArrayList<>();
        List<byte[]> gpsData = new ArrayList<>();
        if (mLocation != null) {
            add(gpsTags, gpsData, 0, TYPE_BYTE, 4, new byte[] {2, 3, 0, 0});
            // Reference letters are one character plus the terminating NUL, hence count 2;
            // degrees() then writes the absolute value.
            add(gpsTags, gpsData, 1, TYPE_ASCII, 2, ascii(mLocation.getLatitude() >= 0 ? "N" : "S"));
            add(gpsTags, gpsData, 2, TYPE_RATIONAL, 3, degrees(mLocation.getLatitude()));
            add(gpsTags, gpsData, 3, TYPE_ASCII, 2, ascii(mLocation.getLongitude() >= 0 ? "E" : "W"));
            add(gpsTags, gpsData, 4, TYPE_RATIONAL, 3, degrees(mLocation.getLongitude()));
            // The patched value is still 4 bytes, so the main IFD size computed above stays valid.
            mainData.set(indexOf(mainTags, TAG_GPS_IFD), ints(gpsOffset));
        }
        // Pixels follow the GPS IFD, or directly the main IFD when there is no location.
        int pixelOffset = gpsOffset + (gpsTags.isEmpty() ? 0 : ifdSize(gpsTags, gpsData));
        // Same size-preserving patch, now for the strip offset.
        mainData.set(indexOf(mainTags, 273), ints(pixelOffset));

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // 'II' marks little-endian byte order and 42 is the TIFF magic number; the next four bytes
        // put the first IFD at offset 8.
        header.write(new byte[] {'I', 'I', 42, 0});
        header.write(ints(8));
        writeIfd(header, mainTags, mainData, 8);
        if (!gpsTags.isEmpty()) {
            writeIfd(header, gpsTags, gpsData, gpsOffset);
        }
        header.writeTo(out);
        out.write(pixels);
        out.flush();
    }

    private byte[] getCfaPattern() {
        // Null maps to 0, and every arrangement not listed, 0 included, gets the red-first default
        // pattern.
        Integer arrangement = mCharacteristics == null ? null
                : mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        // 0 red, 1 green, 2 blue, in the order of the 2x2 cell.
        switch (arrangement == null ? 0 : arrangement) {
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG:
                return new byte[] {1, 0, 2, 1};
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG:
                return new byte[] {1, 2, 0, 1};
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR:
                return new byte[] {2, 1, 1, 0};
            default:
                return new byte[] {0, 1, 1, 2};
        }
    }

    private static void add(List<int[]> tags, List<byte[]> data, int tag, short type, int count,
            byte[] value) {
        tags.add(new int[] {tag, type, count});
        data.add(value);
    }

    /**
     * Returns -1 when the tag is absent; the callers only look up tags they have already added.
     */
    private static int indexOf(List<int[]> tags, int tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i)[0] == tag) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entry count, 12 bytes per entry, next IFD offset, then the values longer than 4 bytes.
     */
    private static int ifdSize(List<int[]> tags, List<byte[]> data) {
        int size = 2 + tags.size() * 12 + 4;
        for (byte[] value : data) {
            if (value.length > 4) {
                // Values over four bytes live after the IFD and are padded to even length, e.g. a
                // 5-byte value takes 6.
                size += value.length + (value.length & 1);
            }
        }
        return size;
    }

    private static void writeIfd(ByteArrayOutputStream out, List<int[]> tags, List<byte[]> data,
            int ifdOffset) throws IOException {
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        // Out-of-line values start right after the entries and the 4-byte next-IFD field; their
        // offsets are absolute in the file.
        int extraOffset = ifdOffset + 2 + tags.size() * 12 + 4;
        // TIFF wants the entries in ascending tag order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            order.add(i);
        }
        // Only the write order is sorted; the lists keep insertion order, so tags and data stay
        // aligned by index.
        order.sort((a, b) -> Integer.compare(tags.get(a)[0], tags.get(b)[0]));
        out.write(shorts(tags.size()));
        for (int i : order) {
            int[] tag = tags.get(i);
            byte[] value = data.get(i);
            out.write(shorts(tag[0], tag[1]));
            out.write(ints(tag[2]));
            if (value.length > 4) {
                // The offset includes the padding of earlier values already in extra, matching the
                // sizes counted by ifdSize.
                out.write(ints(extraOffset + extra.size()));
                extra.write(value);
                if ((value.length & 1) != 0) {
                    extra.write(0);
                }
            } else {
                out.write(value);
                // Short values are left-aligned in the 4-byte field and zero-filled.
                out.write(new byte[4 - value.length]);
            }
        }
        // A next-IFD offset of 0 ends the chain; the GPS IFD is reached only through its tag.
        out.write(ints(0));
        extra.writeTo(out);
    }

    private static byte[] degrees(double value) {
        double abs = Math.abs(value);
        int deg = (int) abs;
        // Worked example: 35.1234 gives 35 degrees, then 0.1234*60 = 7.404 gives 7 minutes, then
        // 0.404*60 = 24.24 gives 24240/1000 seconds.
        int min = (int) ((abs - deg) * 60);
        int secMillis = (int) Math.round(((abs - deg) * 60 - min) * 60 * 1000);
        return ints(deg, 1, min, 1, secMillis, 1000);
    }

    private static byte[] ascii(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // The extra byte, left zero, is the NUL terminator TIFF ASCII values need; characters
        // outside ASCII are replaced when encoding.
        byte[] terminated = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, terminated, 0, bytes.length);
        return terminated;
    }

    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            // Values are cut to 16 bits, so 32803 is stored as the unsigned short the file reader
            // expects.
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }
}
