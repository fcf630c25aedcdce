/*
 * Applies one of the system sans-serif families named in RobotoFontType to a TextView at normal
 * style.
 */
package com.velnenor.photopro.util;

import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtil {

    public enum RobotoFontType {
        REGULAR("sans-serif"),
        MEDIUM("sans-serif-medium");

        private final String mFamily;

        RobotoFontType(String family) {
            mFamily = family;
        }
    }

    /**
     * Roboto is the system sans-serif family.
     */
    public static void setRobotoFont(TextView textView, RobotoFontType type) {
        // Each call builds the typeface from the family name; nothing is cached here.
        textView.setTypeface(Typeface.create(type.mFamily, Typeface.NORMAL));
    }
}
