package com.velnenor.photopro.faultdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Environment;

import com.android.providers.media.MediaProvider;
import com.velnenor.camera.faultdetector.DetectorManager;
import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.FaultDetection;
import com.velnenor.photopro.configuration.parameters.PhotoFormat;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.SnapshotRequest;
import com.velnenor.photopro.mediasaving.StoreDataResult;
import com.velnenor.photopro.storage.PhotoSavingRequest;
import com.velnenor.photopro.storage.RequestFactory;
import com.velnenor.photopro.storage.SavingTaskManager;
import com.velnenor.photopro.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 1: a capture with fault detection on runs the detector path, which ends unavailable (the
 * encrypted models do not load because SecureDataManager refuses), and the picture is still saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhotoProApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaultDetectionUnavailableTest {

    @Test
    public void captureWithFaultDetectionOnEndsUnavailableAndThePictureIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000,
                500_000);

        final List<String> events = new CopyOnWriteArrayList<>();
        FaultDetectorImpl detector = new FaultDetectorImpl(null, false);
        detector.setDetectionListener(new FaultDetector.FaultPhotoDetectionListener() {
            @Override
            public void onDetect(List<DetectionType> list, int requestId) {
                events.add("detect " + list + " " + requestId);
            }

            @Override
            public void onDetectorStateChanged(DetectorManager.DetectorType type,
                    boolean enabled) {
                events.add("state " + type + " " + enabled);
            }

            @Override
            public void onSnapshotRequested() {
                events.add("snapshot requested");
            }
        });
        detector.changeDetectableIfNeeded(FaultDetection.SNAPSHOT_AND_PREVIEW);
        detector.changeDetectableIfNeeded(CapturingMode.I_AUTO, CameraInfo.CameraId.BACK);
        detector.startDetection();

        // The model loader asks SecureDataManager for the key, which it refuses; the model stream
        // cannot be decrypted, so the network is not built and the detector stays off.
        awaitLog("PhotoPro", "Failed to initialize InHouseDetector.");
        assertTrue(hasLog("Decryptor", "Failed to get secure key."));
        assertTrue(hasLog("DetectorImpl", "Failed to get decrypted stream."));

        // The capture: the shutter callbacks and the detection request are ignored.
        SnapshotRequest snapshot = new SnapshotRequest(SavingTaskManager.SavedFileType.PHOTO, 0,
                false, null, null, 0, 5, 1, 1, 30, PhotoFormat.JPEG);
        final CountDownLatch saved = new CountDownLatch(1);
        final AtomicReference<StoreDataResult> result = new AtomicReference<>();
        PhotoSavingRequest request = RequestFactory.createPhotoSavingRequest(snapshot,
                ByteBuffer.wrap(jpeg()), ImageFormat.JPEG, 0, true, Storage.StorageType.INTERNAL,
                r -> {
                    result.set(r);
                    saved.countDown();
                });
        detector.onSnapshotRequested();
        detector.onShutterDone(request.getRequestId());
        detector.requestDetection(request);
        assertNotNull(request.getImageData());

        new SavingTaskManager(app, ((PhotoProApplication) app).getStorage()).request(request);
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        assertTrue(result.get().isSuccess());
        assertEquals(5, result.get().getRequestedId());

        detector.stopDetection();
        detector.release();
        assertEquals(new ArrayList<String>(), events);
    }

    private static void awaitLog(String tag, String message) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!hasLog(tag, message)) {
            assertTrue("no log: " + message, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static boolean hasLog(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
