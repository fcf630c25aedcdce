/*
 * Tests SavingTaskManager by handing it photo saving requests built by RequestFactory and blocking
 * on a latch until each result comes back. setUp gives every test a mounted Robolectric external
 * storage with free space, an installed media provider and the application's Storage. Tests then
 * change that state, with a location fix, a burst group or full or removed storage, before saving.
 * Each result is checked three ways: the StoreDataResult, the file on disk with its EXIF tags, and
 * the media store row behind the returned URI.
 */
package com.velnenor.photopro.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.mediasaving.StoreDataResult;
import com.velnenor.photopro.mediasaving.location.GeotagManager;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavingTaskManagerTest {

    private Application mApp;
    /**
     * Root of the shadowed external storage; the expected DCIM paths are built from it.
     */
    private File mRoot;
    /**
     * The application's own Storage, whose state the full-storage test reads back after changing
     * the shadowed file system.
     */
    private Storage mStorage;
    private SavingTaskManager mManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // A media provider has to be installed so the manager's insert and the tests' queries have
        // a content provider to reach.
        MediaProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mRoot = Environment.getExternalStorageDirectory();
        // registerStats takes the path, total blocks, free blocks and available blocks. With half
        // the blocks free the storage is not FULL; the full-storage test registers 0 free blocks
        // to make it FULL.
        ShadowStatFs.registerStats(mRoot, 1_000_000, 500_000, 500_000);
        mStorage = ((PhotoProApplication) mApp).getStorage();
        // One manager per test, bound to the same Storage whose state the tests change.
        mManager = new SavingTaskManager(mApp, mStorage);
    }

    @Test
    public void jpegIsSavedWithOrientationAndGeotagAndInsertedInTheMediaStore() throws Exception {
        // The geotag is written only with fine location granted, location on, the GEOTAG setting
        // ON and a fix acquired. The steps below set each of these up in turn.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(true);
        CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.ON);
        GeotagManager geotag = new GeotagManager(mApp);
        geotag.assignResource();
        assertTrue(geotag.initGeotag(mApp));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(-139.25);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix reaches the GeotagManager only when the main looper runs, hence the
        // idle before isGpsAcquired is checked.
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(geotag.isGpsAcquired());

        // 90 is the orientation that comes back as ORIENTATION_ROTATE_90 in EXIF, 7 is the id
        // returned by getRequestedId, and the location comes from the geotag manager.
        SnapshotRequest snapshot = new SnapshotRequest(SavingTaskManager.SavedFileType.PHOTO, 90,
                false, geotag.getCurrentLocation(), null, 0, 7, 1, 1, 30, PhotoFormat.JPEG);
        byte[] jpeg = jpeg();
        // Capture id 0 and final true: a single photo that is the whole of its saving group.
        StoreDataResult result = save(snapshot, jpeg, 0, true);

        assertTrue(result.isSuccess());
        assertEquals(7, result.getRequestedId());
        assertEquals("image/jpeg", result.getMimeType());
        // The file name is the request's systemCurrentTimeMillis formatted as yyyyMMdd_HHmmss,
        // plus ".JPG".
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(snapshot.systemCurrentTimeMillis) + ".JPG";
        File file = new File(mRoot, "DCIM/PHOTOGRAPHY_PRO/" + name);
        assertTrue(file.getPath(), file.isFile());
        ExifInterface exif = new ExifInterface(file.getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        // EXIF keeps latitude and longitude as rationals, so they are compared as floats within
        // 1e-4 of the fix.
        assertArrayEquals(new float[] {35.5f, -139.25f}, latLong, 1e-4f);

        // The row for the returned URI must have the same folder, name and capture time as the
        // file on disk.
        try (Cursor c = mApp.getContentResolver().query(result.getUri(), new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("DCIM/PHOTOGRAPHY_PRO/", c.getString(0));
            assertEquals(name, c.getString(1));
            assertEquals(snapshot.systemCurrentTimeMillis, c.getLong(2));
            // 64 is the width of the bitmap made in jpeg(), so the row's width is taken from the
            // saved image.
            assertEquals(64, c.getInt(3));
            // IS_PENDING is 0: the row has been published by the time the callback reports
            // success.
            assertEquals(0, c.getInt(4));
        }
    }

    @Test
    public void burstFramesGoToTheirGroupFolder() throws Exception {
        String group = "20240102030405678";
        SnapshotRequest snapshot = new SnapshotRequest(SavingTaskManager.SavedFileType.BURST, 0,
                false, null, group, 0, 8, 2, 2, 10, PhotoFormat.JPEG);
        // Frames 1 and 2 of one burst group; only the second is marked final.
        StoreDataResult first = save(snapshot, jpeg(), 1, false);
        StoreDataResult last = save(snapshot, jpeg(), 2, true);

        assertTrue(first.isSuccess());
        assertFalse(first.isFinalInSavingGroup());
        assertTrue(last.isFinalInSavingGroup());
        assertEquals(SavingTaskManager.SavedFileType.BURST, last.getSavedFileType());
        // Burst frames go to BURST/DSC_<group>, named by four-digit frame number and group, for
        // example DSC_0002_BURST<group>.JPG for capture id 2.
        File dir = new File(mRoot, "DCIM/PHOTOGRAPHY_PRO/BURST/DSC_" + group);
        assertTrue(new File(dir, "DSC_0001_BURST" + group + ".JPG").isFile());
        assertTrue(new File(dir, "DSC_0002_BURST" + group + ".JPG").isFile());
        try (Cursor c = mApp.getContentResolver().query(last.getUri(), new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            // The relative path and display name joined are the full path that the burst path rule
            // recognises.
            assertTrue(ManualBurstPathBuilder.isBurstCaptureImage(c.getString(0) + c.getString(1)));
        }
    }

    @Test
    public void fullOrMissingStorageIsReportedAndNothingIsWritten() throws Exception {
        SnapshotRequest snapshot = new SnapshotRequest(SavingTaskManager.SavedFileType.PHOTO, 0,
                false, null, null, 0, 9, 1, 1, 30, PhotoFormat.JPEG);

        // Zero free and available blocks makes the storage report FULL.
        ShadowStatFs.registerStats(mRoot, 1_000_000, 0, 0);
        assertEquals(Storage.StorageState.FULL, mStorage.getCurrentState(Storage.StorageType.INTERNAL));
        StoreDataResult full = save(snapshot, jpeg(), 0, true);
        assertFalse(full.isSuccess());
        // A failed save returns no URI but still carries the requested id 9.
        assertNull(full.getUri());
        assertEquals(9, full.getRequestedId());

        // Space is restored before the removal so the second failure comes from REMOVED alone, not
        // from a full disk.
        ShadowStatFs.registerStats(mRoot, 1_000_000, 500_000, 500_000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(Storage.StorageState.REMOVED,
                mStorage.getCurrentState(Storage.StorageType.INTERNAL));
        assertFalse(save(snapshot, jpeg(), 0, true).isSuccess());

        // Neither failed save created the DCIM folder or left any row in the external files
        // collection.
        assertFalse(new File(mRoot, "DCIM").exists());
        try (Cursor c = mApp.getContentResolver().query(
                MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Runs one request and returns its result. The manager reports through the callback rather
     * than a return value, so the latch blocks the test until that callback has run.
     */
    private StoreDataResult save(SnapshotRequest snapshot, byte[] jpeg, int captureId,
            boolean isFinal) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The callback may run on another thread; the AtomicReference carries its result back to
        // the test thread.
        AtomicReference<StoreDataResult> result = new AtomicReference<>();
        mManager.request(RequestFactory.createPhotoSavingRequest(snapshot, ByteBuffer.wrap(jpeg),
                ImageFormat.JPEG, captureId, isFinal, Storage.StorageType.INTERNAL, r -> {
                    result.set(r);
                    done.countDown();
                }));
        // The test fails if no result arrives within ten seconds, or if the callback was called
        // with null.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(result.get());
        return result.get();
    }

    /**
     * A 64 x 48 single-colour image compressed at quality 90; the NATIVE graphics mode on the
     * class makes compress produce real JPEG bytes that ExifInterface can read back.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
