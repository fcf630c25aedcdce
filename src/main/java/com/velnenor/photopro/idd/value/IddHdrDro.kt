/*
 * Renders an Hdr setting as one of three labels: HDR_ON and AUTO both give "HDR", DRO_ON gives
 * "DRO", and DRO_HDR_OFF gives "OFF".
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.Hdr

class IddHdrDro(val value: Hdr): IddSettingValue {

    override fun toString(): String {
        return when (value) {
            Hdr.HDR_ON, Hdr.AUTO -> "HDR"
            Hdr.DRO_ON -> "DRO"
            Hdr.DRO_HDR_OFF -> "OFF"
        }
    }
}
