/*
 * Shows one setting's value options as a single-choice dialog and reports a chosen option to the
 * host activity through OnItemSelectedListener. The setting item arrives through newInstance, is
 * serialized in onSaveInstanceState and is read back in onCreateDialog when the dialog is
 * recreated. The listener is attached in onResume and cleared in onPause, so a tap outside that
 * window still closes the dialog but reports nothing. Pressing the focus or camera key closes the
 * dialog and passes the key on to the activity.
 */
package com.velnenor.photopro.view.setting.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.fragment.app.FragmentActivity;

import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.setting.SettingAppearance;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem;

import java.util.Iterator;
import java.util.List;

public class CameraSettingsDialogFragment extends RotatableDialogFragment {
    /**
     * Bundle key that carries the serialized item from onSaveInstanceState to onCreateDialog.
     */
    private static final String STATE_ITEM_KEY = "CameraSettingItem";
    /**
     * Set by newInstance or restored from saved state; it must be non-null when onCreateDialog
     * runs, because the title and options are read from it there.
     */
    private CameraSettingItem mCameraSettingItem;
    /**
     * Non-null only while resumed.
     */
    private OnItemSelectedListener mOnItemSelectedListener;

    private final DialogInterface.OnClickListener mOnItemClickListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The position indexes getOptions() directly, because the dialog's adapter is built
            // from that same list in the same order.
            CameraSettingItem.CameraSettingValueItem valueItem =
                    mCameraSettingItem.getOptions().get(which);
            // Any other appearance falls to default: nothing is reported and the dialog stays
            // open, which matches the rows that ValueArrayAdapter.isEnabled reports as not
            // enabled.
            switch (valueItem.getAppearance()) {
                case ENABLED:
                case DISABLED_WITH_MESSAGE:
                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(
                                valueItem.getValue().getSettingKey(),
                                valueItem.getValue(),
                                valueItem.getAppearance());
                    }
                    // The state-loss variant lets the dialog close even if the tap arrives after
                    // the host's state has been saved.
                    dismissAllowingStateLoss();
                    break;
                default:
                    break;
            }
        }
    };

    private final DialogInterface.OnKeyListener mOnKeyListener
            = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the down event acts, so one key press dismisses the dialog and forwards the key
            // once.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_FOCUS ||
                            keyCode == KeyEvent.KEYCODE_CAMERA)) {
                // The dialog is dismissed first and the key then goes to the activity's onKeyDown,
                // so the activity still handles the press; its result says whether the key was
                // consumed, and without an activity the key is not consumed.
                dismissAllowingStateLoss();
                if (getActivity() != null) {
                    return getActivity().onKeyDown(keyCode, event);
                }
            }
            return false;
        }
    };

    /**
     * The item is set on a field rather than in arguments; when the system recreates the fragment,
     * the value comes back from the saved state instead.
     */
    public static CameraSettingsDialogFragment newInstance(CameraSettingItem item) {
        CameraSettingsDialogFragment fragment = new CameraSettingsDialogFragment();
        fragment.mCameraSettingItem = item;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException("create with no activity.");
        }
        // On recreation, the saved copy replaces whatever newInstance set.
        if (savedInstanceState != null) {
            mCameraSettingItem = (CameraSettingItem) savedInstanceState.getSerializable(
                    STATE_ITEM_KEY);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        // With no custom view and no button texts, the dialog shows only the title and the list,
        // and it closes through a row tap, back, or a touch outside.
        builder.setView(null);
        builder.setTitle(mCameraSettingItem.getTitleResId());
        // The option matching getSelectedValuePos starts out checked.
        builder.setSingleChoiceItems(
                new ValueArrayAdapter(getActivity(), mCameraSettingItem.getOptions()),
                getSelectedValuePos(),
                mOnItemClickListener
        );
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setOnKeyListener(mOnKeyListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity instanceof OnItemSelectedListener) {
            mOnItemSelectedListener = (OnItemSelectedListener) activity;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mOnItemSelectedListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The item is written before super so it is included in the saved bundle.
        outState.putSerializable(STATE_ITEM_KEY, mCameraSettingItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * Counts options until the first selected one. For example, with options [A, B*, C] where B is
     * selected, the loop checks A (index becomes 1) and then stops at B, so it returns 1. With no
     * option selected it returns the list size, and with an empty list it returns 0.
     */
    private int getSelectedValuePos() {
        Iterator<CameraSettingItem.CameraSettingValueItem> iterator =
                mCameraSettingItem.getOptions().iterator();
        int index = 0;
        // next() runs inside the condition, so the iterator also advances past the selected item,
        // but index only counts the unselected items before it.
        while (iterator.hasNext() && !iterator.next().isSelected()) {
            index++;
        }
        return index;
    }

    /**
     * The key passed is taken from the chosen value itself.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(SettingKey.Key key, UserSettingValue userSettingValue,
                SettingAppearance appearance);
    }

    /**
     * The check mark on each row follows the item's own selected flag rather than the list's
     * choice state.
     */
    private static class ValueArrayAdapter
            extends ArrayAdapter<CameraSettingItem.CameraSettingValueItem> {
        /**
         * Constructor.
         *
         * @param context context
         * @param values  setting value items
         */
        ValueArrayAdapter(Context context,
                          List<CameraSettingItem.CameraSettingValueItem> values) {
            super(context, R.layout.fragment_setting_list_dialog_item, R.id.checked_text, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and a new one is inflated only when none is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.fragment_setting_list_dialog_item, parent, false);
            }
            CameraSettingItem.CameraSettingValueItem valueItem = getItem(position);
            // A missing item leaves the row as it was, unfilled.
            if (valueItem == null) {
                CamLog.w("lost CameraSettingValueItem");
                return convertView;
            }
            CheckedTextView textView =
                    (CheckedTextView) convertView.findViewById(R.id.checked_text);
            textView.setText(valueItem.getNameResId());
            textView.setChecked(valueItem.isSelected());
            // Only ENABLED rows look enabled; DISABLED_WITH_MESSAGE rows look greyed but isEnabled
            // still lets them take taps.
            textView.setEnabled(valueItem.getAppearance() == SettingAppearance.ENABLED);
            convertView.setContentDescription(valueItem.getAdditionalTextForAccessibility());
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            CameraSettingItem.CameraSettingValueItem valueItem = getItem(position);
            // Rows that accept taps are exactly the two appearances that the click listener acts
            // on.
            return (valueItem != null && (
                    valueItem.getAppearance() == SettingAppearance.ENABLED ||
                            valueItem.getAppearance() == SettingAppearance.DISABLED_WITH_MESSAGE));
        }

        @Override
        public boolean hasStableIds() {
            // The ids are ArrayAdapter's default ids, which are the row positions.
            return true;
        }
    }
}
