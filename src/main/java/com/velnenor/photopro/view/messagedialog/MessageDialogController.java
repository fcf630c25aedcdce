/*
 * Opens message dialogs from requests and keeps each open dialog in a map keyed by DialogId until
 * its dismiss listener removes it. request() refuses a dialog in three cases: the activity is
 * finishing, that DialogId is already open, or its message type is silenced. It then picks a
 * builder from the DialogId's layout and button fields. The chosen builder gets the current
 * orientation, which setSensorOrientation sets, and adapters that forward clicks, cancel and
 * dismiss to the constructor's listeners along with the request.
 */
package com.velnenor.photopro.view.messagedialog;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Surface;

import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.view.rotatableview.RotatableDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the message dialogs of the camera screen, one per DialogId at a time, and reports their
 * buttons, cancel, dismiss and opening to the listeners given at construction.
 */
public class MessageDialogController {

    public interface MessageDialogOnClickListener {
        void onClick(MessageDialogRequest request);
    }

    public interface MessageDialogOnCancelListener {
        void onCancel(MessageDialogRequest request);
    }

    public interface MessageDialogOnDismissListener {
        void onDismiss(MessageDialogRequest request);
    }

    public interface MessageDialogOnOpenListener {
        void onOpen(MessageDialogRequest request);
    }

    private final Activity mActivity;
    private final MessageSettings mMessageSettings;
    private final MessageDialogOnClickListener mOnClickPositiveListener;
    private final MessageDialogOnClickListener mOnClickNegativeListener;
    private final MessageDialogOnCancelListener mOnCancelListener;
    private final MessageDialogOnDismissListener mOnDismissListener;
    private final MessageDialogOnOpenListener mOnOpenListener;
    /**
     * Holds the open dialogs in the order they were opened. An entry is added only after a
     * successful build, and removed only in the dismiss listener.
     */
    private final Map<DialogId, RotatableDialog> mOpenedDialogs = new LinkedHashMap<>();
    /**
     * Dialogs are landscape until setSensorOrientation is first called.
     */
    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

    public MessageDialogController(Activity activity, MessageSettings messageSettings,
            MessageDialogOnClickListener onClickPositiveListener,
            MessageDialogOnClickListener onClickNegativeListener,
            MessageDialogOnCancelListener onCancelListener,
            MessageDialogOnDismissListener onDismissListener,
            MessageDialogOnOpenListener onOpenListener) {
        mActivity = activity;
        mMessageSettings = messageSettings;
        mOnClickPositiveListener = onClickPositiveListener;
        mOnClickNegativeListener = onClickNegativeListener;
        mOnCancelListener = onCancelListener;
        mOnDismissListener = onDismissListener;
        mOnOpenListener = onOpenListener;
    }

    /**
     * The display rotation of the sensor; dialogs opened later follow it. Rotations 0 and 180 hold
     * the phone upright, so their dialogs are portrait.
     */
    public void setSensorOrientation(int rotation) {
        // For example, ROTATION_90 or ROTATION_270 gives landscape, while ROTATION_0 or
        // ROTATION_180 gives portrait.
        mOrientation = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns false when the dialog is not shown: the activity is finishing, the same dialog is
     * already open, or the user chose never to see this message again.
     */
    public boolean request(final MessageDialogRequest request) {
        final DialogId dialogId = request.mDialogId;
        // The already-open check makes requests idempotent per DialogId. A second request for the
        // same entry returns false until the first dialog is dismissed.
        if (mActivity.isFinishing() || mOpenedDialogs.containsKey(dialogId)
                || mMessageSettings.isNeverShow(dialogId.getMessageType())) {
            return false;
        }
        MessageDialogBuilder builder;
        // The order matters: a check-box layout wins over buttons. For example,
        // FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_VIDEOSIZE_CHANGE has both, and still gets the
        // check-box builder.
        if (dialogId.layoutResourceID != -1) {
            builder = new OkWithCheckBoxDialogBuilder();
        } else if (dialogId.positiveButtonResourceID != -1) {
            builder = new OkDialogBuilder();
        } else {
            builder = new NoButtonDialogBuilder();
        }
        // Each adapter captures the request, so listeners get the request object that was passed
        // in rather than the DialogInterface.
        RotatableDialog dialog = builder.create(mActivity, mOrientation, mMessageSettings, request,
                (d, which) -> mOnClickPositiveListener.onClick(request),
                (d, which) -> mOnClickNegativeListener.onClick(request),
                d -> mOnCancelListener.onCancel(request),
                d -> {
                    // The entry is removed before the listener runs, so a listener may request the
                    // same DialogId again straight away. A cancel also leads here, because
                    // cancelling an Android dialog dismisses it.
                    mOpenedDialogs.remove(dialogId);
                    mOnDismissListener.onDismiss(request);
                });
        if (dialog == null) {
            return false;
        }
        // The dialog is recorded before show(), so a request for the same DialogId made during
        // show or onOpen is refused.
        mOpenedDialogs.put(dialogId, dialog);
        dialog.show();
        mOnOpenListener.onOpen(request);
        return true;
    }

    /**
     * True while at least one dialog has not yet reached its dismiss listener.
     */
    public boolean isOpened() {
        return !mOpenedDialogs.isEmpty();
    }

    public void clear() {
        // The loop walks a copy, because each dismiss ends in the listener that removes entries
        // from the map.
        for (RotatableDialog dialog : new ArrayList<>(mOpenedDialogs.values())) {
            dialog.dismiss();
        }
    }

    public void removeDialogsInList(List<DialogId> dialogIds) {
        // IDs that are not open are skipped. Entries leave the map through the dismiss listener,
        // not here.
        for (DialogId dialogId : dialogIds) {
            RotatableDialog dialog = mOpenedDialogs.get(dialogId);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
