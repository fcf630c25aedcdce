/*
 * Tests the consent flow a first-run user goes through: a Permissions dialog, then a Privacy
 * policy dialog, after which the choice is stored. The never-show flag is also set, and the camera
 * intent the activity was handed is started. The consent helper goes through the whole flow once
 * for each privacy-policy button, positive then negative. One test therefore covers both stored
 * outcomes. The second pass starts the activity again directly and expects the same two dialogs.
 */
package com.velnenor.photopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DataConsentActivityTest {

    /** The intent the camera activity hands over, to be started once the user has chosen. */
    private static final ComponentName CAMERA =
            new ComponentName("com.velnenor.photopro", "com.velnenor.photopro.PhotoProActivity");

    @Test
    public void firstRunShowsPermissionsAndPrivacyPolicyThenStoresTheChoiceAndStartsTheCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the camera component with the package manager shadow so the forwarded intent
        // names a known activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(CAMERA);
        CameraProSetting.getInstance().getCurrentPrimaryKey(); // waits for the stored settings
        // Before either pass, consent has not been marked never-show, so the dialogs are expected
        // to appear.
        assertFalse(SettingsFactory.create(app, null).getMessageSettings()
                .isNeverShow(MessageType.CTA_DATA_CONSENT));

        // The positive button stores ACCEPT and the negative one stores DECLINE; each pass uses a
        // new activity.
        consent(app, DialogInterface.BUTTON_POSITIVE, PrivacyPolicy.ACCEPT);
        consent(app, DialogInterface.BUTTON_NEGATIVE, PrivacyPolicy.DECLINE);
    }

    private static void consent(Application app, int privacyPolicyButton, PrivacyPolicy expected) {
        // The camera intent travels as an extra and is started only once the user has chosen.
        Intent launch = new Intent(app, DataConsentActivity.class)
                .putExtra(DataConsentActivity.PHOTOPRO_START_INTENT, new Intent().setComponent(CAMERA))
                .putExtra(DataConsentActivity.SHOW_WHEN_LOCK, false);
        DataConsentActivity activity =
                Robolectric.buildActivity(DataConsentActivity.class, launch).setup().get();

        // getLatestDialog returns the dialog shown most recently, which right after setup is the
        // permission dialog.
        AlertDialog permissions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permissions", shadowOf(permissions).getTitle().toString());
        // Exactly one permission entry is listed.
        assertEquals(1, ((ListView) permissions.findViewById(R.id.permission_list)).getCount());
        // Upright: the consent screen turns with the phone, so its panel needs no turn.
        assertEquals(0f, ((ViewGroup) permissions.getWindow().getDecorView()).getChildAt(0)
                .getRotation(), 0f);
        permissions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal and the showing of the next dialog, so getLatestDialog then returns
        // the privacy policy.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog privacyPolicy = (AlertDialog) ShadowDialog.getLatestDialog();
        // The permission dialog must be closed, not left under the privacy policy.
        assertFalse(permissions.isShowing());
        assertEquals("Privacy policy", shadowOf(privacyPolicy).getTitle().toString());
        String text = ((TextView) privacyPolicy.findViewById(R.id.alert_dialog_header_txt))
                .getText().toString();
        assertTrue(text, text.contains("anonymous usage data"));
        // The button under test decides the stored policy; idling afterwards lets the choice be
        // saved and the camera started.
        privacyPolicy.getButton(privacyPolicyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(expected, CameraProSetting.getInstance().get(CommonSettings.PRIVACY_POLICY));
        // Either answer marks the consent as never to be shown again.
        assertTrue(SettingsFactory.create(app, null).getMessageSettings()
                .isNeverShow(MessageType.CTA_DATA_CONSENT));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent is the one passed in, and the consent activity then finishes.
        assertEquals(CAMERA, started.getComponent());
        assertTrue(activity.isFinishing());
    }
}
