/*
 * Saves one mode's settings into the memory recall slot and then recalls them. The settings are
 * loaded first, then switched to MANUAL_P on the wide camera with EV set to Ev.P1_3. The save run
 * checks that two value fields are fully on screen. It confirms the save, then dismisses the saved
 * note. After that the mode's own EV is changed to Ev.M1_3. The recall run's same button switches
 * to mode MR and brings back Ev.P1_3 from the slot.
 */
package com.velnenor.photopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.Ev;
import com.velnenor.photopro.device.CameraInfo.CameraId;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCameraCharacteristics.class)
public class MemoryRecallActivityTest {

    /**
     * A 411 by 960 dp portrait screen at 420 dpi; the visibility check below measures the panel
     * against this size.
     */
    @Test
    @Config(qualifiers = "w411dp-h960dp-port-420dpi")
    public void savesTheModeSettingsToTheMemorySlotAndRecallsThem() throws Exception {
        // Reuses the settings preparation of the settings test, so the camera settings are loaded
        // before they are changed here.
        CameraSettingsActivityTest.prepareCamera();
        CameraProSetting setting = CameraProSetting.getInstance();
        // The mode and camera id that the slot is expected to save.
        setting.changeCameraSetting(CapturingMode.MANUAL_P, CameraId.WIDE);
        setting.set(CameraSettings.EV, Ev.P1_3);

        // Save, as the settings menu starts it: confirm, then the "saved" note.
        MemoryRecallActivity save = start(true);
        // The panel shows each value whole on the phone's display: the Fn row's last, WB's last.
        for (int id : new int[] {R.id.memory_recall_face_eye,
                R.id.memory_recall_white_balance_gm_value}) {
            // getGlobalVisibleRect is false when nothing of the view is on screen. An equal width
            // means no part of it is cut off at either side.
            View value = save.findViewById(id);
            Rect shown = new Rect();
            assertTrue(value.getGlobalVisibleRect(shown) && shown.width() == value.getWidth());
        }
        // In the save run this button asks for confirmation first.
        save.findViewById(R.id.memory_recall_button_save_set).performClick();
        pressPositiveOfLatestDialog();
        // Confirming writes the slot: MANUAL_P as its layout mode and the wide camera as its saved
        // camera id.
        assertEquals(CapturingMode.MANUAL_P, setting.get(CommonSettings.LAYOUT_MODE));
        assertEquals(CameraId.WIDE, setting.get(CommonSettings.SAVED_CAMERA_ID_ON_MR));
        // The second dialog is the saved note; dismissing it finishes the activity.
        pressPositiveOfLatestDialog();
        assertTrue(save.isFinishing());

        // The mode's own value changes later; recalling brings the saved one back, in mode MR.
        setting.set(CameraSettings.EV, Ev.M1_3);
        // With the flag false the same button recalls the slot, and no dialog is expected.
        MemoryRecallActivity recall = start(false);
        recall.findViewById(R.id.memory_recall_button_save_set).performClick();
        idle();
        assertEquals(CapturingMode.MR, setting.get(CommonSettings.CAPTURING_MODE));
        assertEquals(CameraId.WIDE, setting.getCurrentCameraId());
        // Ev.P1_3 comes back, not the Ev.M1_3 just set, so the value came from the slot.
        assertEquals(Ev.P1_3, setting.get(CameraSettings.EV));
        assertTrue(recall.isFinishing());
    }

    /**
     * isSave picks the save run (true) or the recall run (false); the idle lets the panel's values
     * be bound before they are read.
     */
    private static MemoryRecallActivity start(boolean isSave) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoryRecallActivity.class)
                .putExtra("isSaveMemoryRecall", isSave);
        MemoryRecallActivity activity =
                Robolectric.buildActivity(MemoryRecallActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Idles first so the dialog the click asked for is shown. It then asserts the latest dialog is
     * showing, so an already-dismissed dialog fails the test instead of being clicked.
     */
    private static void pressPositiveOfLatestDialog() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
