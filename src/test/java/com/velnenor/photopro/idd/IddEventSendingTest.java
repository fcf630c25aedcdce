/*
 * Tests that app events reach the Idd event manager with the app state they are built from, and
 * only while the privacy policy is accepted. Events are read back from the addEvent lines logged
 * under the Idd tag, after the IddManagerThread looper has been idled. One test sends launch and
 * setting events directly. The others drive the camera screen through CameraScreen helpers by
 * launching it with different intents, pressing the camera key, raising heat and removing the
 * camera. Each then checks the launch, photo, thermal or camera-not-available events that were
 * sent.
 */
package com.velnenor.photopro.idd;

import static com.velnenor.photopro.CameraScreen.await;
import static com.velnenor.photopro.CameraScreen.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.velnenor.photopro.CameraImageActivity;
import com.velnenor.photopro.CameraScreen;
import com.velnenor.photopro.LaunchTrigger;
import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.Geotag;
import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.idd.core.IddManager;
import com.velnenor.photopro.idd.event.IddContext;
import com.velnenor.photopro.idd.event.IddLaunchEvent;
import com.velnenor.photopro.idd.event.IddSettingEvent;
import com.velnenor.photopro.idd.value.IddUserControl;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.systemmonitor.BatteryChangedReceiver;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;
import com.velnenor.standin.camera.ShadowStandInImageReader;
import com.velnenor.standin.camera.ShadowStandInSurfaceUtils;
import com.velnenor.standin.camera.StandInCamera;
import com.velnenor.standin.display.ShadowStandInSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraScreen.ShadowRecordingSession.class, ShadowStandInImageReader.class,
        ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class,
        ShadowStandInSurfaceView.class})
public class IddEventSendingTest {

    @Test
    public void eventsReachIddWithTheAppStateOnlyWhilePrivacyPolicyIsAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manager is set up before any event is sent; sentToIdd later reads back what was
        // logged under the Idd tag.
        IddManager.init(app, new IddCamLog());
        CameraProSetting setting = CameraProSetting.getInstance();
        setting.getCurrentPrimaryKey(); // waits until the stored common settings are loaded

        // App state the events are built from: the launch, the mode, the battery level and the GPS
        // tag setting.
        IddContext.INSTANCE.launchedBy(LaunchTrigger.HOME).mode(CapturingMode.MANUAL_S);
        BatteryChangedReceiver battery = new BatteryChangedReceiver();
        // Level 21 of scale 50 is 42 percent, which the launch event must report as
        // batteryLevel=42.
        battery.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        IddLaunchEvent.Context.setBatteryChangedReceiver(battery);

        // With the policy accepted, one launch and one geotag change must give exactly two events.
        setting.set(CommonSettings.PRIVACY_POLICY, PrivacyPolicy.ACCEPT);
        sendLaunchAndGeotagChange(setting);
        List<String> sent = sentToIdd();
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("addEvent: PhotoProLaunched{launchedBy=HOME, mode=S,"));
        assertTrue(sent.get(0), sent.get(0).endsWith("thermalStatus=NORMAL, batteryLevel=42}"));
        // The expected before=OFF means the stored geotag started as OFF, so the helper flipped it
        // to ON.
        assertEquals("addEvent: PhotoProSettingChanged{launchedBy=HOME, mode=S, before=OFF, after=ON,"
                + " changeLocation=MENU, setting=GEO_TAG}", sent.get(1));

        // After declining, the same two sends add nothing, so the logged list must equal the
        // earlier one.
        setting.set(CommonSettings.PRIVACY_POLICY, PrivacyPolicy.DECLINE);
        sendLaunchAndGeotagChange(setting);
        assertEquals(sent, sentToIdd());
    }

    @Test
    public void oneLaunchEventPerLaunchWithHowAndModeColdOnlyFirstAndNoneOnceDeclined() {
        Application app = RuntimeEnvironment.getApplication();
        CameraScreen.installReturningUser(app);
        IddLaunchEvent.Context.setBootUpInCold(true); // the first launch in this process

        // The package launch intent counts as a launch from HOME, and this first launch is the
        // cold one.
        CameraScreen.launch(app.getPackageManager().getLaunchIntentForPackage(
                app.getPackageName())).pause().stop().destroy();
        // The still-image camera intent goes to CameraImageActivity. The intent that activity
        // starts is used for the later launches, which must count as HW_CAMERA_KEY.
        Intent cameraIntent = shadowOf(Robolectric.buildActivity(CameraImageActivity.class,
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)).setup().get())
                .getNextStartedActivity();
        CameraScreen.launch(cameraIntent).pause().stop().destroy();
        List<String> sent = sentToIdd();
        // One launch event per launch, with the cold boot flag true only on the first.
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith(
                "addEvent: PhotoProLaunched{launchedBy=HOME, mode=P, isColdBoot=true,"));
        assertTrue(sent.get(1), sent.get(1).startsWith(
                "addEvent: PhotoProLaunched{launchedBy=HW_CAMERA_KEY, mode=P, isColdBoot=false,"));

        // With the policy declined, a third launch must send nothing new.
        CameraProSetting.getInstance().set(CommonSettings.PRIVACY_POLICY, PrivacyPolicy.DECLINE);
        CameraScreen.launch(cameraIntent).pause().stop().destroy();
        assertEquals(sent, sentToIdd());
    }

    @Test
    public void eachCaptureSendsAPhotoEventWithItsModeTriggerAndSettings() {
        Application app = RuntimeEnvironment.getApplication();
        CameraScreen.installReturningUser(app);
        // The screen is launched by an explicit intent, which the events report as
        // launchedBy=OTHER.
        ActivityController<PhotoProActivity> controller =
                CameraScreen.launch(new Intent(app, PhotoProActivity.class));
        // A camera key press takes a picture, and the test waits until exactly one photo event has
        // been sent.
        press(controller.get(), KeyEvent.KEYCODE_CAMERA);
        await(() -> sentToIdd("PhotoProPhotoTaken").size() == 1, "a photo event");
        // Another mode, as set on the settings screen, holds from the next resume.
        controller.pause();
        CameraProSetting setting = CameraProSetting.getInstance();
        // The mode changes to S for the current camera while the screen is paused, so the second
        // photo event must carry mode=S.
        setting.changeCameraSetting(CapturingMode.MANUAL_S, setting.get(CommonSettings.CAMERA_ID));
        controller.resume();
        // The camera must settle after resume before the second press.
        CameraScreen.awaitCameraSettled();
        press(controller.get(), KeyEvent.KEYCODE_CAMERA);
        await(() -> sentToIdd("PhotoProPhotoTaken").size() == 2, "a second photo event");
        controller.pause().stop().destroy();

        List<String> photos = sentToIdd("PhotoProPhotoTaken");
        assertTrue(photos.get(0), photos.get(0).startsWith(
                "addEvent: PhotoProPhotoTaken{launchedBy=OTHER, mode=P, environment="));
        assertTrue(photos.get(1), photos.get(1).startsWith(
                "addEvent: PhotoProPhotoTaken{launchedBy=OTHER, mode=S, environment="));
        // Both photos come from the camera key rather than a burst, and each event carries the
        // settings snapshot.
        for (String photo : photos) {
            assertTrue(photo, photo.contains("captureTrigger=CAMERA_KEY"));
            assertTrue(photo, photo.contains("manualBurst=False"));
            assertTrue(photo, photo.contains("setting=PhotoProSetting{"));
        }
    }

    @Test
    public void heatSendsThermalEventsAsTheScreenWarnsAndShutsDown() {
        Application app = RuntimeEnvironment.getApplication();
        CameraScreen.installReturningUser(app);
        ActivityController<PhotoProActivity> controller =
                CameraScreen.launch(new Intent(app, PhotoProActivity.class));
        // A moderate thermal status must give the first thermal event,
        // HEATED_OVER_COOLING_ULTRA_LOW. The critical broadcast then shows the shutting-down
        // dialog and must give FORCE_QUIT.
        shadowOf(app.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        CameraScreen.idle(100);
        app.sendBroadcast(new Intent("com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL"));
        CameraScreen.idle(100);
        assertEquals(app.getString(R.string.photopro_strings_error_high_temp_shutting_down_txt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        controller.pause().stop().destroy();

        List<String> thermal = sentToIdd("PhotoProThermalWarning");
        // Exactly these two thermal events, in this order.
        assertEquals(thermal.toString(), 2, thermal.size());
        assertEquals("addEvent: PhotoProThermalWarning{launchedBy=OTHER, mode=P,"
                + " action=HEATED_OVER_COOLING_ULTRA_LOW}", thermal.get(0));
        assertEquals("addEvent: PhotoProThermalWarning{launchedBy=OTHER, mode=P,"
                + " action=FORCE_QUIT}", thermal.get(1));
    }

    @Test
    public void cameraThatFailsToOpenSendsCameraNotAvailable() {
        Application app = RuntimeEnvironment.getApplication();
        CameraScreen.installReturningUser(app);
        ActivityController<PhotoProActivity> controller =
                CameraScreen.launch(new Intent(app, PhotoProActivity.class));
        controller.pause();
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera(StandInCamera.CAMERA_ID);
        controller.resume();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the error dialog");
        assertEquals(app.getString(R.string.photopro_strings_dialog_error_in_use_txt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        controller.pause().stop().destroy();

        // The events are joined with a bar, so a second camera-not-available event would change
        // the string and fail the check.
        assertEquals("addEvent: PhotoProCameraNotAvailable{launchedBy=OTHER, mode=P,"
                + " action=FAILED_TO_OPEN, reason=DEVICE_ERROR, isCameraAvailable=true}",
                String.join("|", sentToIdd("PhotoProCameraNotAvailable")));
    }

    // Sends one launch event and one geotag setting event. The geotag is flipped from its stored
    // value, so a real change happens whatever that value is, and the event carries both values
    // with MENU as where it was changed.
    private static void sendLaunchAndGeotagChange(CameraProSetting setting) {
        new IddLaunchEvent().send();
        Geotag before = setting.get(CommonSettings.GEOTAG);
        Geotag after = before == Geotag.ON ? Geotag.OFF : Geotag.ON;
        setting.set(CommonSettings.GEOTAG, after);
        new IddSettingEvent().changeLocation(IddUserControl.MENU)
                .setting(CommonSettings.GEOTAG, before, after).send();
    }

    /** Lets IddManagerThread handle what is queued, then returns what Idd.addEvent logged. */
    private static List<String> sentToIdd() {
        // The IddManagerThread is found among all live threads by type and name. If no such thread
        // is running, nothing is idled and only what is already logged is returned.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "IddManagerThread".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        List<String> messages = new ArrayList<>();
        // Every message logged under the Idd tag so far, in order. The list grows across calls, so
        // a later call includes the earlier messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Idd")) {
            messages.add(item.msg);
        }
        return messages;
    }

    // Keeps only the addEvent lines of the named event. The name must be followed by an opening
    // brace, so an event whose name merely starts with it does not match.
    private static List<String> sentToIdd(String message) {
        return sentToIdd().stream().filter(m -> m.startsWith("addEvent: " + message + "{"))
                .collect(Collectors.toList());
    }
}
