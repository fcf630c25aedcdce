package com.velnenor.photopro.idd.value

/**
 * Action modes for Touch AF.
 */
enum class IddTouchAfAction {
    /**
     * SET places touch AF, and the two CANCEL values record how it was cancelled.
     */
    SET,
    CANCEL_BUTTON,
    PRESS_AGAIN_CANCEL,
    UNKNOWN;
}
