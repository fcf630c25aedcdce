/*
 * Prints a signed shift: 3 gives M3, -2 gives G2 and 0 gives ZERO.
 */
package com.velnenor.photopro.idd.value

class IddWhiteBalanceGm(val gm: Int) {
    override fun toString(): String {
        return when {
            gm > 0 -> "M$gm"
            gm == 0 -> "ZERO"
            else -> "G${-gm}"
        }
    }
}
