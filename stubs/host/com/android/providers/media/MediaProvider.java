/*
 * Stand-in for the platform's media store provider (host side, tests and the start command only):
 * Robolectric has none. Rows in SQLite, files under the external storage folder.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Test stand-in for the platform media provider (authority "media"), which Robolectric lacks.
 * Rows live in an in-memory SQLite table with the media store columns the app inserts and
 * queries; files go under the external storage folder at relative_path + _display_name.
 * Uris: content://media/VOLUME/images/media[/ID], …/video/media[/ID], …/file[/ID].
 */
public class MediaProvider extends ContentProvider {

    private static final String TABLE = "files";

    private SQLiteDatabase mDb;

    /** Registers a fresh provider with Robolectric's content resolver. */
    public static MediaProvider install() {
        return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // The table lives in memory only, so its rows end with the provider, unlike the platform's
        // provider, which keeps its database on disk.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT, relative_path TEXT, _display_name TEXT, title TEXT,"
                + " volume_name TEXT, mime_type TEXT, media_type INTEGER, datetaken INTEGER,"
                + " date_added INTEGER, width INTEGER, height INTEGER, orientation INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        if (args == null) {
            args = Bundle.EMPTY;
        }
        String limit = null;
        if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            limit = args.getInt(ContentResolver.QUERY_ARG_LIMIT) + " OFFSET "
                    + args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0);
        }
        List<String> whereArgs = new ArrayList<>();
        String where = where(uri, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), whereArgs);
        // The cancellation signal goes unused here, unlike the platform's provider, which passes
        // it on to its query.
        return mDb.query(TABLE, projection, where, whereArgs.toArray(new String[0]), null, null,
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        List<String> segments = uri.getPathSegments();
        String volume = segments.get(0);
        if (MediaStore.VOLUME_EXTERNAL.equals(volume)) {
            volume = MediaStore.VOLUME_EXTERNAL_PRIMARY;
        }
        ContentValues values = new ContentValues(initialValues);
        String relativePath = values.getAsString(MediaColumns.RELATIVE_PATH);
        String name = values.getAsString(MediaColumns.DISPLAY_NAME);
        File dir = new File(root(volume), relativePath);
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        values.put(MediaColumns.DATA, file.getPath());
        values.put(MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaColumns.VOLUME_NAME, volume);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(segments));
        values.put(MediaColumns.BUCKET_ID, dir.getPath().toLowerCase(Locale.ROOT).hashCode());
        values.put(MediaColumns.BUCKET_DISPLAY_NAME, dir.getName());
        values.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = mDb.insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        // The file exists from the insert on, like the real provider's pending item.
        dir.mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> whereArgs = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, whereArgs);
        // Only the row changes in this stub, whereas the platform's provider also moves the file
        // when relative_path or _display_name change.
        return mDb.update(TABLE, values, where, whereArgs.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> whereArgs = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, whereArgs);
        String[] allArgs = whereArgs.toArray(new String[0]);
        try (Cursor c = mDb.query(TABLE, new String[] {MediaColumns.DATA}, where, allArgs,
                null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return mDb.delete(TABLE, where, allArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = mDb.query(TABLE, new String[] {MediaColumns.DATA},
                "_id=?", new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // No caller's permission or ownership of the item is checked here, unlike the
            // platform's provider.
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {MediaColumns.MIME_TYPE}, null, null, null)) {
            // For a collection Uri this gives the MIME type of its first row, where the platform's
            // provider gives the collection's directory type.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static File root(String volume) {
        if (MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volume)) {
            return Environment.getExternalStorageDirectory();
        }
        return new File(Environment.getExternalStorageDirectory().getParentFile(), volume);
    }

    private static int mediaType(List<String> segments) {
        switch (segments.get(1)) {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
    }

    /**
     * The rows a Uri names, joined with the caller's selection; fills whereArgs with the
     * values of both, in order.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs,
            List<String> whereArgs) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder("1");
        if (!MediaStore.VOLUME_EXTERNAL.equals(segments.get(0))) {
            where.append(" AND volume_name=?");
            whereArgs.add(segments.get(0));
        }
        int type = mediaType(segments);
        if (type != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            where.append(" AND media_type=?");
            whereArgs.add(String.valueOf(type));
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where.append(" AND _id=?");
            whereArgs.add(last);
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
            if (selectionArgs != null) {
                whereArgs.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where.toString();
    }
}
