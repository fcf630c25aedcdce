/*
 * Assigns ids to detected faces by matching each new face to an overlapping face from the previous
 * call, and uses a counter for faces with no match. The last result and the counter are static
 * shared state, so setUuidFaceDetectionResult is synchronized. hasValidFaceId tells whether any
 * face already carries an id other than -1.
 */
package com.velnenor.photopro.util;

import android.graphics.Rect;

import com.velnenor.photopro.CameraStatusNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives faces an id when the camera reports none: a face overlapping one of the previous result
 * keeps that face's id, any other face gets a new one.
 */
public class FaceDetectUtil {
    private static final int ID_UNSUPPORTED = -1;

    private static List<CameraStatusNotifier.ExtFace> sLastFaces = new ArrayList<>();
    private static int sNextId = 0;

    public static boolean hasValidFaceId(CameraStatusNotifier.DetectedFace detectedFace) {
        for (CameraStatusNotifier.ExtFace face : detectedFace.getFaceList()) {
            if (face.getId() != ID_UNSUPPORTED) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void setUuidFaceDetectionResult(
            CameraStatusNotifier.DetectedFace detectedFace) {
        // Works on a copy so that each previous face can be claimed by at most one new face; a
        // claimed face is removed from the copy.
        List<CameraStatusNotifier.ExtFace> previous = new ArrayList<>(sLastFaces);
        for (CameraStatusNotifier.ExtFace face : detectedFace.getFaceList()) {
            CameraStatusNotifier.ExtFace match = findOverlapping(previous, face.getRect());
            if (match != null) {
                face.setId(match.getId());
                previous.remove(match);
            } else {
                face.setId(sNextId);
                // The mask keeps the counter non-negative: after Integer.MAX_VALUE it wraps to 0,
                // so a new id never equals -1.
                sNextId = (sNextId + 1) & Integer.MAX_VALUE;
            }
        }
        sLastFaces = new ArrayList<>(detectedFace.getFaceList());
    }

    private static CameraStatusNotifier.ExtFace findOverlapping(
            List<CameraStatusNotifier.ExtFace> faces, Rect rect) {
        if (rect == null) {
            return null;
        }
        for (CameraStatusNotifier.ExtFace face : faces) {
            if (face.getRect() != null && Rect.intersects(face.getRect(), rect)) {
                return face;
            }
        }
        return null;
    }
}
