/*
 * Builds MediaStore queries over the external Files table and turns their rows into
 * Content.ContentInfo objects for a photo stack view. setupQueryParam assembles a one-row page
 * query whose offset is the row to fetch. Its selection ORs one clause per storage path and
 * extension, keeps only images and videos, and drops excluded names. createContentInfo reads the
 * current cursor row and classifies it by MIME type or extension. In detail mode it runs more
 * bucket queries to count grouped items and, for burst content, to gather their IDs. Every query
 * goes through crQuery, and the cursor-returning lookups hand back a cursor already on its first
 * row, or null when the query failed or matched nothing.
 */
package com.velnenor.photopro.view.contentsview;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.velnenor.photopro.mediasaving.updator.CrQueryParameter;
import com.velnenor.photopro.storage.ManualBurstPathBuilder;
import com.velnenor.photopro.storage.PredictiveCapturePathBuilder;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.CommonUtility;
import com.velnenor.photopro.view.contentsview.contents.Content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoStackQueryHelper {

    public static final String TAG = "PhotoStackQueryHelper";

    /**
     * Order matters: createContentInfo indexes this array by position (0 JPG, 1 3gp, 2 mp4, 3
     * DNG), and generateQueryPathForOneStorage emits one selection clause per entry, so each entry
     * added here adds one OR clause per storage path.
     */
    private static final String[] CONTENT_EXTENSIONS = {
            ".JPG", ".3gp", ".mp4", ".DNG"
    };

    /**
     * Maps the CrQueryParameter fields onto the Bundle-based ContentResolver.query: selection,
     * selection args and sort order are always set, while limit and offset are set only when limit
     * is positive. Being static synchronized, calls from any thread run one at a time on the class
     * lock. Any exception is caught and null is returned, so every caller must treat null as
     * failure; a non-null cursor belongs to the caller, who must close it.
     */
    public static synchronized Cursor crQuery(ContentResolver resolver, Uri uri,
                                              CrQueryParameter param) {
        if (CamLog.VERBOSE) {
            CamLog.d("crQuery() is called");
        }
        Cursor cursor = null;
        try {
            Bundle queryArgs = new Bundle();
            queryArgs.putCharSequence(ContentResolver.QUERY_ARG_SQL_SELECTION, param.where);
            queryArgs.putCharSequenceArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                    param.selectionArgs);
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, param.sortOrder);
            // Offset is sent only together with a positive limit, so a parameter with limit 0 or
            // below returns every matching row and its offset has no effect.
            if (param.limit > 0) {
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, param.limit);
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, param.offset);
            }

            cursor = resolver.query(uri, param.projection, queryArgs, null);
        } catch (Exception e) {
            if (CamLog.VERBOSE) {
                CamLog.w("crQuery: failed:", e);
            }
        }
        return cursor;
    }

    /**
     * Returns parameters that fetch exactly one image or video, the one at position row in
     * newest-first order, so a caller steps through the stack by raising row. With one storage
     * path the selection reads: a parenthesised group of four path clauses (one per extension)
     * joined by OR, then AND the media-type filter, then AND the name exclusions.
     */
    public static CrQueryParameter setupQueryParam(List<String> storagePaths, int row) {
        if (CamLog.VERBOSE) {
            CamLog.d("setupQueryParam() has been called." + " offset = " + row);
        }

        // Create Storage Where
        List<String> storageSelections = new ArrayList<String>();
        generateQueryPathForEachStorage(storageSelections, storagePaths);

        CrQueryParameter param = new CrQueryParameter();
        param.projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.VOLUME_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.BUCKET_ID,
        };
        param.offset = row;
        param.limit = 1;
        // Sorting on DATE_TAKEN and then _ID, both descending, breaks ties between items taken at
        // the same time, so a given offset keeps pointing at the same row while the table is
        // unchanged.
        param.sortOrder = String.format(Locale.US, "%s DESC, %s DESC",
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns._ID);
        StringBuilder where = new StringBuilder();
        // false because this group opens the selection and must not start with AND.
        appendWhere(where, storageSelections, false);
        where.append(" AND (media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                " OR media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")");
        // The two-argument overload always writes a leading " AND (", which joins the exclusion
        // group onto the filters before it.
        appendWhere(where, excludeFileSelection());

        param.where = where.toString();
        return param;
    }

    /**
     * Joins selections with OR inside one pair of parentheses, always preceded by " AND "; for
     * example ["a", "b"] appends " AND (a OR b)".
     */
    private static void appendWhere(StringBuilder builder, List<String> selections) {
        builder.append(" AND (");
        for (int i = 0; i < selections.size(); i++) {
            if (i != 0) {
                builder.append(" OR ");
            }
            builder.append(selections.get(i));
        }

        builder.append(")");
    }

    /**
     * Same joining as the two-argument overload, but the leading AND is written only when
     * needAndAppend is true; pass false when this group is the first part of the selection.
     */
    private static void appendWhere(StringBuilder builder, List<String> selections,
                                    boolean needAndAppend) {
        if (needAndAppend) {
            builder.append(" AND (");

        } else {
            builder.append("(");
        }
        for (int i = 0; i < selections.size(); i++) {
            if (i != 0) {
                builder.append(" OR ");
            }
            builder.append(selections.get(i));
        }

        builder.append(")");
    }

    /**
     * Generate query path selection for each storage.
     *
     * @param items
     *            query path selection for each storage
     * @param storagePaths
     *            Path list for all storage.
     * @return the given items list
     */
    private static List<String> generateQueryPathForEachStorage(List<String> items,
                                                                List<String> storagePaths) {
        // Clauses are appended to items in place, in storage path order and then extension order;
        // items is returned for chaining.
        for (String path : storagePaths) {
            generateQueryPathForOneStorage(items, path);
        }
        return items;
    }

    /**
     * Generate query path selection for one storage.
     *
     * @param items
     *            query path selection for each storage
     * @param storagePath
     *            Path for storage.
     * @return the given items list
     */
    private static List<String> generateQueryPathForOneStorage(List<String> items,
                                                               String storagePath) {
        // One clause per extension for this path, so one path adds four entries.
        for (String extension : CONTENT_EXTENSIONS) {
            items.add(generatePathSelection(storagePath, extension));
        }
        return items;
    }

    /**
     * @param path path of query
     * @param extension file extension of query. Where ".JPG", ".3gp", ".mp4" or ".DNG"
     * @return selection for MediaStore select query
     */
    private static String generatePathSelection(String path, String extension) {
        String pathSelectionString =
                " like '" + path + "'";
        String pathStoreSelectionString =
                " like '" + Environment.DIRECTORY_DCIM + "/%'";
        String extensionStringJpg = " like '%" + extension + "'";
        String exceptHiddenFileSelectionString = " NOT LIKE '%/.%'";

        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(MediaStore.Files.FileColumns.VOLUME_NAME + pathSelectionString + " AND ");
        builder.append(MediaStore.Files.FileColumns.RELATIVE_PATH + pathStoreSelectionString + " AND ");
        builder.append(MediaStore.Files.FileColumns.RELATIVE_PATH + exceptHiddenFileSelectionString + " AND ");
        builder.append(MediaStore.Files.FileColumns.DISPLAY_NAME + extensionStringJpg);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * there first, and its projection must hold every column read below, as the queries built in
     * this class do. Returns null when the MIME type and extension match no branch.
     */
    private static Content.ContentInfo createContentInfo(ContentResolver resolver,
                                                         Cursor cursor, boolean isContainDetails) {
        int id = getMediaId(cursor);
        String mime = cursor.getString(cursor
                .getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
        String path = cursor.getString(cursor
                .getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
        String fileName = cursor.getString(cursor
                .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
        String volumeName = cursor.getString(cursor
                .getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME));
        int width = cursor.getInt(cursor
                .getColumnIndex(MediaStore.MediaColumns.WIDTH));
        int height = cursor.getInt(cursor
                .getColumnIndex(MediaStore.MediaColumns.HEIGHT));
        int groupId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID));
        // The extension serves as a fallback when the MIME type does not match one of the known
        // values.
        String extension = CommonUtility.getFileExtension(fileName);
        int orientation = 0;

        // type: 1 = photo, 2 = video, 3 = multi picture (MPO)
        int type;
        Uri uri;
        // MIME type is tested first, with a case-insensitive extension match as the alternative.
        // JPEG and DNG both become type 1 with an Images URI, and mp4 and 3gp become type 2 with a
        // Video URI. MPO is recognised only by MIME type and gets type 3 with the
        // QueryParameterAdapter URI. Branch order decides ties, so a row with a JPEG MIME type is
        // a photo whatever its name ends in.
        if (mime.equals("image/jpeg")
                || isSupportedFileExtension(CONTENT_EXTENSIONS[0], extension)) {
            type = 1;
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
        } else if (mime.equals("image/x-adobe-dng")
                || isSupportedFileExtension(CONTENT_EXTENSIONS[3], extension)) {
            type = 1;
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
        } else if (mime.equals("video/mp4")
                || isSupportedFileExtension(CONTENT_EXTENSIONS[2],
                extension)){
            type = 2;
            uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));

        } else if (mime.equals("video/3gpp")
                || isSupportedFileExtension(CONTENT_EXTENSIONS[1], extension)){
            type = 2;
            uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));

        } else if (mime.equals("image/mpo")) {
            type = 3;
            uri = Uri.withAppendedPath(QueryParameterAdapter.MPO_3DPICTURES_CONTENT_URI,
                String.valueOf(id));
        } else {
            if (CamLog.VERBOSE) {
                CamLog.d("query error : mime = " + mime);
            }
            return null;
        }

        // Orientation is read only for type 1; videos and MPO rows keep 0.
        if (type == 1) {
            int columnIndex = cursor
                    .getColumnIndex(MediaStore.MediaColumns.ORIENTATION);
            orientation = cursor.getInt(columnIndex);
        }
        Content.ContentInfo info = new Content.ContentInfo();
        info.mId = id;
        info.mOriginalUri = uri;
        // RELATIVE_PATH ends with a slash in MediaStore, so "DCIM/Camera/" plus "DSC_0001.JPG"
        // gives "DCIM/Camera/DSC_0001.JPG"; getContentType matches this string against the capture
        // path rules.
        info.mOriginalPath = path + fileName;
        info.mType = type;
        info.mWidth = width;
        info.mHeight = height;
        info.mOrientation = orientation;
        info.mMimeType = mime;
        info.mBucketId = groupId;
        info.mIsContainDetails = isContainDetails;
        info.mVolumeName = volumeName;
        // Detail mode costs extra queries: one count over the bucket and, for burst content, a
        // second query for the IDs. createContentInfoForMediaUris skips them.
        if (isContainDetails) {
            info.mGroupedImage = getGroupedImageCount(resolver, groupId);
            // getContentType reads mType and mOriginalPath, so it must run after both are assigned
            // above.
            info.mContentType = getContentType(info);
            if (info.mContentType == Content.ContentsType.BURST) {
                // Burst only processing
                // getting the list of grouped id.
                info.mMediaStoreIds = getGroupedImageMediaID(resolver, groupId,
                    info);
            }
        }
        return info;
    }

    /**
     * Collects the _ID of every image and video in the bucket, newest first by DATE_TAKEN and then
     * _ID; for example three photos 40, 41 and 42 with equal dates give [42, 41, 40]. If the query
     * fails, the list holds only this content's own ID, so it is never empty.
     */
    private static List<Long> getGroupedImageMediaID(ContentResolver resolver, int groupId,
                                              Content.ContentInfo info) {
        List<Long> ids = new ArrayList<Long>();

        CrQueryParameter param = new CrQueryParameter();

        param.projection = new String[] { MediaStore.Files.FileColumns.BUCKET_ID,
                MediaStore.Files.FileColumns._ID,
        };
        param.sortOrder = String.format(Locale.US, "%s DESC, %s DESC", MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns._ID);
        StringBuilder where = new StringBuilder();
        where.append("(" + MediaStore.MediaColumns.BUCKET_ID + " like \'" + groupId + "\')");
        where.append(" AND (media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
            " OR media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")");
        param.where = where.toString();

        // Execute query
        Cursor cursor = PhotoStackQueryHelper.crQuery(resolver,
            MediaStore.Files.getContentUri("external"), param);

        if (cursor == null) {
            // Fall back to the single ID of this content.
            ids.add(Long.valueOf(info.mId));
        } else {
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                // The ID is read as a string and parsed into a Long.
                Long id = Long.valueOf(cursor.getString(columnIndex));
                ids.add(Long.valueOf(id));
            }
            // The cursor is closed only after every row has been read.
            cursor.close();
        }
        return ids;
    }

    /**
     * Full variant: also fills the bucket count and content type, plus the grouped IDs for burst
     * content.
     */
    public static Content.ContentInfo createContentInfo(ContentResolver resolver, Cursor cursor) {
        return createContentInfo(resolver, cursor, true);
    }

    /**
     * Light variant: only the row's own columns are filled, so mGroupedImage, mContentType and
     * mMediaStoreIds keep their defaults and no extra query runs.
     */
    public static Content.ContentInfo createContentInfoForMediaUris(ContentResolver resolver,
                                                                    Cursor cursor) {
        return createContentInfo(resolver, cursor, false);
    }

    /**
     * _ID is read as an int, and that value is used both for info.mId and for the appended content
     * URI.
     */
    private static int getMediaId(Cursor cursor) {
        int id = cursor.getInt(cursor
                .getColumnIndex(MediaStore.MediaColumns._ID));
        if (CamLog.VERBOSE) {
            CamLog.d("getMediaId: " + id);
        }
        return id;
    }

    /**
     * Counts the images and videos that share bucketId. A failed query returns 1, so the item is
     * then treated as standing alone rather than as part of an empty group.
     */
    private static int getGroupedImageCount(ContentResolver resolver, int bucketId) {
        if (CamLog.VERBOSE) {
            CamLog.d("getGroupedImageCount bucketId : " + bucketId);
        }

        CrQueryParameter param = new CrQueryParameter();

        param.projection = new String[] { MediaStore.Files.FileColumns.BUCKET_ID,
        };
        param.sortOrder = String.format(Locale.US, "%s DESC, %s DESC",
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns._ID);
        StringBuilder where = new StringBuilder();
        where.append("(" + MediaStore.MediaColumns.BUCKET_ID + " like \'" + bucketId + "\')");
        where.append(" AND (media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                " OR media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")");
        param.where = where.toString();

        Cursor cursor = PhotoStackQueryHelper.crQuery(resolver,
                MediaStore.Files.getContentUri("external"), param);
        if (cursor == null) {
            return 1;
        }

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * For type 1 the predictive capture check runs before the burst check, so a path matching both
     * rules becomes PREDICTIVE_CAPTURE. Type 2 maps to VIDEO, and any other type, including 3
     * (MPO), maps to NONE.
     */
    private static Content.ContentsType getContentType(Content.ContentInfo info) {
        Content.ContentsType contentType;
        if (info.mType == 1) {
            if (PredictiveCapturePathBuilder.isPredictiveCaptureImage(info.mOriginalPath)) {
                contentType = Content.ContentsType.PREDICTIVE_CAPTURE;
            } else if (ManualBurstPathBuilder.isBurstCaptureImage(info.mOriginalPath)) {
                contentType = Content.ContentsType.BURST;
            } else {
                contentType = Content.ContentsType.PHOTO;
            }
        } else if (info.mType == 2) {
            contentType = Content.ContentsType.VIDEO;
        } else {
            if (CamLog.VERBOSE) {
                CamLog.d("Unsupported file type");
            }
            contentType = Content.ContentsType.NONE;
        }
        return contentType;
    }

    /**
     * Returns RELATIVE_PATH plus DISPLAY_NAME for one media ID. Types 1 and 3 query the Images
     * table and require the image media type, type 2 queries the Video table, and any other type
     * returns null before querying. Null is also returned when the query fails, finds no row, or
     * reading a column throws.
     */
    public static String getMediaPath(ContentResolver resolver, long mediaId, int mediaType) {
        CrQueryParameter param = new CrQueryParameter();

        StringBuilder where = new StringBuilder();
        Uri baseUri = null;
        // mediaType: 1 = photo, 2 = video, 3 = multi picture (MPO)
        switch (mediaType) {
            case 1:
            case 3:
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                param.projection = new String[] {
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                };
                where.append("(" + MediaStore.MediaColumns._ID + "=" + mediaId + ")");
                where.append(" AND (media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")");
                param.where = where.toString();
                param.offset = 0;
                param.limit = 1;
                break;

            case 2:
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                param.projection = new String[] {
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                };
                where.append("(" + MediaStore.MediaColumns._ID + "=" + mediaId + ")");
                where.append(" AND (media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")");
                param.where = where.toString();
                param.offset = 0;
                param.limit = 1;
                break;

            default:
                return null;
        }

        Cursor cur = PhotoStackQueryHelper.crQuery(resolver, baseUri, param);
        if (cur == null) {
            return null;
        }

        try {
            // With limit 1 the only row is at position 0, and a false result means no row matched.
            if (cur.moveToPosition(0)) {
                return cur.getString(cur
                        .getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)) +
                        cur.getString(cur
                                .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            }
        } catch (RuntimeException e) {
            // Errors reading the columns are logged and lead to the null return below, and the
            // finally block closes the cursor on every path, including the early return.
            CamLog.e("The specified column isn't found.");
        } finally {
            cur.close();
        }
        return null;
    }

    /**
     * Compares by upper-casing both strings, so ".jpg" and ".JPG" match; a null extension never
     * matches.
     */
    private static boolean isSupportedFileExtension(String ext, String extension) {
        if (extension == null) {
            return false;
        }

        if (ext.toUpperCase().equals(extension.toUpperCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the predictive capture images in bucket groupId whose display name carries imgID,
     * sorted by TITLE descending. Returns the cursor already on its first row, or null when the
     * query fails or matches nothing; the caller must close a non-null cursor.
     */
    public static Cursor getPredictiveCaptureImageInfo(ContentResolver contentResolver,
                                                       String imgID,
                                                       int groupId) {
        CrQueryParameter param = new CrQueryParameter();
        param.projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.VOLUME_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.BUCKET_ID,
        };
        param.sortOrder = String.format(Locale.US, "%s DESC",
                MediaStore.MediaColumns.TITLE);

        StringBuilder where = new StringBuilder();
        where.append("(" + MediaStore.MediaColumns.DISPLAY_NAME +
                " REGEXP 'DSCPDC_\\d{4}_BURST" + imgID +
                "(|_COVER).[jJ][pP][eE]?[gG]')");
        where.append(" AND (" + MediaStore.MediaColumns.BUCKET_ID + "==" + groupId + ")");
        where.append(" AND (media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")");
        param.where = where.toString();

        // An empty cursor is closed here, so callers only ever get null or a cursor with at least
        // one row.
        Cursor cursor = PhotoStackQueryHelper.crQuery(
                contentResolver, MediaStore.Files.getContentUri("external"), param);
        if (cursor == null) {
            if (CamLog.VERBOSE) {
                CamLog.d("getPredictiveCaptureImageInfo: null");
            }
            return null;
        }

        if (!cursor.moveToFirst()) {
            if (CamLog.VERBOSE) {
                CamLog.d("getPredictiveCaptureImageInfo: row: " + 0);
            }
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Finds the burst cover image in bucket groupId, images only, sorted by TITLE descending.
     * Returns a cursor on its first row or null, and the caller closes it.
     */
    public static Cursor getBurstCaptureImageInfo(ContentResolver resolver, int groupId) {
        CrQueryParameter param = new CrQueryParameter();
        param.projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.VOLUME_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.BUCKET_ID,
        };
        param.sortOrder = String.format(Locale.US, "%s DESC",
                MediaStore.MediaColumns.TITLE);
        StringBuilder where = new StringBuilder();
        where.append("(" + MediaStore.MediaColumns.DISPLAY_NAME +
                " REGEXP 'DSC_\\d{4}_BURST\\d{17}_COVER.[jJ][pP][eE]?[gG]') AND " +
                "(" + MediaStore.MediaColumns.BUCKET_ID + "==" + groupId + ")");
        where.append(" AND (media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")");
        param.where = where.toString();

        Cursor cursor = PhotoStackQueryHelper.crQuery(resolver, MediaStore.Files.getContentUri("external"), param);
        if (cursor == null) {
            if (CamLog.VERBOSE) {
                CamLog.d("getBurstCaptureImageInfo: null");
            }
            return null;
        }

        if (!cursor.moveToFirst()) {
            if (CamLog.VERBOSE) {
                CamLog.d("getBurstCaptureImageInfo: row: " + 0);
            }
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Puts both exclusions, joined by AND, into one list entry, so appendWhere wraps them in a
     * single group rather than ORing them. Each rule rejects display names that contain "CINEMA"
     * or "Screenshot" and end with a dot and three more characters.
     */
    private static List<String> excludeFileSelection() {
        List<String> items = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        builder.append(" (" + MediaStore.Files.FileColumns.DISPLAY_NAME +
                " NOT  REGEXP '.*CINEMA[^/]*\\....\\z')");
        builder.append(" AND ");
        builder.append(" (" + MediaStore.Files.FileColumns.DISPLAY_NAME +
                " NOT  REGEXP '.*Screenshot[^/]*\\....\\z')");
        items.add(builder.toString());
        return items;
    }

    /**
     * Runs a caller-built parameter against the external Files table. On success it returns the
     * cursor on its first row; on failure or no rows it returns null, closing an empty cursor
     * first.
     */
    public static Cursor getLatestImageInfo(ContentResolver resolver, CrQueryParameter param) {
        Cursor cursor = PhotoStackQueryHelper.crQuery(resolver,
                MediaStore.Files.getContentUri("external"), param);
        if (cursor == null) {
            if (CamLog.VERBOSE) {
                CamLog.d("getLatestImageInfo: null");
            }
            return null;
        }

        if (!cursor.moveToFirst()) {
            if (CamLog.VERBOSE) {
                CamLog.d("getLatestImageInfo: row: " + 0);
            }
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Looks up the single image or video whose _ID is coverId. The cursor comes back on its first
     * row or as null, and the caller closes it.
     */
    public static Cursor getCoverImageInfo(ContentResolver resolver, int coverId) {
        CrQueryParameter param = new CrQueryParameter();
        param.projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.VOLUME_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.BUCKET_ID,
        };
        StringBuilder where = new StringBuilder();
        where.append("(" + MediaStore.MediaColumns._ID + " like \'" + coverId + "\')");
        where.append(" AND (media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                " OR media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")");
        param.where = where.toString();
        Cursor cursor = PhotoStackQueryHelper.crQuery(resolver, MediaStore.Files.getContentUri("external"), param);
        if (cursor == null) {
            if (CamLog.VERBOSE) {
                CamLog.d("getCoverImageInfo: null");
            }
            return null;
        }

        if (!cursor.moveToFirst()) {
            if (CamLog.VERBOSE) {
                CamLog.d("getCoverImageInfo: row: " + 0);
            }
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Reads the last path segment of the first and last URIs as int IDs and returns every image
     * and video whose _ID lies between them, inclusive, in either order. For example, URIs ending
     * in 120 and 105 give idMin 105 and idMax 120, and any row in that range is returned,
     * including IDs not in the list. The list must be non-empty and both segments must be numeric.
     */
    public static Cursor getImagesInfo(ContentResolver resolver, ArrayList<Uri> mediaStoreUris) {
        int idBefore = Integer.parseInt(mediaStoreUris.get(mediaStoreUris.size() - 1)
                .getLastPathSegment());
        int idAfter = Integer.parseInt(mediaStoreUris.get(0)
                .getLastPathSegment());
        int idMin = Math.min(idBefore, idAfter);
        int idMax = Math.max(idBefore, idAfter);

        CrQueryParameter param = new CrQueryParameter();
        param.projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.VOLUME_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.BUCKET_ID,
        };
        StringBuilder where = new StringBuilder();
        where.append("(" + MediaStore.MediaColumns._ID + " >=" + " " + "\'" + idMin + "\'");
        where.append(" AND " + MediaStore.MediaColumns._ID + " <=" + " " + "\'" + idMax + "\')");
        where.append(" AND (media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                " OR media_type==" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")");
        param.where = where.toString();
        Cursor cursor = PhotoStackQueryHelper.crQuery(resolver, MediaStore.Files.getContentUri("external"), param);
        if (cursor == null) {
            if (CamLog.VERBOSE) {
                CamLog.d("getImagesInfo: null");
            }
            return null;
        }

        if (!cursor.moveToFirst()) {
            if (CamLog.VERBOSE) {
                CamLog.d("getImagesInfo: row: " + 0);
            }
            cursor.close();
            return null;
        }
        return cursor;
    }
}
