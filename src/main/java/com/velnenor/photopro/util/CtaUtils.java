/*
 * Passes the CTA package check straight through to CommonUtility.
 */
package com.velnenor.photopro.util;

import android.content.Context;

public class CtaUtils {

    public static boolean isCtaPackageInstalled(Context context) {
        return CommonUtility.isCtaPackageInstalled(context);
    }
}
