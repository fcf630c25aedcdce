package com.velnenor.photopro.view;

import android.view.KeyEvent;

/**
 * Receives the hardware keys of the camera screen. Each method returns true when it consumed the
 * key.
 */
public interface KeyEventListener {
    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onKeyLongPress(int keyCode, KeyEvent event);
}
