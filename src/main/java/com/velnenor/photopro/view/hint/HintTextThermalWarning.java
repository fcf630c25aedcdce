/*
 * Thermal hint that returns -1 as its message resource id.
 */
package com.velnenor.photopro.view.hint;

public class HintTextThermalWarning extends HintTextThermal {
    @Override
    public int getMessageResourceId() {
        return -1;
    }
}
