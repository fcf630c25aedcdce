/*
 * Renders a Flash setting as a text label, with several constants sharing one label.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.Flash

class IddFlash(val value: Flash): IddSettingValue {

    override fun toString(): String {

        return when (value) {
            // OFF and LED_OFF both give "OFF", and LED_ON and PHOTO_LIGHT_ON_AS_FLASH both give
            // "FLASHLIGHT", so the text cannot tell them apart.
            Flash.OFF, Flash.LED_OFF -> "OFF"
            Flash.AUTO -> "AUTO"
            Flash.RED_EYE -> "RED_EYE"
            Flash.ON -> "FILL_FLASH"
            Flash.LED_ON, Flash.PHOTO_LIGHT_ON_AS_FLASH -> "FLASHLIGHT"
        }
    }
}
