/*
 * Walks the debug menu and the debug camera settings screen under Robolectric, with the build type
 * set to userdebug. In the menu, the test toggles the first debug key and follows the link row;
 * the intent the link starts is used to build the camera settings screen. There a mode and an EV
 * value are chosen through choice dialogs and read back from CameraProSetting. The EV row is
 * checked again after the screen is recreated. The helpers find a row by its title, click it, or
 * pick an item in the latest dialog, idling the main looper after each step.
 */
package com.velnenor.photopro.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.CameraSettingsActivityTest;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.Ev;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCameraCharacteristics.class)
public class DebugScreensTest {

    @Test
    public void debugScreensOpenAndKeepTheValuesChangedThere() throws Exception {
        CameraSettingsActivityTest.prepareCamera();
        // The build type is set before the menu starts, and the menu must then stay open rather
        // than finish.
        ShadowBuild.setType("userdebug");

        // Debug menu: a debug switch is kept; its link opens the debug camera settings.
        FragmentActivity menu = Robolectric.buildActivity(DebugMenuActivity.class).setup().get();
        idle();
        assertFalse(menu.isFinishing());
        // The rows are read from the view of the menu's first fragment. Row 1 is taken to be the
        // switch for the first key in KEYS, and row 0 the link.
        ViewGroup list = (ViewGroup) menu.getSupportFragmentManager().getFragments().get(0).getView();
        String key = DebugParameterUtils.INSTANCE.getKEYS().get(0);
        list.getChildAt(1).performClick();
        assertTrue(DebugParameterUtils.INSTANCE.isEnabled(menu, key));
        list.getChildAt(0).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(DebugCameraSettingsActivity.class.getName(), next.getComponent().getClassName());

        // Debug camera settings: change the mode to P, then EV; both are stored and shown again
        // after the screen is recreated.
        ActivityController<DebugCameraSettingsActivity> controller =
                Robolectric.buildActivity(DebugCameraSettingsActivity.class, next).setup();
        idle();
        clickRow(controller.get(), R.string.debug_setting_capturing_mode_title_txt);
        // Position 1 in the capturing mode dialog must be manual P.
        pick(1);
        assertEquals(CapturingMode.MANUAL_P, CameraProSetting.getInstance().get(CommonSettings.CAPTURING_MODE));
        clickRow(controller.get(), R.string.photopro_strings_exposure_value_txt);
        // EV is picked by its value, so its position in the list does not matter.
        pick(Ev.P1_3);
        assertEquals(Ev.P1_3, CameraProSetting.getInstance().get(CameraSettings.EV));
        // After recreate the row's value text must still be the EV's string, so the choice has to
        // outlast the activity being rebuilt.
        controller.recreate();
        idle();
        assertEquals(controller.get().getString(Ev.P1_3.getTextId()),
                valueOfRow(controller.get(), R.string.photopro_strings_exposure_value_txt));
    }

    /**
     * Only children the RecyclerView has laid out are searched, so a row that is not attached is
     * not found. A missing title fails the test with an AssertionError that names it.
     */
    private static View row(Activity activity, int titleId) {
        RecyclerView rows = activity.findViewById(R.id.settings_recycler_view);
        String title = activity.getString(titleId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.setting_title);
            if (text != null && title.contentEquals(text.getText())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void clickRow(Activity activity, int titleId) {
        row(activity, titleId).performClick();
        idle();
    }

    private static String valueOfRow(Activity activity, int titleId) {
        return ((TextView) row(activity, titleId).findViewById(R.id.setting_value)).getText().toString();
    }

    /** Picks a position, or the row holding the given value, in the open choice dialog. */
    private static void pick(Object which) {
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // An Integer is used directly as the position. Any other value leaves position at -1, and
        // the loop scans the adapter for the item whose value is that very instance, which matches
        // enum constants such as Ev.P1_3. The loop stops at the first match.
        int position = which instanceof Integer ? (Integer) which : -1;
        for (int i = 0; position < 0 && i < choices.getAdapter().getCount(); i++) {
            Object item = choices.getAdapter().getItem(i);
            if (((com.velnenor.photopro.view.setting.settingitem.CameraSettingItem.CameraSettingValueItem) item)
                    .getValue() == which) {
                position = i;
            }
        }
        // A view for the chosen position is built from the adapter and clicked through the
        // ListView, which reaches the dialog's item click listener.
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
        idle();
    }

    /**
     * Runs the tasks queued on the main looper, so clicks, and the dialogs or setting changes they
     * post, are done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
