/*
 * Mutable holder pairing a face ID, crop bitmap and rotation.
 */
package com.velnenor.photopro.faultdetection;

import android.graphics.Bitmap;
import android.graphics.Rect;

/* package */class Face {
    int id = -1;
    Rect rect = null;
    Bitmap bitmap = null;
    int rotation = 0;
}
