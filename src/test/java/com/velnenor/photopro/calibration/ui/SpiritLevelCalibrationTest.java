/*
 * Tests the spirit-level calibration screen under Robolectric. The first test feeds a fixed
 * accelerometer reading through the shadowed SensorManager and captures the roll that
 * SpiritLevelMonitor reports to a registered listener. It checks that the screen shows that roll
 * and that the button returns it as the result extra. It also checks that the settings screen
 * stores that extra as the level calibration offset. The second test sends the overheating
 * broadcast while the screen is stopped with its state saved, and checks that the warning dialog
 * shows once it resumes.
 */
package com.velnenor.photopro.calibration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velnenor.photopro.CameraSettingsActivity;
import com.velnenor.photopro.CameraSettingsActivityTest;
import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.util.SpiritLevelMonitor;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCameraCharacteristics.class)
public class SpiritLevelCalibrationTest {

    @Test
    public void calibrationReturnsTheRollReadOnALevelSurfaceAsOffset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors =
                shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The accelerometer is added to the shadow manager before the screen is built, so it is
        // there when the screen registers for sensor events.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // A one-element array lets the listener lambda keep the latest roll, since a captured
        // local variable cannot be reassigned.
        final float[] reported = new float[1];
        SpiritLevelMonitor.getInstance(app).registerSpiritLevelListener(
                (orientation, pitch, roll) -> reported[0] = roll);

        Activity activity = Robolectric.buildActivity(SpiritLevelCalibrationActivity.class)
                .setup().get();
        // Landscape, standing on a surface that is 3 degrees off level.
        double tilt = Math.toRadians(3);
        // The 3 degree tilt splits gravity between x and y: x is about 9.793 and y about 0.513
        // m/s², so the roll should come out near 3 degrees in size.
        float[] gravity = {(float) (9.80665 * Math.cos(tilt)), (float) (9.80665 * Math.sin(tilt)), 0};
        // The same reading is sent forty times, and each event gets its own copy of the values
        // array.
        for (int i = 0; i < 40; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(gravity.clone()).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the size of the roll is checked, to within 0.1 degree; its sign is not.
        assertEquals(3.0f, Math.abs(reported[0]), 0.1f);
        String shown = ((TextView) activity.findViewById(R.id.calibration_roll)).getText().toString();
        // The label must be the roll string formatted with exactly the reported value.
        assertEquals(activity.getString(R.string.photopro_strings_calibration_roll_txt, reported[0]), shown);

        activity.findViewById(R.id.calibration_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // A zero delta means the returned extra must equal the reported roll exactly.
        assertEquals(reported[0], result.getFloatExtra(
                SpiritLevelCalibrationActivity.EXTRA_CALIBRATION_OFFSET, 0), 0);

        // The settings screen started it (request 24) and stores what it returns.
        CameraSettingsActivityTest.prepareCamera();
        CameraSettingsActivity settings =
                Robolectric.buildActivity(CameraSettingsActivity.class).setup().get();
        // onActivityResult is called by reflection with request code 24 and the calibration
        // result, as if the calibration screen had just returned to the settings screen.
        ReflectionHelpers.callInstanceMethod(settings, "onActivityResult",
                ClassParameter.from(int.class, 24), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result));
        assertEquals(reported[0],
                CameraProSetting.getInstance().get(CommonSettings.LEVEL_CALIBRATION_OFFSET), 0);
    }

    @Test
    public void overheatingWhileInTheBackgroundShowsTheShutdownWarningOnReturn() {
        ActivityController<SpiritLevelCalibrationActivity> controller =
                Robolectric.buildActivity(SpiritLevelCalibrationActivity.class).setup();
        // The screen is paused, stopped and has saved its state when the broadcast arrives, a
        // point at which a dialog fragment commit is not allowed. The test checks that the warning
        // still appears once the screen is started and resumed.
        controller.pause().stop().saveInstanceState(new Bundle());

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL"));
        shadowOf(Looper.getMainLooper()).idle();

        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The warning is looked up by the fragment tag "dialog" and must be showing.
        DialogFragment warning = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("dialog");
        assertTrue(warning.getDialog().isShowing());
        controller.pause().stop().destroy();
    }
}
