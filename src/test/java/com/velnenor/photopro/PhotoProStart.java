package com.velnenor.photopro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;
import com.velnenor.standin.camera.ShadowStandInCaptureSession;
import com.velnenor.standin.camera.ShadowStandInImageReader;
import com.velnenor.standin.camera.ShadowStandInSurfaceUtils;
import com.velnenor.standin.display.ShadowStandInSurfaceView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command (README): runs the app under Robolectric, its host, with the stand-ins of
 * stubs/host. It starts the launcher activity (or -Dphotopro.activity=<class>), then whatever
 * activity the app starts, as the system would; lets the main looper run for -Dphotopro.seconds;
 * with -Dphotopro.answer=yes it presses the positive button of each dialog and goes through the
 * setup wizard; then taps the views of -Dphotopro.tap; a finished activity hands its result back
 * to its caller; logs to standard output and saves the window as a PNG (-Dphotopro.png), drawn on
 * the display -Dphotopro.display names (Robolectric qualifiers). As the phone or another app
 * would, it can also be a returning user's (-Dphotopro.user=returning), send an intent action
 * (-Dphotopro.action, -Dphotopro.output), lock the keyguard (-Dphotopro.lock) and give a location
 * (-Dphotopro.location).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCaptureSession.class, ShadowStandInImageReader.class,
        ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class,
        ShadowStandInSurfaceView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoProStart {
    /** -Dphotopro.answer=yes: a person who presses the positive button of each dialog. */
    private static final boolean ANSWER_YES = "yes".equals(System.getProperty("photopro.answer"));

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PhotoProStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String display = System.getProperty("photopro.display", "");
        if (!display.isEmpty()) {
            RuntimeEnvironment.setQualifiers(display);
        }
        if ("returning".equals(System.getProperty("photopro.user"))) {
            // A phone whose user has given consent and seen the setup wizard before.
            CameraScreen.installReturningUser(RuntimeEnvironment.getApplication());
        }
        String name = System.getProperty("photopro.activity", "");
        String action = System.getProperty("photopro.action", "");
        setUpPhone(RuntimeEnvironment.getApplication());
        Intent intent;
        if (!action.isEmpty()) {
            // As another app would: the intent resolves to one of the app's activities.
            intent = new Intent(action).setPackage(getClass().getPackage().getName());
            String output = System.getProperty("photopro.output", "");
            if (!output.isEmpty()) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(output).getAbsoluteFile()));
            }
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            intent.setClassName(intent.getPackage(), resolved.activityInfo.name);
        } else if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent().setComponent(new ComponentName(
                    RuntimeEnvironment.getApplication(), name.startsWith(".")
                            ? getClass().getPackage().getName() + name : name));
        }
        long seconds = Long.getLong("photopro.seconds", 5);
        Activity activity = null;
        ActivityController<? extends Activity> controller = null;
        Deque<ActivityController<? extends Activity>> callers = new ArrayDeque<>();
        Deque<Intent> requests = new ArrayDeque<>();
        Deque<String> taps = new ArrayDeque<>();
        for (String tap : System.getProperty("photopro.tap", "").split(",")) {
            if (!tap.isEmpty()) {
                taps.add(tap);
            }
        }
        boolean located = false;
        int steps = 6 + taps.size();
        for (int hop = 0; hop < steps; hop++) {
            if (intent != null) {
                System.out.println("PhotoProStart: starting " + intent);
                ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                        .getActivityInfo(intent.getComponent(), 0);
                controller = Robolectric.buildActivity(Class.forName(info.targetActivity != null
                                ? info.targetActivity : info.name).asSubclass(Activity.class),
                        intent).setup();
                activity = controller.get();
            } else if (!located) {
                located = true;
                locate(activity);
            } else if ("launch".equals(taps.peek())) {
                // The person starts the app again from the launcher.
                System.out.println("PhotoProStart: tapping " + taps.pop());
                intent = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
                continue;
            } else if (!taps.isEmpty()) {
                tap(activity, taps.pop());
            } else {
                break;
            }
            run(activity, seconds);
            intent = shadowOf(activity).getNextStartedActivity();
            // A finished activity started for a result hands it back to its caller, which resumes.
            while (intent == null && activity.isFinishing() && !callers.isEmpty()) {
                controller = callers.pop();
                System.out.println("PhotoProStart: back to "
                        + controller.get().getClass().getSimpleName());
                shadowOf(controller.get()).receiveResult(requests.pop(),
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                activity = controller.start().resume().get();
                run(activity, seconds);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            ShadowActivity.IntentForResult forResult =
                    shadowOf(activity).getNextStartedActivityForResult();
            if (intent != null && intent.getComponent() == null) {
                System.out.println("PhotoProStart: not followed (outside the app): " + intent);
                intent = null;
            } else if (intent != null && forResult != null && forResult.requestCode >= 0) {
                // The caller goes to the background under the activity it starts.
                callers.push(controller.pause().stop());
                requests.push(intent);
            }
        }
        report(activity);
        File png = new File(System.getProperty("photopro.png", "target/photopro-window.png"));
        save(activity, png);
        System.out.println("PhotoProStart: window of " + activity.getClass().getSimpleName()
                + " saved as " + png.getAbsolutePath());
    }

    /**
     * -Dphotopro.tap=a,b,...: once the started activities settle, a person taps each in turn: a
     * view of the window or the dialog in front, by its id name or its text or description, at its
     * centre; "back" presses the back key, "key:CAMERA" a key (KeyEvent's name without KEYCODE_),
     * "at:X:Y" the window at that point (px), "launch" starts the app again from the launcher.
     */
    private static void tap(Activity activity, String name) {
        System.out.println("PhotoProStart: tapping " + name);
        if ("back".equals(name)) {
            activity.onBackPressed();
            return;
        }
        if (name.startsWith("key:")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.substring(4));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        String[] at = name.startsWith("at:") ? name.split(":") : null;
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = at != null ? root : id != 0 ? root.findViewById(id) : find(root, name);
        if (view == null || !view.isShown()) {
            System.out.println("PhotoProStart: no " + name + " shown");
            return;
        }
        // The centre of what shows of the view (also of a turned one, such as a dial's item).
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        float x = at != null ? Float.parseFloat(at[1]) : shown.exactCenterX();
        float y = at != null ? Float.parseFloat(at[2]) : shown.exactCenterY();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View find(View view, String name) {
        if (view.isShown() && (view instanceof TextView && name.contentEquals(((TextView) view).getText())
                || name.contentEquals(view.getContentDescription() == null ? ""
                        : view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lets the main looper run; with -Dphotopro.answer=yes, presses each dialog's positive button
     * and goes through the setup wizard's pages.
     */
    private static void run(Activity activity, long seconds) throws InterruptedException {
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (ANSWER_YES && dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("PhotoProStart: answering the dialog with its positive button");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            if (ANSWER_YES && activity instanceof SetupWizardActivity && !activity.isFinishing()) {
                for (int id : new int[] {R.id.tutorial_got_it, R.id.tutorial_next}) {
                    View button = activity.findViewById(id);
                    if (button != null && button.isShown()) {
                        System.out.println("PhotoProStart: pressing "
                                + activity.getResources().getResourceEntryName(id));
                        button.performClick();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The phone's state for the launch: -Dphotopro.lock=secure|swipe locks the keyguard;
     * -Dphotopro.location=off|LAT,LON turns geotag on (the user's stored choice, location
     * permission granted) with the location service off, or on with a GPS fix to come.
     */
    private static void setUpPhone(Application app) {
        String lock = System.getProperty("photopro.lock", "");
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        keyguard.setKeyguardLocked(!lock.isEmpty());
        keyguard.setIsKeyguardSecure("secure".equals(lock));
        keyguard.setIsDeviceLocked("secure".equals(lock));
        String location = System.getProperty("photopro.location", "");
        if (!location.isEmpty()) {
            CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.ON);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(app.getSystemService(LocationManager.class))
                    .setLocationEnabled(!"off".equals(location));
        }
    }

    /**
     * Once the started activities settle on the camera screen, the GPS fix of
     * -Dphotopro.location=LAT,LON comes.
     */
    private static void locate(Activity activity) {
        String[] fix = System.getProperty("photopro.location", "").split(",");
        if (fix.length == 2 && activity instanceof PhotoProActivity && !activity.isFinishing()) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(fix[0]));
            location.setLongitude(Double.parseDouble(fix[1]));
            location.setTime(System.currentTimeMillis());
            System.out.println("PhotoProStart: GPS fix " + fix[0] + "," + fix[1]);
            shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        }
    }

    /**
     * What the calling app and the user would see: the result of a finished first activity,
     * whether the screen shows over the lock screen, and the saved pictures with their EXIF GPS.
     */
    private static void report(Activity activity) throws Exception {
        if (activity.isFinishing()) {
            Intent result = shadowOf(activity).getResultIntent();
            Object data = result == null ? null : result.getParcelableExtra("data");
            System.out.println("PhotoProStart: " + activity.getClass().getSimpleName()
                    + " finished with result " + shadowOf(activity).getResultCode()
                    + (data instanceof Bitmap ? ", data " + ((Bitmap) data).getWidth() + "x"
                            + ((Bitmap) data).getHeight() : ""));
        }
        System.out.println("PhotoProStart: shown over the lock screen: "
                + shadowOf(activity).getShowWhenLocked());
        try (Cursor c = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                float[] latLong = new float[2];
                boolean tagged = new ExifInterface(c.getString(0)).getLatLong(latLong);
                System.out.println("PhotoProStart: picture " + c.getString(0) + ", EXIF GPS "
                        + (tagged ? latLong[0] + "," + latLong[1] : "none"));
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f,
                    (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
