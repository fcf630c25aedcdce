package com.velnenor.photopro.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import com.velnenor.photopro.util.CamLog;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request settings of a session, kept apart from any camera device so they can be copied and
 * edited freely. createCaptureRequest turns them into a CaptureRequest for one of the request
 * types the device states send:
 * a CameraDevice template (1 preview, 2 still, 3 record, 4 video snapshot, also used for burst
 * frames), or a photo flag:
 * 16 AF start, 32 AF cancel, 64 prepare snapshot, 128 cancel prepare, 256 prepare with AF start,
 * 512 cancel prepare with AF cancel, 1024 still capture.
 */
public class CaptureRequestHolder {
    private static final int FLAG_AF_START = 16;
    private static final int FLAG_AF_CANCEL = 32;
    private static final int FLAG_PREPARE = 64;
    private static final int FLAG_CANCEL_PREPARE = 128;
    private static final int FLAG_PREPARE_AF_START = 256;
    private static final int FLAG_CANCEL_PREPARE_AF_CANCEL = 512;
    private static final int FLAG_STILL_CAPTURE = 1024;
    private static final int SNAPSHOT_PREPARE_CANCEL = 1;
    private static final int SNAPSHOT_PREPARE_START = 2;

    private final Map<CaptureRequest.Key<?>, Object> mValues;
    private boolean mIsSnapshotPrepareAvailable;

    public CaptureRequestHolder() {
        this(new LinkedHashMap<>(), false);
    }

    private CaptureRequestHolder(Map<CaptureRequest.Key<?>, Object> values,
            boolean isSnapshotPrepareAvailable) {
        mValues = values;
        mIsSnapshotPrepareAvailable = isSnapshotPrepareAvailable;
    }

    public synchronized <T> void set(CaptureRequest.Key<T> key, T value) {
        mValues.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(CaptureRequest.Key<T> key) {
        return (T) mValues.get(key);
    }

    /**
     * A holder with its own map; array values are shared with this one.
     */
    public synchronized CaptureRequestHolder copy() {
        return new CaptureRequestHolder(new LinkedHashMap<>(mValues), mIsSnapshotPrepareAvailable);
    }

    /**
     * A holder that shares nothing with this one, array values included.
     */
    public synchronized CaptureRequestHolder deepCopy() {
        Map<CaptureRequest.Key<?>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<CaptureRequest.Key<?>, Object> entry : mValues.entrySet()) {
            Object value = entry.getValue();
            if (value != null && value.getClass().isArray()) {
                int length = Array.getLength(value);
                Object array = Array.newInstance(value.getClass().getComponentType(), length);
                System.arraycopy(value, 0, array, 0, length);
                value = array;
            }
            values.put(entry.getKey(), value);
        }
        return new CaptureRequestHolder(values, mIsSnapshotPrepareAvailable);
    }

    /**
     * Records, for the requests built for this device, whether the prepare flags may carry the
     * snapshot prepare key.
     */
    public synchronized void preparedCaptureRequestBuilder(CameraDevice device,
            boolean isSnapshotPrepareAvailable) {
        mIsSnapshotPrepareAvailable = device != null && isSnapshotPrepareAvailable;
    }

    /**
     * Returns null when there is no device or it is closed. A request without targets serves as
     * session parameters.
     */
    public synchronized CaptureRequest createCaptureRequest(CameraDevice device, Object tag,
            int type, Surface... targets) {
        if (device == null) {
            return null;
        }
        CaptureRequest.Builder builder;
        try {
            builder = device.createCaptureRequest(getTemplate(type));
        } catch (CameraAccessException | IllegalStateException e) {
            CamLog.w("createCaptureRequest failed: " + e.getMessage());
            return null;
        }
        for (Map.Entry<CaptureRequest.Key<?>, Object> entry : mValues.entrySet()) {
            setValue(builder, entry.getKey(), entry.getValue());
        }
        switch (type) {
            case FLAG_AF_START:
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                break;
            case FLAG_AF_CANCEL:
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                break;
            case FLAG_PREPARE:
                setSnapshotPrepare(builder, SNAPSHOT_PREPARE_START);
                break;
            case FLAG_CANCEL_PREPARE:
                setSnapshotPrepare(builder, SNAPSHOT_PREPARE_CANCEL);
                break;
            case FLAG_PREPARE_AF_START:
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                setSnapshotPrepare(builder, SNAPSHOT_PREPARE_START);
                break;
            case FLAG_CANCEL_PREPARE_AF_CANCEL:
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                setSnapshotPrepare(builder, SNAPSHOT_PREPARE_CANCEL);
                break;
            default:
                break;
        }
        for (Surface target : targets) {
            if (target != null) {
                builder.addTarget(target);
            }
        }
        builder.setTag(tag);
        return builder.build();
    }

    private static int getTemplate(int type) {
        if (type == FLAG_STILL_CAPTURE) {
            return CameraDevice.TEMPLATE_STILL_CAPTURE;
        }
        if (type >= CameraDevice.TEMPLATE_PREVIEW && type <= CameraDevice.TEMPLATE_MANUAL) {
            return type;
        }
        return CameraDevice.TEMPLATE_PREVIEW;
    }

    private void setSnapshotPrepare(CaptureRequest.Builder builder, int value) {
        if (mIsSnapshotPrepareAvailable) {
            builder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_SNAPSHOT_PREPARE, value);
        }
    }

    /**
     * A key the camera does not know is left out of the request.
     */
    @SuppressWarnings("unchecked")
    private static <T> void setValue(CaptureRequest.Builder builder, CaptureRequest.Key<T> key,
            Object value) {
        try {
            builder.set(key, (T) value);
        } catch (IllegalArgumentException e) {
            CamLog.w("Skip unsupported key " + key.getName());
        }
    }
}
