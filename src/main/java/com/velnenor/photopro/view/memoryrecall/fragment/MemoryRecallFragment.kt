/*
 * Shows the memory recall screen in one of two modes, chosen by the flag that newInstance sets:
 * saving the current settings into memory recall, or applying the stored memory recall settings.
 * The lazy holder picks its settings source from that flag, and onCreateView hands the holder to a
 * MemoryRecallViewModel that fills the left panels and the right list. In save mode the main
 * button opens a confirm dialog; on confirm it migrates the settings, then shows a saved dialog
 * whose dismissal finishes the activity. In set mode the button logs events, switches
 * CameraProSetting to the memory recall settings and finishes the activity at once.
 */
package com.velnenor.photopro.view.memoryrecall.fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velnenor.photopro.R
import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.idd.event.IddMemoryEvent
import com.velnenor.photopro.idd.event.IddSettingEvent
import com.velnenor.photopro.idd.value.IddMemoryAction
import com.velnenor.photopro.idd.value.IddUserControl
import com.velnenor.photopro.setting.CameraProSetting
import com.velnenor.photopro.setting.CameraSettingsHolder
import com.velnenor.photopro.setting.CommonSettings
import com.velnenor.photopro.view.memoryrecall.viewmodel.MemoryRecallViewModel
import com.velnenor.photopro.view.rotatableview.RotatableDialog
import com.velnenor.photopro.view.widget.TextWidthAlignConstraintLayout
import kotlin.properties.Delegates

class MemoryRecallFragment : Fragment() {

    /**
     * Must be assigned through newInstance before anything reads it: Delegates.notNull throws
     * IllegalStateException on a read before assignment, and the holder initializer below reads
     * it.
     */
    private var mIsSaveMemoryRecall by Delegates.notNull<Boolean>()

    /**
     * Built on first access, which is the replaceMemoryRecallCameraSettings call in onCreateView.
     * The flag is read only then, so the source stays fixed for the fragment's lifetime: a holder
     * from createCameraSettingsHolder when saving, otherwise one from
     * createMemoryRecallSettingsHolder for the camera id stored under SAVED_CAMERA_ID_ON_MR.
     */
    private val holder by lazy {
        val cpSetting = CameraProSetting.getInstance()
        if (mIsSaveMemoryRecall) {
            cpSetting.createCameraSettingsHolder()
        } else {
            cpSetting.createMemoryRecallSettingsHolder(
                    cpSetting.get(CommonSettings.SAVED_CAMERA_ID_ON_MR))
        }
    }

    private var mDialog: RotatableDialog? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_memory_recall, container, false)
        (view as TextWidthAlignConstraintLayout).also {
            // The cast assumes the layout root is a TextWidthAlignConstraintLayout; any other root
            // throws ClassCastException here.
            it.targtChildIdList = listOf(
                    R.id.memory_recall_button_save_set,
                    R.id.memory_recall_button_cancel)
        }

        val cpSetting = CameraProSetting.getInstance()
        // Runs on every view creation and passes the holder's capturing mode together with the
        // mode flag.
        cpSetting.replaceMemoryRecallCameraSettings(holder.capturingMode, mIsSaveMemoryRecall)

        view.findViewById<TextView>(R.id.header_text).also {
            if (mIsSaveMemoryRecall) {
                it.setText(R.string.photopro_strings_memory_recall_save_to_mr_txt)
            } else {
                it.setText(R.string.photopro_strings_memory_recall_txt)
            }
        }

        // The cancel button logs a CANCEL event and then leaves by back navigation, without
        // setting an activity result.
        view.findViewById<Button>(R.id.memory_recall_button_cancel).setOnClickListener {
            IddMemoryEvent(holder, IddMemoryAction.CANCEL, mIsSaveMemoryRecall).send()
            activity?.onBackPressed()
        }

        view.findViewById<Button>(R.id.memory_recall_button_save_set).also {
            if (mIsSaveMemoryRecall) {
                it.setText(R.string.photopro_strings_memory_recall_button_save_txt)
            } else {
                it.setText(R.string.photopro_strings_memory_recall_button_set_txt)
            }
        }.setOnClickListener {
            // Save mode only asks for confirmation here; the actual migration waits for the
            // dialog's positive button.
            if (mIsSaveMemoryRecall) {
                showConfirmDialog()
            } else {
                // Change to mr setting parameters.
                CameraProSetting.getInstance().also { setting ->
                    val newMode: CapturingMode = setting.get(CommonSettings.CAPTURING_MODE)
                    // The capturing mode is read before changeToMemoryRecallSetting runs, so the
                    // event carries the stored mode alongside CapturingMode.MR.
                    IddSettingEvent().changeLocation(IddUserControl.DIAL_1)
                            .setting(CommonSettings.CAPTURING_MODE, newMode, CapturingMode.MR)
                            .send()
                }

                IddMemoryEvent(holder, IddMemoryAction.SET, mIsSaveMemoryRecall).send()

                // Applies the memory recall settings for the camera id saved with them, not the
                // camera the holder was built for.
                CameraProSetting.getInstance().also {
                    val cameraId = it.get(
                            CommonSettings.SAVED_CAMERA_ID_ON_MR)
                    it.changeToMemoryRecallSetting(cameraId)
                }

                // Ends the whole activity rather than popping this fragment.
                activity?.finish()
            }

        }

        val context = view.getContext()
        // A fresh view model is created on each onCreateView and bound to the same lazily built
        // holder.
        val viewModel = MemoryRecallViewModel(context, holder)

        // set Left Panel
        view.findViewById<View>(R.id.memory_recall_left_panel).also { panel ->
            // set Capturing Mode Panel
            panel.findViewById<View>(R.id.memory_recall_left_panel_capturing_mode).also {
                viewModel.setCapturingMode(it)
                viewModel.setShutterSpeed(it)
                viewModel.setLends(it)
                viewModel.setIso(it)
            }
            // set Aspect Ratio Panel
            panel.findViewById<View>(R.id.memory_recall_left_panel_aspect_ratio).also {
                viewModel.setAspectRatio(it)
                viewModel.setResolution(it)
                viewModel.setFileFormat(it)
            }
            // set Drive Mode Panel
            panel.findViewById<View>(R.id.memory_recall_left_panel_drive_mode).also {
                viewModel.setDriveMode(it)
                viewModel.setFocusMode(it)
                viewModel.setFocusArea(it)
                viewModel.setMetering(it)
                viewModel.setFlash(it)
                viewModel.setWhiteBalance(it)
                viewModel.setFaceEye(it)
            }
            // set WhiteBalance Panel
            panel.findViewById<View>(R.id.memory_recall_left_panel_white_balance).also {
                viewModel.setABGM(it)
            }
            // set EV Panel
            panel.findViewById<View>(R.id.memory_recall_left_panel_ev).also {
                viewModel.setEV(it)
            }
        }

        // set listview for Right Panel
        view.findViewById<View>(R.id.memory_recall_item_list).also {
            // View.findViewById returns the view itself when its own id matches, so this inner
            // lookup yields the same view as the outer one.
            it.findViewById<View>(R.id.memory_recall_item_list).also {
                // The cast requires the view with that id to be a ListView.
                val listview = it as ListView
                viewModel.setItemList(listview)
            }
        }

        return view
    }

    /**
     * Dismisses any open dialog and drops the reference, so callbacks that run later find mDialog
     * null.
     */
    override fun onPause() {
        mDialog?.dismiss()
        mDialog = null
        super.onPause()
    }

    /**
     * Positive: logs SET, migrates the settings, then swaps this dialog for the saved notice.
     * Negative: logs CANCEL, sets RESULT_CANCELED and finishes the activity.
     */
    private fun showConfirmDialog() {
        showDialog {
            RotatableDialog.Builder(activity as Context?).apply {
                setMessage(getString(R.string.photopro_strings_memory_recall_dialog_save_to_mr_txt))
                setPositiveButton(R.string.photopro_strings_memory_recall_button_save_txt,
                        DialogInterface.OnClickListener { _, _ ->
                            IddMemoryEvent(holder, IddMemoryAction.SET, mIsSaveMemoryRecall)
                                    .send()
                            // Runs before showRegisteredDialog, so the settings are stored by the
                            // time the saved notice appears.
                            migrateCameraSettings(holder)
                            mDialog?.dismiss()
                            mDialog = null
                            showRegisteredDialog()
                        })
                setNegativeButton(
                        android.R.string.cancel,
                        DialogInterface.OnClickListener { _, _ ->
                            IddMemoryEvent(holder, IddMemoryAction.CANCEL, mIsSaveMemoryRecall)
                                    .send()
                            activity?.setResult(Activity.RESULT_CANCELED)
                            activity?.finish()
                            mDialog = null
                        })
                // Returning true consumes every key while the dialog is open. Only a back key down
                // dismisses the dialog, and that leaves the fragment on screen.
                setOnKeyListener(object : DialogInterface.OnKeyListener {
                    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                        if (event.action == KeyEvent.ACTION_DOWN &&
                                keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss()
                            mDialog = null
                        }
                        return true
                    }
                })
            }
        }
    }

    /**
     * Both the OK button and the back key finish the activity. Every other key is consumed and
     * does nothing.
     */
    internal fun showRegisteredDialog() {
        showDialog {
            RotatableDialog.Builder(activity as Context?).apply {
                setMessage(getString(R.string.photopro_strings_memory_recall_dialog_saved_txt))
                setPositiveButton(android.R.string.ok,
                        DialogInterface.OnClickListener { _, _ ->
                            mDialog?.dismiss()
                            activity?.finish()
                            mDialog = null
                        })
                setOnKeyListener(object : DialogInterface.OnKeyListener {
                    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                        if (event.action == KeyEvent.ACTION_DOWN &&
                                keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss()
                            activity?.finish()
                            mDialog = null
                        }
                        return true
                    }
                })
            }
        }
    }

    /**
     * Stores the created dialog in mDialog so onPause and the button handlers can dismiss it.
     * createRotatableDialog may return null, in which case nothing is shown and mDialog is null.
     */
    private fun showDialog(builder: () -> RotatableDialog.Builder) {
        mDialog = builder().apply {
            setOrientation(2)
        }.createRotatableDialog().also { it?.show() }
    }

    /**
     * LAYOUT_MODE is written only when the holder's capturing mode is not itself a memory recall
     * mode, so an earlier non-MR value is kept. The camera id is always written.
     * saveMemoryRecallOriginalSettings runs last, after both values are in place.
     */
    internal fun migrateCameraSettings(holder: CameraSettingsHolder) {
        val cpSetting = CameraProSetting.getInstance()
        if (!holder.capturingMode.isMemoryRecall) {
            // Set LAYOUT_MODE to save variable get later.
            cpSetting.set(CommonSettings.LAYOUT_MODE, holder.capturingMode)
        }
        // Set CameraId to save variable.
        cpSetting.set(CommonSettings.SAVED_CAMERA_ID_ON_MR, holder.cameraId)
        val id = cpSetting.get(CommonSettings.SAVED_CAMERA_ID_ON_MR)

        cpSetting.saveMemoryRecallOriginalSettings()
    }

    companion object {

        /**
         * This is the only place that sets the mode flag. A fragment made with the plain
         * constructor has no value for it and throws when the holder is first used.
         */
        fun newInstance(isSaveMemoryRecall: Boolean): MemoryRecallFragment {
            return MemoryRecallFragment().apply {
                mIsSaveMemoryRecall = isSaveMemoryRecall
            }
        }
    }
}
