package com.velnenor.photopro.qrdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.constants.IntentConstants;
import com.velnenor.photopro.device.PreviewFrameProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Job 2: a preview frame holding a QR code with a URL gives its notification; tapping it opens the
 * link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhotoProApplication.class)
public class QrCodeNotificationTest {
    private static final String URL = "https://example.com/photopro";
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    @Test
    public void previewFrameWithUrlQrCodeGivesNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The camera activity is the context, so the link opens in a new activity of its task.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QrCodeScannerImpl scanner = new QrCodeScannerImpl(activity);
        CameraNotificationManager notificationManager =
                new CameraNotificationManager(activity, scanner, null);
        QrDetectionController controller = new QrDetectionController(scanner);
        FrameProvider provider = new FrameProvider();

        controller.handleSettingsChanged(true);
        controller.handlePreviewStarted(CapturingMode.I_AUTO, false, false, provider);
        assertTrue(controller.isPreviewing());
        assertNotNull(provider.mCallback);
        provider.deliver(nv21Frame(URL));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        long deadline = System.currentTimeMillis() + 10_000;
        while (notifications.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            notifications = shadowOf(manager).getAllNotifications();
        }
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Open the link in this QR code",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(URL, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CameraNotificationManager.QRCHANNELID, notification.getChannelId());

        // Tapping the notification sends the result broadcast to the registered receiver, which
        // cancels the notification and opens the link.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());

        controller.release();
        notificationManager.cancelNotification();
    }

    /** NV21: the code as luminance, dark modules 0 and light ones 255, with neutral chroma. */
    private static ByteBuffer nv21Frame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                frame[y * WIDTH + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        for (int i = WIDTH * HEIGHT; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return ByteBuffer.wrap(frame);
    }

    private static class FrameProvider implements PreviewFrameProvider {
        OnPreviewFrameCallback mCallback;
        Handler mHandler;

        @Override
        public void registerPreviewFrameCallback(OnPreviewFrameCallback callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
        }

        @Override
        public void unregisterPreviewFrameCallback(OnPreviewFrameCallback callback) {
            if (mCallback == callback) {
                mCallback = null;
            }
        }

        void deliver(final ByteBuffer frame) {
            final OnPreviewFrameCallback callback = mCallback;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceived(frame, ImageFormat.NV21, new Rect(0, 0, WIDTH, HEIGHT));
                }
            });
        }
    }
}
