/*
 * Drives CameraAccessorImpl end to end under Robolectric. setUp builds a StateMachine and notifier
 * around it, and each test opens the camera through startPreview, makes accessor calls and checks
 * the callbacks that come back. Every callback is a dynamic proxy that logs "prefix.method" and
 * its arguments into two parallel lists. await() idles the main looper and polls those lists until
 * the named call appears or TIMEOUT_MILLIS passes. ShadowRecordingCaptureSession also keeps the
 * requests it captures, so a test can read the values that reached the camera, and tearDown closes
 * the camera and resets the preview scene.
 */
package com.velnenor.photopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Looper;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.Ev;
import com.velnenor.photopro.configuration.parameters.Iso;
import com.velnenor.photopro.controller.StateMachine;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.mediasaving.StoreDataResult;
import com.velnenor.photopro.qrdetection.CameraNotificationManager;
import com.velnenor.photopro.qrdetection.QrCodeScannerImpl;
import com.velnenor.photopro.qrdetection.QrDetectionController;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CameraSettingsHolder;
import com.velnenor.photopro.sound.SoundPlayer;
import com.velnenor.standin.camera.ShadowStandInCameraCharacteristics;
import com.velnenor.standin.camera.ShadowStandInCaptureSession;
import com.velnenor.standin.camera.ShadowStandInImageReader;
import com.velnenor.standin.camera.ShadowStandInSurfaceUtils;
import com.velnenor.standin.camera.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The camera jobs through CameraAccessorImpl as FragmentController uses it, on the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraAccessorTest.ShadowRecordingCaptureSession.class,
        ShadowStandInImageReader.class,
        ShadowStandInSurfaceUtils.class, ShadowStandInCameraCharacteristics.class})
public class CameraAccessorTest {
    // This is the limit for every await() and for the notification poll; once it is passed, the
    // test fails instead of hanging.
    private static final long TIMEOUT_MILLIS = 10000;
    // mCalls and mArgs are appended together under the lock on mCalls, so index i in one always
    // matches index i in the other.
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<>());
    private final List<Object[]> mArgs = Collections.synchronizedList(new ArrayList<>());
    private Application mApp;
    private CameraStatusNotifierImpl mNotifier;
    private StateMachine mStateMachine;
    private CameraAccessorImpl mAccessor;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Prepares the setting for the current primary key before any holder is created from it in
        // startPreview.
        CameraProSetting.getInstance().prepareCameraSetting(
                CameraProSetting.getInstance().getCurrentPrimaryKey());
        mNotifier = new CameraStatusNotifierImpl();
        // The cast requires the Robolectric application to be PhotoProApplication, whose storage
        // the state machine is given.
        mStateMachine = new StateMachine(mApp, ((PhotoProApplication) mApp).getStorage(),
                mNotifier, null, new SoundPlayer(mApp));
        mAccessor = new CameraAccessorImpl(mStateMachine, mNotifier);
    }

    @After
    public void tearDown() {
        // Because closing happens here, the camera is closed even when a test fails partway
        // through.
        mAccessor.closeCamera();
        // sPreviewScene is static, so a scene set by one test would otherwise remain for the next.
        StandInCamera.sPreviewScene = null;
    }

    @Test
    public void surfaceAndSwitchStartThePreviewWithCallbacksInOrder() {
        // startPreview has already waited for onChangeToReady, so all four switch callbacks are
        // recorded and their exact order can be compared.
        startPreview();
        assertEquals(List.of("switch.onAccepted", "switch.onNewSettingsApplied",
                "switch.onPreviewStarted", "switch.onChangeToReady"), calls("switch."));
    }

    @Test
    public void lockAutoFocusReportsDoneAndUnlockReleasesIt() {
        startPreview();
        mAccessor.lockAutoFocus(callback(CameraAccessor.AutoFocusCallback.class, "af"));
        Object[] done = await("af.onAutoFocusDone");
        // done holds the callback's arguments in order: the AF state first, then a boolean that
        // must be true.
        assertEquals(CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED, done[0]);
        assertEquals(true, done[1]);
        mAccessor.unlockAutoFocus();
        await("af.onAutoFocusCanceled");
    }

    @Test
    public void captureGivesShutterCallbacksAndStoresJpeg() {
        startPreview();
        // Capture starts only after the AF callback has arrived, keeping the prepare-then-capture
        // order.
        mAccessor.prepareCapture(callback(CameraAccessor.AutoFocusCallback.class, "af"),
                callback(CameraAccessor.PrepareCaptureCallback.class, "prepare"));
        assertEquals(true, await("af.onAutoFocusDone")[1]);
        // The id 5 given here must come back in onSnapshotRequestDone and in the stored result,
        // which ties the saved file to this request.
        mAccessor.startCapture(new CameraAccessor.RequestCaptureParam(5),
                callback(CameraAccessor.CaptureCallback.class, "capture"));
        await("capture.onShutterAction");
        assertEquals(5, await("capture.onSnapshotRequestDone")[0]);
        StoreDataResult result = (StoreDataResult) await("capture.onStoreFinished")[0];
        await("capture.onChangeToReady");
        assertEquals(5, result.getRequestedId());
        assertTrue(result.isFinalInSavingGroup());
        assertEquals("image/jpeg", result.getMimeType());
        // The stored URI must resolve to a row in the content resolver, which shows the JPEG was
        // inserted into media storage.
        try (Cursor c = mApp.getContentResolver().query(result.getUri(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
        }
    }

    /**
     * QR detection: a preview frame holding a QR code with a URL gives its notification, which opens the
     * link.
     */
    @Test
    public void previewFrameWithUrlQrCodeGivesNotification() throws Exception {
        String url = "https://example.com/photopro";
        // The camera activity is the context, so the link opens in a new activity of its task.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QrCodeScannerImpl scanner = new QrCodeScannerImpl(activity);
        CameraNotificationManager notificationManager =
                new CameraNotificationManager(activity, scanner, null);
        QrDetectionController qr = new QrDetectionController(scanner);
        // Detection is switched on and given to the state machine before startPreview, so it is in
        // place when preview frames arrive.
        qr.handleSettingsChanged(true);
        mStateMachine.setQrDetectionAndStorageMonitor(qr, null);
        // The code is drawn at 320 by 240, the same size as the scene, so each matrix cell maps to
        // one pixel: set bits become black and the rest white.
        BitMatrix code = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 320, 240);
        BufferedImage scene = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                scene.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        // The scene is assigned before the preview starts, and tearDown resets it.
        StandInCamera.sPreviewScene = scene;
        // The shared setting changes before startPreview creates its holder from it.
        CameraProSetting.getInstance().changeCameraSetting(CapturingMode.I_AUTO,
                CameraInfo.CameraId.BACK);
        startPreview();

        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        // The loop idles the main looper until a notification appears and fails once
        // TIMEOUT_MILLIS has passed.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (shadowOf(manager).getAllNotifications().isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(url, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent runs its action, and idling afterwards lets any posted work
        // finish before the checks.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the link must also remove the notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The started activity is read from the activity that served as the context, which is
        // where the link must open.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        notificationManager.cancelNotification();
    }

    @Test
    public void burstStoresItsFrames() {
        // Burst mode goes into the shared setting before startPreview builds its holder from it.
        CameraProSetting.getInstance().set(CameraSettings.DRIVE_MODE, DriveMode.BURST_SHOT_HIGH);
        startPreview();
        mAccessor.prepareCapture(callback(CameraAccessor.AutoFocusCallback.class, "af"),
                callback(CameraAccessor.PrepareCaptureCallback.class, "prepare"));
        mAccessor.startBurstCaptures(new CameraAccessor.RequestCaptureParam(6),
                callback(CameraAccessor.CaptureCallback.class, "burst"));
        // Cancel is issued only after at least one frame has been stored, so the burst has
        // produced output to check.
        await("burst.onStoreFinished");
        mAccessor.cancelCapture();
        // onBurstCaptureDone must carry the same id 6 that was given to startBurstCaptures.
        assertEquals(6, await("burst.onBurstCaptureDone")[0]);
        await("burst.onChangeToReady");
        StoreDataResult last = null;
        // Waits for the n-th store callback each round until one is final in its saving group;
        // with three stores where only the third is final, the loop ends at n = 3.
        for (int n = 1; last == null || !last.isFinalInSavingGroup(); n++) {
            last = (StoreDataResult) await("burst.onStoreFinished", n)[0];
        }
        // At least two stores show that the burst produced more than one frame.
        assertTrue(stored() >= 2);
        try (Cursor c = mApp.getContentResolver().query(last.getUri(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
        }
    }

    @Test
    public void changedSettingReachesTheNextCaptureRequest() {
        startPreview();
        // Raw Pair is used because the values differ in type: enum values for EV and ISO, and a
        // float for zoom.
        List<Pair> changes = new ArrayList<>();
        changes.add(Pair.create(CameraSettings.EV, Ev.P3_3));
        changes.add(Pair.create(CameraSettings.ISO, Iso.ISO_400));
        changes.add(Pair.create(CameraSettings.ZOOM_RATIO, 2.0f));
        // The name list says which settings changed, and the holder built from the pairs carries
        // their new values.
        mAccessor.applyChangedSetting(List.of(CameraSettings.EV.getName(),
                CameraSettings.ISO.getName(), CameraSettings.ZOOM_RATIO.getName()),
                CameraProSetting.getInstance().createCameraSettingsHolder(changes),
                callback(CameraAccessor.PreviewCallback.class, "applied"));
        await("applied.onPreviewStarted");
        mAccessor.prepareCapture(callback(CameraAccessor.AutoFocusCallback.class, "af"),
                callback(CameraAccessor.PrepareCaptureCallback.class, "prepare"));
        mAccessor.startCapture(new CameraAccessor.RequestCaptureParam(7),
                callback(CameraAccessor.CaptureCallback.class, "capture"));
        await("capture.onStoreFinished");
        // sCaptured is static and keeps requests from earlier tests; the loop keeps the last
        // request with more than one target, which is the newest still request.
        CaptureRequest still = null;
        // Iterating a synchronizedList requires holding its lock by hand, because other threads
        // may add to it meanwhile.
        synchronized (ShadowRecordingCaptureSession.sCaptured) {
            for (CaptureRequest request : ShadowRecordingCaptureSession.sCaptured) {
                // The still request also targets the JPEG reader; the one-shot AF and prepare
                // requests target the preview alone.
                if (request.getTargets().size() > 1) {
                    still = request;
                }
            }
        }
        assertNotNull(still);
        // Each change is checked in the still request: EV as compensation 3, ISO as sensitivity
        // 400, and zoom 2.0 as a crop of 2016 by 1512 centred at (2016, 1512).
        assertEquals(Integer.valueOf(3), still.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(Integer.valueOf(400), still.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(new Rect(1008, 756, 3024, 2268), still.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void faceDetectionResultsReachTheListener() {
        // The listener is set before the preview opens, so it is in place when detection starts.
        mAccessor.setFaceDetectListener(callback(CameraStatusNotifier.FaceDetectListener.class, "face"));
        startPreview();
        mAccessor.startFaceDetection();
        await("face.onFaceDetectStarted");
        CameraStatusNotifier.DetectedFace face =
                (CameraStatusNotifier.DetectedFace) await("face.onFaceDetected")[0];
        assertEquals(1, face.getFaceCount());
        // The reported rect must equal the bounds of StandInCamera.FACE, so the bounds pass
        // through unchanged.
        assertEquals(StandInCamera.FACE.getBounds(), face.getFaceList().get(0).getRect());
        mAccessor.stopFaceDetection();
        await("face.onFaceDetectStopped");
    }

    private void startPreview() {
        CameraSettingsHolder settings = CameraProSetting.getInstance().createCameraSettingsHolder();
        // The surface is supplied only after onAccepted, and onChangeToReady is awaited after
        // that, which is the order the first test asserts.
        mAccessor.switchModeAndCamera(settings,
                callback(CameraAccessor.ModeAndCameraSwitchCallback.class, "switch"));
        await("switch.onAccepted");
        Rect preview = settings.getPreviewSize();
        // When the holder has no preview size, the surface size falls back to 1440 by 1080.
        mAccessor.setSurface(new Surface(new SurfaceTexture(0)),
                preview == null ? new Size(1440, 1080) : new Size(preview.width(), preview.height()));
        await("switch.onChangeToReady");
    }

    private int stored() {
        // Counts every burst store recorded so far, across all earlier await() calls.
        return calls("burst.onStoreFinished").size();
    }

    private List<String> calls(String prefix) {
        List<String> calls = new ArrayList<>();
        synchronized (mCalls) {
            for (String call : mCalls) {
                if (call.startsWith(prefix)) {
                    calls.add(call);
                }
            }
        }
        return calls;
    }

    private Object[] await(String name) {
        return await(name, 1);
    }

    /**
     * Runs the UI thread until the callback has come count times; returns the arguments of the
     * count-th call.
     */
    private Object[] await(String name, int count) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            // Idling first runs posted main-thread work, so callbacks delivered through the main
            // looper reach the lists before the scan.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (mCalls) {
                int seen = 0;
                for (int i = 0; i < mCalls.size(); i++) {
                    // seen counts only exact name matches, so await(x, 2) returns the arguments of
                    // the second call to x and skips other names in between.
                    if (mCalls.get(i).equals(name) && ++seen == count) {
                        return mArgs.get(i);
                    }
                }
            }
            if (System.currentTimeMillis() > deadline) {
                // The failure message lists every recorded call, which shows how far the flow got.
                fail(name + " x" + count + " not called; calls: " + mCalls);
            }
            try {
                // The short sleep lets work on other threads progress between looper idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The stand-in session, also keeping the requests it is given to capture.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowRecordingCaptureSession extends ShadowStandInCaptureSession {
        /**
         * The list is static so the test can read it, and nothing clears it between tests.
         */
        static final List<CaptureRequest> sCaptured = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            // Requests are recorded before the base session handles them, so they are listed even
            // if that call throws.
            sCaptured.addAll(requests);
            return super.captureBurstRequests(requests, executor, callback);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T callback(Class<T> type, final String name) {
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    // Methods declared on Object, such as equals, hashCode and toString, are
                    // forwarded to the test instance instead of being recorded, so printing a
                    // proxy or comparing it adds no calls to the log.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    synchronized (mCalls) {
                        mCalls.add(name + "." + method.getName());
                        // A call without arguments is stored as an empty array, so await() always
                        // returns a non-null array.
                        mArgs.add(args == null ? new Object[0] : args);
                    }
                    // Null is returned for every method, which fits callbacks that return void.
                    return null;
                });
    }
}
