package com.velnenor.photopro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingsFactory;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingResource;
import com.velnenor.standin.camera.ShadowStandInCaptureSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the camera screen share: a returning user's phone, PhotoProActivity launched
 * up to a settled preview on the stand-in camera (with ShadowRecordingSession in the test's
 * shadows), the screen's controls worked as a user works them, and waits that run the main
 * looper while the camera threads work.
 */
public final class CameraScreen {
    private static final long TIMEOUT_MILLIS = 30000;

    private CameraScreen() {
    }

    /**
     * A returning user: consent given and the setup wizard not to be shown again.
     */
    public static void installReturningUser(Application app) {
        ShadowRecordingSession.sRequests.clear();
        ShadowRecordingSession.sRepeatingTargets.clear();
        ShadowRecordingSession.sSessions.clear();
        CameraProSetting.getInstance().set(CommonSettings.PRIVACY_POLICY, PrivacyPolicy.ACCEPT);
        MessageSettings messageSettings = SettingsFactory.create(app, null).getMessageSettings();
        messageSettings.setNeverShow(MessageType.CTA_DATA_CONSENT, true);
        messageSettings.setNeverShow(MessageType.SETUP_WIZARD, true);
        messageSettings.save();
    }

    public static ActivityController<PhotoProActivity> launch(Intent intent) {
        ActivityController<PhotoProActivity> controller =
                Robolectric.buildActivity(PhotoProActivity.class, intent).setup();
        PhotoProActivity activity = controller.get();
        await(() -> {
            View black = activity.findViewById(R.id.surface_container)
                    .findViewWithTag("black_screen");
            return black != null && black.getVisibility() != View.VISIBLE;
        }, "the preview");
        awaitCameraSettled();
        return controller;
    }

    /**
     * The first preview may start before the surface has its final size, and a mode change opens
     * the camera again: a new session follows. The screen is used once no new session has come
     * for 1 s (a key in between is dropped, as the camera is not previewing).
     */
    public static void awaitCameraSettled() {
        int sessions;
        do {
            sessions = ShadowRecordingSession.sSessions.size();
            idle(1000);
        } while (sessions != ShadowRecordingSession.sSessions.size());
    }

    public static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(100);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    public static void turnModeDialTo(Activity activity, CapturingMode mode) {
        click(activity, R.id.mode);
        ViewGroup container = (ViewGroup) view(activity, R.id.dial_container);
        String name = activity.getString(CameraSettingResource.getModeTitleResId(mode));
        View item = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (name.contentEquals(container.getChildAt(i).getContentDescription() == null ? ""
                    : container.getChildAt(i).getContentDescription())) {
                item = container.getChildAt(i);
            }
        }
        assertNotNull("dial item " + mode, item);
        View circle = view(activity, R.id.circle);
        long now = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        awaitCameraSettled();
    }

    public static void clickSubmenuItem(Activity activity, UserSettingValue value) {
        RecyclerView list = (RecyclerView) view(activity, R.id.submenu_recycler_view);
        String name = activity.getString(value.getTextId());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.submenu_name);
            if (name.contentEquals(text.getText())) {
                list.getChildAt(i).performClick();
                idle(200);
                return;
            }
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.submenu_name)).getText()).append(',');
        }
        fail("no submenu item " + value + " (" + name + ") in " + names);
    }

    public static void click(Activity activity, int id) {
        View view = view(activity, id);
        // As a user does: a control disabled during a capture is tapped once the capture ends.
        await(view::isEnabled, activity.getResources().getResourceEntryName(id) + " enabled");
        view.performClick();
        idle(200);
    }

    public static View view(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    /**
     * A scene of one colour (40 x 30) for the stand-in camera's preview.
     */
    public static BufferedImage plainScene(int rgb) {
        BufferedImage scene = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                scene.setRGB(x, y, rgb);
            }
        }
        return scene;
    }

    /**
     * The JPEGs in the folder and its subfolders.
     */
    public static int jpegCount(File dir) {
        File[] files = dir.listFiles();
        int count = 0;
        for (File file : files == null ? new File[0] : files) {
            count += file.isDirectory() ? jpegCount(file)
                    : file.getName().endsWith(".JPG") ? 1 : 0;
        }
        return count;
    }

    public static void idle(long millis) {
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /**
     * Runs the UI thread (and lets the camera threads work) until the condition holds.
     */
    public static void await(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no " + what);
            }
            idle(50);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The stand-in session, also keeping every request it is given, the targets of its latest
     * repeating request, and the sessions that have repeated a request.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowRecordingSession extends ShadowStandInCaptureSession {
        public static final List<CaptureRequest> sRequests = new CopyOnWriteArrayList<>();
        public static final Set<Surface> sRepeatingTargets = new CopyOnWriteArraySet<>();
        static final Set<ShadowRecordingSession> sSessions = new CopyOnWriteArraySet<>();

        @Implementation
        @Override
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            sRequests.addAll(requests);
            return super.captureBurstRequests(requests, executor, callback);
        }

        @Implementation
        @Override
        protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            sRequests.addAll(requests);
            sRepeatingTargets.clear();
            for (CaptureRequest request : requests) {
                sRepeatingTargets.addAll(request.getTargets());
            }
            sSessions.add(this);
            return super.setRepeatingBurstRequests(requests, executor, callback);
        }
    }
}
