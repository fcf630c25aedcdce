package com.velnenor.photopro.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.photopro.R;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.view.contentsview.ThumbnailUtil;

import java.util.List;

/**
 * Full-screen review of a captured content over the camera screen, and the launch of the album
 * application for a content. A tap closes the review.
 */
public class InstantViewer extends FrameLayout {
    /**
     * The media store ids a secure album may show, for {@link #launchAlbumSecure}.
     */
    public static final String EXTRA_SECURE_MEDIA_IDS =
            "com.velnenor.photopro.extra.SECURE_MEDIA_IDS";

    private ImageView mImage;
    private Bitmap mAlbumBitmap;
    private ReviewWindowListener mReviewWindowListener;

    public InstantViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup() {
        mImage = (ImageView) findViewById(R.id.instant_viewer_image);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        setVisibility(View.GONE);
    }

    /**
     * Loads the thumbnail of the image to show by the next open().
     *
     * @return true if the thumbnail was loaded.
     */
    public boolean setAlbumBitmap(Uri imageUri) {
        mAlbumBitmap = ThumbnailUtil.loadThumbnail(getContext().getContentResolver(), imageUri,
                getResources().getDisplayMetrics().widthPixels, 0);
        return mAlbumBitmap != null;
    }

    public boolean isAlbumBitmapSetting() {
        return mAlbumBitmap != null;
    }

    /**
     * Shows the review. The image is the thumbnail set by setAlbumBitmap, or else the one loaded
     * from imageUri; it is turned by the layout and image rotations and mirrored for the front
     * camera.
     */
    public void open(Uri imageUri, String mimeType, int layoutRotation, int rotation,
            boolean isFront, ReviewWindowListener listener, int requestId) {
        if (CamLog.DEBUG) {
            CamLog.d("open: requestId=" + requestId + ", mimeType=" + mimeType);
        }
        Bitmap bitmap = mAlbumBitmap;
        if (bitmap == null && imageUri != null) {
            bitmap = ThumbnailUtil.loadThumbnail(getContext().getContentResolver(), imageUri,
                    getResources().getDisplayMetrics().widthPixels, 0);
        }
        mAlbumBitmap = null;
        mImage.setImageBitmap(ThumbnailUtil.rotateThumbnail(bitmap, layoutRotation + rotation));
        mImage.setScaleX(isFront ? -1f : 1f);
        mReviewWindowListener = listener;
        setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onReviewWindowOpen();
        }
    }

    private void close() {
        setVisibility(View.GONE);
        mImage.setImageDrawable(null);
        if (mReviewWindowListener != null) {
            mReviewWindowListener.onReviewWindowClose();
            mReviewWindowListener = null;
        }
    }

    public static void launchAlbum(Activity activity, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(activity, intent);
    }

    /**
     * Opens the secure review of the album, limited to the given contents. The first content is
     * shown first.
     */
    public static void launchAlbumSecure(Activity activity, List<Uri> uris,
            List<String> mimeTypes, long[] mediaIds) {
        Intent intent = new Intent(MediaStore.ACTION_REVIEW_SECURE);
        intent.setDataAndType(uris.get(0), mimeTypes.get(0));
        ClipData clipData = ClipData.newRawUri(null, uris.get(0));
        for (int i = 1; i < uris.size(); i++) {
            clipData.addItem(new ClipData.Item(uris.get(i)));
        }
        intent.setClipData(clipData);
        intent.putExtra(EXTRA_SECURE_MEDIA_IDS, mediaIds);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(activity, intent);
    }

    private static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CamLog.w("No album application: " + intent, e);
        }
    }
}
