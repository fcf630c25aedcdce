package com.velnenor.photopro.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;
import android.view.PixelCopy;
import android.view.Surface;

import com.velnenor.photopro.faultdetection.FaultDetector.CropInfo;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.RotationUtil;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Copies regions of the preview Surface into Bitmaps with PixelCopy, either the whole requested
 * rect (PREVIEW) or one extended square per detected face (FACES). Completions are matched to
 * requests in FIFO order through mCropRequests, so callbacks must arrive in the order the requests
 * were issued.
 */
public class SurfaceCropper implements PixelCopy.OnPixelCopyFinishedListener {

    private static final float FACE_RECT_EXTEND_RATIO_LEFT = 0.4f;
    private static final float FACE_RECT_EXTEND_RATIO_RIGHT = 0.4f;
    private static final float FACE_RECT_EXTEND_RATIO_TOP = 0.3f;
    private static final float FACE_RECT_EXTEND_RATIO_BOTTOM = 0.5f;

    private Surface mPreviewSurface;
    /**
     * Head of the queue is always the batch the next onPixelCopyFinished belongs to; a FACES batch
     * stays at the head until all of its copies have reported.
     */
    private LinkedList<List<CropInfo>> mCropRequests = new LinkedList<>();
    private Map<List<CropInfo>, OnCropListener> mCropListeners = new HashMap<>();

    private List<CaptureResultNotifier.ExtFace> mFaces;

    /**
     * mCropCount counts the completions of the FACES batch at the head and is reset to 0 once that
     * batch is delivered.
     */
    private int mCropCount;
    private boolean mIsFront;
    private Size mPreviewSize;
    private Rect mCropRegion;
    private CameraInfo.CameraId mCameraId;
    private final Object mLock = new Object();

    /**
     * Interface to pass the notification for finishing cropping Surface.
     */
    public interface OnCropListener {
        /**
         * PixelCopy#request() has finished so the destination Bitmap can refer from CropInfo class.
         *
         * @param cropInfos A List of CropInfo.
         */
        void onCrop(List<CropInfo> cropInfos);
    }

    public void setIsFront(boolean isFront) {
        mIsFront = isFront;
    }

    public void setCameraId(CameraInfo.CameraId cameraId) {
        mCameraId = cameraId;
    }

    /**
     * Set the Surface to copy from.
     *
     * @param surface Surface to copy from.
     */
    public void setPreviewSurface(Surface surface, Size previewSize) {
        mPreviewSurface = surface;
        mPreviewSize = previewSize;
    }

    /**
     * Set the crop region needed to convert the active array to the target size.
     *
     * @param cropRegion Cropping region of preview.
     */
    public void setCropRegion(Rect cropRegion) {
        mCropRegion = cropRegion;
    }

    /**
     * Set the List of ExtendedFace.
     *
     * @param extFaces List of ExtendedFace.
     */
    public void setFaces(List<CaptureResultNotifier.ExtFace> extFaces) {
        synchronized (mLock) {
            mFaces = extFaces;
        }
    }

    /**
     * Make a request for crop. (Call PixelCopy#request())
     *
     * @param cropInfo CropInfo to crop.
     * @param jpegRotation JPEG rotation.
     * @param listener OnCropListener.
     * @param handler Handler.
     */
    public void request(CropInfo cropInfo, int jpegRotation,
                        OnCropListener listener, Handler handler) {
        // With no usable Surface nothing is queued and the listener is never called.
        if (mPreviewSurface == null || !mPreviewSurface.isValid()) {
            return;
        }
        switch (cropInfo.target) {
            case PREVIEW:
                // Queued before PixelCopy.request so the completion callback finds this list at
                // the head of the queue.
                final List<CropInfo> cropList = Collections.singletonList(cropInfo);
                mCropRequests.offer(cropList);
                mCropListeners.put(cropList, listener);
                try {
                    PixelCopy.request(mPreviewSurface, cropInfo.rectOnSurface, cropInfo.dest, this,
                            handler);
                } catch (IllegalArgumentException e) {
                    // ignore exception since the bitmap is failed to be drawn.
                    if (CamLog.DEBUG) {
                        CamLog.w("Surface became to be invalid during copy it.", e);
                    }
                    // This list is removed from the queue directly and the listener is still
                    // notified, with an undrawn Bitmap.
                    mCropRequests.removeLastOccurrence(cropList);
                    notifyPixelCopyFinished(cropList);
                }
                break;
            case FACES:
                List<CaptureResultNotifier.ExtFace> faces = getFaces();
                List<CropInfo> cropInfos = new ArrayList<>();
                // No faces: the listener gets an empty list synchronously and nothing is queued.
                if (faces.isEmpty()) {
                    // is called in the same thread
                    listener.onCrop(cropInfos);
                    break;
                }
                int jpegRotationNormalized = RotationUtil.getNormalizedRotation(jpegRotation);
                // Rotation 0 or 180 makes calculateExtendedFaceRect swap its horizontal and
                // vertical extension ratios.
                boolean isLandscape = (jpegRotationNormalized == 0|| jpegRotationNormalized == 180);
                for (CaptureResultNotifier.ExtFace face : faces) {
                    Rect faceRectOnTargetSurface =
                            convertActiveArrayRectToTargetSize(mPreviewSize, face.rect);
                    if (faceRectOnTargetSurface == null) {
                        // rect is out of surface size.
                        if (CamLog.DEBUG) {
                            CamLog.w("Face" + face.id + " is in outside of surface.");
                        }
                        continue;
                    }
                    Rect faceRectOnTargetSurfaceExtend =
                            calculateExtendedFaceRect(faceRectOnTargetSurface, isLandscape);
                    faceRectOnTargetSurfaceExtend = convertToSurfaceRect(faceRectOnTargetSurfaceExtend);

                    // Each face copies into its own Bitmap created from the template dest, so
                    // results do not overwrite each other.
                    CropInfo faceCropInfo = new CropInfo(cropInfo.target, face.trackingId,
                            faceRectOnTargetSurfaceExtend, face.rect, cropInfo.dest.copy(cropInfo.dest.getConfig(), true));
                    cropInfos.add(faceCropInfo);
                    try {
                        PixelCopy.request(mPreviewSurface, faceCropInfo.rectOnSurface,
                                faceCropInfo.dest, this, handler);
                    } catch (IllegalArgumentException e) {
                        // ignore exception since the bitmap is failed to be drawn.
                        if (CamLog.DEBUG) {
                            CamLog.w("Surface became to be invalid during copy it.", e);
                        }
                        // The failed face is dropped; copies already issued still report back
                        // and complete the batch.
                        if (faceCropInfo.dest != null && !faceCropInfo.dest.isRecycled()) {
                            faceCropInfo.dest.recycle();
                        }
                        cropInfos.remove(faceCropInfo);
                        break;
                    }
                }
                if (cropInfos.isEmpty()) {
                    // is called in the same thread
                    listener.onCrop(cropInfos);
                } else {
                    // only faces with an issued copy request will report back
                    mCropRequests.offer(cropInfos);
                    mCropListeners.put(cropInfos, listener);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Convert from active array Rect to target size.
     *
     * @param targetSize Target Size to convert.
     * @param activeArrayRect Rect on active array size.
     * @return If the activeArrayRect is not out of targetSize, return Rect around
     *                                                the center of targetSize.
     *         If the activeArrayRect is out of targetSize, return null.
     */
    public Rect convertActiveArrayRectToTargetSize(Size targetSize, Rect activeArrayRect) {
        // Requires setCropRegion and a non-zero target size. Example: crop region 4000x3000 at
        // center (2000,1500), target 1440x1080, zoomRate 0.36; a 500x500 face centered at
        // (2500,1500) maps to (810,450,990,630).
        float cameraAspectRatio = (float) targetSize.getWidth() / (float) targetSize.getHeight();
        float cropAspectRatio = (float) mCropRegion.width() / (float) mCropRegion.height();
        // Scales by the dimension that fits the target: height when the crop region is relatively
        // wider than the target, otherwise width.
        float zoomRate = (cropAspectRatio > cameraAspectRatio) ?
                targetSize.getHeight() / (float) mCropRegion.height() :
                targetSize.getWidth() / (float) mCropRegion.width();

        float faceCenterXOnSur =
                (activeArrayRect.centerX() - mCropRegion.centerX()) * zoomRate +
                        0.5f * targetSize.getWidth();
        float faceCenterYOnSur =
                (activeArrayRect.centerY() - mCropRegion.centerY()) * zoomRate +
                        0.5f * targetSize.getHeight();

        float faceWidthOnSur = activeArrayRect.width() * zoomRate;
        float faceHeightOnSur = activeArrayRect.height() * zoomRate;

        float faceLeftOnSur = faceCenterXOnSur - 0.5f * faceWidthOnSur;
        float faceTopOnSur = faceCenterYOnSur - 0.5f * faceHeightOnSur;

        RectF faceRectOnSurface = new RectF(faceLeftOnSur, faceTopOnSur,
                faceLeftOnSur + faceWidthOnSur, faceTopOnSur + faceHeightOnSur);
        Rect face = new Rect();
        faceRectOnSurface.round(face);

        // Only rects lying wholly outside are rejected; partly visible faces are kept and may have
        // negative or oversized edges.
        if (face.left > targetSize.getWidth() ||
                face.top > targetSize.getHeight() ||
                face.right < 0 || face.bottom < 0) {
            // rect is out of surface size.
            if (CamLog.VERBOSE) {
                CamLog.d("Rect on active array is already out from target image.");
            }
            return null;
        }

        if (CamLog.VERBOSE) {
            CamLog.d("Rect converted; Before:" + activeArrayRect,
                    " After:" + face);
        }
        return face;
    }

    /**
     * Calculate extended rectangle area which is around the input source area.
     *
     * @param rect A Rect to extend the area.
     * @param isLandscape Whether the source area is landscape.
     * @return A extended Rect.
     */
    public Rect calculateExtendedFaceRect(Rect rect, boolean isLandscape) {
        // Pads the shorter side to make a square, then grows it by 0.4 of the side left and right,
        // 0.3 above and 0.5 below. Example: 100x60 at (0,0) gives square (0,-20,100,80), then
        // (-40,-50,140,130), a 180x180 square.
        int biggest = Math.max(rect.width(), rect.height());
        float width = (biggest - rect.width()) / 2.0f;
        float height = (biggest - rect.height()) / 2.0f;
        // Ceil before and floor after split an odd difference exactly. A 15 px gap becomes 8 above
        // and 7 below, so the result stays square.
        Rect squaredRect = new Rect((int) (rect.left - Math.ceil(width)),
                (int) (rect.top - Math.ceil(height)),
                (int) (rect.right + Math.floor(width)),
                (int) (rect.bottom + Math.floor(height)));
        // The rect is rotated afterwards by convertToSurfaceRect, so top and left ratios trade
        // places to keep the extra space below the face after rotation.
        if (isLandscape) {
            return new Rect((int) (squaredRect.left - FACE_RECT_EXTEND_RATIO_TOP * biggest),
                    (int) (squaredRect.top - FACE_RECT_EXTEND_RATIO_LEFT * biggest),
                    (int) (squaredRect.right + FACE_RECT_EXTEND_RATIO_BOTTOM * biggest),
                    (int) (squaredRect.bottom + FACE_RECT_EXTEND_RATIO_RIGHT * biggest));
        }
        return new Rect((int) (squaredRect.left - FACE_RECT_EXTEND_RATIO_LEFT * biggest),
                (int) (squaredRect.top - FACE_RECT_EXTEND_RATIO_TOP * biggest),
                (int) (squaredRect.right + FACE_RECT_EXTEND_RATIO_RIGHT * biggest),
                (int) (squaredRect.bottom + FACE_RECT_EXTEND_RATIO_BOTTOM * biggest));
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        // A failed copy still counts as a completion so the batch can finish and the queue does
        // not stall.
        if (copyResult != PixelCopy.SUCCESS) {
            CamLog.w("Failed to execute PixelCopy. code: " + copyResult);
        }
        List<CropInfo> cropInfos = mCropRequests.peek();
        if (cropInfos == null || cropInfos.isEmpty()) {
            return;
        }
        switch (cropInfos.get(0).target) {
            case PREVIEW:
                notifyPixelCopyFinished(mCropRequests.poll());
                break;
            case FACES:
                mCropCount++;
                // The listener is called once, after the last copy of the batch has reported.
                if (mCropCount >= cropInfos.size()) {
                    List<CropInfo> cropInfosTemp = mCropRequests.poll();
                    for (CropInfo info : cropInfosTemp) {
                        fillOutOfPreviewArea(info);
                    }
                    notifyPixelCopyFinished(cropInfosTemp);
                    mCropCount = 0;
                }
                break;
            default:
                break;
        }
    }

    private Rect convertToSurfaceRect(Rect originalRect) {
        // The Surface is the target rotated by 90 degrees, so width and height swap. Example:
        // 1440x1080 target, rect (810,450,990,630) becomes (450,810,630,990).
        int previewWidth = mPreviewSize.getHeight();
        int previewHeight = mPreviewSize.getWidth();
        Rect newRect = new Rect(previewWidth - originalRect.bottom, originalRect.left,
                previewWidth - originalRect.top, originalRect.right);
        // Front camera output is also mirrored vertically. The example above becomes
        // (450,450,630,630).
        if (mIsFront) {
            return new Rect(newRect.left, previewHeight - newRect.bottom, newRect.right,
                    previewHeight - newRect.top);
        }
        return newRect;
    }

    private List<CaptureResultNotifier.ExtFace> getFaces() {
        synchronized (mLock) {
            // Returns a fresh list, never null, so callers can iterate after the lock is released
            // while setFaces swaps mFaces.
            List<CaptureResultNotifier.ExtFace> faces = new ArrayList<>();
            if (mFaces != null) {
                for (CaptureResultNotifier.ExtFace face : mFaces) {
                    // Animal faces are skipped when animal eye detection is available for this
                    // camera.
                    if (PlatformCapability.isAnimalEyeDetectionAvailable(mCameraId) && face.isAnimal()) {
                        if (CamLog.VERBOSE) {
                            CamLog.d("Detect animal eyes. face id =" + face.id);
                        }
                        continue;
                    }
                    faces.add(face);
                }
            }
            return faces;
        }
    }

    private void notifyPixelCopyFinished(List<CropInfo> cropInfos) {
        // A list without a registered listener is dropped silently.
        OnCropListener listener = mCropListeners.remove(cropInfos);
        if (listener != null) {
            listener.onCrop(cropInfos);
        }
    }

    private void fillOutOfPreviewArea(CropInfo cropInfo) {
        // Parts of the crop rect outside the Surface stay black. The copied image is scaled into
        // the in-bounds part, and dest is replaced by the new, mutable, Bitmap.
        Bitmap dest = cropInfo.dest.copy(cropInfo.dest.getConfig(), true);
        Canvas canvas = new Canvas(dest);
        canvas.drawColor(0xFF000000);
        Rect surfaceRect = cropInfo.rectOnSurface;
        float widthRatio = dest.getWidth() * 1.0f / surfaceRect.width();
        float heightRatio = dest.getHeight() * 1.0f / surfaceRect.height();
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // Surface bounds here are mPreviewSize height by width because of the rotation in
        // convertToSurfaceRect. Right and bottom offsets are negative and shrink the destination
        // rect.
        if (surfaceRect.left < 0) {
            left = (int) ((0 - surfaceRect.left) * widthRatio);
        }
        if (surfaceRect.top < 0) {
            top = (int) ((0 - surfaceRect.top) * heightRatio);
        }
        if (surfaceRect.right > mPreviewSize.getHeight()) {
            right = (int) ((mPreviewSize.getHeight() - surfaceRect.right) * widthRatio);
        }
        if (surfaceRect.bottom > mPreviewSize.getWidth()) {
            bottom = (int) ((mPreviewSize.getWidth() - surfaceRect.bottom) * heightRatio);
        }
        Rect rectDest = new Rect(left, top, dest.getWidth() + right,
                dest.getHeight() + bottom);
        Rect rectSrc = new Rect(0, 0, dest.getWidth(), dest.getHeight());
        canvas.drawBitmap(cropInfo.dest, rectSrc, rectDest, null);
        cropInfo.dest = dest;
    }
}
