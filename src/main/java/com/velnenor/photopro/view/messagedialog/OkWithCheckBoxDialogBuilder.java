/*
 * Builds a one-button dialog whose body is an inflated layout holding a header text and a check
 * box. The check box is bound to a MessageDialogCheckBoxListener made from the message settings
 * and the message type, and it starts in the state given by hasOnCheckBox. Pressing the positive
 * button runs that listener on the UI thread before the click reaches the caller's positive
 * listener. Title, orientation, cancel and dismiss handling use the same request fields as the
 * other builders.
 */
package com.velnenor.photopro.view.messagedialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.view.rotatableview.RotatableDialog;

public class OkWithCheckBoxDialogBuilder extends MessageDialogBuilder {
    @Override
    protected RotatableDialog create(final Context context, final int orientation,
            final MessageSettings messageSettings, final MessageDialogRequest message,
            final DialogInterface.OnClickListener dialogInterfacePositiveButtonListener,
            final DialogInterface.OnClickListener dialogInterfaceNegativeButtonListener,
            final DialogInterface.OnCancelListener dialogInterfaceCancelListener,
            final DialogInterface.OnDismissListener dialogInterfaceDismissListener) {
        RotatableDialog.Builder builder = new RotatableDialog.Builder(context);
        builder.setOnKeyListener(new KeyEventKiller());
        // The layout is chosen per request, so it must contain a TextView with id header_text and
        // a CheckBox with id check_box for the casts below.
        View container = LayoutInflater.from(context).inflate(message.mDialogId.layoutResourceID,
                null);
        ((TextView) container.findViewById(R.id.header_text))
                .setText(message.mDialogId.messageResourceID);
        CheckBox checkBox = ((CheckBox) container.findViewById(R.id.check_box));
        final MessageDialogCheckBoxListener checkBoxListener = new MessageDialogCheckBoxListener(
                messageSettings, message.mDialogId.getMessageType());
        checkBox.setOnCheckedChangeListener(checkBoxListener);
        // The listener is attached before the initial state is set, so it is notified if this call
        // changes the inflated box's state.
        checkBox.setChecked(message.mDialogId.hasOnCheckBox);
        builder.setViewAsScrollable(container);
        builder.setOrientation(orientation);
        if (isValid(message.mDialogId.titleResourceID)) {
            builder.setTitle(message.mDialogId.titleResourceID);
        }
        // context must be an Activity, or this cast throws ClassCastException.
        final Activity activity = (Activity) context;
        builder.setPositiveButton(message.mDialogId.positiveButtonResourceID, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dialog clicks arrive on the UI thread, where runOnUiThread runs the listener at
                // once, so it finishes before the caller's listener is called.
                activity.runOnUiThread(checkBoxListener);
                dialogInterfacePositiveButtonListener.onClick(dialog,which);
            }
        });
        builder.setOnCancelListener(dialogInterfaceCancelListener);
        builder.setOnDismissListener(dialogInterfaceDismissListener);
        builder.setCancelable(message.mDialogId.isCancelable,
                message.mDialogId.isCancelableOnTouchOutside);
        return builder.createRotatableDialog();
    }
}
