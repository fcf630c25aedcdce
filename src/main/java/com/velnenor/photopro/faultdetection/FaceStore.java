/*
 * Keeps rolling per-face-ID histories of cropped bitmaps and their rotations, fed once per frame
 * through addAll and read through getFaceList. Each addAll call adds exactly one entry to both
 * queues of every known ID, using a null bitmap and rotation 0 for faces absent from that frame,
 * so slot i of both queues describes the same frame. Queues hold at most ten entries, and the
 * oldest bitmap is recycled when one is pushed out. All access to the shared maps goes through
 * synchronized methods.
 */
package com.velnenor.photopro.faultdetection;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.velnenor.photopro.util.CamLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* package */class FaceStore {
    private static final int MAX_FACE_ID_SIZE = 10;
    /**
     * Adding an eleventh entry drops the oldest and recycles its bitmap.
     */
    private static final int MAX_QUEUE_SIZE = 10;
    /**
     * Cap on faces returned by getFaceList, counting only non-null slots.
     */
    private static final int MAX_WINDOW_SIZE = 10;

    private Map<Integer, LinkedList<Bitmap>> mFaceBitmapQueueMap = new HashMap<>();
    private SparseArray<LinkedList<Integer>> mRotationQueueMap = new SparseArray<LinkedList<Integer>>();
    /* package */FaceStore() {
    }

    /**
     * Recycles every stored bitmap and forgets all IDs; Face objects handed out earlier then point
     * at recycled bitmaps.
     */
    synchronized void clear() {
        for (List<Bitmap> bitmapList : mFaceBitmapQueueMap.values()) {
            for (Bitmap bitmap : bitmapList) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        mFaceBitmapQueueMap.clear();
        mRotationQueueMap.clear();
    }

    /**
     * Get a list of max 10 latest face infos for the given face ID.
     */
    synchronized List<WeakReference<Face>> getFaceList(int id) {
        List<WeakReference<Face>> faceList = new ArrayList<>();
        LinkedList<Bitmap> bitmapQueue = mFaceBitmapQueueMap.get(id);
        LinkedList<Integer> rotationQueue = mRotationQueueMap.get(id);
        if (bitmapQueue == null) {
            return faceList;
        }
        // Walks oldest to newest, skipping null slots for frames where the face was absent.
        for (int i = 0; i < bitmapQueue.size(); i++) {
            if (bitmapQueue.get(i) != null) {
                // Each Face is built fresh and shares, not copies, the queued bitmap, so callers
                // must copy it before a later add or clear recycles it.
                Face face = new Face();
                face.id = id;
                face.bitmap = bitmapQueue.get(i);
                face.rotation = rotationQueue.get(i);
                faceList.add(new WeakReference<Face>(face));
                if (faceList.size() >= MAX_WINDOW_SIZE) {
                    break;
                }
            }
        }

        if (CamLog.VERBOSE) {
            CamLog.d("id:" + id + " face list size:" + faceList.size());
        }
        return faceList;
    }

    /**
     * Add face infos to existing lists. Null bitmap is added for disappeared faces.
     */
    synchronized void addAll(List<FaultDetector.CropInfo> list, int rotation) {
        // Starts from every known ID; whatever this frame does not contain is padded below.
        Set<Integer> disappearedIds = new HashSet<>(mFaceBitmapQueueMap.keySet());
        for (FaultDetector.CropInfo info : list) {
            add(info.faceId, info.dest);
            add(info.faceId, rotation);
            disappearedIds.remove(info.faceId);
        }
        // Absent IDs get a null bitmap and rotation 0 so their queues still gain one slot per
        // frame and old crops age out.
        for (int id : disappearedIds) {
            add(id, null);
            add(id, 0);
        }

        if (CamLog.VERBOSE) {
            for (int id : mFaceBitmapQueueMap.keySet()) {
                CamLog.d("id:" + id + " size:" + mFaceBitmapQueueMap.size() + ", "
                        + Arrays.toString(mFaceBitmapQueueMap.get(id).toArray()));
            }
        }
    }

    private void add(int faceId, Bitmap bitmapToAdd) {
        // getOrDefault hands back a new queue for an unseen ID; the put below registers it.
        LinkedList<Bitmap> bitmapQueue = mFaceBitmapQueueMap.getOrDefault(faceId,
                new LinkedList<Bitmap>());

        bitmapQueue.add(bitmapToAdd);
        if (bitmapQueue.size() > MAX_QUEUE_SIZE) {
            // poll removes the head, the oldest entry.
            Bitmap bitmap = bitmapQueue.poll();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        mFaceBitmapQueueMap.put(faceId, bitmapQueue);
    }

    private void add(int faceId, int rotationToAdd) {
        // Same pattern as the bitmap queue, with no recycling since rotations are plain values.
        LinkedList<Integer> rotationQueue = mRotationQueueMap.get(faceId, new LinkedList<Integer>());

        rotationQueue.add(rotationToAdd);
        if (rotationQueue.size() > MAX_QUEUE_SIZE) {
            rotationQueue.poll();
        }

        mRotationQueueMap.put(faceId, rotationQueue);
    }

}
