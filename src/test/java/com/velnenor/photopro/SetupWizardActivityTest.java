/*
 * Drives the setup wizard activity through its two pages under Robolectric. It checks the page
 * titles, which navigation buttons show, and that back steps to the previous page. Finishing must
 * return RESULT_OK, record the wizard as never to be shown again, and clear the keep-screen-on
 * window flag.
 */
package com.velnenor.photopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {

    @Test
    public void wizardShowsItsTwoPagesAndReturnsOkWhenDone() {
        SetupWizardActivity activity =
                Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tutorial_title);
        View prev = activity.findViewById(R.id.tutorial_prev);
        View next = activity.findViewById(R.id.tutorial_next);
        View gotIt = activity.findViewById(R.id.tutorial_got_it);
        // The window keeps the screen on while the wizard is open; the same flag is checked again
        // after finishing, where it must be gone.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // On the first page neither prev nor got-it shows, so next is the only way forward.
        assertEquals("Welcome to PhotoPro", title.getText().toString());
        assertEquals(View.INVISIBLE, prev.getVisibility());
        assertEquals(View.INVISIBLE, gotIt.getVisibility());
        next.performClick();
        // The second page is the last one: next hides and prev appears.
        assertEquals("How to shoot", title.getText().toString());
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        activity.onBackPressed(); // back goes one page back, not out of the wizard
        assertEquals("Welcome to PhotoPro", title.getText().toString());
        assertFalse(activity.isFinishing());
        next.performClick();
        gotIt.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The never-show flag is read back through SettingsFactory, not from the activity, so
        // finishing must have stored it in the settings.
        assertTrue(SettingsFactory.create(activity, null).getMessageSettings()
                .isNeverShow(MessageType.SETUP_WIZARD));
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
