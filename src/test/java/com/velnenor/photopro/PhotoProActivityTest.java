/*
 * Robolectric tests that launch PhotoProActivity through CameraScreen with a returning user set
 * up, then check the shown preview and controls, the forwarding of the still-image camera intent,
 * and camera-key shots saved as JPEGs and opened from the thumbnail. Each launch stores its
 * ActivityController in mController, so tearDown can close whatever screen is still open. The
 * first test closes its screen itself, clearing the field, and compares the threads named
 * "StateMachine" before and after.
 */
package com.velnenor.photopro;

import static com.velnenor.photopro.CameraScreen.await;
import static com.velnenor.photopro.CameraScreen.idle;
import static com.velnenor.photopro.CameraScreen.jpegCount;
import static com.velnenor.photopro.CameraScreen.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The start of the camera screen and taking a photo, on the stand-in camera and display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraScreen.ShadowRecordingSession.class, ShadowStandInImageReader.class,
        ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class,
        ShadowStandInSurfaceView.class})
public class PhotoProActivityTest {
    private Application mApp;
    private ActivityController<PhotoProActivity> mController;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before any activity is built, so every launch finds a user who has given consent
        // and seen the setup wizard.
        CameraScreen.installReturningUser(mApp);
    }

    @After
    public void tearDown() {
        // The first test already destroys its screen and sets the field to null, so that screen is
        // not torn down a second time here.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void launcherStartsThePreviewAndCameraImageActivityForwardsWithLockMode() {
        // Threads taken before the launch, so the later check can tell the screen's own state
        // machine thread from any thread that already existed.
        Set<Thread> earlier = stateMachineThreads();
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(PhotoProActivity.class.getName(), launcher.getComponent().getClassName());
        PhotoProActivity activity = launch(launcher);

        assertTrue(activity.findViewById(R.id.preview_frame).isShown());
        assertTrue(activity.findViewById(R.id.control_frame).isShown());
        assertTrue(activity.findViewById(R.id.mode).isShown());
        assertTrue(activity.findViewById(R.id.fn_iso).isShown());
        SurfaceView surface = findSurfaceView(activity.findViewById(R.id.surface_container));
        // A valid surface shows the SurfaceView's surface has been created, which the next check
        // depends on.
        assertTrue(surface.getHolder().getSurface().isValid());
        // The stand-in camera repeats the preview into the view's surface.
        assertTrue(CameraScreen.ShadowRecordingSession.sRepeatingTargets.contains(
                surface.getHolder().getSurface()));

        CameraImageActivity forwarder = Robolectric.buildActivity(CameraImageActivity.class,
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)).setup().get();
        Intent forwarded = shadowOf(forwarder).getNextStartedActivity();
        assertEquals(PhotoProGestureTriggerActivity.class.getName(),
                forwarded.getComponent().getClassName());
        // The default of -1 matches no ordinal, so a missing extra fails the comparison.
        assertEquals(LaunchCondition.LockMode.NONE_OR_DISMISSED.ordinal(),
                forwarded.getIntExtra("com.velnenor.photopro.extra.LOCK_MODE", -1));
        idle(300);
        assertTrue(forwarder.isFinishing());

        // Closing the camera screen ends its state machine's thread.
        mController.pause().stop().destroy();
        mController = null;
        // Passes once every live StateMachine thread was already in the earlier set. For example,
        // if the set was empty, it passes only when no such thread is left.
        await(() -> earlier.containsAll(stateMachineThreads()), "the state machine's thread ended");
    }

    // getAllStackTraces lists only live threads, so a thread that has ended drops out of the set.
    private static Set<Thread> stateMachineThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("StateMachine")).collect(Collectors.toSet());
    }

    @Test
    public void cameraKeyAndFocusThenCameraKeySaveJpegsShownAsThumbnail() throws IOException {
        PhotoProActivity activity = launch(new Intent(mApp, PhotoProActivity.class));
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/PHOTOGRAPHY_PRO");

        press(activity, KeyEvent.KEYCODE_CAMERA);
        await(() -> jpegCount(dir) == 1, "a JPEG in " + dir);
        View thumbnail = activity.findViewById(R.id.content_pallet);
        await(thumbnail::isShown, "the thumbnail");

        // The focus key is held down across the second camera-key press and is released only after
        // that press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        idle(500);
        press(activity, KeyEvent.KEYCODE_CAMERA);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
        await(() -> jpegCount(dir) == 2, "a second JPEG in " + dir);

        // The thumbnail holds the second photo (media row 2): a tap opens it in the album.
        Intent[] started = new Intent[1];
        // The click is retried inside await until the opened intent carries media id 2, since the
        // thumbnail may still hold the first photo. The one-element array lets the lambda keep the
        // last non-null intent.
        await(() -> {
            thumbnail.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            started[0] = intent == null ? started[0] : intent;
            return intent != null && ContentUris.parseId(intent.getData()) == 2;
        }, "the second photo from the thumbnail");
        Intent album = started[0];
        assertEquals(Intent.ACTION_VIEW, album.getAction());
        assertEquals("image/jpeg", album.getType());
        // The DATA column gives the file path of the opened row, which must lie in dir.
        try (Cursor c = mApp.getContentResolver().query(album.getData(),
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File newest = new File(c.getString(0));
            assertEquals(dir, newest.getParentFile());
            byte[] head = new byte[2];
            try (FileInputStream in = new FileInputStream(newest)) {
                assertEquals(2, in.read(head));
            }
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the file begins as a JPEG.
            assertEquals((byte) 0xFF, head[0]);
            assertEquals((byte) 0xD8, head[1]);
        }
    }

    private PhotoProActivity launch(Intent intent) {
        // Keeping the controller in the field lets tearDown pause, stop and destroy the activity
        // after the test.
        mController = CameraScreen.launch(intent);
        return mController.get();
    }

    private static SurfaceView findSurfaceView(View container) {
        // The cast fails if the container is not a ViewGroup, and only its direct children are
        // searched. The first SurfaceView among them is returned.
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof SurfaceView) {
                return (SurfaceView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no SurfaceView");
    }
}
