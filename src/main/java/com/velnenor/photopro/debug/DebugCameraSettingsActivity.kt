/*
 * Implements a debug screen that lists camera settings in a RecyclerView and changes them through
 * dialogs. onCreate either runs setup directly or requests permissions first and runs setup from
 * onActivityResult. setup waits for PlatformCapability, then builds the geotag manager, storage,
 * stored settings and the adapter. The list is rebuilt by prepareData on every resume and after
 * every change. Rows carry an integer type that handleOnClick dispatches on. Values read and
 * written all go through the CameraProSetting singleton, and the capturingMode and cameraId fields
 * hold the mode and camera last read by prepareData.
 */
package com.velnenor.photopro.debug

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnenor.photopro.PhotoProApplication
import com.velnenor.photopro.R
import com.velnenor.photopro.SetupWizardActivity
import com.velnenor.photopro.calibration.ui.SpiritLevelCalibrationActivity
import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.configuration.parameters.DisplayMode
import com.velnenor.photopro.configuration.parameters.Geotag
import com.velnenor.photopro.configuration.parameters.UserSettingValue
import com.velnenor.photopro.controller.launcher.RequestCode
import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.mediasaving.location.GeotagManager
import com.velnenor.photopro.setting.CameraProSetting
import com.velnenor.photopro.setting.CameraSettings
import com.velnenor.photopro.setting.CommonSettings
import com.velnenor.photopro.setting.SettingAppearance
import com.velnenor.photopro.setting.SettingAppearanceChecker
import com.velnenor.photopro.setting.SettingKey
import com.velnenor.photopro.setting.SettingsFactory
import com.velnenor.photopro.setting.StoredSettings
import com.velnenor.photopro.storage.Storage
import com.velnenor.photopro.util.CamLog
import com.velnenor.photopro.util.PermissionsUtil
import com.velnenor.photopro.util.capability.PlatformCapability
import com.velnenor.photopro.view.messagedialog.DialogId
import com.velnenor.photopro.view.messagedialog.MessageDialogRequest
import com.velnenor.photopro.view.setting.ContextualSettingList
import com.velnenor.photopro.view.setting.fragment.SettingMessageDialogFragment
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem.CameraSettingValueItem
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItemBuilder
import com.velnenor.photopro.view.setting.settingitem.SettingLayoutType
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * The lateinit fields below are usable only once setup has finished, so every path that touches
 * them is gated on isSetupCompleted or runs from a row click, and rows exist only after setup.
 */
class DebugCameraSettingsActivity : AppCompatActivity() {

    companion object {
        // Timeout to initialize the PlatformCapability.
        private const val PREPARE_PLATFORM_CAPABILITY_TIME_OUT_MILLIS: Long = 2000
    }

    /**
     * Stays false when checkCapabilityIsReady fails. That keeps onResume and onActivityResult away
     * from the unassigned adapter and stops onActivityResult from running setup a second time.
     */
    private var isSetupCompleted = false
    /**
     * Reassigned by each prepareData call. The capturing-mode and camera-id dialogs read it to
     * preselect the current entry, and the camera-id dialog passes it on unchanged when switching
     * lens.
     */
    private lateinit var capturingMode: CapturingMode
    /**
     * Written together with capturingMode in prepareData and read only by showCameraIdSelectDialog
     * to find the preselected row.
     */
    private lateinit var cameraId: CameraInfo.CameraId
    private lateinit var storage: Storage
    private lateinit var storedSettings: StoredSettings
    private lateinit var geotagManager: GeotagManager
    private lateinit var settingsAdapter: DebugCameraSettingsAdapter
    /**
     * Checked only when PlatformCapability reports PERMISSION_DENIED. The request itself goes
     * through PermissionsUtil with a request code and not this array.
     */
    private val REQUESTED_CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // isCameraPermissionsGranted can block for up to the two-second timeout while it waits for
        // PlatformCapability to prepare.
        if (isCameraPermissionsGranted()) {
            setup()
        } else {
            // The request code must match the check in onActivityResult, which calls setup()
            // once the request succeeds.
            checkAndRequestSelfPermissions(RequestCode.REQUEST_MANDATORY_PERMISSIONS)
        }
    }

    override fun onResume() {
        super.onResume()

        // Rebuilding here is what fills the list the first time after setup in onCreate. It also
        // picks up values changed while another activity was in front.
        if (isSetupCompleted) {
            settingsAdapter.updateItems(prepareData())
        }
    }

    private fun setup() {
        // On failure an error dialog is already showing and will finish the activity. No content
        // view is set and isSetupCompleted stays false.
        if (!checkCapabilityIsReady()) {
            return
        }

        setContentView(R.layout.activity_debug_camera_settings)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // onSettingValueChanged consults this manager before a GEOTAG value is set.
        geotagManager = GeotagManager(this)
        geotagManager.assignResource()

        storage = (application as PhotoProApplication).storage
        // Used later for the reset confirmation, which clears every stored value, and for the
        // never-show check in showSettingMessageDialog.
        storedSettings = SettingsFactory.create(applicationContext, storage)
        initRecyclerView()
        isSetupCompleted = true
    }

    private fun initRecyclerView() {
        // Clicks from the adapter arrive here and are forwarded to handleOnClick. The position
        // argument is passed along but is not used for dispatch.
        settingsAdapter = DebugCameraSettingsAdapter(this, object : OnSettingItemClickListener {
                override fun onClick(item: DebugCameraSettingItem, position: Int) {
                    handleOnClick(item, position)
                }
            })
        findViewById<RecyclerView>(R.id.settings_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@DebugCameraSettingsActivity)
            adapter = settingsAdapter
        }
    }

    /**
     * Row order is fixed: capturing mode, camera id and display mode first, then for each category
     * a type 0 row followed by its type 1 rows. For example, two categories holding 3 and 2
     * settings give 3 + (1 + 3) + (1 + 2) = 10 rows.
     */
    private fun prepareData(): List<DebugCameraSettingItem> {
        val settings = CameraProSetting.getInstance()

        capturingMode = settings[CommonSettings.CAPTURING_MODE] as CapturingMode
        cameraId = settings[CommonSettings.CAMERA_ID] as CameraInfo.CameraId
        // Runs before DISPLAY_MODE is read and before the item builder is created, so both see
        // settings prepared for the mode and camera just read.
        settings.prepareCameraSetting(Pair(capturingMode, cameraId))

        val data = ArrayList<DebugCameraSettingItem>()
        data.add(DebugCameraSettingItem(type = 2, categoryResId = 0, capturingMode = capturingMode))
        data.add(DebugCameraSettingItem(type = 3, categoryResId = 0, cameraId = cameraId))

        // The cast accepts null. A null display mode makes the display-mode dialog open with index
        // 0 checked.
        val displayMode = CameraProSetting.getInstance()[CameraSettings.DISPLAY_MODE] as DisplayMode?
        data.add(DebugCameraSettingItem(type = 4, categoryResId = 0, displayMode = displayMode))

        val settingItemBuilder = CameraSettingItemBuilder(this, capturingMode,
                CameraProSetting.getInstance(), storage,
                false, ContextualSettingList().debug)
        // Each returned category contributes its name resource and its cameraSettingItems list.
        // Type 0 rows carry only that name, while type 1 rows also carry the setting item.
        val categoryItems = settingItemBuilder.create()

        categoryItems.forEach { item ->
            data.add(DebugCameraSettingItem(type = 0,
                    categoryResId = item.categoryNameResId))

            for (settingItem in item.cameraSettingItems) {
                data.add(DebugCameraSettingItem(type = 1,
                        categoryResId = item.categoryNameResId,
                        item = settingItem))
            }
        }
        return data
    }

    private fun handleOnClick(item: DebugCameraSettingItem, position: Int) {
        // Type 0 rows and any other type fall through without action.
        when (item.type) {
            1 -> {
                handleOnClickSettingItem(item)
            }
            2 -> {
                showCapturingModeSelectDialog()
            }
            3 -> {
                showCameraIdSelectDialog()
            }
            4 -> {
                val displayMode = item.displayMode
                showDisplayModeSelectDialog(displayMode)
            }
        }
    }

    private fun handleOnClickSettingItem(debugSettingItem: DebugCameraSettingItem) {
        val item = debugSettingItem.item
        if (item != null) {
            // A restricted item with a real dialog id shows the restriction message and stops. If
            // the id is DLG_INVALID, the item is handled as if unrestricted.
            if (item.isRestricted) {
                val restrictMessageDialogId = item.restrictMessageDialogId
                if (restrictMessageDialogId != DialogId.DLG_INVALID) {
                    val dialogRequest = MessageDialogRequest()
                    dialogRequest.mDialogId = restrictMessageDialogId
                    showSettingMessageDialog(dialogRequest)
                    return
                }
            }
            // Switch and value layouts finish here. Any other or null layout type goes on to the
            // key checks below.
            if (item.settingLayoutType != null) {
                when (item.settingLayoutType) {
                    SettingLayoutType.SWITCH,
                    SettingLayoutType.SWITCH_DETAIL -> {
                        toggleSwitch(item)
                        return
                    }
                    SettingLayoutType.VALUES,
                    SettingLayoutType.VALUES_DETAIL -> {
                        showValueSelectDialog(item)
                        return
                    }
                    else -> {
                    }
                }
            }
            // Keys are compared by identity. A key matching none of these branches is ignored.
            if (item.key === CommonSettings.RESET_SETTINGS) {
                showResetDataConfirmation()
            } else if (item.key === CommonSettings.HORIZONTAL_LEVEL_METER) {
                val intent = Intent(this, SpiritLevelCalibrationActivity::class.java)
                // onActivityResult only acts on the permissions request, so this result is ignored.
                startActivityForResult(intent, RequestCode.REQUEST_SPIRIT_LEVEL_CALIBRATION)
            } else if (item.key === CommonSettings.TUTORIAL) {
                val intent = Intent(this, SetupWizardActivity::class.java)
                intent.putExtra("Tutorial", true)
                startActivity(intent)
            } else if (item.key === CameraSettings.EV || item.key === CameraSettings.ISO ||
                    item.key === CameraSettings.SHUTTER_SPEED || item.key === CameraSettings.WHITE_BALANCE) {
                // EV, ISO, shutter speed and white balance get the value dialog even when their
                // layout type is not one of the value layouts.
                showValueSelectDialog(item)
            }
        }
    }

    /**
     * Picks the first option that is not selected. For options [ON selected, OFF], OFF is sent. If
     * every option is selected, or the chosen one has no appearance, nothing changes.
     */
    private fun toggleSwitch(item: CameraSettingItem) {
        var valueToSet: UserSettingValue? = null
        var appearance: SettingAppearance? = null
        for (option in item.options) {
            if (!option.isSelected) {
                valueToSet = option.value
                appearance = option.appearance
                break
            }
        }
        if (valueToSet != null && appearance != null) {
            // The item must carry a non-null key here, or the !! throws. onSettingValueChanged
            // later drops the change when the option's appearance is disabled or invisible.
            onSettingValueChanged(item.key!!, valueToSet, appearance)
        }
    }

    private fun showValueSelectDialog(item: CameraSettingItem) {
        val builder = AlertDialog.Builder(this)
        // Grays out every option that is not ENABLED, and lets only ENABLED and
        // DISABLED_WITH_MESSAGE rows be clicked.
        val arrayAdapter: ArrayAdapter<CameraSettingItem.CameraSettingValueItem> = ValueArrayAdapter(this, item.options)
        // The preselected index comes from getSelectedValuePos, which returns options.size when no
        // option is selected.
        builder.setSingleChoiceItems(arrayAdapter, getSelectedValuePos(item))
        { dialog: DialogInterface, which: Int ->
            val valueItem = item.options[which]
            val appearance = valueItem.appearance
            if (appearance != null) {
                // DISABLED_WITH_MESSAGE gets through this filter and shows its restriction
                // message instead of setting the value.
                when (appearance) {
                    SettingAppearance.DISABLED_WITH_MESSAGE -> {
                        showValueDisabledDialog(valueItem.value)
                        dialog.dismiss()
                    }
                    SettingAppearance.ENABLED -> {
                        // The key is taken from the chosen value itself, not from item.key.
                        onSettingValueChanged(valueItem.value.getSettingKey(), valueItem.value,
                                valueItem.appearance)
                        dialog.dismiss()
                    }
                    else -> {
                    }
                }
            }
        }

        builder.create()
        builder.show()
    }

    private fun showCapturingModeSelectDialog() {
        // The four hard-coded names are matched to these options by position, so the list must
        // hold four modes in the order auto, P, S, M.
        val options = CapturingMode.getValidOptions()

        val optionsNames = arrayOf(
                getString(R.string.photopro_strings_mode_auto_fullname_txt),
                getString(R.string.photopro_strings_mode_p_fullname_txt),
                getString(R.string.photopro_strings_mode_s_fullname_txt),
                getString(R.string.photopro_strings_mode_m_fullname_txt))

        // Stays 0 when the current mode is not among the options. If the mode appears more than
        // once, the last match wins.
        var currentModeIndex = 0
        for (i in options.indices) {
            val mode = options[i] as CapturingMode
            if (mode === capturingMode) currentModeIndex = i
        }

        val builder = AlertDialog.Builder(this)
        builder.setSingleChoiceItems(optionsNames, currentModeIndex)
        { dialog: DialogInterface, which: Int ->
            val settings = CameraProSetting.getInstance()
            // Reads the camera id fresh from the settings rather than using the cameraId field.
            val cameraIdToSetup = settings[CommonSettings.CAMERA_ID] as CameraInfo.CameraId
            settings.changeCameraSetting(options[which] as CapturingMode, cameraIdToSetup)
            settingsAdapter.updateItems(prepareData())
            dialog.dismiss()
        }
        builder.create()
        builder.show()
    }

    private fun showCameraIdSelectDialog() {
        // Paired by index with the three lens labels below: ultra wide, wide, tele.
        val cameraIds = arrayOf(
                CameraInfo.CameraId.ULTRA_WIDE,
                CameraInfo.CameraId.WIDE,
                CameraInfo.CameraId.TELE)

        val optionsNames = arrayOf(
                getString(R.string.photopro_strings_lens_16mm_txt),
                getString(R.string.photopro_strings_lens_24mm_txt),
                getString(R.string.photopro_strings_lens_70mm_txt))

        var currentModeIndex = 0
        for (i in cameraIds.indices) {
            val id = cameraIds[i]
            if (id === cameraId) currentModeIndex = i
        }

        val builder = AlertDialog.Builder(this)
        builder.setSingleChoiceItems(optionsNames, currentModeIndex)
        { dialog: DialogInterface, which: Int ->
            CameraProSetting.getInstance().changeCameraSetting(capturingMode, cameraIds[which])
            settingsAdapter.updateItems(prepareData())
            dialog.dismiss()
        }
        builder.create()
        builder.show()
    }

    private fun showDisplayModeSelectDialog(displayMode: DisplayMode?) {
        val options = DisplayMode.values()
        // The dialog shows raw enum constant names, in declaration order.
        val optionsNames = Array(options.size) { index -> options[index].name }

        var currentModeIndex = 0
        for (i in options.indices) {
            if (options[i] === displayMode) currentModeIndex = i
        }

        val builder = AlertDialog.Builder(this)
        builder.setSingleChoiceItems(optionsNames, currentModeIndex)
        { dialog: DialogInterface, which: Int ->
            CameraProSetting.getInstance().set(CameraSettings.DISPLAY_MODE, options[which])
            settingsAdapter.updateItems(prepareData())
            dialog.dismiss()
        }
        builder.create()
        builder.show()
    }

    private fun showResetDataConfirmation() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.photopro_strings_reset_settings_txt)
        builder.setMessage(R.string.photopro_strings_reset_settings_confirm_title_txt)
        builder.setPositiveButton(R.string.photopro_strings_ok_txt)
        { dialog: DialogInterface, which: Int ->
            storedSettings.clearAllSettings(storage)
            CameraProSetting.getInstance().resetCameraSetting()
            settingsAdapter.updateItems(prepareData())
            dialog.dismiss()
        }
        builder.create()
        builder.show()
    }

    /**
     * Returns false when the message type is marked never-show or the activity is finishing, and
     * true once the fragment has been added. No caller in this class reads the result.
     */
    private fun showSettingMessageDialog(request: MessageDialogRequest): Boolean {
        val messageSettings = storedSettings.messageSettings
        if (messageSettings.isNeverShow(request.mDialogId.messageType)) {
            return false
        }

        if (!isFinishing) {
            val dialog = SettingMessageDialogFragment.newInstance(request)
            supportFragmentManager.beginTransaction()
                    .also {
                        it.add(dialog, SettingMessageDialogFragment::class.java.simpleName)
                    }
                    .commitAllowingStateLoss()
            // Runs the add right away instead of leaving it queued.
            supportFragmentManager.executePendingTransactions()
            return true
        }
        return false
    }

    /**
     * Values are compared by identity. Disabled and invisible appearances are dropped silently,
     * and any other appearance writes the value and rebuilds the list.
     */
    private fun <T> onSettingValueChanged(key: SettingKey.Key<T>, value: T, appearance: SettingAppearance) {
        val settings = CameraProSetting.getInstance()
        val current = settings[key]
        // The geotag check runs before the equality test, so choosing the geotag value that is
        // already set still triggers it.
        if (CommonSettings.GEOTAG == key) {
            val geotag = value as Geotag
            // When this returns false, the location-service message is shown and the value is left
            // as it was.
            if (!geotagManager.canSetGeotag(geotag, this,
                            R.style.Theme_CameraSettings)) {
                val dialogRequest = MessageDialogRequest()
                dialogRequest.mDialogId = DialogId.LOCATION_SERVICE_DISABLE_ON_CONTEXTUAL_SETTINGS
                showSettingMessageDialog(dialogRequest)
                return
            }
        }
        if (current === value) {
            return
        }
        when (appearance) {
            SettingAppearance.DISABLED_WITH_MESSAGE,
            SettingAppearance.DISABLED,
            SettingAppearance.INVISIBLE -> {
            }
            else -> {
                CameraProSetting.getInstance().set(key, value)
                settingsAdapter.updateItems(prepareData())
            }
        }
    }

    private fun showValueDisabledDialog(value: UserSettingValue?) {
        val settings = CameraProSetting.getInstance()
        val appearanceChecker = SettingAppearanceChecker(settings)
        // The value must be non-null. When the checker finds no restriction dialog for it, nothing
        // is shown.
        val restrictMessageDialogId = appearanceChecker.getValueRestrictionDialogId(value!!)
        if (restrictMessageDialogId != DialogId.DLG_INVALID) {
            val dialogRequest = MessageDialogRequest()
            dialogRequest.mDialogId = restrictMessageDialogId
            showSettingMessageDialog(dialogRequest)
        }
    }

    /**
     * Returns the index of the first selected option, or options.size when none is selected. For
     * [A, B selected, C] it returns 1, and for no selection it returns 3.
     */
    private fun getSelectedValuePos(settingItem: CameraSettingItem): Int {
        var index = 0
        for (item in settingItem.options) {
            if (item.isSelected) break
            index++
        }
        return index
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action-bar up arrow behaves exactly like back.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Any prepare result other than PERMISSION_DENIED, including a timeout, counts as granted. The
     * CAMERA permission is checked directly only on denial.
     */
    private fun isCameraPermissionsGranted(): Boolean {
        val result = PlatformCapability.awaitPrepare(PREPARE_PLATFORM_CAPABILITY_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS)
        if (result != PlatformCapability.PrepareResult.PERMISSION_DENIED) {
            return true
        }

        return PermissionsUtil.arePermissionsGranted(this, *REQUESTED_CAMERA_PERMISSIONS)
    }

    /**
     * Waits up to the timeout. When the capability is unprepared or flagged with a device error,
     * and the first wait did not time out, it starts an asynchronous prepare that reloads all
     * camera settings and waits once more. In the worst case that adds two waits here on top of
     * the one in isCameraPermissionsGranted.
     */
    private fun checkCapabilityIsReady(): Boolean {
        val result = PlatformCapability.awaitPrepare(PREPARE_PLATFORM_CAPABILITY_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS)
        if (!PlatformCapability.isPrepared() || PlatformCapability.hasDeviceError()) {
            if (result != PlatformCapability.PrepareResult.TIMED_OUT) {
                PlatformCapability.prepareAsync(object : PlatformCapability.OnPlatformCapabilityPreparedCallback {
                    override fun onPrepared() {
                        val cameraSetting = CameraProSetting.getInstance()
                        cameraSetting.loadAllCameraSettings()
                    }
                })
                PlatformCapability.awaitPrepare(PREPARE_PLATFORM_CAPABILITY_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS)
            }
            if (!PlatformCapability.isPrepared()) {
                var errorMsgId = R.string.photopro_strings_error_fatal_txt
                // Only when debug logging is on does an empty camera-id map change the message to
                // the no-camera text. Otherwise the generic fatal error is shown.
                if (CamLog.DEBUG) {
                    val cameraIdMap = PlatformCapability.getAvailableCameraIdsMap()
                    if (cameraIdMap.isEmpty()) {
                        errorMsgId = R.string.photopro_strings_no_camera_device_txt
                    }
                }
                // Marks the device error in PlatformCapability before the dialog appears.
                PlatformCapability.setDeviceError(true)
                val builder = android.app.AlertDialog.Builder(this)
                // The dialog cannot be cancelled, so only the OK button dismisses it, and
                // dismissal finishes the activity.
                val errorDialog = builder.setTitle(R.string.photopro_strings_error_dialog_title_txt)
                        .setMessage(errorMsgId)
                        .setCancelable(false)
                        .setPositiveButton(R.string.photopro_strings_ok_txt, null)
                        .setOnDismissListener { super.finish() }
                        .create()
                // Assumes the created dialog already has a window, because the !! throws
                // otherwise.
                errorDialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                errorDialog.show()
                return false
            }
        }
        return true
    }

    private fun checkAndRequestSelfPermissions(requestCode: Int) {
        // The same request code is checked in onActivityResult before setup runs.
        PermissionsUtil.checkAndRequestSelfPermissions(this, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only acts while the capability is not prepared. Results for the other request code
        // (the spirit-level calibration) fall through.
        if (!PlatformCapability.isPrepared()) {
            if (requestCode == RequestCode.REQUEST_MANDATORY_PERMISSIONS && resultCode == RESULT_OK) {
                // RESULT_OK alone is not enough. If the permissions are still missing, the
                // activity closes.
                if (!PermissionsUtil.arePermissionsGranted(this)) {
                    finish()
                } else {
                    // Prevents running setup twice when it already succeeded.
                    if (!isSetupCompleted) {
                        setup()
                    }
                }
            }
        }
    }

    /**
     * Implemented anonymously in initRecyclerView and invoked by DebugCameraSettingsAdapter for
     * each row click.
     */
    interface OnSettingItemClickListener {
        fun onClick(item: DebugCameraSettingItem, position: Int)
    }

    /**
     * Backs the value dialog. Each row shows the option name and its checked state, and its text
     * is enabled only for ENABLED options. DISABLED_WITH_MESSAGE rows still look disabled but stay
     * clickable, so the dialog can show their restriction message.
     */
    private class ValueArrayAdapter(context: Context, objects: List<CameraSettingValueItem>) :

            ArrayAdapter<CameraSettingValueItem>(context, R.layout.fragment_setting_list_dialog_item,
                    R.id.checked_text, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            @Suppress("NAME_SHADOWING")
            var convertView = convertView
            // Reuses a recycled row when one is offered and inflates a new one otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.fragment_setting_list_dialog_item, parent, false)
            }
            val item = getItem(position)
            if (item != null) {
                val title = convertView!!.findViewById<CheckedTextView>(R.id.checked_text)
                // A color state list is used so the disabled state set just below changes how the
                // text is drawn.
                title.setTextColor(title.context.getColorStateList(R.color.settings_list_item_title_color))
                title.setText(item.nameResId)
                title.isChecked = item.isSelected
                title.isEnabled = item.appearance === SettingAppearance.ENABLED
                // Gives accessibility services the option's extra description for the whole row.
                convertView.contentDescription = item.additionalTextForAccessibility
            }
            return convertView!!
        }

        /**
         * Clicks are accepted only for these two appearances, so DISABLED and INVISIBLE options
         * never reach the dialog's click handler.
         */
        override fun isEnabled(position: Int): Boolean {
            val item = getItem(position)
            return (item != null && (item.appearance === SettingAppearance.ENABLED
                    || item.appearance === SettingAppearance.DISABLED_WITH_MESSAGE))
        }

        override fun hasStableIds(): Boolean = true
    }
}
