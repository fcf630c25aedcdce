/*
 * Each test starts from CameraScreen.installReturningUser. The recorded sessions and requests are
 * therefore cleared, and no consent or setup wizard comes up. The camera screen is launched
 * through CameraScreen.launch, and its controller is kept so tearDown can end the activity. The
 * location manager shadow supplies fixes and turns the service on and off. Results are checked on
 * disk, in the DCIM folder or the EXTRA_OUTPUT file, and in the activity's result code and intent.
 * Waits use CameraScreen's helpers, which advance the main looper in 50 ms steps and sleep in
 * between so the camera and saver threads can run.
 */
package com.velnenor.photopro;

import static com.velnenor.photopro.CameraScreen.await;
import static com.velnenor.photopro.CameraScreen.idle;
import static com.velnenor.photopro.CameraScreen.jpegCount;
import static com.velnenor.photopro.CameraScreen.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The camera screen as the phone and other apps start it: geotag with the location service, a
 * launch from the lock screen, and a picture taken for another app (IMAGE_CAPTURE).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraScreen.ShadowRecordingSession.class, ShadowStandInImageReader.class,
        ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class,
        ShadowStandInSurfaceView.class})
public class OutsideLaunchTest {
    private Application mApp;
    private ShadowLocationManager mLocation;
    // Set by launch. tearDown ends it only if a test launched something, and tests that launch
    // twice end the first activity themselves before the second launch.
    private ActivityController<PhotoProActivity> mController;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Clears the recorded requests, repeating targets and sessions of the previous test, and
        // stores consent so the camera screen opens directly.
        CameraScreen.installReturningUser(mApp);
        mLocation = shadowOf(mApp.getSystemService(LocationManager.class));
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Ends the last activity launched, so its camera session and location listeners do not
            // carry into the next test.
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void geotagFollowsTheGpsFixIntoTheIconAndExifWhileTheScreenIsResumedAndLocationIsOn() {
        turnGeotagOn(true);
        PhotoProActivity activity = launch(new Intent(mApp, PhotoProActivity.class));
        ImageView icon = activity.findViewById(R.id.geo_tag);
        assertTrue(icon.isShown());
        // Before any fix the icon holds an AnimationDrawable; once a fix arrives it holds a
        // different drawable.
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the registered listeners; the 100 ms idle lets the screen handle it.
        mLocation.simulateLocation(fix);
        idle(100);
        assertFalse(icon.getDrawable() instanceof AnimationDrawable);

        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/PHOTOGRAPHY_PRO");
        // The camera key is sent down, followed 100 ms later by up, as a single press.
        press(activity, KeyEvent.KEYCODE_CAMERA);
        float[] latLong = new float[2];
        // Read once the saver has written the whole file.
        await(() -> jpegCount(dir) == 1 && readLatLong(dir.listFiles()[0], latLong),
                "a geotagged JPEG in " + dir);
        // Compared within 1e-4 as floats. The wait above keeps going until the EXIF of the file
        // actually holds a position.
        assertArrayEquals(new float[] {35.6812f, 139.7671f}, latLong, 1e-4f);

        mController.pause();
        // Pausing removes every location listener, and resuming registers one again.
        assertTrue(mLocation.getLocationUpdateListeners().isEmpty());
        mController.resume();
        assertFalse(mLocation.getLocationUpdateListeners().isEmpty());

        // The location service turned off on the running screen (its providers with it): geotag
        // goes off.
        mLocation.setLocationEnabled(false);
        mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The service and the GPS provider are both off before the idle, so the screen sees
        // location fully off.
        idle(100);
        assertFalse(icon.isShown());
        // The screen does more than hide the icon: it also stores geotag as OFF.
        assertEquals(Geotag.OFF, CameraProSetting.getInstance().get(CommonSettings.GEOTAG));
    }

    @Test
    public void locationOffAtLaunchOffersItsSettingsAndDecliningTurnsGeotagOff() {
        // Geotag is on with the permission, but the location service is off, so the screen offers
        // the location settings.
        turnGeotagOn(false);
        PhotoProActivity activity = launch(new Intent(mApp, PhotoProActivity.class));
        locationDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Being sent to the settings keeps geotag on until the user comes back.
        assertEquals(Geotag.ON, CameraProSetting.getInstance().get(CommonSettings.GEOTAG));

        // Back from the location settings with the service still off.
        mController.pause().resume();
        // Pausing and resuming shows the dialog again; back on it is taken as declining.
        locationDialog().onBackPressed();
        idle(100);
        assertEquals(Geotag.OFF, CameraProSetting.getInstance().get(CommonSettings.GEOTAG));
        assertFalse(activity.findViewById(R.id.geo_tag).isShown());
    }

    @Test
    public void aLockScreenLaunchShowsTheCameraOverTheLockScreenAndNoOtherDoes() {
        ShadowKeyguardManager keyguard = shadowOf(mApp.getSystemService(KeyguardManager.class));
        // Three lock states: secure and swipe lock the keyguard, and only secure makes it secure;
        // none leaves it unlocked.
        for (String lock : new String[] {"secure", "swipe", "none"}) {
            keyguard.setKeyguardLocked(!lock.equals("none"));
            keyguard.setIsKeyguardSecure(lock.equals("secure"));
            // CameraImageActivity receives the still-image intent and starts another activity;
            // that started intent is then given to PhotoProGestureTriggerActivity.
            Activity forwarder = Robolectric.buildActivity(CameraImageActivity.class,
                    new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)).setup().get();
            Intent forwarded = shadowOf(forwarder).getNextStartedActivity();
            ActivityController<PhotoProGestureTriggerActivity> camera = Robolectric.buildActivity(
                    PhotoProGestureTriggerActivity.class, forwarded).create();
            // Show-when-locked holds exactly when the keyguard is locked, secure or swipe. The
            // lock name is the failure message.
            assertEquals(lock, !lock.equals("none"), shadowOf(camera.get()).getShowWhenLocked());
            camera.destroy();
        }
    }

    @Test
    public void imageCaptureTakesOnePictureInTheOneShotModeIntoExtraOutputNotIntoTheAppsOwnFiles()
            throws IOException {
        File output = new File(Environment.getExternalStorageDirectory(), "for-the-caller.jpg");
        // The caller's file is given as a file URI in EXTRA_OUTPUT.
        Intent capture = imageCapture().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        PhotoProActivity activity = launch(capture);
        // An image-capture launch switches the screen to the one-shot photo mode.
        assertEquals(CapturingMode.ONE_SHOT_PHOTO,
                CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE));

        press(activity, KeyEvent.KEYCODE_CAMERA);
        // The screen finishes itself once the picture is handed over.
        await(activity::isFinishing, "the camera screen finishing");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(output)) {
            assertEquals(2, in.read(head));
        }
        // The file starts with the two bytes every JPEG file begins with, so a JPEG was written to
        // the caller's path.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);

        // A file of this app's own is not the caller's to write: nothing is written there.
        mController.pause().stop().destroy();
        // A path inside this app's own files directory, given as the output.
        File own = new File(mApp.getFilesDir(), "own.jpg");
        PhotoProActivity second = launch(imageCapture().putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(own)));
        press(second, KeyEvent.KEYCODE_CAMERA);
        await(second::isFinishing, "the camera screen finishing");
        // The capture ends as cancelled, and the file is not created.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertFalse(own.exists());
    }

    @Test
    public void imageCaptureWithoutOutputGivesABitmapAndBackCancelsWithTheUsersModeKept() {
        PhotoProActivity activity = launch(imageCapture());
        // Back is handled within the key press itself: the screen is already finishing without any
        // wait.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        mController.pause().stop().destroy();
        // After the cancelled launch ends, the stored capturing mode is the default again; the
        // one-shot mode is not kept.
        assertEquals(CapturingMode.getDefaultValue(),
                CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE));

        PhotoProActivity second = launch(imageCapture());
        press(second, KeyEvent.KEYCODE_CAMERA);
        await(second::isFinishing, "the camera screen finishing");
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        // Without EXTRA_OUTPUT, the result intent carries the picture as a Bitmap under data.
        assertTrue(shadowOf(second).getResultIntent().getParcelableExtra("data")
                instanceof Bitmap);
    }

    /**
     * Geotag on, as the user chose it, with the location permission; the location service on or
     * off.
     */
    private void turnGeotagOn(boolean isLocationEnabled) {
        // Geotag on in the settings, with the fine location permission granted; isLocationEnabled
        // sets the location service on or off.
        CameraProSetting.getInstance().set(CommonSettings.GEOTAG, Geotag.ON);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mLocation.setLocationEnabled(isLocationEnabled);
    }

    /**
     * The intent another app sends, resolved as the system would.
     */
    private Intent imageCapture() {
        // Limited to this app's package and resolved through the package manager, then made
        // explicit with the resolved class name. If nothing matched, resolveActivity would return
        // null and this line would throw.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setPackage(
                mApp.getPackageName());
        return intent.setClassName(mApp, mApp.getPackageManager().resolveActivity(intent, 0)
                .activityInfo.name);
    }

    // Returns false when the file cannot be read yet or holds no position, so the wait around it
    // simply tries again.
    private static boolean readLatLong(File jpeg, float[] latLong) {
        try {
            return new ExifInterface(jpeg.getPath()).getLatLong(latLong);
        } catch (IOException e) {
            return false;
        }
    }

    // Waits up to CameraScreen's 30 s timeout for a showing dialog. It then requires the message
    // to be the location-disabled text, so an unrelated dialog fails the test.
    private AlertDialog locationDialog() {
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), "the location dialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.photopro_strings_dialog_location_service_disabled_txt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    // Keeps the controller so tearDown and the tests can pause, stop and destroy this launch.
    private PhotoProActivity launch(Intent intent) {
        mController = CameraScreen.launch(intent);
        return mController.get();
    }
}
