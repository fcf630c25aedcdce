/*
 * Builds a message dialog with a title and a message but no buttons, configured from the request's
 * dialog id. With no button to press, it closes only by cancel or dismiss, which report to the
 * supplied cancel and dismiss listeners. Orientation comes from the caller.
 */
package com.velnenor.photopro.view.messagedialog;

import android.content.Context;
import android.content.DialogInterface;

import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.view.rotatableview.RotatableDialog;

public class NoButtonDialogBuilder extends MessageDialogBuilder {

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
        // The title is set only when isValid accepts its resource id; otherwise the dialog has
        // none.
        if (isValid(message.mDialogId.titleResourceID)) {
            builder.setTitle(message.mDialogId.titleResourceID);
        }
        builder.setMessage(message.mDialogId.messageResourceID);
        builder.setOnCancelListener(dialogInterfaceCancelListener);
        builder.setOnDismissListener(dialogInterfaceDismissListener);
        // Both cancel flags come from the request, one general and one for touches outside the
        // dialog.
        builder.setCancelable(message.mDialogId.isCancelable,
                message.mDialogId.isCancelableOnTouchOutside);
        return builder.createRotatableDialog();
    }
}
