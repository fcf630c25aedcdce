package com.velnenor.photopro.idd.core

/**
 * An event for IddManager.send: the probe message handed to Idd and a readable dump for the log.
 */
interface IddEvent {
    val type: String

    fun getProbeEvent(): Any

    fun getProbeDump(): String
}
