/*
 * Builds AlertDialog instances for the camera settings screen from a MessageDialogRequest, whose
 * DialogId supplies the title, message, buttons, optional layout and cancel options, with -1
 * marking an absent resource. When the DialogId names a layout, create inflates it as a checkbox
 * view held in mCheckBoxView and wraps both button listeners so the checkbox state is reported
 * first; the caller must then call attachCheckBoxIfNeeded after show() to put that view in place
 * of the dialog's message area. Without a layout, three DialogId values get special content: an
 * asset text file with auto-linked addresses, a two-line personal data message, or HTML privacy
 * text whose links are routed through CustomClickUrlSpan.
 */
package com.velnenor.photopro.view.messagedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.photopro.CameraSettingsActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.PrivacyPolicy;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.view.rotatableview.RotatableDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingMessageDialogBuilder {

    private static final String NOTICE_FILE_NAME = "NOTICE";

    /**
     * Handles a tapped link in the privacy policy text. A null URL does nothing. A URL containing
     * "personal-data" closes the settings message dialog and opens the personal data information,
     * but only when the context is a CameraSettingsActivity. Any other URL is sent out as an
     * ACTION_VIEW intent.
     */
    private class CustomClickUrlSpan extends ClickableSpan {

        private String mUrl;
        private Context mContext;

        public CustomClickUrlSpan(Context context, String url) {
            mUrl = url;
            mContext = context;
        }

        @Override
        public void onClick(View widget) {

            if (mUrl == null) {
                return;
            }

            if (mUrl.contains("personal-data")) {
                if (mContext instanceof CameraSettingsActivity) {
                    ((CameraSettingsActivity)mContext).dismissSettingMessageDialog();
                    ((CameraSettingsActivity)mContext).showPersonDataInformation();
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mUrl));
                mContext.startActivity(intent);
            }
        }

    }

    /**
     * Keeps the last checked state the checkbox reported, so the button handlers can read it when
     * a button is pressed; it starts as false.
     */
    private static class OnSettingMessageDialogCheckBoxChangeListener
    implements CheckBox.OnCheckedChangeListener {

        private boolean mIsItemChecked = false;

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mIsItemChecked = isChecked;
        }

        public boolean isItemChecked() {
            return mIsItemChecked;
        }
    };

    /**
     * Checkbox layout from the most recent create call that had a layout resource;
     * attachCheckBoxIfNeeded reads it, so both calls must go through the same builder instance.
     */
    private View mCheckBoxView = null;

    /**
     * Listener for receiving user operation on the setting message dialog
     */
    public interface OnCheckStateConfirmedListener {
        void onCheckedStateConfirmed(boolean isChecked);
    }

    /**
     * When the DialogId has a layout resource, the button listeners and
     * onCheckStateConfirmedListener are called directly from the wrapped buttons without a null
     * check, so they must be non-null in that case.
     */
    public AlertDialog create(Context context,
                              MessageDialogRequest request,
                              final DialogInterface.OnClickListener onPositiveListener,
                              final DialogInterface.OnClickListener onNegativeListener,
                              DialogInterface.OnCancelListener onCancelListener,
                              DialogInterface.OnDismissListener onDismissListener,
                              final OnCheckStateConfirmedListener onCheckStateConfirmedListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // title
        if (isValid(request.mDialogId.titleResourceID)) {
            // Each optional part is applied only when its resource id passes isValid.
            builder.setTitle(request.mDialogId.titleResourceID);
        }

        // message
        if (isValid(request.mDialogId.messageResourceID)) {
            // attachCheckBoxIfNeeded later clears this text and replaces its view with the
            // checkbox layout, whose header shows the same message.
            builder.setMessage(request.mDialogId.messageResourceID);
        }

        // checkbox
        if (isValid(request.mDialogId.layoutResourceID)) {

            final OnSettingMessageDialogCheckBoxChangeListener checkBoxListener
            = new OnSettingMessageDialogCheckBoxChangeListener();

            // Inflated without a parent, so the root's layout params from the XML are not applied;
            // attachCheckBoxIfNeeded gives it a parent later.
            mCheckBoxView = inflater.inflate(request.mDialogId.layoutResourceID, null);

            TextView headerText = (TextView) mCheckBoxView.findViewById(R.id.header_text);
            headerText.setText(request.mDialogId.messageResourceID);
            CheckBox checkBox = (CheckBox) mCheckBoxView.findViewById(R.id.check_box);
            // The listener is registered before setChecked, so a change made by the preset state
            // is already recorded when a button is pressed.
            checkBox.setOnCheckedChangeListener(checkBoxListener);
            checkBox.setChecked(request.mDialogId.hasOnCheckBox);

            // positive
            if (isValid(request.mDialogId.positiveButtonResourceID)) {
                builder.setPositiveButton(request.mDialogId.positiveButtonResourceID,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the checkbox state before forwarding the click, so the
                        // confirmed-state listener runs before the positive listener acts on the
                        // dialog.
                        onCheckStateConfirmedListener.onCheckedStateConfirmed(
                                checkBoxListener.isItemChecked());
                        onPositiveListener.onClick(dialog, which);
                    }
                });
            }

            // negative
            if (isValid(request.mDialogId.negativeButtonResourceID)) {
                builder.setNegativeButton(request.mDialogId.negativeButtonResourceID,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same order as the positive button: state first, then the caller's
                        // negative listener.
                        onCheckStateConfirmedListener.onCheckedStateConfirmed(
                                checkBoxListener.isItemChecked());
                        onNegativeListener.onClick(dialog, which);
                    }
                });
            }
        } else {

            // positive
            if (isValid(request.mDialogId.positiveButtonResourceID)) {
                // Without a checkbox the caller's listeners are passed straight through and no
                // checked state is reported.
                builder.setPositiveButton(request.mDialogId.positiveButtonResourceID,
                        onPositiveListener);
            }

            // negative
            if (isValid(request.mDialogId.negativeButtonResourceID)) {
                builder.setNegativeButton(request.mDialogId.negativeButtonResourceID,
                        onNegativeListener);
            }

            // view
            if (request.mDialogId == DialogId.SOFTWARE_LICENSE) {

                // The NOTICE asset is shown with Linkify.ALL, so web and email addresses and phone
                // numbers in it become links; LinkMovementMethod is needed for those links to
                // respond to taps.
                View messageView = LayoutInflater.from(context)
                        .inflate(R.layout.dialog_message_common, null);
                    TextView messageText = (TextView)messageView.findViewById(R.id.message_text);
                    messageText.setAutoLinkMask(Linkify.ALL);
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    messageText.setText(
                            getSoftwareLicensesFromAssets(context, NOTICE_FILE_NAME));
                    // adjustPadding sets this view's vertical padding; see that method for the
                    // values.
                    messageView = adjustPadding(context, messageView, request);
                    builder.setView(messageView);
            }
            if (request.mDialogId == DialogId.PERSONAL_DATA) {

                // Replaces any message set earlier from messageResourceID with two strings joined
                // by a newline.
                String personalDataMessage = context.getString(R.string.
                        photopro_strings_device_id_txt)
                        + "\n"
                        + context.getString(R.string.photopro_strings_anonymous_analytics_txt);
                builder.setMessage(personalDataMessage);
            }
            if (request.mDialogId == DialogId.PRIVACY_POLICY) {
                View customView = inflater.inflate(R.layout.cta_permission_dialog, null);
                TextView alertDialogHeaderTxt = (TextView) customView
                        .findViewById(R.id.alert_dialog_header_txt);

                PrivacyPolicy buttonData = CameraProSetting.getInstance()
                        .get(CommonSettings.PRIVACY_POLICY);

                // The first line follows the stored privacy policy choice: the accept text when
                // the setting is ACCEPT, otherwise the decline text.
                String str = (buttonData == PrivacyPolicy.ACCEPT) ?
                        context.getString(R.string.photopro_strings_accept_privacy_policy_txt) :
                        context.getString(R.string.photopro_strings_decline_privacy_policy_txt);

                // "<br>" is used instead of "\n" because getLinkText parses the string as HTML,
                // where a plain newline collapses into a space.
                str += "<br>" +
                        context.getString(R.string.photopro_strings_dialog_user_data_collection_txt);

                alertDialogHeaderTxt.setText(getLinkText(context, str));
                // Without LinkMovementMethod the converted links would render but receive no taps.
                alertDialogHeaderTxt.setMovementMethod(LinkMovementMethod.getInstance());

                builder.setView(customView);
            }
        }

        builder.setOnKeyListener(new KeyEventKiller());
        builder.setOnCancelListener(onCancelListener);
        builder.setOnDismissListener(onDismissListener);

        // USE_DEFAULT leaves the builder's own default in place; only TRUE and FALSE call
        // setCancelable. The fully qualified name refers to the same imported RotatableDialog
        // class.
        if (request.mDialogId.isCancelable != com.velnenor.photopro.view.rotatableview.
                RotatableDialog.Cancelable.USE_DEFAULT) {
            if (request.mDialogId.isCancelable == com.velnenor.photopro.view.rotatableview.
                    RotatableDialog.Cancelable.TRUE) {
                builder.setCancelable(true);
            } else { // Cancelable.FALSE
                builder.setCancelable(false);
            }
        }

        AlertDialog dialog = builder.create();

        // Touch-outside canceling is set on the created dialog because AlertDialog.Builder has no
        // setter for it; USE_DEFAULT again leaves the default untouched.
        if (request.mDialogId.isCancelableOnTouchOutside !=
                RotatableDialog.Cancelable.USE_DEFAULT) {
            if (request.mDialogId.isCancelableOnTouchOutside ==
                    RotatableDialog.Cancelable.TRUE) {
                dialog.setCanceledOnTouchOutside(true);
            } else { // Cancelable.FALSE
                dialog.setCanceledOnTouchOutside(false);
            }
        }

        return dialog;
    }

    /**
     * Parses html into styled text and swaps each URLSpan for a CustomClickUrlSpan, so taps go
     * through that class instead of the default link handling. The separator flags end block
     * elements with a single line break rather than a blank line. For example, an accept line,
     * "<br>", then text with an anchor whose href contains personal-data gives two lines, and
     * tapping the anchor shows the personal data information.
     */
    private SpannableStringBuilder getLinkText(Context context, String html) {

        SpannableStringBuilder message;

        // Empty input skips parsing and is wrapped as it is.
        if (TextUtils.isEmpty(html)) {
            message = new SpannableStringBuilder(html);
        } else {
            Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING |
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST |
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM |
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH |
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE);

            // If fromHtml returns another Spanned type, the fallback below uses the raw html
            // string, so tags would show as literal text.
            if (spanned instanceof SpannableStringBuilder) {
                // Spans can only be replaced on a SpannableStringBuilder
                message = (SpannableStringBuilder) spanned;
                int length = message.length();
                Object[] spans = message.getSpans(0, length, URLSpan.class);
                if (spans != null && spans.length != 0) {
                    int i = 0;
                    for (int count = spans.length; i < count; i++) {
                        Object span = spans[i];
                        // Start and end are read before removeSpan because a removed span no
                        // longer has a position in the text.
                        int start = message.getSpanStart(span);
                        int end = message.getSpanEnd(span);
                        // URLSpan conversion
                        if (span instanceof URLSpan) {
                            String url = ((URLSpan) span).getURL();
                            message.removeSpan(span);
                            span = new CustomClickUrlSpan(context, url);
                            // SPAN_INCLUSIVE_EXCLUSIVE stretches the link over text inserted at
                            // its start but not at its end.
                            message.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            } else {
                message = new SpannableStringBuilder(html);
            }
        }

        return message;
    }

    /**
     * Should be called after {@link AlertDialog#show()} is called
     * @param context Context
     * @param dialog AlertDialog's instance
     */
    public void attachCheckBoxIfNeeded(Context context, AlertDialog dialog) {

        // Nothing to attach when create had no layout resource.
        if (mCheckBoxView == null) {
            return;
        }

        dialog.setMessage("");
        View messageView = dialog.findViewById(android.R.id.message);

        if (messageView != null) {

            // The frame copies the message view's padding so the checkbox layout sits where the
            // message text was.
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setPadding(messageView.getPaddingLeft(), messageView.getPaddingTop(),
                    messageView.getPaddingRight(), messageView.getPaddingBottom());
            frameLayout.addView(mCheckBoxView);

            // The message view sits in the dialog's ScrollView either directly or inside a
            // LinearLayout; in the second case the whole LinearLayout is removed. A ScrollView
            // holds only one direct child, so the old child is removed before the frame is added.
            // If messageView is null, the text has been cleared but nothing is attached.
            ViewParent parent = messageView.getParent();
            ScrollView rootScrollView;
            if (parent instanceof LinearLayout) {
                rootScrollView = (ScrollView) parent.getParent();
                messageView = (View) parent;
            } else {
                rootScrollView = (ScrollView) parent;
            }
            rootScrollView.removeView(messageView);
            rootScrollView.addView(frameLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * -1 marks an unset resource; any other value, including 0, counts as present.
     */
    private boolean isValid(int resourceId) {
        return resourceId != -1;
    }

    /**
     * Reads the asset line by line with the default charset, joining lines with "\n" only between
     * them: lines "A" and "B" give "A\nB" with no trailing newline. A missing or empty file gives
     * "", and an IOException partway through returns the lines read before it.
     */
    private String getSoftwareLicensesFromAssets(Context context, String fileName) {
        StringBuilder stringBuilder = null;

       //
       // The software licenses shown in this dialog are loaded from the assets folder
       //

        AssetManager assets = context.getResources().getAssets();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(fileName)))) {

            String mLine;

            while ((mLine = reader.readLine()) != null) {
                if (stringBuilder == null) {
                    stringBuilder = new StringBuilder();
                } else {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(mLine);
            }
        } catch (IOException e) {
            CamLog.e("Can not load assets file.");
        }

        return stringBuilder == null ? "" : stringBuilder.toString();
    }

    /**
     * Top padding becomes the vertical dialog padding, or the scrollable text dimension for
     * SOFTWARE_LICENSE; the value held in topPadding goes to the bottom: 0 when hasOnCheckBox is
     * set, otherwise the vertical dialog padding. Left and right keep the view's own values. With
     * a vertical dimension of 24px, a scrollable one of 16px and no checkbox, a SOFTWARE_LICENSE
     * view gets top 16 and bottom 24.
     */
    private View adjustPadding(Context context, View view, MessageDialogRequest request) {
        Resources resources = context.getResources();
        int paddingTopBottom = resources.getDimensionPixelSize(R.dimen.customized_dialog_padding_vertical);
        int topPadding = request.mDialogId.hasOnCheckBox ? 0 : paddingTopBottom;
        if (request.mDialogId == DialogId.SOFTWARE_LICENSE) {
            paddingTopBottom = resources.getDimensionPixelSize(R.dimen.scrollable_text_dialog_padding_top);
        }
        view.setPadding(view.getPaddingLeft(), paddingTopBottom, view.getPaddingRight(), topPadding);
        return view;
    }
}
