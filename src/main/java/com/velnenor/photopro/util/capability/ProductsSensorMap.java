/*
 * Static lookup table from a product string to a map of CameraId to CameraInfo, filled once in the
 * static initializer. It holds three entries, "Unknown", "PDX-203" and "PDX-206", and each has the
 * same five CameraIds: BACK, FRONT, WIDE, TELE and ULTRA_WIDE. get returns null for any other
 * string, so callers must choose their own fallback, such as the "Unknown" entry. The maps are
 * handed out as they are rather than copied, so a caller's put changes the shared table.
 */
package com.velnenor.photopro.util.capability;

import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.device.CameraInfo.CameraId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductsSensorMap {
    /**
     * ConcurrentHashMap lets threads read the table while it is shared, but it rejects null keys
     * and null values.
     */
    private static Map<String, Map<CameraId, CameraInfo>> sMap;

    static {
        sMap = new ConcurrentHashMap<>();

        // Unknown
        sMap.put("Unknown", new ConcurrentHashMap<CameraId, CameraInfo>() {
            {
                put(CameraId.BACK, new CameraInfo("UNKNOWN", "0", "0"));
                put(CameraId.FRONT, new CameraInfo("UNKNOWN", "1", "1"));
                put(CameraId.WIDE, new CameraInfo("UNKNOWN", "0", "2"));
                put(CameraId.TELE, new CameraInfo("UNKNOWN", "0", "3"));
                put(CameraId.ULTRA_WIDE, new CameraInfo("UNKNOWN", "0", "4"));
            }
        });

        // PDX-203
        sMap.put("PDX-203", new ConcurrentHashMap<CameraId, CameraInfo>() {
            {
                put(CameraId.BACK, new CameraInfo("SEM12BX2", "0", "0"));
                put(CameraId.FRONT, new CameraInfo("CHI08BS1", "1", "1"));
                put(CameraId.WIDE, new CameraInfo("SEM12BC0", "0", "2"));
                put(CameraId.TELE, new CameraInfo("SEM20BS0", "0", "3"));
                put(CameraId.ULTRA_WIDE, new CameraInfo("SEM12BS5", "0", "4"));
            }
        });

        // PDX-206
        sMap.put("PDX-206", new ConcurrentHashMap<CameraId, CameraInfo>() {
            {
                put(CameraId.BACK, new CameraInfo("SEM12BX3", "0", "0"));
                put(CameraId.FRONT, new CameraInfo("CHI08BS1", "1", "1"));
                put(CameraId.WIDE, new CameraInfo("SEM12BC1", "0", "2"));
                put(CameraId.TELE, new CameraInfo("SEM20BS1", "0", "3"));
                put(CameraId.ULTRA_WIDE, new CameraInfo("SEM12BS6", "0", "4"));
            }
        });
    }

    /**
     * Returns null for an unlisted product; a null product throws NullPointerException, because
     * ConcurrentHashMap does not accept null keys.
     */
    static public Map<CameraId, CameraInfo> get(String product) {
        return sMap.get(product);
    }

    /**
     * Returns the live table itself, not a copy.
     */
    static public Map<String, Map<CameraId, CameraInfo>> getAll() {
        return sMap;
    }
}
