/*
 * Drives the camera settings screen the way a user would, in one long test that shares a single
 * settings singleton. Each step sees what the earlier steps stored. The test opens the Setup
 * category, picks a new value in a value dialog, flips a switch and opens a detail page. It then
 * confirms the licence and privacy pages and ends with a confirmed reset. Rows are found by their
 * setting key rather than by position, and every click is followed by running the main looper.
 * That way a dialog or fragment is committed before it is looked up by its class's simple name
 * used as its tag.
 */
package com.velnenor.photopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.configuration.parameters.VolumeKey;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.setting.fragment.CameraSettingsDetailFragment;
import com.velnenor.photopro.view.setting.fragment.CameraSettingsDialogFragment;
import com.velnenor.photopro.view.setting.fragment.SettingMessageDialogFragment;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCameraCharacteristics.class)
public class CameraSettingsActivityTest {

    /**
     * Set once the activity is set up; row, clickRow and dialogOf all read it, so they can only
     * run after that.
     */
    private CameraSettingsActivity mActivity;

    /**
     * The CTA package (which shows the licence and privacy rows), and the camera settings the
     * app's start loads.
     */
    public static void prepareCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the package name is filled in: its presence is what the rows check for, and nothing
        // else of the package is read.
        PackageInfo cta = new PackageInfo();
        cta.packageName = "com.velnenor.cta";
        shadowOf(app.getPackageManager()).installPackage(cta);
        CameraProSetting setting = CameraProSetting.getInstance();
        // Waits up to 10 s for the capability preparation. The settings-load future is then read
        // from the private field and waited on. Its get() rethrows a failed load as an
        // ExecutionException, which fails the set-up.
        PlatformCapability.awaitPrepare(10, TimeUnit.SECONDS);
        ((Future<?>) ReflectionHelpers.getField(setting, "mLoadCameraSettingsTaskFuture")).get();
    }

    /**
     * Runs before each test, so every test starts with the camera settings fully loaded.
     */
    @Before
    public void setUp() throws Exception {
        prepareCamera();
    }

    @Test
    public void rowsOpenTheirPagesStoreValuesAndResetBringsDefaultsBack() {
        CameraProSetting setting = CameraProSetting.getInstance();
        // Started the way FragmentController.launchCameraSettings starts it.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), CameraSettingsActivity.class)
                .putExtra("capturing_mode", setting.get(CommonSettings.CAPTURING_MODE).toString())
                .putExtra("OneShotMode", "NONE")
                .putExtra("DeviceInSecurityLock", false)
                .putExtra("shouldNotRemainRecentTask", false)
                .putExtra("valueSelect", Boolean.FALSE);
        mActivity = Robolectric.buildActivity(CameraSettingsActivity.class, intent).setup().get();
        // Runs the tasks that setup() left queued, so the category list is bound before it is
        // read.
        idle();
        RecyclerView categories = mActivity.findViewById(R.id.category_recycler_view);
        // Four categories. Position 3, the last, is the Setup category whose rows the rest of the
        // test uses.
        assertEquals(4, categories.getAdapter().getItemCount());
        // Each category row has its share of the column, so it can be touched.
        assertTrue(categories.findViewHolderForAdapterPosition(3).itemView.getHeight() > 0);
        categories.findViewHolderForAdapterPosition(3).itemView.performClick(); // Setup
        idle();

        // A value dialog: the picked value is stored and shown in the row.
        VolumeKey before = setting.get(CommonSettings.VOLUME_KEY);
        clickRow(CommonSettings.VOLUME_KEY);
        AlertDialog valueDialog = (AlertDialog) dialogOf(CameraSettingsDialogFragment.class);
        ListView values = valueDialog.getListView();
        int pick = 0;
        // Walks from position 0 up to the first value that is not selected. For example, with the
        // first value selected, pick ends at 1. The loop relies on the list holding at least one
        // unselected value.
        while (((CameraSettingItem.CameraSettingValueItem) values.getAdapter().getItem(pick)).isSelected()) {
            pick++;
        }
        // performItemClick needs a row view, so a fresh one is built by the adapter; the position
        // also serves as the item id.
        values.performItemClick(values.getAdapter().getView(pick, null, values), pick, pick);
        idle();
        VolumeKey picked = setting.get(CommonSettings.VOLUME_KEY);
        // A stored value that differs from the one before shows the click reached the setting and
        // not just the list.
        assertNotEquals(before, picked);
        // The row's value text is the label of the newly stored value.
        assertEquals(mActivity.getString(picked.getTextId()), row(CommonSettings.VOLUME_KEY).getValueText());

        // A switch and a detail page.
        Object gridLine = setting.get(CommonSettings.GRID_LINE);
        clickRow(CommonSettings.GRID_LINE);
        // A switch row changes its value on the click itself; no dialog opens.
        assertNotEquals(gridLine, setting.get(CommonSettings.GRID_LINE));
        clickRow(CameraSettings.TOUCH_INTENTION);
        // The detail page is a fragment tagged with its class's simple name; back pops it before
        // the next row is clicked.
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(
                CameraSettingsDetailFragment.class.getSimpleName()));
        mActivity.onBackPressed();
        idle();

        // The software licence and the privacy policy pages.
        clickRow(CommonSettings.SOFTWARE_LICENSE);
        android.app.Dialog licence = dialogOf(SettingMessageDialogFragment.class);
        // The message text must hold the licence wording, which proves the licence page opened
        // rather than another message dialog.
        assertTrue(((TextView) licence.findViewById(R.id.message_text)).getText().toString()
                .contains("Apache License"));
        // Upright on the portrait screen: the dialog's panel is not turned.
        assertEquals(0f, ((ViewGroup) licence.getWindow().getDecorView()).getChildAt(0).getRotation(), 0f);
        // Closes the licence dialog so the privacy row can be clicked next.
        pressPositive(licence);
        clickRow(CommonSettings.PRIVACY_POLICY);
        pressPositive(dialogOf(SettingMessageDialogFragment.class));
        // The positive button on the privacy page leaves the policy stored as accepted.
        assertEquals(PrivacyPolicy.ACCEPT, setting.get(CommonSettings.PRIVACY_POLICY));

        // Reset settings, confirmed: the defaults come back and the caller is told.
        clickRow(CommonSettings.RESET_SETTINGS);
        pressPositive(dialogOf(SettingMessageDialogFragment.class));
        // The volume key changed earlier is back at its default, which shows the reset reached the
        // stored settings.
        assertEquals(VolumeKey.getDefault(), setting.get(CommonSettings.VOLUME_KEY));
        // The activity finishes itself after the reset and tells its caller with RESULT_OK and a
        // ResetSettings extra of true.
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertTrue(shadowOf(mActivity).getResultIntent().getBooleanExtra("ResetSettings", false));
    }

    /**
     * A linear search of the item list's adapter by key. When no row carries the key, an
     * AssertionError naming it fails the test.
     */
    private CameraSettingItem row(SettingKey.Key key) {
        ListView items = mActivity.findViewById(R.id.item_list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            CameraSettingItem item = (CameraSettingItem) items.getAdapter().getItem(i);
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * The same search as row, but it clicks the matching row and then idles so any dialog or page
     * the click opens is shown.
     */
    private void clickRow(SettingKey.Key key) {
        ListView items = mActivity.findViewById(R.id.item_list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((CameraSettingItem) items.getAdapter().getItem(i)).getKey().equals(key)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Looks the fragment up by its class's simple name. It asserts the fragment exists and its
     * dialog is showing, so call this only after idling.
     */
    private android.app.Dialog dialogOf(Class<? extends DialogFragment> type) {
        DialogFragment fragment = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(type.getSimpleName());
        assertNotNull(type.getSimpleName(), fragment);
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    /**
     * Assumes the dialog is an AlertDialog, otherwise the cast throws. The idle afterwards runs
     * the button's effects and the dismissal.
     */
    private static void pressPositive(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs the tasks already queued on the main looper; unlike CameraScreen.idle, it neither steps
     * the clock in slices nor sleeps.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
