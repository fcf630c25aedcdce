/*
 * Holds one remembered setting's title, value, switch state, layout type and appearance, and
 * derives from them whether it is restricted and what accessibility should read.
 */
package com.velnenor.photopro.view.memoryrecall.memoryrecallitem

import android.content.Context

import com.velnenor.photopro.R
import com.velnenor.photopro.setting.SettingAppearance
import com.velnenor.photopro.view.setting.settingitem.SettingLayoutType

data class MemoryRecallItem(
    val title: String,
    val valueText: String,
    val booleanValue: Boolean,
    val layoutType: SettingLayoutType,
    val appearance: SettingAppearance
) {
    val isLayoutTypeSwitch: Boolean
        get() = layoutType == SettingLayoutType.SWITCH

    /**
     * Joins title and valueText with a space, then appends the not-configurable string when
     * restricted.
     */
    fun getAdditionalTextForAccessibility(context: Context) =
            "$title $valueText".let { s ->
                if (isRestricted) {
                    "$s ${context.getString(
                            R.string.photopro_strings_accessibility_not_configurable_txt)}"
                } else {
                    s
                }
            }

    /**
     * Any appearance other than ENABLED counts as restricted.
     */
    val isRestricted: Boolean
        get() = appearance != SettingAppearance.ENABLED
}
