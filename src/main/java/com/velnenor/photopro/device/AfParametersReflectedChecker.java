package com.velnenor.photopro.device;

import android.os.Handler;

/**
 * Checker handed to CaptureResultNotifier.AfParametersCallback.onReflected once AF parameters
 * show in the results.
 */
public class AfParametersReflectedChecker extends CaptureResultCheckerBase {

    public AfParametersReflectedChecker(Handler handler) {
        super(handler);
    }
}
