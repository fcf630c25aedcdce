/*
 * Records one camera setting change: which setting changed, its values before and after, and the
 * control used to change it. Launcher and mode take their defaults from IddContext at construction
 * time, so the event should be created after that context is set. Callers fill the fields through
 * chained setters. getProbeEvent then turns them into a PhotoProSettingChanged message, and
 * getProbeDump renders the same fields as text lines.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode
import com.velnenor.photopro.idd.value.IddSettingKey
import com.velnenor.photopro.idd.value.IddSettingValue
import com.velnenor.photopro.idd.value.IddUserControl
import com.velnenor.photopro.setting.SettingKey

data class IddSettingEvent(override val type: String = "CHANGE_SETTING",
                           override var launchedBy: IddLauncher = IddContext.launchedBy,
                           override var mode: IddMode = IddContext.mode,
                           var setting: IddSettingKey? = null,
                           var before: IddSettingValue? = null,
                           var after: IddSettingValue? = null,
                           var changeLocation: IddUserControl = IddUserControl.UNKNOWN) : IddBaseEvent {


    /**
     * Each setter returns this same instance through apply, so calls chain and change this event
     * in place.
     */
    fun setting(value: IddSettingKey) = apply {
        setting = value
    }

    fun before(value: IddSettingValue) = apply {
        before = value
    }

    fun after(value: IddSettingValue) = apply {
        after = value
    }

    /**
     * Converts a typed setting key and both of its values into their Idd forms in one chained
     * call, so the key also decides how each value is translated.
     */
    fun <T : Any> setting(key: SettingKey.Key<T>, before: T, after: T) =
            setting(IddSettingKey.valueOf(key))
                    .before(IddSettingValue.valueOf(key, before))
                    .after(IddSettingValue.valueOf(key, after))

    fun changeLocation(value: IddUserControl) = apply {
        changeLocation = value
    }

    /**
     * Values are passed as their toString text; any exception while building falls back to an
     * empty message with no fields set.
     */
    override fun getProbeEvent(): PhotoPro.PhotoProSettingChanged =
            try {
            PhotoPro.PhotoProSettingChanged.newBuilder()
                    .setLaunchedBy(getProbeLaunchBy())
                    .setMode(getProbeMode())
                    .setBefore(before?.toString())
                    .setAfter(after?.toString())
                    .setChangeLocation(getProbeChangeLocation(changeLocation))
                    .setSetting(setting?.toString()).build()
        } catch (e: Exception) {
            PhotoPro.PhotoProSettingChanged.newBuilder().build()
        }

    /**
     * Puts each field on its own line prefixed with IDD, between a start line and an end line.
     */
    override fun getProbeDump(): String =
            "\nIDD: start" +
                "\nIDD: type: $type" +
                "\nIDD: launchedBy: $launchedBy" +
                "\nIDD: mode: $mode" +
                "\nIDD: setting: $setting" +
                "\nIDD: before: $before" +
                "\nIDD: after: $after" +
                "\nIDD: changeLocation: $changeLocation" +
                "\nIDD: end"

    /**
     * Six controls map to the constant of the same name; null and every other control, UNKNOWN
     * included, map to UNKNOWN.
     */
    private fun getProbeChangeLocation(location: IddUserControl?): PhotoPro.PhotoProSettingChanged.ChangeLocation {
        if (location != null) {
            when (location) {
                IddUserControl.DIAL_1 -> return PhotoPro.PhotoProSettingChanged.ChangeLocation.DIAL_1
                IddUserControl.FUNCTION -> return PhotoPro.PhotoProSettingChanged.ChangeLocation.FUNCTION
                IddUserControl.MENU -> return PhotoPro.PhotoProSettingChanged.ChangeLocation.MENU
                IddUserControl.STANDBY -> return PhotoPro.PhotoProSettingChanged.ChangeLocation.STANDBY
                IddUserControl.VOLUME_KEY -> return PhotoPro.PhotoProSettingChanged.ChangeLocation.VOLUME_KEY
                IddUserControl.PINCH_IN_OUT -> return PhotoPro.PhotoProSettingChanged.ChangeLocation.PINCH_IN_OUT
                else -> {
                }
            }
        }
        return PhotoPro.PhotoProSettingChanged.ChangeLocation.UNKNOWN
    }
}
