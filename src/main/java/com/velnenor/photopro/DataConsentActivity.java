/*
 * Runs a consent flow as a chain of non-cancelable dialogs, then opens the camera screen. onCreate
 * keeps an optional forwarded start intent, limited to this package, and shows the permissions
 * dialog. Its Continue button leads to the privacy policy dialog, whose text links either open a
 * browser or open the personal data dialog, which returns to the privacy policy. Accepting or
 * declining the policy stores the choice, marks the consent message as never to be shown again,
 * starts the forwarded intent or the default camera activity, and finishes. While the keyguard is
 * locked, no choice is recorded: dismissal is requested and the policy dialog is shown again.
 * mDialog holds the dialog currently on screen.
 */
package com.velnenor.photopro;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.setting.SettingsFactory;
import com.velnenor.photopro.setting.StoredSettings;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.view.rotatableview.RotatableDialog;

public class DataConsentActivity extends AppCompatActivity {
    /**
     * Extra holding an Intent to launch once consent is done; it passes through
     * restrictToOwnPackage before use.
     */
    public static final String PHOTOPRO_START_INTENT = "PhotoProStartIntent";
    /**
     * Boolean extra passed to setShowWhenLocked, both at creation and on each new intent.
     */
    public static final String SHOW_WHEN_LOCK = "ShowWhenLock";

    /**
     * Title and button string resources for each dialog. A value of -1 means the element is left
     * out, as for the personal data dialog, which has only an OK button. All three entries are
     * non-cancelable, so back presses and outside taps do not close them.
     */
    private enum DialogId {
        CTA_PERMISSIONS(R.string.photopro_strings_title_permissions_txt,
                R.string.photopro_strings_button_continue_txt,
                R.string.photopro_strings_button_quit_txt,
                false),
        CTA_PRIVACY_POLICY(R.string.photopro_strings_privacy_policy_txt,
                R.string.photopro_strings_term_of_use_accept_txt,
                R.string.photopro_strings_term_of_use_decline_txt,
                false),
        CTA_PERSONAL_DATA(R.string.photopro_strings_personal_data_txt,
                R.string.photopro_strings_ok_txt,
                -1,
                false);

        final int titleResourceID;
        final int positiveButtonResourceID;
        final int negativeButtonResourceID;
        final boolean isCancelable;

        DialogId(int titleResourceID, int positiveButtonResourceID,
                 int negativeButtonResourceID, boolean isCancelable) {
            this.titleResourceID = titleResourceID;
            this.positiveButtonResourceID = positiveButtonResourceID;
            this.negativeButtonResourceID = negativeButtonResourceID;
            this.isCancelable = isCancelable;
        }
    }

    /**
     * The dialog currently shown; replaced on each showConsentDialog call and cleared by
     * dismissDialog while it is showing.
     */
    private RotatableDialog mDialog = null;
    /**
     * Target started by setupCompleted. It is null when no extra was given or the extra was
     * rejected, and then the default camera activity is used.
     */
    private Intent mPhotoStartIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent().getParcelableExtra(PHOTOPRO_START_INTENT);
        if (startIntent != null) {
            // A rejected intent becomes null here, so the flow falls back to the default camera
            // activity instead of launching it.
            mPhotoStartIntent = restrictToOwnPackage(startIntent);
        }
        // Defaults to false, so the dialogs appear above the keyguard only when the caller asks
        // for it.
        setShowWhenLocked(getIntent().getBooleanExtra(SHOW_WHEN_LOCK, false));
        showConsentDialog(DialogId.CTA_PERMISSIONS);
    }

    @Override
    protected void onResume() {
        // The immersive sticky fullscreen and no-limits layout flags are reapplied on each resume
        // so the system bars stay hidden behind the dialogs.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent reads the fresh lock flag; the saved start intent and
        // the dialog on screen are left unchanged.
        setIntent(intent);
        setShowWhenLocked(getIntent().getBooleanExtra(SHOW_WHEN_LOCK, false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so its window is not left attached after the activity is gone.
        dismissDialog();
    }

    /**
     * Builds the dialog for dialogId from the shared cta_permission_dialog layout and fills the
     * header text, plus the list for the permissions step, according to the id. Each button gets a
     * listener that carries the id, so a click knows which step it answers.
     */
    private void showConsentDialog(DialogId dialogId) {
        // Closes any dialog still on screen so only one step is visible at a time.
        dismissDialog();
        RotatableDialog.Builder builder = new RotatableDialog.Builder(this);
        ViewGroup alertViewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.cta_permission_dialog, null);
        TextView headerTxtView = (TextView)alertViewGroup.findViewById(
                R.id.alert_dialog_header_txt);
        ListView listView = (ListView)alertViewGroup.findViewById(R.id.permission_list);

        if (dialogId == DialogId.CTA_PERMISSIONS) {
            headerTxtView.setText(R.string.photopro_strings_runtime_permission_dialog2_message1_txt);
            PermissionAdapter adapter = new PermissionAdapter();
            listView.setAdapter(adapter);
        } else if (dialogId == DialogId.CTA_PRIVACY_POLICY) {
            // The string is HTML. getLinkText turns its links into CustomClickUrlSpan, and the
            // link movement method is what makes those spans react to taps.
            headerTxtView.setText(getLinkText(getString(
                    R.string.photopro_strings_dialog_user_data_collection_txt)));
            headerTxtView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (dialogId == DialogId.CTA_PERSONAL_DATA) {
            headerTxtView.setText(getString(R.string.photopro_strings_device_id_txt) + "\n"
                    + getString(R.string.photopro_strings_anonymous_analytics_txt));
        }

        builder.setView(alertViewGroup);
        // -1 marks a missing resource; see DialogId.
        if (dialogId.titleResourceID != -1) {
            builder.setTitle(dialogId.titleResourceID);
        }
        if (dialogId.positiveButtonResourceID != -1) {
            builder.setPositiveButton(dialogId.positiveButtonResourceID, new OnClickPositiveListener(dialogId));
        }
        if (dialogId.negativeButtonResourceID != -1) {
            builder.setNegativeButton(dialogId.negativeButtonResourceID, new OnClickNegativeListener(dialogId));
        }
        builder.setCancelable(dialogId.isCancelable);
        // Fixed to landscape regardless of the device orientation.
        builder.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        mDialog = builder.createRotatableDialog();
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Camera, focus and menu keys are consumed so they have no effect while a consent
                // dialog is up; all other keys keep their default handling.
                if (i == KeyEvent.KEYCODE_CAMERA
                        || i == KeyEvent.KEYCODE_FOCUS
                        || i == KeyEvent.KEYCODE_MENU) {
                    return true;
                }
                return false;
            }
        });
        mDialog.addWindowFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.show();
    }

    /**
     * Returns the intent only when it would start an activity of this package, else null. The
     * selector is cleared so resolution uses the intent itself. An intent with no component is
     * pinned to this package, and one naming another package is rejected at once. The final
     * resolveActivity check also rejects an intent that matches nothing. The given intent is
     * modified in place.
     */
    private Intent restrictToOwnPackage(Intent intent) {
        intent.setSelector(null);
        ComponentName component = intent.getComponent();
        if (component == null) {
            intent.setPackage(getPackageName());
        } else if (!getPackageName().equals(component.getPackageName())) {
            return null;
        }
        ComponentName resolved = intent.resolveActivity(getPackageManager());
        if (resolved == null || !getPackageName().equals(resolved.getPackageName())) {
            return null;
        }
        return intent;
    }

    private void dismissDialog() {
        // Acts only on a dialog that is still showing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Final step for both accept and decline: records that the consent flow must not be shown
     * again, then launches the target.
     */
    private void setupCompleted() {
        StoredSettings storedSettings = SettingsFactory.create(this.getApplicationContext(), null);
        storedSettings.getMessageSettings().setNeverShow(MessageType.CTA_DATA_CONSENT, true);
        storedSettings.getMessageSettings().save();

        if (mPhotoStartIntent == null) {
            mPhotoStartIntent = new Intent(this, PhotoProActivity.class);
        }
        startActivity(mPhotoStartIntent);
        // Finishing after the launch means back from the camera does not return to the consent
        // dialogs.
        finish();
    }

    /**
     * Handles the positive button; each listener instance is tied to the dialog id it was created
     * for.
     */
    private class OnClickPositiveListener implements DialogInterface.OnClickListener {
        private DialogId mDialogId;
        public OnClickPositiveListener(DialogId dialogId) {
            mDialogId = dialogId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (mDialogId) {
                case CTA_PERMISSIONS:
                // OK on the personal data dialog returns to the privacy policy, the dialog whose
                // link opened it.
                case CTA_PERSONAL_DATA:
                    showConsentDialog(DialogId.CTA_PRIVACY_POLICY);
                    break;
                case CTA_PRIVACY_POLICY:
                    // With the keyguard locked, dismissal is requested and the same dialog is
                    // shown again; the choice is recorded only on a later click once the device is
                    // unlocked.
                    if (isKeyguardLocked()) {
                        dismissKeyguard();
                        showConsentDialog(DialogId.CTA_PRIVACY_POLICY);
                    } else {
                        // The accepted choice is stored before setupCompleted launches the camera.
                        CameraProSetting.getInstance().set(CommonSettings.PRIVACY_POLICY,
                                PrivacyPolicy.ACCEPT);
                        setupCompleted();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the negative button. The personal data dialog has no negative button, so this
     * listener is never created with that id.
     */
    private class OnClickNegativeListener implements DialogInterface.OnClickListener {
        private DialogId mDialogId;

        public OnClickNegativeListener(DialogId dialogId) {
            mDialogId = dialogId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (mDialogId) {
                case CTA_PERMISSIONS:
                    // Quitting at the permissions step ends the flow without storing anything or
                    // starting the camera.
                    finish();
                    break;
                case CTA_PRIVACY_POLICY:
                    if (isKeyguardLocked()) {
                        dismissKeyguard();
                        showConsentDialog(DialogId.CTA_PRIVACY_POLICY);
                    } else {
                        // Declining still completes setup: DECLINE is stored and the camera is
                        // started, just as on accept.
                        CameraProSetting.getInstance().set(CommonSettings.PRIVACY_POLICY,
                                PrivacyPolicy.DECLINE);
                        setupCompleted();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces URLSpan in the policy text so that taps are routed by this activity instead of by
     * the default link handling.
     */
    private class CustomClickUrlSpan extends ClickableSpan {
        private String mUrl;

        public CustomClickUrlSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            // A span without a URL does nothing.
            if (mUrl == null) {
                return;
            }

            // Any URL containing personal-data opens the in-app personal data dialog in place of
            // the policy dialog; other URLs go to whatever handles ACTION_VIEW.
            if (mUrl.contains("personal-data")) {
                showConsentDialog(DialogId.CTA_PERSONAL_DATA);
            } else {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(mUrl));
                startActivity(webIntent);
            }
        }
    }

    /**
     * Read-only list of the PermissionGroup constants for the permissions dialog, with one row per
     * constant in declaration order.
     */
    private static class PermissionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return PermissionGroup.values().length;
        }

        @Override
        public Object getItem(int position) {
            return PermissionGroup.values()[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row shares id 0.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are display-only; returning false keeps them from being clickable or
            // highlighted.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_permission, null);
            }
            PermissionGroup item = (PermissionGroup)getItem(position);
            TextView labelView = (TextView)convertView.findViewById(R.id.name);
            TextView descriptionView = (TextView)convertView.findViewById(R.id.description);
            // The label is fetched from the system at display time and may be empty; see
            // getPermissionGroupLabel.
            labelView.setText(item.getPermissionGroupLabel(parent.getContext()));
            descriptionView.setText(item.mPermissionDescriptionId);
            return convertView;
        }
    }

    /**
     * Permission groups explained in the permissions dialog, each pairing a platform group name
     * with a rationale string. CAMERA is the only constant.
     */
    private enum PermissionGroup {
        CAMERA("android.permission-group.CAMERA",
                R.string.photopro_strings_runtime_permission_rationale_camera_txt),
        ;

        String mPermissionName;
        int mPermissionDescriptionId;

        PermissionGroup(String name, int permissionDescId) {
            mPermissionName = name;
            mPermissionDescriptionId = permissionDescId;
        }

        /**
         * Looks up the group's localized label through PackageManager. It returns an empty string
         * when the group is unknown (the error is logged) or has no label, so the row shows a
         * blank name instead of failing.
         */
        private String getPermissionGroupLabel(Context context) {
            if (CamLog.VERBOSE) {
                CamLog.d("getPermissionGroupLabel() start");
            }
            String label = "";
            try {
                PermissionGroupInfo info = context.getPackageManager()
                        .getPermissionGroupInfo(mPermissionName, PackageManager.GET_META_DATA);
                if (info != null) {
                    CharSequence infoLabel = info.loadLabel(context.getPackageManager());
                    if (!TextUtils.isEmpty(infoLabel)) {
                        label = infoLabel.toString();
                        if (CamLog.VERBOSE) {
                            CamLog.d("getPermissionGroupLabel label :" + mPermissionName);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                CamLog.e("getPermissionGroupLabel(): " + e);
            }
            if (CamLog.VERBOSE) {
                CamLog.d("getPermissionGroupLabel() end");
            }

            return label;
        }
    }

    /**
     * Parses aboutText as HTML and swaps every URLSpan for a CustomClickUrlSpan over the same
     * range, keeping the link text and URL. If parsing yields something other than a
     * SpannableStringBuilder, the raw string is returned as plain text with its markup unparsed.
     * An empty string yields an empty builder.
     */
    private SpannableStringBuilder getLinkText(String aboutText) {
        SpannableStringBuilder linkText;
        if (!TextUtils.isEmpty(aboutText)) {
            // Compact mode, with line-break separators for block elements, so paragraphs, list
            // items and headings are split by single newlines.
            Spanned spanned = Html.fromHtml(aboutText,
                    Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM);
            if (spanned instanceof SpannableStringBuilder) {
                linkText = (SpannableStringBuilder) spanned;
                Object[] urlSpans = linkText.getSpans(0, linkText.length(), URLSpan.class);
                if (urlSpans != null && urlSpans.length != 0) {
                    for (Object span : urlSpans) {
                        int spanStart = linkText.getSpanStart(span);
                        int spanEnd = linkText.getSpanEnd(span);
                        if (span instanceof URLSpan) {
                            String url = ((URLSpan) span).getURL();
                            // The old span is removed first so that only the custom span handles
                            // the tap. INCLUSIVE_EXCLUSIVE extends the link to text inserted at
                            // its start but not at its end.
                            linkText.removeSpan(span);
                            linkText.setSpan(new CustomClickUrlSpan(url), spanStart, spanEnd,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            } else {
                linkText = new SpannableStringBuilder(aboutText);
            }
        } else  {
            linkText = new SpannableStringBuilder(aboutText);
        }
        return linkText;
    }

    /**
     * Returns false when the keyguard service is unavailable, which lets the consent choice be
     * recorded.
     */
    private boolean isKeyguardLocked() {
        KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return (manager != null && manager.isKeyguardLocked());
    }

    private void dismissKeyguard() {
        KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Asks the system to show the unlock UI. No callback is passed, so the activity is not
        // told the outcome and relies on the dialog it shows again.
        manager.requestDismissKeyguard(this, null);
    }
}
