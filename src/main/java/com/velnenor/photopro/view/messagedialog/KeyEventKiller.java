package com.velnenor.photopro.view.messagedialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes the camera, focus and menu keys while a message dialog is shown, so they do not reach
 * the screen behind it. Other keys get the default handling.
 */
public class KeyEventKiller implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_CAMERA
                || keyCode == KeyEvent.KEYCODE_FOCUS
                || keyCode == KeyEvent.KEYCODE_MENU;
    }
}
