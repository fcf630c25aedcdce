/*
 * Host side of the stand-ins (tests and the start command only): the phone starting the app's
 * process. The stand-ins are in place before the app's own start (PhotoProApplication.onCreate)
 * runs, as on the device. robolectric.properties names this class as the application.
 */
package com.velnenor.standin;

import com.velnenor.photopro.PhotoProApplication;

public class HostApplication extends PhotoProApplication {
    @Override
    public void onCreate() {
        Host.install(this);
        super.onCreate();
    }
}
