package com.velnenor.photopro.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {

    /**
     * Returns an empty string for an id that is not a string resource (e.g. -1 for "no text").
     */
    public static String getString(Context context, int resId) {
        try {
            return context.getString(resId);
        } catch (Resources.NotFoundException e) {
            CamLog.w("No string resource: " + resId);
            return "";
        }
    }
}
