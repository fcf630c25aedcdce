package com.velnenor.photopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingsFactory;
import com.velnenor.standin.Host;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;
import com.velnenor.standin.camera.ShadowStandInCaptureSession;
import com.velnenor.standin.camera.ShadowStandInImageReader;
import com.velnenor.standin.camera.ShadowStandInSurfaceUtils;
import com.velnenor.standin.display.ShadowStandInSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * The start of the camera screen and taking a photo, on the stand-in camera and display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhotoProApplication.class,
        shadows = {PhotoProActivityTest.ShadowPreviewSession.class, ShadowStandInImageReader.class,
                ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class,
                ShadowStandInSurfaceView.class})
public class PhotoProActivityTest {
    private static final long TIMEOUT_MILLIS = 10000;
    private Application mApp;
    private ActivityController<PhotoProActivity> mController;

    @Before
    public void setUp() {
        ShadowPreviewSession.sRepeatingTargets.clear();
        mApp = RuntimeEnvironment.getApplication();
        Host.install(mApp);
        // A returning user: consent given, setup wizard not to be shown again.
        CameraProSetting.getInstance().set(CommonSettings.PRIVACY_POLICY, PrivacyPolicy.ACCEPT);
        MessageSettings messageSettings = SettingsFactory.create(mApp, null).getMessageSettings();
        messageSettings.setNeverShow(MessageType.CTA_DATA_CONSENT, true);
        messageSettings.setNeverShow(MessageType.SETUP_WIZARD, true);
        messageSettings.save();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void launcherStartsThePreviewAndCameraImageActivityForwardsWithLockMode() {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(PhotoProActivity.class.getName(), launcher.getComponent().getClassName());
        PhotoProActivity activity = launch(launcher);

        assertTrue(activity.findViewById(R.id.preview_frame).isShown());
        assertTrue(activity.findViewById(R.id.control_frame).isShown());
        assertTrue(activity.findViewById(R.id.mode).isShown());
        assertTrue(activity.findViewById(R.id.fn_iso).isShown());
        SurfaceView surface = findSurfaceView(activity.findViewById(R.id.surface_container));
        assertTrue(surface.getHolder().getSurface().isValid());
        // The stand-in camera repeats the preview into the view's surface.
        assertTrue(ShadowPreviewSession.sRepeatingTargets.contains(
                surface.getHolder().getSurface()));

        CameraImageActivity forwarder = Robolectric.buildActivity(CameraImageActivity.class,
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)).setup().get();
        Intent forwarded = shadowOf(forwarder).getNextStartedActivity();
        assertEquals(PhotoProGestureTriggerActivity.class.getName(),
                forwarded.getComponent().getClassName());
        assertEquals(LaunchCondition.LockMode.NONE_OR_DISMISSED.ordinal(),
                forwarded.getIntExtra("com.velnenor.photopro.extra.LOCK_MODE", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(forwarder.isFinishing());
    }

    @Test
    public void cameraKeyAndFocusThenCameraKeySaveJpegsShownAsThumbnail() throws IOException {
        PhotoProActivity activity = launch(new Intent(mApp, PhotoProActivity.class));
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/PHOTOGRAPHY_PRO");

        press(activity, KeyEvent.KEYCODE_CAMERA);
        await(() -> jpegCount(dir) == 1, "a JPEG in " + dir);
        View thumbnail = activity.findViewById(R.id.content_pallet);
        await(thumbnail::isShown, "the thumbnail");

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        idle(500);
        press(activity, KeyEvent.KEYCODE_CAMERA);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
        await(() -> jpegCount(dir) == 2, "a second JPEG in " + dir);

        // The thumbnail holds the second photo (media row 2): a tap opens it in the album.
        Intent[] started = new Intent[1];
        await(() -> {
            thumbnail.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            started[0] = intent == null ? started[0] : intent;
            return intent != null && ContentUris.parseId(intent.getData()) == 2;
        }, "the second photo from the thumbnail");
        Intent album = started[0];
        assertEquals(Intent.ACTION_VIEW, album.getAction());
        assertEquals("image/jpeg", album.getType());
        try (Cursor c = mApp.getContentResolver().query(album.getData(),
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File newest = new File(c.getString(0));
            assertEquals(dir, newest.getParentFile());
            byte[] head = new byte[2];
            try (FileInputStream in = new FileInputStream(newest)) {
                assertEquals(2, in.read(head));
            }
            assertEquals((byte) 0xFF, head[0]);
            assertEquals((byte) 0xD8, head[1]);
        }
    }

    private PhotoProActivity launch(Intent intent) {
        mController = Robolectric.buildActivity(PhotoProActivity.class, intent).setup();
        PhotoProActivity activity = mController.get();
        await(() -> {
            View black = activity.findViewById(R.id.surface_container)
                    .findViewWithTag("black_screen");
            return black != null && black.getVisibility() != View.VISIBLE;
        }, "the preview");
        // The session settles (the preview is re-issued once the surface takes the preview size).
        await(() -> System.currentTimeMillis() - ShadowPreviewSession.sRepeatingSetAt > 1000,
                "a settled preview");
        return activity;
    }

    private static void press(PhotoProActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(100);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static SurfaceView findSurfaceView(View container) {
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof SurfaceView) {
                return (SurfaceView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no SurfaceView");
    }

    private static int jpegCount(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".JPG") || name.endsWith(".jpg"));
        return files == null ? 0 : files.length;
    }

    private static void idle(long millis) {
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /**
     * Runs the UI thread (and lets the camera threads work) until the condition holds.
     */
    private static void await(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /**
     * The stand-in session, also keeping the targets of its latest repeating request.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowPreviewSession extends ShadowStandInCaptureSession {
        static final Set<Surface> sRepeatingTargets = ConcurrentHashMap.newKeySet();
        static volatile long sRepeatingSetAt;

        @Implementation
        @Override
        protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            sRepeatingTargets.clear();
            sRepeatingSetAt = System.currentTimeMillis();
            for (CaptureRequest request : requests) {
                sRepeatingTargets.addAll(request.getTargets());
            }
            return super.setRepeatingBurstRequests(requests, executor, callback);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
