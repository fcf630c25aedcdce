/*
 * High-priority hint content that shows the auto power-off string on an opaque background and
 * returns -1 as its button message resource id.
 */
package com.velnenor.photopro.view.hint;

import com.velnenor.photopro.R;

public class HintTextAutoPowerOff extends HintTextContent {
    @Override
    public HintPriority getPriority() {
        return HintPriority.HIGH;
    }

    @Override
    public int getMessageResourceId() {
        return R.string.photopro_strings_auto_power_off_txt;
    }

    @Override
    public int getButtonMessageResourceId() {
        return -1;
    }

    @Override
    public boolean isTransparentBackground() {
        return false;
    }
}
