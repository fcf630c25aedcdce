/*
 * Records every listener callback of CameraDeviceHandler through a dynamic proxy into a map shared
 * with the test thread. The helper await blocks on that map until a callback has come a given
 * number of times or the timeout passes. The test opens one session up to a running preview and
 * requests a second session on the same camera. It then closes the first and checks the order in
 * which the close and the second open are reported.
 */
package com.velnenor.photopro.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;

import com.velnenor.photopro.configuration.parameters.SlowMotion;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoSize;
import com.velnenor.photopro.configuration.parameters.VideoStabilizer;
import com.velnenor.photopro.device.CameraDeviceHandler.CameraSessionId;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;
import com.velnenor.standin.camera.ShadowStandInCaptureSession;
import com.velnenor.standin.camera.ShadowStandInImageReader;
import com.velnenor.standin.camera.ShadowStandInSurfaceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * CameraDeviceHandler on the stand-in camera: a session opened while another is open waits for
 * the first one's close, and then opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCaptureSession.class, ShadowStandInImageReader.class,
        ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class})
public class CameraDeviceHandlerTest {
    // Limit in milliseconds for both the platform capability preparation and each await.
    private static final long TIMEOUT_MILLIS = 10000;
    // Maps a listener method name to the argument arrays of its calls, in call order. It is
    // guarded by its own monitor, which is also the one await waits on.
    private final Map<String, List<Object[]>> mCalls = new HashMap<>();
    private CameraDeviceHandler mHandler;

    @Before
    public void setUp() {
        // The app's start reads the cameras; the camera screen waits for it the same way.
        PlatformCapability.awaitPrepare(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // Every listener method, whatever its name, is recorded and answered with null. All
        // waiters are then woken so they can recheck their counts.
        CameraDeviceHandler.CameraDeviceListener listener =
                (CameraDeviceHandler.CameraDeviceListener) Proxy.newProxyInstance(
                        getClass().getClassLoader(),
                        new Class<?>[] {CameraDeviceHandler.CameraDeviceListener.class},
                        (proxy, method, args) -> {
                            synchronized (mCalls) {
                                mCalls.computeIfAbsent(method.getName(), k -> new ArrayList<>())
                                        .add(args);
                                mCalls.notifyAll();
                            }
                            return null;
                        });
        mHandler = new CameraDeviceHandler(RuntimeEnvironment.getApplication(), listener);
    }

    @Test
    public void closedSessionIsFinalizedAndWaitingSessionOpens() throws Exception {
        // The first session reaches a started preview before the second one is requested.
        CameraSessionId first = openCamera();
        CameraSessionId second = mHandler.openCamera(CameraInfo.CameraId.WIDE, parameters(),
                new CameraController.PreviewSessionRequest(false, false), null);
        mHandler.closeCamera(first);
        // onClosed must have come once, for the first session.
        assertEquals(first, await("onClosed", 1).get(0)[0]);
        // onOpened has come for both sessions, and its second call must carry the second session's
        // id.
        assertEquals(second, await("onOpened", 2).get(1)[0]);
    }

    // Opens a session, gives it a preview surface and waits for onPreviewStarted. The count of 1
    // assumes no earlier session in this test has started its preview.
    private CameraSessionId openCamera() throws InterruptedException {
        CameraSessionId sessionId = mHandler.openCamera(CameraInfo.CameraId.WIDE, parameters(),
                new CameraController.PreviewSessionRequest(false, false), null);
        mHandler.setPreviewSurface(sessionId, new Surface(new SurfaceTexture(0)));
        assertEquals(sessionId, await("onPreviewStarted", 1).get(0)[0]);
        return sessionId;
    }

    private static CameraParameters parameters() {
        return new CameraParameters(CameraInfo.CameraId.WIDE, new Rect(0, 0, 640, 480),
                new Rect(0, 0, 640, 480), new Size(640, 480), VideoSize.FULL_HD,
                VideoHdr.HDR_OFF, VideoStabilizer.OFF, SlowMotion.OFF, "off", "off");
    }

    // Waits until the named callback has come count times, looping on wait so that any wakeup
    // rechecks the count. Past the deadline, fail throws and ends the wait. The returned list is a
    // copy, so later callbacks do not change it.
    private List<Object[]> await(String name, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        synchronized (mCalls) {
            while (mCalls.getOrDefault(name, new ArrayList<>()).size() < count) {
                long rest = deadline - System.currentTimeMillis();
                if (rest <= 0) {
                    fail(name + " x" + count + " not called; calls: " + mCalls.keySet());
                }
                mCalls.wait(rest);
            }
            return new ArrayList<>(mCalls.get(name));
        }
    }
}
