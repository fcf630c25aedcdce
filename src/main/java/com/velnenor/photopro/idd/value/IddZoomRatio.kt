/*
 * Prints the ratio with two decimals, using the default locale's number format.
 */
package com.velnenor.photopro.idd.value

internal class IddZoomRatio(val value: Float) : IddSettingValue {
    override fun toString() = "%.2f".format(value)
}
