/*
 * Lists every message dialog the app can show, each with its title, message and button texts as
 * resource IDs, where -1 means none. The constructor chain picks the rest: entries with a
 * MessageType get the check-box layout and can be silenced by that type, and entries passed true
 * are fatal and not cancellable. MessageDialogController reads the layout and positive-button
 * fields to choose a builder. It keys open dialogs by entry, and it checks the message type
 * against MessageSettings before showing anything.
 */
package com.velnenor.photopro.view.messagedialog;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.MessageType;
import com.velnenor.photopro.view.rotatableview.RotatableDialog;

/**
 * Every message dialog: its texts and buttons (-1 for none), whether it ends the app, and the
 * message type under which the user can turn it off with a check box.
 */
public enum DialogId {
    /**
     * All four resources are -1 and the type is NO_MESSAGE. If it is requested, the controller
     * finds no layout and no positive button, so it picks NoButtonDialogBuilder.
     */
    DLG_INVALID(-1, -1, -1, -1),
    FLASH_UNABLE_FOR_LONG_EXPOSURE(-1, R.string.photopro_strings_dialog_flash_unable_long_exposure_txt, android.R.string.ok, -1),
    FLASH_UNABLE_FOR_CURRENT_LENS(-1, R.string.photopro_strings_dialog_flash_unable_lens_txt, android.R.string.ok, -1),
    FLASH_UNABLE_FOR_CONTINUOUS_SHOOTING(-1, R.string.photopro_strings_dialog_flash_unable_continuous_txt, android.R.string.ok, -1),
    HDR_UNABLE_FOR_CONTINUOUS_SHOOTING(-1, R.string.photopro_strings_dialog_hdr_unable_continuous_txt, android.R.string.ok, -1),
    PHOTOFORMAT_UNABLE_FOR_CURRENT_ASPECT_RATIO(-1, R.string.photopro_strings_dialog_photoformat_unable_aspect_ratio_txt, android.R.string.ok, -1),
    PHOTOFORMAT_UNABLE_FOR_CONTINUOUS_SHOOTING(-1, R.string.photopro_strings_dialog_photoformat_unable_continuous_txt, android.R.string.ok, -1),
    CONTINUOUS_SHOOTING_UNNABLE_FOR_CURRENT_PHOTOFORMAT(-1, R.string.photopro_strings_dialog_continuous_unable_photoformat_txt, android.R.string.ok, -1),
    BURST_HIGH_UNNABLE_FOR_CURRENT_LENS(-1, R.string.photopro_strings_dialog_burst_high_unable_lens_txt, android.R.string.ok, -1),
    VIDEO_HDR_RESTRICTION(-1, R.string.photopro_strings_dialog_video_hdr_restriction_txt, android.R.string.ok, -1),
    RESTRICT_STEADYSHOT_VIDEO_RESOLUTION(-1, R.string.photopro_strings_dialog_restrict_steadyshot_video_resolution_txt, android.R.string.ok, -1),
    RESTRICT_PHOTO_RESOLUTION(-1, R.string.photopro_strings_dialog_restrict_photo_resolution_txt, android.R.string.ok, -1),
    RESTRICT_PHOTOFORMAT_PHOTO_RESOLUTION(-1, R.string.photopro_strings_dialog_restrict_photoformat_photo_resolution_txt, android.R.string.ok, -1),
    RESTRICT_SLOW_VIDEO_RESOLUTION(-1, R.string.photopro_strings_dialog_restrict_slow_video_resolution_txt, android.R.string.ok, -1),
    /**
     * The four entries that pass HIGH_SPEED_SD_RECOMMENDATION share one never-show flag. The
     * controller checks isNeverShow by message type, so ticking the box on any one of them hides
     * all four.
     */
    FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_DESTINATION_CHANGE(-1, R.string.photopro_strings_dialog_fourk_sd_recommendation_txt, android.R.string.ok, -1, MessageType.HIGH_SPEED_SD_RECOMMENDATION),
    /**
     * This is the only entry with both a check box and two buttons: change, or cancel.
     */
    FOURK_HIGH_SPEED_SD_RECOMMENDATION_ON_VIDEOSIZE_CHANGE(-1, R.string.photopro_strings_dialog_fourk_sd_recommendation_change_to_internal_txt, R.string.photopro_strings_dialog_button_change_txt, android.R.string.cancel, MessageType.HIGH_SPEED_SD_RECOMMENDATION),
    /**
     * This entry shares its text and type with the mode-change entry. They are still separate keys
     * in the controller, so both can be open at the same time.
     */
    HIGH_SPEED_SD_RECOMMENDATION_ON_SETTING_CHANGE(-1, R.string.photopro_strings_dialog_slow_motion_sd_recommendation_txt, android.R.string.ok, -1, MessageType.HIGH_SPEED_SD_RECOMMENDATION),
    HIGH_SPEED_SD_RECOMMENDATION_ON_MODE_CHANGE(-1, R.string.photopro_strings_dialog_slow_motion_sd_recommendation_txt, android.R.string.ok, -1, MessageType.HIGH_SPEED_SD_RECOMMENDATION),
    /**
     * Passing a MessageType selects the check-box constructor, so this dialog gets the check-box
     * layout and can be turned off under THERMAL_NOTE.
     */
    THERMAL_NOTE(-1, R.string.photopro_strings_dialog_thermal_note_txt, android.R.string.ok, -1, MessageType.THERMAL_NOTE),
    VIDEO_HDR_CAUTION(-1, R.string.photopro_strings_dialog_video_hdr_caution_txt, android.R.string.ok, -1, MessageType.VIDEO_HDR_CAUTION),
    /**
     * Has no title but two buttons. Each button reaches the controller's positive or negative
     * listener with the request.
     */
    UNLOCK_REQUEST_FOR_OPENING_OPTION_MENU(-1, R.string.photopro_strings_dialog_unlock_request_txt, android.R.string.ok, android.R.string.cancel),
    RESET_CONFIRMATION(R.string.photopro_strings_reset_settings_confirm_title_txt, R.string.photopro_strings_dialog_reset_confirmation_txt, android.R.string.ok, android.R.string.cancel),
    LOCATION_SERVICE_DISABLE_ON_CONTEXTUAL_SETTINGS(-1, R.string.photopro_strings_dialog_location_service_disabled_txt, R.string.photopro_strings_dialog_button_settings_txt, android.R.string.cancel),
    LOCATION_SERVICE_DISABLE_ON_LAUNCH(-1, R.string.photopro_strings_dialog_location_service_disabled_txt, R.string.photopro_strings_dialog_button_settings_txt, android.R.string.cancel),
    /**
     * Has a title but no message resource (-1), and only an OK button.
     */
    PERSONAL_DATA(R.string.photopro_strings_personal_data_txt, -1, android.R.string.ok, -1),
    /**
     * The accept and decline texts are on the positive and negative buttons. The entry is not
     * fatal, so it stays cancellable by default.
     */
    PRIVACY_POLICY(R.string.photopro_strings_privacy_policy_txt, -1, R.string.photopro_strings_term_of_use_accept_txt, R.string.photopro_strings_term_of_use_decline_txt),
    SOFTWARE_LICENSE(R.string.photopro_strings_sw_license_txt, -1, android.R.string.ok, -1),
    COOLING_MODE(R.string.photopro_strings_dialog_high_temp_title_txt, R.string.photopro_strings_dialog_cooling_mode_txt, android.R.string.ok, -1),
    /**
     * The trailing true selects the fatal constructor. This makes both isCancelable and
     * isCancelableOnTouchOutside FALSE.
     */
    THERMAL_CRITICAL(R.string.photopro_strings_dialog_high_temp_title_txt, R.string.photopro_strings_error_high_temp_shutting_down_txt, android.R.string.ok, -1, true),
    LOW_BATTERY_WARNING(-1, R.string.photopro_strings_dialog_low_battery_warning_txt, android.R.string.ok, -1),
    LOW_BATTERY_CRITICAL_ON_PHOTO(-1, R.string.photopro_strings_dialog_low_battery_critical_txt, android.R.string.ok, -1, true),
    LOW_BATTERY_CRITICAL_ON_RECORDING(-1, R.string.photopro_strings_dialog_low_battery_critical_txt, android.R.string.ok, -1, true),
    ERROR_IN_USE_BY_ANOTHER_APPLICATION(R.string.photopro_strings_error_dialog_title_txt, R.string.photopro_strings_dialog_error_in_use_txt, android.R.string.ok, -1, true),
    ERROR_USE_OF_CAMERA_RESTRICTED(R.string.photopro_strings_error_dialog_title_txt, R.string.photopro_strings_dialog_error_camera_restricted_txt, android.R.string.ok, -1, true),
    ERROR_UNKNOWN(R.string.photopro_strings_error_dialog_title_txt, R.string.photopro_strings_error_fatal_txt, android.R.string.ok, -1, true),
    MEMORY_SHORTAGE_ON_ONE_SHOT_VIDEO(-1, R.string.photopro_strings_dialog_memory_full_txt, android.R.string.ok, -1),
    COULD_NOT_SAVE_PHOTO(-1, R.string.photopro_strings_dialog_could_not_save_photo_txt, android.R.string.ok, -1),
    COULD_NOT_START_RECORDING(-1, R.string.photopro_strings_dialog_could_not_start_recording_txt, android.R.string.ok, -1),
    MAX_DURATION_REACHED(-1, R.string.photopro_strings_dialog_max_duration_reached_txt, android.R.string.ok, -1),
    MAX_FILESIZE_REACHED(-1, R.string.photopro_strings_dialog_max_filesize_reached_txt, android.R.string.ok, -1),
    MEMORY_FULL(-1, R.string.photopro_strings_dialog_memory_full_txt, android.R.string.ok, -1),
    MEMORY_FULL_IN_BURST_MODE(-1, R.string.photopro_strings_dialog_memory_full_in_burst_txt, android.R.string.ok, -1),
    MEMORY_FULL_PROPOSE_CHANGE_TO_INTERNAL(-1, R.string.photopro_strings_dialog_memory_full_change_to_internal_txt, R.string.photopro_strings_dialog_button_change_txt, android.R.string.cancel),
    MEMORY_FULL_PROPOSE_CHANGE_TO_SD(-1, R.string.photopro_strings_dialog_memory_full_change_to_sd_txt, R.string.photopro_strings_dialog_button_change_txt, android.R.string.cancel),
    MEMORY_INTERNAL_UNAVAILABLE(-1, R.string.photopro_strings_dialog_memory_internal_unavailable_txt, android.R.string.ok, -1),
    MEMORY_SD_UNAVAILABLE(-1, R.string.photopro_strings_dialog_memory_sd_unavailable_txt, android.R.string.ok, -1),
    MEMORY_SD_UNAVAILABLE_FOR_CORRUPT(-1, R.string.photopro_strings_dialog_memory_sd_corrupt_txt, android.R.string.ok, -1),
    MEMORY_UNAVAILABLE_PROPOSE_CHANGE_TO_INTERNAL(-1, R.string.photopro_strings_dialog_memory_sd_unavailable_change_to_internal_txt, R.string.photopro_strings_dialog_button_change_txt, android.R.string.cancel),
    MEMORY_UNAVAILABLE_PROPOSE_CHANGE_TO_SD(-1, R.string.photopro_strings_dialog_memory_internal_unavailable_change_to_sd_txt, R.string.photopro_strings_dialog_button_change_txt, android.R.string.cancel),
    APPLICATION_NOTIFICATION_NETWORK(-1, R.string.photopro_strings_dialog_qr_connect_network_txt, R.string.photopro_strings_dialog_button_connect_txt, android.R.string.cancel),
    CONNECT_WIFI_SETTING(-1, R.string.photopro_strings_dialog_qr_wifi_setting_txt, R.string.photopro_strings_dialog_button_settings_txt, android.R.string.cancel);

    /**
     * String resource for the title, or -1 for no title.
     */
    public final int titleResourceID;
    /**
     * String resource for the message, or -1 when the entry has none.
     */
    public final int messageResourceID;
    /**
     * Only the MessageType constructor sets this, to the check-box layout; every other entry has
     * -1. The controller uses OkWithCheckBoxDialogBuilder exactly when this is not -1.
     */
    public final int layoutResourceID;
    /**
     * When there is no layout, a value other than -1 makes the controller use OkDialogBuilder.
     * Otherwise it uses NoButtonDialogBuilder.
     */
    public final int positiveButtonResourceID;
    /**
     * Text of the second button, or -1 for a one-button dialog.
     */
    public final int negativeButtonResourceID;
    /** The initial state of the check box. */
    public final boolean hasOnCheckBox = false;
    /**
     * This is FALSE for fatal entries and USE_DEFAULT for all others. USE_DEFAULT leaves the
     * AlertDialog's own cancel behaviour untouched.
     */
    public final RotatableDialog.Cancelable isCancelable;
    public final RotatableDialog.Cancelable isCancelableOnTouchOutside;
    /**
     * NO_MESSAGE for every entry built without a MessageType. This is the key MessageSettings uses
     * for the never-show choice.
     */
    private final MessageType mMessageType;
    private final boolean mIsFatal;

    /**
     * No layout, no message type and not fatal. Most entries use this constructor.
     */
    DialogId(int title, int message, int positive, int negative) {
        this(title, message, -1, positive, negative, MessageType.NO_MESSAGE, false);
    }

    /**
     * Like the four-argument form but with an explicit fatal flag. All entries listed with true
     * use it.
     */
    DialogId(int title, int message, int positive, int negative, boolean isFatal) {
        this(title, message, -1, positive, negative, MessageType.NO_MESSAGE, isFatal);
    }

    /**
     * Adds the check-box layout and the given message type. A dialog built this way is never
     * fatal.
     */
    DialogId(int title, int message, int positive, int negative, MessageType messageType) {
        this(title, message, R.layout.dialog_message_with_checkbox, positive, negative, messageType, false);
    }

    /**
     * Every other constructor ends here. The layout and fatal values come only from the caller,
     * never from the message type.
     */
    DialogId(int title, int message, int layout, int positive, int negative,
            MessageType messageType, boolean isFatal) {
        titleResourceID = title;
        messageResourceID = message;
        layoutResourceID = layout;
        positiveButtonResourceID = positive;
        negativeButtonResourceID = negative;
        mMessageType = messageType;
        mIsFatal = isFatal;
        // A fatal dialog ends the app when closed, so it cannot be cancelled by mistake.
        isCancelable = isFatal ? RotatableDialog.Cancelable.FALSE : RotatableDialog.Cancelable.USE_DEFAULT;
        // Touch-outside cancelling follows the same rule as back-key cancelling. For a fatal entry
        // both are FALSE.
        isCancelableOnTouchOutside = isCancelable;
    }

    /**
     * Read by the controller before showing a dialog, to check whether the user chose never to see
     * it.
     */
    public MessageType getMessageType() {
        return mMessageType;
    }

    /**
     * Only the entries built with true return true here.
     */
    public boolean isFatal() {
        return mIsFatal;
    }
}
