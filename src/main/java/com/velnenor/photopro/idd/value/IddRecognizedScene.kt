/*
 * Converts the camera's detected scene mode into the scene values reported here, with one constant
 * per detected scene and NOT_AVAILABLE for a mode that has no scene of its own. The companion
 * valueOf that takes a SceneMode is the only conversion path shown, and it sits beside the enum's
 * built-in lookup by name.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.device.CameraParameterConverter.SceneMode

/**
 * Currently recognized scene.
 */
enum class IddRecognizedScene {
    AUTO, ACTION, PORTRAIT, LANDSCAPE, NIGHT, NIGHT_PORTRAIT, THEATRE, BEACH, SNOW, SUNSET, STEADYPHOTO,
    FIREWORKS, SPORTS, PARTY, CANDLELIGHT, DOCUMENT, BACKLIGHT, BACKLIGHT_PORTRAIT, DARK, BABY,
    SPOTLIGHT, DISH, MACRO, NOT_AVAILABLE;

    companion object {
        /**
         * Because the when is used as a result and has no else branch, it must cover every
         * SceneMode constant, so a constant added there will not compile until it is mapped here.
         * MACRO is never returned, and BARCODE becomes NOT_AVAILABLE.
         */
        fun valueOf(value: SceneMode): IddRecognizedScene {
            return when (value) {
                SceneMode.AUTO -> AUTO
                SceneMode.PORTRAIT -> PORTRAIT
                SceneMode.NIGHT_PORTRAIT -> NIGHT_PORTRAIT
                SceneMode.LANDSCAPE -> LANDSCAPE
                SceneMode.NIGHT -> NIGHT
                SceneMode.SNOW -> SNOW
                SceneMode.SPORTS -> SPORTS
                SceneMode.PARTY -> PARTY
                SceneMode.BEACH -> BEACH
                SceneMode.FIREWORKS -> FIREWORKS
                SceneMode.ACTION -> ACTION
                SceneMode.THEATRE -> THEATRE
                SceneMode.SUNSET -> SUNSET
                SceneMode.STEADYPHOTO -> STEADYPHOTO
                SceneMode.CANDLELIGHT -> CANDLELIGHT
                SceneMode.DOCUMENT -> DOCUMENT
                SceneMode.BACKLIGHT -> BACKLIGHT
                SceneMode.BACKLIGHT_PORTRAIT -> BACKLIGHT_PORTRAIT
                SceneMode.DARK -> DARK
                SceneMode.BABY -> BABY
                SceneMode.SPOTLIGHT -> SPOTLIGHT
                SceneMode.DISH -> DISH
                SceneMode.BARCODE -> NOT_AVAILABLE
            }
        }
    }
}
