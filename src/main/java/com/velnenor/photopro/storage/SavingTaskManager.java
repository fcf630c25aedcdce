/*
 * request reads the picture bytes from a PhotoSavingRequest on the caller's thread and hands store
 * to the executor. store checks that the storage is writable and picks a path by file type. It
 * adds EXIF to JPEGs, inserts a pending media store row, writes the bytes, then clears the pending
 * flag. Each handled failure makes store return a null Uri, which still reaches the listener
 * through createResult.
 */
package com.velnenor.photopro.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.velnenor.photopro.mediasaving.ExifOption;
import com.velnenor.photopro.mediasaving.takenstatus.TakenStatusCommon;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.ThreadUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

/**
 * The saving queue: writes pictures one at a time, in the order they were requested, into the
 * media store of the request's storage.
 */
public class SavingTaskManager {

    /**
     * store picks the path builder from this: BURST uses ManualBurstPathBuilder, PHOTO and
     * PHOTO_DURING_REC use SinglePhotoPathBuilder.
     */
    public enum SavedFileType {
        PHOTO,
        BURST,
        PHOTO_DURING_REC
    }

    private final ContentResolver mResolver;
    private final File mCacheDir;
    private final Storage mStorage;
    private final ExecutorService mExecutor = ThreadUtil.buildExecutor("SavingTask");

    public SavingTaskManager(Context context, Storage storage) {
        mResolver = context.getContentResolver();
        // The cache directory holds the scratch files that withExif writes and deletes.
        mCacheDir = context.getCacheDir();
        mStorage = storage;
    }

    /**
     * Queues the picture; the request's listener gets the result on the saving thread.
     */
    public void request(final PhotoSavingRequest request) {
        // The buffer is taken now, before queuing, so a later releaseImageData on the request
        // cannot take the bytes away from the queued save.
        final ByteBuffer data = request.getImageData();
        request.log();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A null Uri from store still becomes a result, so the listener hears about failed
                // saves as well as finished ones.
                request.notifyStoreCompleted(request.createResult(store(request, data)));
            }
        });
    }

    /**
     * Returns the media store Uri of the saved file, or null when nothing was saved.
     */
    private Uri store(SavingRequest request, ByteBuffer data) {
        Storage.StorageType type = request.getStorageType();
        Storage.StorageState state = mStorage.getCurrentState(type);
        // Any state but AVAILABLE, including FULL when free space is below the storage's floor,
        // stops the save before anything is written or inserted.
        if (!state.isWritable()) {
            CamLog.w("Not saved: storage " + type + " is " + state);
            return null;
        }
        String path = request.getSavedFileType() == SavedFileType.BURST
                ? ManualBurstPathBuilder.getPhotoPath(request)
                : SinglePhotoPathBuilder.getPhotoPath(request);
        // nameStart is one past the last separator, so displayName is the bare file name and the
        // path up to nameStart is its directory with the trailing separator.
        int nameStart = path.lastIndexOf(File.separatorChar) + 1;
        String displayName = path.substring(nameStart);
        // Copies through a duplicate so the shared buffer's position and limit stay untouched;
        // remaining() counts from the buffer's current position.
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        try {
            // Only JPEGs get the EXIF edits; DNG bytes are saved exactly as they came.
            if (RequestFactory.MIME_TYPE_JPEG.equals(request.common.mimeType)) {
                bytes = withExif(bytes, request.common);
            }
        } catch (IOException e) {
            CamLog.e("Not saved: " + path, e);
            return null;
        }

        ContentValues values = new ContentValues();
        // The builders' paths start with a separator; the media store wants "DCIM/…/".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, path.substring(1, nameStart));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        // The title is the display name without its extension, e.g. "x.JPG" gives "x".
        values.put(MediaStore.MediaColumns.TITLE,
                displayName.substring(0, displayName.lastIndexOf('.')));
        values.put(MediaStore.MediaColumns.MIME_TYPE, request.common.mimeType);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, request.getDateTaken());
        // Brings any orientation into 0 to 359: -90 % 360 is -90, plus 360 is 270, and % 360 keeps
        // 270; 450 gives 90.
        values.put(MediaStore.MediaColumns.ORIENTATION,
                (request.common.orientation % 360 + 360) % 360);
        // The row stays pending, hidden from other apps, until the bytes are written and
        // IS_PENDING is set back to 0 at the end.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        try {
            // Width and height come from the picture's own EXIF; a missing tag gives 0, and a
            // parse failure only leaves the size columns out.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            values.put(MediaStore.MediaColumns.WIDTH,
                    exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
            values.put(MediaStore.MediaColumns.HEIGHT,
                    exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
        } catch (IOException e) {
            CamLog.w("Picture size unknown", e);
        }
        // The volume follows the request's storage type through getMediaStoreVolumeName.
        Uri uri = mResolver.insert(
                MediaStore.Images.Media.getContentUri(mStorage.getMediaStoreVolumeName(type)),
                values);
        if (uri == null) {
            CamLog.e("Not saved: media store insert failed for " + path);
            return null;
        }
        // On a failed write the pending row is deleted, so no empty entry is left in the media
        // store.
        try (OutputStream out = mResolver.openOutputStream(uri)) {
            out.write(bytes);
        } catch (IOException | RuntimeException e) {
            CamLog.e("Not saved: " + path, e);
            mResolver.delete(uri, null, null);
            return null;
        }
        // Setting IS_PENDING to 0 is the step that makes the saved picture visible.
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        mResolver.update(uri, published, null, null);
        return uri;
    }

    /**
     * Returns the JPEG with the request's orientation and location in its EXIF, edited in a
     * scratch file.
     */
    private byte[] withExif(byte[] jpeg, TakenStatusCommon common) throws IOException {
        // saveAttributes writes back to the file ExifInterface was opened on, so the bytes are
        // written out, edited in place and read back.
        File scratch = File.createTempFile("saving", ".JPG", mCacheDir);
        try {
            Files.write(scratch.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(scratch.getPath());
            // The request's orientation goes through ExifOption.getExifOrientation before it is
            // stored as the EXIF orientation tag.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(ExifOption.getExifOrientation(common.orientation)));
            // Without a location no GPS tags are written at all.
            if (common.location != null) {
                double latitude = common.location.getLatitude();
                double longitude = common.location.getLongitude();
                // The magnitude goes into the rationals and the sign into the reference tag:
                // latitude -33.5 is stored as "33/1,30/0,0/1000" magnitude 33 degrees 30 minutes,
                // with reference "S".
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDegreesMinutesSeconds(latitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                        toDegreesMinutesSeconds(longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
            }
            exif.saveAttributes();
            return Files.readAllBytes(scratch.toPath());
        } finally {
            // The scratch file is deleted on every path, including when an edit or read throws.
            scratch.delete();
        }
    }

    /**
     * The EXIF form of a coordinate: three rationals, e.g. 35.5 gives "35/1,30/1,0/1000".
     */
    private static String toDegreesMinutesSeconds(double coordinate) {
        // Rounds the absolute value to thousandths of a second, then splits it: 1.0001 gives
        // 3600360, so 1 degree, 3600360 / 60000 = 60, % 60 = 0 minutes, and 360 left, written
        // "1/1,0/1,360/1000".
        long milliSeconds = Math.round(Math.abs(coordinate) * 3600000);
        return milliSeconds / 3600000 + "/1," + milliSeconds / 60000 % 60 + "/1,"
                + milliSeconds % 60000 + "/1000";
    }
}
