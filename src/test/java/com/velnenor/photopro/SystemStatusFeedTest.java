package com.velnenor.photopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingsFactory;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;
import com.velnenor.standin.camera.ShadowStandInCaptureSession;
import com.velnenor.standin.camera.ShadowStandInImageReader;
import com.velnenor.standin.camera.ShadowStandInSurfaceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * System status: the battery, thermal and storage events reach the running camera screen: its status bar
 * shows the battery level and the heat, and a low battery and a full storage open their dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCaptureSession.class, ShadowStandInImageReader.class,
        ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class})
public class SystemStatusFeedTest {

    @Test
    public void lowBatteryHeatAndFullStorageReachTheCameraScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The consent and setup-wizard messages are marked never-show and saved before the
        // activity is built, so the camera screen starts without either of them in front.
        MessageSettings messages = SettingsFactory.create(app, null).getMessageSettings();
        messages.setNeverShow(MessageType.CTA_DATA_CONSENT, true);
        messages.setNeverShow(MessageType.SETUP_WIZARD, true);
        messages.save();
        PhotoProActivity activity = Robolectric.buildActivity(PhotoProActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Level and scale give the percentage: 30 of 200 is 15%, which the battery text must show.
        // The low flag must raise the low-battery dialog.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_BATTERY_LOW, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15%", ((TextView) activity.findViewById(R.id.battery_text)).getText().toString());
        assertEquals(app.getString(R.string.photopro_strings_dialog_low_battery_warning_txt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A moderate thermal status from the shadowed PowerManager is enough to set the thermal
        // warning and show the thermal indicator.
        shadowOf(app.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isThermalWarningReceived());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thermal).getVisibility());

        // The storage is read again when media is mounted or removed, and after each picture.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 0, 0);
        // The stats registered above give the external storage a million blocks with none free or
        // available. The mount broadcast therefore makes the storage check find it full and open
        // the memory-full dialog.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.photopro_strings_dialog_memory_full_txt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
