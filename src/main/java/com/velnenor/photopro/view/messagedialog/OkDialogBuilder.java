/*
 * Builds a one-button message dialog from the request's dialog id: an optional title, the message,
 * and a positive button labelled from positiveButtonResourceID. Button clicks go to the supplied
 * positive listener. Cancel and dismiss events go to their own listeners, and the cancel
 * behaviour, including touches outside the dialog, is taken from the request.
 */
package com.velnenor.photopro.view.messagedialog;

import android.content.Context;
import android.content.DialogInterface;

import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.view.rotatableview.RotatableDialog;

public class OkDialogBuilder extends MessageDialogBuilder {

    @Override
    protected RotatableDialog create(Context context, int orientation,
            MessageSettings messageSettings, MessageDialogRequest message,
            DialogInterface.OnClickListener dialogInterfacePositiveButtonListener,
            DialogInterface.OnClickListener dialogInterfaceNegativeButtonListener,
            DialogInterface.OnCancelListener dialogInterfaceCancelListener,
            DialogInterface.OnDismissListener dialogInterfaceDismissListener) {
        RotatableDialog.Builder builder = new RotatableDialog.Builder(context);
        builder.setOnKeyListener(new KeyEventKiller());
        builder.setOrientation(orientation);
        // The title is skipped when isValid rejects the id, which leaves the dialog untitled.
        if (isValid(message.mDialogId.titleResourceID)) {
            builder.setTitle(message.mDialogId.titleResourceID);
        }
        builder.setMessage(message.mDialogId.messageResourceID);
        // Clicks are passed unchanged to the caller's listener.
        builder.setPositiveButton(message.mDialogId.positiveButtonResourceID,
                dialogInterfacePositiveButtonListener);
        builder.setOnCancelListener(dialogInterfaceCancelListener);
        builder.setOnDismissListener(dialogInterfaceDismissListener);
        builder.setCancelable(message.mDialogId.isCancelable,
                message.mDialogId.isCancelableOnTouchOutside);
        return builder.createRotatableDialog();
    }
}
