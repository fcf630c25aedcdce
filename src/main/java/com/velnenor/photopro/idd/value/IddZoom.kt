/*
 * Reports zoom as a BigDecimal truncated to two decimals from the float's string form, so 1.239f
 * becomes 1.23 and 1f becomes 1.00.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.idd.core.IddNumber

import java.math.BigDecimal
import java.math.RoundingMode

class IddZoom(val value: Float = 1f) : IddNumber {
    override fun toNumber(): Number {
        return BigDecimal(value.toString()).setScale(2, RoundingMode.DOWN)
    }

    override fun toString() = toNumber().toString()
}
