package com.velnenor.camera.faultdetector;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DetectorManager {

    /**
     * Evaluated once, when the class loads. It only gates the debug log in create().
     */
    static final boolean IS_USERDEBUG = Build.TYPE.equals("userdebug");
    private static final String TAG = "DetectorManager";

    public enum DetectorType {
        IN_HOUSE_DETECTOR,
        EYE_BLINK_DETECTOR
    }

    /**
     * Create detector instance.
     *
     * @param application supply application context for loading necessary resources.
     * @param type        specify detector type.
     * @return null if detector is not supported, otherwise return instance of
     * that detector.
     */
    public static DetectorInterface create(Application application, DetectorType type) {
        if (IS_USERDEBUG) {
            Log.d(TAG, "DetectorWrapper type: " + type.name());
        }
        DetectorInterface result = null;
        // An unsupported type gives null rather than an exception, so callers must null-check the
        // result.
        if (getSupportedList().contains(type)) {
            result = new Detector(application, type);
        } else {
            Log.e(TAG, "Not supported detector type: " + type.name());
        }
        return result;
    }

    /**
     * Get list of supported detectors.
     *
     * @return list of detectors.
     */
    public static List<DetectorType> getSupportedList() {
        // A new list is built on every call, so a caller that modifies it does not affect later
        // support checks.
        List<DetectorType> list = new ArrayList<>();
        list.add(DetectorType.IN_HOUSE_DETECTOR);
        list.add(DetectorType.EYE_BLINK_DETECTOR);
        return list;
    }
}
