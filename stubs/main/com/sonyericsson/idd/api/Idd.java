// Stand-in for an outside API: the usage-data client that receives the app's events. No registry
// serves it; this one only writes each event it gets to the log.
package com.sonyericsson.idd.api;

import android.util.Log;

public final class Idd {
    private static final String TAG = "Idd";

    private Idd() {
    }

    public static void addEvent(Object event) {
        Log.i(TAG, "addEvent: " + event);
    }
}
