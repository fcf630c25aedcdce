/*
 * Prints a signed shift: 3 gives A3, -2 gives B2 and 0 gives ZERO.
 */
package com.velnenor.photopro.idd.value

class IddWhiteBalanceAB(val ab: Int) {
    override fun toString(): String {
        return when {
            ab > 0 -> "A$ab"
            ab == 0 -> "ZERO"
            else -> "B${-ab}"
        }
    }
}
