/*
 * Extends AlertDialog and takes a requested orientation from its Builder. In onStart it rotates
 * the dialog's top panel when the requested orientation differs from the screen's and the owner
 * activity's declared screen orientation is not one that follows the device. The Builder collects
 * title, message, buttons, content view, listeners and cancel rules. It applies only the values
 * that were set, marked by -1, null or USE_DEFAULT.
 */
package com.velnenor.photopro.view.rotatableview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * An AlertDialog whose panel is turned to the requested orientation, the way the device is held,
 * when the screen is fixed to the other one, so a message stays upright for the user. A screen
 * that turns with the device is already laid out the way it is held, so its panel stays upright.
 */
public class RotatableDialog extends AlertDialog {

    /**
     * USE_DEFAULT leaves the dialog's own default.
     */
    public enum Cancelable {
        /**
         * TRUE and FALSE are passed to setCancelable or setCanceledOnTouchOutside as true and
         * false.
         */
        USE_DEFAULT, TRUE, FALSE
    }

    /**
     * A Configuration orientation value. ORIENTATION_UNDEFINED turns off all rotation.
     */
    private final int mOrientation;

    private RotatableDialog(Context context, int orientation) {
        super(context);
        mOrientation = orientation;
        if (context instanceof Activity) {
            // The owner activity is what isScreenOrientationFixed reads. With any other kind of
            // context the screen counts as not fixed, so the panel stays at 0°.
            setOwnerActivity((Activity) context);
        }
    }

    public void addWindowFlags(int flags) {
        getWindow().addFlags(flags);
    }

    @Override
    protected void onStart() {
        super.onStart();
        int screenOrientation = getContext().getResources().getConfiguration().orientation;
        // The decor view's first child is the panel that gets rotated. If it is missing, nothing
        // is rotated.
        View panel = ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
        if (panel == null || mOrientation == Configuration.ORIENTATION_UNDEFINED) {
            return;
        }
        // No rotation is needed when the requested orientation already matches the screen, or when
        // the screen follows the device.
        if (mOrientation == screenOrientation || !isScreenOrientationFixed()) {
            panel.setRotation(0f);
        } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // For example, a portrait request on a screen fixed to landscape turns the panel 270°.
            panel.setRotation(270f);
        } else {
            // Here the request is landscape and the fixed screen is portrait, so the panel turns
            // 90°.
            panel.setRotation(90f);
        }
    }

    private boolean isScreenOrientationFixed() {
        Activity activity = getOwnerActivity();
        if (activity == null) {
            return false;
        }
        try {
            // Reads the screenOrientation declared for the owner activity. The values in the case
            // list follow the sensor or the user and count as not fixed. Every other value, such
            // as landscape, portrait or locked, counts as fixed.
            switch (activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                case ActivityInfo.SCREEN_ORIENTATION_USER:
                case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
                case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
                    return false;
                default:
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the activity's info cannot be found, the screen is treated as free to rotate, so
            // no rotation is applied.
            return false;
        }
    }

    public static class Builder {
        private final Context mContext;
        /**
         * Left undefined unless setOrientation is called. In that case the dialog never rotates
         * its panel.
         */
        private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
        private int mTitleId = -1;
        private CharSequence mMessage;
        private int mPositiveTextId = -1;
        private DialogInterface.OnClickListener mPositiveListener;
        private int mNegativeTextId = -1;
        private DialogInterface.OnClickListener mNegativeListener;
        private View mView;
        private DialogInterface.OnKeyListener mOnKeyListener;
        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private Cancelable mCancelable = Cancelable.USE_DEFAULT;
        private Cancelable mCancelableOnTouchOutside = Cancelable.USE_DEFAULT;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setOrientation(int orientation) {
            mOrientation = orientation;
            return this;
        }

        public Builder setTitle(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setMessage(int messageId) {
            // -1 gives a null message, which createRotatableDialog skips. Any other ID is resolved
            // to text at once.
            mMessage = messageId == -1 ? null : mContext.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveTextId = textId;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeTextId = textId;
            mNegativeListener = listener;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setViewAsScrollable(View view) {
            // Wraps the view in a new ScrollView, which replaces any view set earlier.
            ScrollView scrollView = new ScrollView(mContext);
            scrollView.addView(view);
            mView = scrollView;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            mOnKeyListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        public Builder setCancelable(Cancelable cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            // Maps a plain boolean onto TRUE or FALSE. This overload never yields USE_DEFAULT.
            return setCancelable(cancelable ? Cancelable.TRUE : Cancelable.FALSE);
        }

        public Builder setCancelable(Cancelable cancelable, Cancelable cancelableOnTouchOutside) {
            mCancelable = cancelable;
            mCancelableOnTouchOutside = cancelableOnTouchOutside;
            return this;
        }

        /**
         * Returns null when the builder has no context.
         */
        public RotatableDialog createRotatableDialog() {
            if (mContext == null) {
                // No dialog is built without a context. Callers such as the controller treat null
                // as "not shown".
                return null;
            }
            RotatableDialog dialog = new RotatableDialog(mContext, mOrientation);
            if (mTitleId != -1) {
                dialog.setTitle(mTitleId);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mView != null) {
                dialog.setView(mView);
            }
            if (mPositiveTextId != -1) {
                // A button is added only when its text ID is not -1. Its listener may be null.
                dialog.setButton(BUTTON_POSITIVE, mContext.getText(mPositiveTextId),
                        mPositiveListener);
            }
            if (mNegativeTextId != -1) {
                dialog.setButton(BUTTON_NEGATIVE, mContext.getText(mNegativeTextId),
                        mNegativeListener);
            }
            // These three listeners are set unconditionally, so an unset one replaces any listener
            // with null.
            dialog.setOnKeyListener(mOnKeyListener);
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnDismissListener(mOnDismissListener);
            // USE_DEFAULT skips the call and leaves the AlertDialog's defaults as they are.
            if (mCancelable != Cancelable.USE_DEFAULT) {
                dialog.setCancelable(mCancelable == Cancelable.TRUE);
            }
            if (mCancelableOnTouchOutside != Cancelable.USE_DEFAULT) {
                dialog.setCanceledOnTouchOutside(mCancelableOnTouchOutside == Cancelable.TRUE);
            }
            return dialog;
        }
    }
}
