package com.velnenor.photopro.view.setting.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.view.messagedialog.DialogId;
import com.velnenor.photopro.view.messagedialog.MessageDialogRequest;
import com.velnenor.photopro.view.messagedialog.SettingMessageDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment displaying MessageDialog.<br>
 * This settings special implementation to show the message dialog.
 */
public class SettingMessageDialogFragment extends RotatableDialogFragment {

    /*
     * Arguments
     */
    /** ARGS : MessageDialogRequest */
    private static final String ARGS_MESSAGE_DIALOG_REQUEST = "message_dialog_request";

    /** builder */
    private SettingMessageDialogBuilder mBuilder;

    /**
     * Message dialog parameter<br>
     * [USAGE]<br/>
     * OnMessageDialogDismissListener.onDismiss() 時に dismiss された MessageDialog を特定します
     * OnMessageDialogDismissListener.onDismiss() is used to identify dismissed MessageDialog.
     */
    private MessageDialogRequest mRequest;

    /** List of the OnMessageDialogDismissListener */
    private List<OnMessageDialogDismissListener> mOnMessageDialogDismissListeners =
            new ArrayList<OnMessageDialogDismissListener>();

    /** The OnMessageDialogCheckConfirmedListener */
    private OnMessageDialogCheckConfirmedListener mOnMessageDialogCheckConfirmedListener;

    /**
     * Creates a new instance with the given parameter.
     * @param parameter The parameter of the MessageDialog
     * @return MessageDialogFragment
     */
    public static SettingMessageDialogFragment newInstance(final MessageDialogRequest parameter) {
        // The request travels in the arguments Bundle so it survives fragment recreation;
        // MessageDialogRequest must therefore stay Serializable.
        SettingMessageDialogFragment fragment = new SettingMessageDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_MESSAGE_DIALOG_REQUEST, parameter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the dialog from the request stored by newInstance. Each button, cancel and check box
     * callback keeps its own reference to that same request.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //
        // MessageDialog の生成
        //
        // parameter を取得します
        // retrieve parameter.
        mRequest = (MessageDialogRequest)this.getArguments().getSerializable(ARGS_MESSAGE_DIALOG_REQUEST);

        if (CamLog.DEBUG) {
            CamLog.d("create setting message dialog : " + mRequest.mDialogId);
        }

        // add listener into the MessageDialogBuilder
        OnClickPositiveListener onClickPositiveListener = new OnClickPositiveListener(mRequest, this); // Positive
        OnClickNegativeListener onClickNegativeListener = new OnClickNegativeListener(mRequest, this); // Negative
        OnCancelListener onCancelListener = new OnCancelListener(mRequest, this); // on Cancel
        OnDismissListener onDismissListener = new OnDismissListener(); // on Dismiss
        OnCheckStateConfirmedListener onCheckStateConfirmedListener = new OnCheckStateConfirmedListener(mRequest, this); // on CheckBox status decided

        // create dialog using builder.
        mBuilder = new SettingMessageDialogBuilder();
        // The fragment hands its own callbacks to the builder, so button and check box events
        // reach the listeners registered in onResume.
        Dialog dialog = mBuilder.create(
                this.getActivity(),
                mRequest,
                onClickPositiveListener,
                onClickNegativeListener,
                onCancelListener,
                onDismissListener,
                onCheckStateConfirmedListener);

        // Completed.
        return dialog;
    }

    /**
     * Adds the check box once the dialog exists. The cast assumes the builder returned an
     * AlertDialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        // mBuilder is set only in onCreateDialog, so the check box is not attached before a dialog
        // has been built.
        if (mBuilder != null) {
            mBuilder.attachCheckBoxIfNeeded(getActivity(), (AlertDialog) getDialog());
        }
    }

    /**
     * Listeners are looked up again on every resume and dropped in onPause. Only a resumed host
     * gets callbacks, and repeated resumes do not add duplicates.
     */
    @Override
    public void onResume() {
        super.onResume();

        // fetch call-activity
        FragmentActivity callActivity   = getActivity();

        // fetch caller
        if (callActivity instanceof OnMessageDialogDismissListener) {
            // Register the Activity as listener when it implements OnMessageDialogDismissListener.
            mOnMessageDialogDismissListeners.add((OnMessageDialogDismissListener)callActivity);
        } else {
            // Register the Fragment as listener of displayed Fragments
            // when the Activity does not implement OnMessageDialogDismissListener.
            java.util.List<Fragment> fragments = callActivity.getSupportFragmentManager().getFragments();
            // An Activity that implements the listener takes precedence; fragments are scanned
            // only otherwise. Every visible fragment that implements it is registered, so one
            // dismiss may notify several.
            for (Fragment fragment : fragments) {
                if (!fragment.isVisible()) {
                    continue;
                }

                if (fragment instanceof OnMessageDialogDismissListener) {
                    // Register the Fragment when it implement OnMessageDialogDismissListener.
                    mOnMessageDialogDismissListeners.add((OnMessageDialogDismissListener)fragment);
                }
            }
        }

        // The check box listener comes only from the Activity, never from a fragment.
        if (callActivity instanceof OnMessageDialogCheckConfirmedListener) {
            // Register the Activity as listener when it implements OnMessageDialogCheckConfirmedListener.
            mOnMessageDialogCheckConfirmedListener = (OnMessageDialogCheckConfirmedListener)callActivity;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A click, cancel or check box confirmation that arrives while paused reaches no listener
        // and is dropped.
        mOnMessageDialogDismissListeners.clear();
        mOnMessageDialogCheckConfirmedListener = null;
    }

    /**
     * @return The List of OnMessageDialogDismissListener
     */
    private List<OnMessageDialogDismissListener> getOnMessageDialogDismissListener() {
        return mOnMessageDialogDismissListeners;
    }

    /**
     * @return The OnMessageDialogCheckConfirmedListener
     */
    private OnMessageDialogCheckConfirmedListener getOnMessageDialogCheckConfirmedListener() {
        return mOnMessageDialogCheckConfirmedListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancel is reported through the same dismiss callback as the buttons, with -3 as the
        // which value.
        for (OnMessageDialogDismissListener listener : getOnMessageDialogDismissListener()) {
            // -3 : dialog was cancelled
            listener.onDismiss(mRequest, -3);
        }
    }

    /**
     * Listener for StatusConfirmation of the CheckBox.
     */
    private static class OnCheckStateConfirmedListener implements SettingMessageDialogBuilder.OnCheckStateConfirmedListener {

        /** parameter */
        private final MessageDialogRequest mParameter;

        /** the DialogFragment */
        private final SettingMessageDialogFragment mFragment;

        /**
         * constructor.
         * @param fragment the fragment executing UI processing.
         */
        OnCheckStateConfirmedListener(final MessageDialogRequest parameter,
                final SettingMessageDialogFragment fragment) {
            mParameter = parameter;
            mFragment = fragment;
        }

        @Override
        public void onCheckedStateConfirmed(boolean isShowMessage) {
            if (CamLog.DEBUG) {
                CamLog.d("OnCheckStateConfirmedListener onCheckedStateConfirmed()");
            }

            // The listener is read when the event fires, not when the dialog is built, so it is
            // null while the fragment is paused.
            OnMessageDialogCheckConfirmedListener listener =
                    mFragment.getOnMessageDialogCheckConfirmedListener();
            if (listener != null) {
                listener.onCheckConfirmed(mParameter.mDialogId, isShowMessage);
            }
        }
    }

    /**
     * Listener of Dismiss.
     */
    private static class OnDismissListener implements DialogInterface.OnDismissListener {

        /**
         * constructor.
         */
        OnDismissListener() {
        }

        /**
         * Only logs; dismiss is reported to listeners by the button listeners and by the
         * fragment's onCancel.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (CamLog.DEBUG) {
                CamLog.d("OnDismissListener onDismiss()");
            }
        }
    }

    /**
     * Listener of Cancel.
     */
    private static class OnCancelListener implements DialogInterface.OnCancelListener {

        /** parameter */
        private final MessageDialogRequest mParameter;

        /** the DialogFragment */
        private final SettingMessageDialogFragment mFragment;

        /**
         * constructor.
         * @param fragment the fragment executing UI processing.
         */
        OnCancelListener(final MessageDialogRequest parameter,
                final SettingMessageDialogFragment fragment) {
            mParameter = parameter;
            mFragment = fragment;
        }

        /**
         * Only logs; cancel is reported to listeners by the fragment's own onCancel override.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (CamLog.DEBUG) {
                CamLog.d("OnCancelListener onCancel()");
            }
        }
    }

    /**
     * Negative onClickListener.
     */
    private static class OnClickNegativeListener implements DialogInterface.OnClickListener {

        /** MessageDialog's parameters. */
        private final MessageDialogRequest mParameter;

        /** the DialogFragment */
        private final SettingMessageDialogFragment mFragment;

        /**
         * constructor.
         * @param fragment the fragment executing UI processing.
         */
        OnClickNegativeListener(final MessageDialogRequest parameter,
                final SettingMessageDialogFragment fragment) {
            mParameter = parameter;
            mFragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (CamLog.DEBUG) {
                CamLog.d("OnClickNegativeListener onClick()");
            }

            // Call the Dismiss listener.
            for (OnMessageDialogDismissListener listener : mFragment.getOnMessageDialogDismissListener()) {
                // Passes the constant, not the which argument, so listeners always see
                // BUTTON_NEGATIVE from this button.
                listener.onDismiss(mParameter, DialogInterface.BUTTON_NEGATIVE);
            }
        }
    }

    /**
     * Positive onClickListener.
     */
    private static class OnClickPositiveListener implements DialogInterface.OnClickListener {

        /** MessageDialog's parameters. */
        private final MessageDialogRequest mParameter;

        /** the DialogFragment */
        private final SettingMessageDialogFragment mFragment;

        /**
         * constructor.
         * @param fragment the fragment executing UI processing.
         */
        OnClickPositiveListener(final MessageDialogRequest parameter,
                final SettingMessageDialogFragment fragment) {
            mParameter = parameter;
            mFragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (CamLog.DEBUG) {
                CamLog.d("onClickPositiveListener onClick()");
            }

            // Call the Dismiss listener.
            for (OnMessageDialogDismissListener listener : mFragment.getOnMessageDialogDismissListener()) {
                // Passes the constant, not the which argument, so listeners always see
                // BUTTON_POSITIVE from this button.
                listener.onDismiss(mParameter, DialogInterface.BUTTON_POSITIVE);
            }
        }
    }

    /**
     * Listener for Confirm of the CheckBox.
     */
    public interface OnMessageDialogCheckConfirmedListener {

        /**
         * call-back for status decide of the CheckBox.
         * @param dialogId Dialog id
         * @param isShowMessage true : isChecked. false : not isChecked.
         */
        void onCheckConfirmed(DialogId dialogId, boolean isShowMessage);
    }

    /**
     * Listener for Dismiss of the dialog.
     */
    public interface OnMessageDialogDismissListener {

        /**
        * callback : when dialog is dismissed.
        * @param parameter Called parameter
        * @param which Pushed button.
        */
       void onDismiss(final MessageDialogRequest parameter,
               final int which);
    }
}
