/*
 * A calibration screen. While resumed, the fragment listens to SpiritLevelMonitor, stores each
 * roll reading and shows it. The calibrate button hands the latest roll back to the host activity
 * as its result and then finishes that activity. Readings arrive on the monitor's thread, so the
 * roll is kept in a volatile field and view updates are posted to the roll text view. The button
 * stays disabled until a reading has been shown. ErrorDialog is a separate alert whose OK button
 * can also finish the host activity.
 */
package com.velnenor.photopro.calibration.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velnenor.photopro.CameraStatusNotifier;
import com.velnenor.photopro.R;
import com.velnenor.photopro.util.SpiritLevelMonitor;

/**
 * Shows the roll the spirit level reads now. With the device lying level, "calibrate" returns
 * that roll as EXTRA_CALIBRATION_OFFSET (RESULT_OK); the level meter subtracts it afterwards.
 */
public class SpiritLevelCalibrationFragment extends Fragment
        implements SpiritLevelMonitor.SpiritLevelListener {

    /**
     * Gives the spirit level the camera pose rotation results of a camera in use.
     */
    public interface CameraCalibrationAccessor {
        void setPoseRotationResultListener(CameraStatusNotifier.PoseRotationResultListener listener);
    }

    private TextView mRollText;
    private View mCalibrateButton;
    /**
     * Written on the monitor's thread and read by the click handler on the main thread, hence
     * volatile; it is 0 until the first reading arrives.
     */
    private volatile float mRoll;

    public static SpiritLevelCalibrationFragment newInstance() {
        return new SpiritLevelCalibrationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spirit_level_calibration, container, false);
        mRollText = (TextView) view.findViewById(R.id.calibration_roll);
        mCalibrateButton = view.findViewById(R.id.calibration_button);
        // Enabled by the first reading, so no offset is returned before the level is known.
        mCalibrateButton.setEnabled(false);
        mCalibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                Intent result = new Intent();
                // The button is enabled only in a posted update that follows a write to mRoll, so
                // this is always a received reading, never the initial 0.
                result.putExtra(SpiritLevelCalibrationActivity.EXTRA_CALIBRATION_OFFSET, mRoll);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so readings only arrive while the fragment is
        // resumed and its views exist.
        SpiritLevelMonitor.getInstance(requireContext()).registerSpiritLevelListener(this);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause so no new readings are delivered once the fragment
        // starts pausing.
        SpiritLevelMonitor.getInstance(requireContext()).unregisterSpiritLevelListener(this);
        super.onPause();
    }

    /**
     * Called on the monitor's thread.
     */
    @Override
    public void onSpiritLevelChanged(int deviceOrientation, float pitch, final float roll) {
        mRoll = roll;
        final TextView rollText = mRollText;
        // The callback runs on the monitor's thread, so the text and button changes are posted to
        // the view's thread. roll is captured as final, so the text shows this reading even if
        // mRoll changes before the Runnable runs.
        rollText.post(new Runnable() {
            @Override
            public void run() {
                rollText.setText(getString(R.string.photopro_strings_calibration_roll_txt, roll));
                // Enabling here, after the first text update, is the only place the button becomes
                // usable.
                mCalibrateButton.setEnabled(true);
            }
        });
    }

    /**
     * An error message with an OK button; with finishActivity the OK button also closes the
     * activity and the dialog cannot be cancelled.
     */
    public static class ErrorDialog extends DialogFragment {
        /**
         * Argument keys, written in newInstance and read in onCreateDialog, so the values survive
         * recreation of the fragment.
         */
        private static final String ARG_TITLE = "title";
        private static final String ARG_MESSAGE = "message";
        private static final String ARG_FINISH_ACTIVITY = "finish_activity";

        public static ErrorDialog newInstance(String title, String message,
                boolean finishActivity) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putString(ARG_MESSAGE, message);
            args.putBoolean(ARG_FINISH_ACTIVITY, finishActivity);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final boolean finishActivity = requireArguments().getBoolean(ARG_FINISH_ACTIVITY);
            // With finishActivity the dialog cannot be cancelled, so OK is the only way out and it
            // always closes the activity.
            setCancelable(!finishActivity);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(requireArguments().getString(ARG_TITLE))
                    .setMessage(requireArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without finishActivity, OK only dismisses the dialog.
                            if (finishActivity) {
                                getActivity().finish();
                            }
                        }
                    })
                    .create();
        }
    }
}
