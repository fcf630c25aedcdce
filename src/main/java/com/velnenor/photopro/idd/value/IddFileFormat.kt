/*
 * Renders a PhotoFormat as a text label: RAW_JPEG becomes the shortened "RAWJ", and JPEG and RAW
 * keep their own names.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.PhotoFormat

class IddFileFormat(val value: PhotoFormat): IddSettingValue {

    override fun toString(): String {
        return when (value) {
            PhotoFormat.JPEG -> "JPEG"
            PhotoFormat.RAW -> "RAW"
            PhotoFormat.RAW_JPEG -> "RAWJ"
        }
    }
}
