/*
 * Records the latest state of a never-show check box through onCheckedChanged. When run() is
 * called, it writes that state under its message type to MessageSettings and saves it.
 */
package com.velnenor.photopro.view.messagedialog;

import android.widget.CompoundButton;

import com.velnenor.photopro.setting.MessageSettings;
import com.velnenor.photopro.setting.MessageType;

/**
 * Follows the "don't show again" check box; run() stores its last state for the message type.
 */
public class MessageDialogCheckBoxListener implements CompoundButton.OnCheckedChangeListener,
        Runnable {

    private final MessageSettings mMessageSettings;
    private final MessageType mMessageType;
    /**
     * Starts false. If the box is never toggled, run() stores false and clears any earlier
     * never-show choice.
     */
    private boolean mIsChecked;

    public MessageDialogCheckBoxListener(MessageSettings messageSettings, MessageType messageType) {
        mMessageSettings = messageSettings;
        mMessageType = messageType;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mIsChecked = isChecked;
    }

    @Override
    public void run() {
        // The flag is set first and then saved, so save() persists the value just written.
        mMessageSettings.setNeverShow(mMessageType, mIsChecked);
        mMessageSettings.save();
    }
}
