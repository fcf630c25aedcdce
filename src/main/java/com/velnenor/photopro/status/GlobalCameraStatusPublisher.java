/*
 * Collects the statuses shared by every camera into one set of values and sends a copy to the
 * camera extension service. Entries accumulate across publish calls, and a put with an existing
 * key replaces the old entry. putDefaultAll sets only the built-in camera ids default.
 */
package com.velnenor.photopro.status;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.photopro.status.global.BuiltInCameraIds;
import com.velnenor.photopro.util.CameraExtensionServiceUtil;

/**
 * Collects statuses shared by all cameras and sends them together to the camera extension
 * service.
 */
public class GlobalCameraStatusPublisher {
    private final ContentValues mValues = new ContentValues();

    public GlobalCameraStatusPublisher(Context context) {
    }

    public GlobalCameraStatusPublisher put(GlobalCameraStatusValue value) {
        mValues.put(value.getKey(), value.toString());
        return this;
    }

    public GlobalCameraStatusPublisher putDefaultAll() {
        return put(BuiltInCameraIds.getDefault());
    }

    public void publish() {
        CameraExtensionServiceUtil.getInstance().updateCameraStatus(new ContentValues(mValues));
    }
}
