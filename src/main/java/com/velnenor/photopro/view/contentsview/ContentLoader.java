package com.velnenor.photopro.view.contentsview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.ThreadUtil;
import com.velnenor.photopro.view.contentsview.contents.Content;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Loads contents and their thumbnails from the media store on a worker thread, one request after
 * another; results come back on the UI thread.
 */
public class ContentLoader {

    /**
     * NEWLY_ADDED_CONTENT_ONLY shows only what was captured since launch (secure lock screen).
     */
    public enum SecurityLevel {
        NORMAL, NEWLY_ADDED_CONTENT_ONLY
    }

    interface Callback {
        /**
         * @param content null when nothing was found.
         */
        void onLoaded(Content content);
    }

    private static final String THREAD_NAME = "ContentLoader";

    private final Context mContext;
    private final ContentResolver mResolver;
    private final Storage mStorage;
    private final int mThumbnailSize;
    private final ExecutorService mExecutor = ThreadUtil.buildExecutor(THREAD_NAME);
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    ContentLoader(Context context, Storage storage, int thumbnailSize) {
        mContext = context;
        mResolver = context.getContentResolver();
        mStorage = storage;
        mThumbnailSize = thumbnailSize;
    }

    /**
     * Loads the newest photo or video of the storages in use.
     */
    void loadLatest(final Callback callback) {
        submit(callback, new Loader() {
            @Override
            public Cursor query() {
                return PhotoStackQueryHelper.getLatestImageInfo(mResolver,
                        PhotoStackQueryHelper.setupQueryParam(getVolumeNames(), 0));
            }
        });
    }

    /**
     * Loads the content of a media store uri (its last segment is the media id).
     */
    void load(final Uri uri, final Callback callback) {
        submit(callback, new Loader() {
            @Override
            public Cursor query() {
                return PhotoStackQueryHelper.getCoverImageInfo(mResolver,
                        Integer.parseInt(uri.getLastPathSegment()));
            }
        });
    }

    /**
     * Removes from the list, on the UI thread, the contents no longer in the media store.
     */
    void removeDeleted(final List<Content.ContentInfo> contentInfoList) {
        final List<Content.ContentInfo> snapshot = new ArrayList<>(contentInfoList);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<Content.ContentInfo> deleted = new ArrayList<>();
                for (Content.ContentInfo info : snapshot) {
                    Cursor cursor = PhotoStackQueryHelper.getCoverImageInfo(mResolver, info.mId);
                    if (cursor == null) {
                        deleted.add(info);
                    } else {
                        cursor.close();
                    }
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentInfoList.removeAll(deleted);
                    }
                });
            }
        });
    }

    void release() {
        mExecutor.shutdownNow();
        mUiHandler.removeCallbacksAndMessages(null);
    }

    private interface Loader {
        Cursor query();
    }

    private void submit(final Callback callback, final Loader loader) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Content content = null;
                Cursor cursor = loader.query();
                if (cursor != null) {
                    Content.ContentInfo info =
                            PhotoStackQueryHelper.createContentInfo(mResolver, cursor);
                    cursor.close();
                    if (info != null) {
                        content = new Content(info, ThumbnailUtil.loadThumbnail(mResolver,
                                info.mOriginalUri, mThumbnailSize, info.mOrientation));
                    }
                }
                final Content result = content;
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(result);
                    }
                });
            }
        });
    }

    /**
     * The primary volume, and the card volumes while a card is available.
     */
    private List<String> getVolumeNames() {
        List<String> names = new ArrayList<>();
        if (mStorage.getAvailableStorage().contains(Storage.StorageType.EXTERNAL_CARD)) {
            names.addAll(MediaStore.getExternalVolumeNames(mContext));
        } else {
            names.add(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        return names;
    }
}
