/*
 * Lists error causes, including resume timeouts at launch and at camera switch.
 */
package com.velnenor.photopro.idd.value

enum class IddErrorReason {
    LAUNCH_RESUME_TIMEOUT,
    SWITCH_RESUME_TIMEOUT,
    RECORDING_ERROR,
    DEVICE_ERROR,
    UNKNOWN,
}
