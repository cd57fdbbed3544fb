// Stand-in for Android's media provider, which Robolectric does not have: a ContentProvider for
// the authority "media" over an in-memory SQLite database. It answers the bridge's queries on the
// file, image, video and thumbnail URIs, fills the "external" volume by scanning a folder as the
// device's media scanner does, and makes thumbnails when MediaStore's thumbnail calls ask for one.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    private static final int FILES = 1;
    private static final int IMAGES_ID = 2;
    private static final int VIDEO_ID = 3;
    private static final int IMAGES_THUMBNAILS = 4;
    private static final int VIDEO_THUMBNAILS = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/file", FILES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGES_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails", IMAGES_THUMBNAILS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/thumbnails", VIDEO_THUMBNAILS);
    }

    private final Map<String, SQLiteDatabase> volumes = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Each volume has a database of its own, made on first use. */
    private synchronized SQLiteDatabase db(String volume) {
        SQLiteDatabase db = volumes.get(volume);
        if (db != null) return db;
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT, _display_name TEXT, title TEXT, media_type INTEGER, mime_type TEXT,"
                + " parent INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " orientation INTEGER, width INTEGER, height INTEGER)");
        for (String table : new String[]{"images_thumbnails", "video_thumbnails"}) {
            String idColumn = table.startsWith("images") ? "image_id" : "video_id";
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _data TEXT, " + idColumn + " INTEGER, kind INTEGER,"
                    + " width INTEGER, height INTEGER)");
        }
        volumes.put(volume, db);
        return db;
    }

    /**
     * Projection, selection and sort order go to SQLite as given; the URI's "limit" parameter
     * ("offset,count") becomes the LIMIT clause. Only the URI's volume is seen.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String table;
        List<String> args = new ArrayList<>();
        String where = selection;
        if (match == FILES) {
            table = "files";
        } else if (match == IMAGES_ID || match == VIDEO_ID) {
            table = "files";
            where = "media_type=? AND _id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            args.add(String.valueOf(match == IMAGES_ID ? FileColumns.MEDIA_TYPE_IMAGE : FileColumns.MEDIA_TYPE_VIDEO));
            args.add(uri.getLastPathSegment());
        } else if (match == IMAGES_THUMBNAILS) {
            table = "images_thumbnails";
        } else if (match == VIDEO_THUMBNAILS) {
            table = "video_thumbnails";
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selectionArgs != null) Collections.addAll(args, selectionArgs);
        String sql = SQLiteQueryBuilder.buildQueryString(false, table, projection, where, null, null,
                sortOrder, uri.getQueryParameter("limit"));
        return db(uri.getPathSegments().get(0)).rawQuery(sql, args.toArray(new String[0]));
    }

    /** Adds a row for the folder and for every folder and file under it to the "external" volume. */
    public void scan(File folder) {
        scan(folder, 0);
    }

    private void scan(File file, long parent) {
        String name = file.getName();
        int dot = file.isDirectory() ? -1 : name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        int mediaType = FileColumns.MEDIA_TYPE_NONE;
        if (extension.equals("m3u") || extension.equals("pls")) {
            mediaType = FileColumns.MEDIA_TYPE_PLAYLIST;
        } else if (mimeType != null && mimeType.startsWith("image/")) {
            mediaType = FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mimeType != null && mimeType.startsWith("audio/")) {
            mediaType = FileColumns.MEDIA_TYPE_AUDIO;
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            mediaType = FileColumns.MEDIA_TYPE_VIDEO;
        }

        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", dot < 0 ? name : name.substring(0, dot));
        values.put("media_type", mediaType);
        values.put("mime_type", mimeType);
        values.put("parent", parent);
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("datetaken", file.lastModified());
        if ("image/jpeg".equals(mimeType)) {
            values.put("orientation", exifDegrees(file));
        }
        if (mediaType == FileColumns.MEDIA_TYPE_IMAGE) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            values.put("width", bounds.outWidth);
            values.put("height", bounds.outHeight);
        }
        long id = db(MediaStore.VOLUME_EXTERNAL).insert("files", null, values);

        File[] children = file.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) scan(child, id);
        }
    }

    private static int exifDegrees(File file) {
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * MediaStore's thumbnail calls ask here for an image or video id with the size of the kind
     * they want. The stored thumbnail of that id and kind is returned, or one is made from the
     * image (a video: its first frame), scaled down to fit, written as a JPEG and recorded.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != IMAGES_ID && match != VIDEO_ID) throw new FileNotFoundException("No thumbnail for " + uri);
        Point size = opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
        int kind = size.x == 96 ? MediaStore.Images.Thumbnails.MICRO_KIND
                : size.x == 512 ? MediaStore.Images.Thumbnails.MINI_KIND
                : MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
        String table = match == IMAGES_ID ? "images_thumbnails" : "video_thumbnails";
        String idColumn = match == IMAGES_ID ? "image_id" : "video_id";
        String volume = uri.getPathSegments().get(0);
        String id = uri.getLastPathSegment();

        String thumbnailPath = null;
        try (Cursor cursor = db(volume).query(table, new String[]{"_data"}, idColumn + "=? AND kind=?",
                new String[]{id, String.valueOf(kind)}, null, null, null)) {
            if (cursor.moveToFirst()) thumbnailPath = cursor.getString(0);
        }
        if (thumbnailPath == null) {
            String source;
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!cursor.moveToFirst()) throw new FileNotFoundException("No media for " + uri);
                source = cursor.getString(0);
            }
            Bitmap picture = match == IMAGES_ID ? BitmapFactory.decodeFile(source) : videoFrame(source);
            if (picture == null) throw new FileNotFoundException("No picture in " + source);
            float scale = Math.min(1f, Math.min((float) size.x / picture.getWidth(), (float) size.y / picture.getHeight()));
            Bitmap thumbnail = Bitmap.createScaledBitmap(picture,
                    Math.max(1, Math.round(picture.getWidth() * scale)), Math.max(1, Math.round(picture.getHeight() * scale)), true);
            File file = new File(getContext().getCacheDir(), "thumbnails/" + table + "_" + volume + "_" + id + "_" + kind + ".jpg");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                throw new FileNotFoundException(file + ": " + e);
            }
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put(idColumn, Long.parseLong(id));
            values.put("kind", kind);
            values.put("width", thumbnail.getWidth());
            values.put("height", thumbnail.getHeight());
            db(volume).insert(table, null, values);
            thumbnailPath = file.getAbsolutePath();
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(thumbnailPath), ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private static Bitmap videoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // null for every URI here, whereas Android's MediaProvider answers with the MIME type of
        // the item or collection.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting throws here, unlike Android's MediaProvider, which adds the row. Rows get in
        // only through scan and thumbnail creation.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting throws here, whereas Android's MediaProvider deletes the matching rows and
        // returns their count.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating throws here, whereas Android's MediaProvider updates the matching rows and
        // returns their count.
        throw new UnsupportedOperationException();
    }
}
