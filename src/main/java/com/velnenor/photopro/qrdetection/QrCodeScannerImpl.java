package com.velnenor.photopro.qrdetection;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.velnenor.photopro.constants.IntentConstants;

/**
 * The QR code scanner of CameraNotificationManager. It is the result listener of a
 * QrDetectionController: the first code detected after start() goes to the registered listener,
 * and later ones are dropped until start() is called again.
 */
public class QrCodeScannerImpl implements CameraNotificationManager.QrCodeScanner,
        CameraNotificationManager.QrResultListener {
    private final Context mContext;
    private CameraNotificationManager.QrResultListener mQrResultListener;
    private BroadcastReceiver mReceiver;
    private boolean mIsScanning = true;

    public QrCodeScannerImpl(Context context) {
        mContext = context;
    }

    @Override
    public void start() {
        mIsScanning = true;
    }

    @Override
    public void registerListener(CameraNotificationManager.QrResultListener qrResultListener) {
        mQrResultListener = qrResultListener;
    }

    @Override
    public void registerReceiver(BroadcastReceiver receiver) {
        if (mReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(
                IntentConstants.BroadcastIntent.ACTION_CAMERA_QR_DETECT_RESULT);
        filter.addAction(CameraNotificationManager.NOTIFICATIONCANCELED);
        mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        mReceiver = receiver;
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (mReceiver == receiver) {
            mContext.unregisterReceiver(receiver);
            mReceiver = null;
        }
    }

    /**
     * The link or Wi-Fi settings of a result are opened only while the device is unlocked.
     */
    @Override
    public boolean readyToNotify() {
        return !mContext.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    @Override
    public void onDetectResult(String result) {
        if (mIsScanning && mQrResultListener != null) {
            mIsScanning = false;
            mQrResultListener.onDetectResult(result);
        }
    }
}
