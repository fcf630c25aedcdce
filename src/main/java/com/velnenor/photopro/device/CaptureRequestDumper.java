/*
 * Keeps the latest request of a capture session and, on demand, writes its settings to the debug
 * log. It remembers each key's last logged text so unchanged settings can be left out. update and
 * dump are synchronized, so they may be called from different threads.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.velnenor.photopro.util.CamLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Logs the settings of the requests sent on one capture session. DIFF logs only the settings that
 * changed since the previous dump.
 */
public class CaptureRequestDumper {
    public enum Type {
        DIFF
    }

    private final Type mType;
    private final String mSessionName;
    private final Map<String, String> mDumped = new HashMap<>();
    private CaptureRequest mRequest;

    public CaptureRequestDumper(Type type, CameraCaptureSession session) {
        mType = type;
        mSessionName = session == null ? "null" : Integer.toHexString(session.hashCode());
    }

    /**
     * Only the last request is kept, so requests replaced between two dumps are never logged.
     */
    public synchronized void update(CaptureRequest request) {
        mRequest = request;
    }

    public synchronized void dump() {
        if (mRequest == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("CaptureRequest of session ").append(mSessionName);
        for (CaptureRequest.Key<?> key : mRequest.getKeys()) {
            Object value = mRequest.get(key);
            // Wrapping the value in Object[] lets deepToString print primitive arrays too: an
            // int[] holding 1 and 2 becomes "[[1, 2]]".
            String text = (value != null && value.getClass().isArray())
                    ? Arrays.deepToString(new Object[] {value}) : String.valueOf(value);
            // On the first dump previous is null, so every key is logged.
            String previous = mDumped.put(key.getName(), text);
            if (mType != Type.DIFF || !text.equals(previous)) {
                sb.append("\n  ").append(key.getName()).append(" = ").append(text);
            }
        }
        CamLog.d(sb.toString());
    }
}
