/*
 * Base class for the builders MessageDialogController chooses among, to turn a request into a
 * RotatableDialog. It also gives them the -1 test for absent DialogId resources.
 */
package com.velnenor.photopro.view.messagedialog;

import android.content.Context;
import android.content.DialogInterface;

import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.view.rotatableview.RotatableDialog;

/**
 * Base of the builders that turn a MessageDialogRequest into a RotatableDialog.
 */
public abstract class MessageDialogBuilder {

    /**
     * May return null. The controller then refuses the request, returns false and records nothing.
     */
    protected abstract RotatableDialog create(Context context, int orientation,
            MessageSettings messageSettings, MessageDialogRequest message,
            DialogInterface.OnClickListener dialogInterfacePositiveButtonListener,
            DialogInterface.OnClickListener dialogInterfaceNegativeButtonListener,
            DialogInterface.OnCancelListener dialogInterfaceCancelListener,
            DialogInterface.OnDismissListener dialogInterfaceDismissListener);

    /**
     * -1 marks a DialogId resource that is absent.
     */
    protected boolean isValid(int resourceId) {
        // Any real resource ID counts as valid, whatever its value, because only -1 is rejected.
        return resourceId != -1;
    }
}
