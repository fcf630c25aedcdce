/*
 * Keeps boolean debug flags in one private SharedPreferences file. Each named query passes its own
 * key to isEnabled, and KEYS lists those four keys in the order the menu shows them.
 */
package com.velnenor.photopro.debug

import android.content.Context
import android.os.Build

/**
 * Debug switches, kept in the "debug_parameters" preferences and set in DebugMenuFragment. On a
 * user build every switch is off.
 */
object DebugParameterUtils {
    private const val PREFERENCES_NAME = "debug_parameters"
    const val KEY_SAVE_IN_HOUSE = "save_in_house"
    const val KEY_SAVE_EYE_BLINK = "save_eye_blink"
    const val KEY_IN_HOUSE_DETECT_WHILE_MOVING = "in_house_detect_while_moving"
    const val KEY_DEVICE_STATE_TRANSITION_RESTRICT = "device_state_transition_restrict"

    val KEYS: List<String> = listOf(KEY_SAVE_IN_HOUSE, KEY_SAVE_EYE_BLINK,
            KEY_IN_HOUSE_DETECT_WHILE_MOVING, KEY_DEVICE_STATE_TRANSITION_RESTRICT)

    fun isUserBuild(): Boolean {
        return Build.TYPE == "user"
    }

    fun isSaveInHouseEnabled(context: Context): Boolean {
        return isEnabled(context, KEY_SAVE_IN_HOUSE)
    }

    fun isSaveEyeBlinkEnabled(context: Context): Boolean {
        return isEnabled(context, KEY_SAVE_EYE_BLINK)
    }

    fun isInHouseDetectWhileMovingEnabled(context: Context): Boolean {
        return isEnabled(context, KEY_IN_HOUSE_DETECT_WHILE_MOVING)
    }

    fun isDeviceStateTransitionRestrictEnabled(context: Context): Boolean {
        return isEnabled(context, KEY_DEVICE_STATE_TRANSITION_RESTRICT)
    }

    fun isEnabled(context: Context, key: String): Boolean {
        // The build check comes first, so a user build gets false whatever is stored, without
        // reading the preferences; an unset key also reads as false.
        if (isUserBuild()) {
            return false
        }
        return preferences(context).getBoolean(key, false)
    }

    fun setEnabled(context: Context, key: String, enabled: Boolean) {
        // There is no build check here, so writes still go through on a user build. apply()
        // updates the in-memory preferences at once and writes them to disk in the background.
        preferences(context).edit().putBoolean(key, enabled).apply()
    }

    private fun preferences(context: Context) =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}
