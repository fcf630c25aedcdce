package com.velnenor.photopro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.View;

public class CommonUtility {
    private static final String CTA_PACKAGE = "com.velnenor.cta";

    /**
     * True when the CTA package is installed on the device.
     */
    public static boolean isCtaPackageInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(CTA_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the point, in screen coordinates, lies on the visible part of the view.
     */
    public static boolean isEventContainedInView(View view, Point point) {
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect) && rect.contains(point.x, point.y);
    }

    /**
     * True when this app is the one the system starts for the still-image camera action.
     */
    public static boolean isCoreCameraApp(Activity activity) {
        ResolveInfo info = activity.getPackageManager().resolveActivity(
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA),
                PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && activity.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Returns the extension with its dot, e.g. ".JPG", or null when the name has none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf('.');
        return index < 0 ? null : fileName.substring(index);
    }
}
