/*
 * Base for thermal hints at middle priority, returning -1 for both the button message and button
 * description resource ids.
 */
package com.velnenor.photopro.view.hint;

public abstract class HintTextThermal extends HintTextContent {
    @Override
    public HintPriority getPriority() {
        return HintPriority.MIDDLE;
    }

    @Override
    public int getButtonMessageResourceId() {
        return -1;
    }

    @Override
    public int getButtonDescriptionResourceId() {
        return -1;
    }
}
