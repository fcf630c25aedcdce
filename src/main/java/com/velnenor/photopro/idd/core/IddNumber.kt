/*
 * Lets a reported value give itself as a number through toNumber.
 */
package com.velnenor.photopro.idd.core

interface IddNumber {
    fun toNumber(): Number
}
