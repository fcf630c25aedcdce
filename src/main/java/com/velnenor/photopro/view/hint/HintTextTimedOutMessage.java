/*
 * Defines a notice whose text is chosen by a MessageType and which the controller removes after
 * TIMEOUT_MILLIS, three seconds. All instances share the tag from getTag, the simple class name,
 * so posting one removes any other queued instance. Priority stays at the inherited LOW, and there
 * is no button.
 */
package com.velnenor.photopro.view.hint;

import com.velnenor.photopro.R;

/**
 * A short notice that goes away by itself after {@link #TIMEOUT_MILLIS}. The text comes from the
 * message type; a newer notice replaces the one shown.
 */
public class HintTextTimedOutMessage extends HintTextContent {
    private static final long TIMEOUT_MILLIS = 3000;

    public enum MessageType {
        BURST_IMAGES_ARE_SAVED_TO_INTERNAL_STORAGE(
                R.string.photopro_strings_burst_saved_to_internal_storage_txt),
        CANNOT_BURST_DUE_TO_SHUTTER_SPEED(
                R.string.photopro_strings_cannot_burst_due_to_shutter_speed_txt),
        ZOOM_NOT_SUPPORTED_IN_FRONT(R.string.photopro_strings_zoom_not_supported_in_front_txt),
        ZOOM_NOT_SUPPORTED_IN_BOKEH_EFFECT(
                R.string.photopro_strings_zoom_not_supported_in_bokeh_txt),
        ZOOM_NOT_AVAILABLE(R.string.photopro_strings_zoom_not_available_txt),
        CANNOT_TOUCHFOCUS_DURING_MF(R.string.photopro_strings_cannot_touch_focus_during_mf_txt),
        /**
         * An id of -1 leaves the message empty in HintTextView, which sets only ids above 0.
         */
        FAULT_DETECTION_PREVIEW(-1),
        FAULT_DETECTION_SNAPSHOT(-1);

        private final int mMessageId;

        MessageType(int messageId) {
            mMessageId = messageId;
        }
    }

    private final MessageType mMessageType;

    public HintTextTimedOutMessage(MessageType messageType) {
        mMessageType = messageType;
    }

    @Override
    public int getMessageResourceId() {
        return mMessageType.mMessageId;
    }

    @Override
    public int getButtonMessageResourceId() {
        // -1 keeps the button hidden in HintTextView.
        return -1;
    }

    @Override
    public long getTimedOutDuration() {
        return TIMEOUT_MILLIS;
    }
}
