/*
 * Wraps an Ev setting and renders it through toString as a fixed text label, giving each Ev
 * constant its own label.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.Ev

class IddEv(val value: Ev): IddSettingValue {

    override fun toString(): String {

        // There is no else branch, so a new Ev constant will not compile until it gets a label
        // here; for example, Ev.P2_3 renders as "P0_7".
        return when (value) {
            Ev.ZERO -> "ZERO"
            Ev.P1_3 -> "P0_3"
            Ev.P2_3 -> "P0_7"
            Ev.P3_3 -> "P1_0"
            Ev.P4_3 -> "P1_3"
            Ev.P5_3 -> "P1_7"
            Ev.P6_3 -> "P2_0"
            Ev.M1_3 -> "M0_3"
            Ev.M2_3 -> "M0_7"
            Ev.M3_3 -> "M1_0"
            Ev.M4_3 -> "M1_3"
            Ev.M5_3 -> "M1_7"
            Ev.M6_3 -> "M2_0"
        }
    }

}
