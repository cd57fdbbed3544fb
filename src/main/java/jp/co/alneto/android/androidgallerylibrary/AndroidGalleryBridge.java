/*
 * Lets Unity scripts list, count and describe MediaStore files and folders, fetch thumbnails and
 * read image or video rotation. The listing and counting methods build an SQL selection from media
 * types, MIME types and an optional path prefix, start a query through AndroidGalleryQueryHandler,
 * and in its callback turn the cursor into text. Keys and values are joined by "&div.;", fields by
 * "&sep.;" and records by "&arr.;". The results go to the Unity object "AndroidGalleryManager"
 * through UnitySendMessage: counts through MediaNativeMaxCountCallback, rows through
 * MediaNativeCallback, and thumbnail batches through ThumbNativeCallback. Thumbnail batches run on
 * a lazily created static thread pool. Overloads without a Context read
 * UnityPlayer.currentActivity, so Unity must have a current activity before they are called.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members and never needs an instance. Each public method with a Context
 * parameter has a matching overload without it that supplies the Unity activity or its application
 * context, so Unity can call either form.
 */
public class AndroidGalleryBridge
{
    private static final String TAG = "AndroidGalleryBridge";


    private final Uri videoSourceUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private final Uri imageSourceUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * All overloads without a Context depend on this value, either directly or through
     * getApplicationContext. If Unity has no current activity, the call that follows it throws a
     * NullPointerException.
     */
    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
    /**
     * Uses the application context rather than the activity, so loaders and content resolvers
     * created from it do not hold on to the activity itself.
     */
    public static Context getApplicationContext() {
        return getCurrentActivity().getApplicationContext();
    }

    /**
     * Returns the versionName of the running package. It is an empty string when the package
     * lookup fails, and it can be null when the manifest declares no version name.
     */
    public static String getVersion() {
        return getVersionName(getApplicationContext());
    }

    /**
     * Returns two elements. The first joins model, brand and device name with the same "&sep.;"
     * separator used for record fields, giving "MODEL&sep.;BRAND&sep.;DEVICE". The second is the
     * app version name from getVersion.
     */
    public static String[] getDeciceInfo()
    {
        String device = Build.MODEL + "&sep.;" + Build.BRAND + "&sep.;" + Build.DEVICE;
        String version = getVersion();

       return new String[]{ device, version};
    }

    /**
     * Reads the integer versionCode of this package. It falls back to 0, after printing the stack
     * trace, when the package manager cannot find the package name.
     */
    public static int getVersionCode(Context appContext)
    {
        int code = 0;
        PackageManager packageManager = appContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Starts from an empty string so that a NameNotFoundException still returns a non-null value.
     * The exception is only logged.
     */
    public static String getVersionName(Context appContext)
    {
        String version = "";
        PackageManager packageManager = appContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "" + e);
        }
        return version;
    }

    /**
     * Fills in the Unity application context and forwards every other argument unchanged.
     */
    private static Cursor queryInternal(String volume, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
        return queryInternal(getApplicationContext(), volume, projection, selection, selectionArgs, sortOrder, offset, limit);
    }

    /**
     * Runs the CursorLoader synchronously on the calling thread, because loadInBackground is
     * called directly and no loader manager is involved. A SecurityException, such as a missing
     * storage permission, is logged and turned into a null cursor. Callers must therefore handle
     * null.
     */
    private static Cursor queryInternal(Context appContext, String volume, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
        Uri queryUri = MediaStore.Files.getContentUri(volume);
        CursorLoader cursorLoader = new CursorLoader(appContext, queryUri, projection, selection, selectionArgs, sortOrder);
        Cursor cursor = null;
        try {
            cursor = cursorLoader.loadInBackground();
        } catch (SecurityException exception) {
            Log.e(TAG, "" + exception);
        }
        return cursor;
    }

    /**
     * Synchronous counterpart of the asynchronous getFiles family. It returns the serialized rows
     * directly instead of sending them to Unity.
     */
    private static String[] query(String volume, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        return query(appContext, volume, projection, selection, selectionArgs, sortOrder, offset, limit);
    }

    /**
     * Combines the synchronous lookup with the shared serializer below. The serializer owns and
     * closes the cursor.
     */
    private static String[] query(Context appContext, String volume, String[] projection, String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
        Cursor cursor = queryInternal(appContext, volume, projection, selection, selectionArgs, sortOrder, offset, limit);
        return query(appContext, volume, cursor, offset, limit);
    }

    /**
     * Turns each cursor row into one record string. Every record starts with "_count&div.;N",
     * followed by each column as "name&div.;value". For a single row with _id 5 and _data
     * "/a/b.jpg", the record is
     * "_count&div.;1&sep.;_id&div.;5&sep.;_data&div.;<base64>&sep.;is_directory&div.;false". A
     * null cursor gives null, and a cursor with no rows gives an empty array.
     */
    private static String[] query(Context appContext, String volume, Cursor cursor, int offset, int limit) {
        String[] stringArray = null;

        if (null != cursor) {
            int columns = cursor.getColumnCount();
            int count = cursor.getCount();
            // Sizes the array from the row count, so each row fills exactly one slot in cursor
            // order.
            stringArray = new String[count];
            int idx = 0;
            while (cursor.moveToNext()) {
                StringBuilder builder = new StringBuilder();
                builder.append("_count&div.;");
                // Puts the total row count of the cursor, not the row index, into every record. A
                // receiver can read the total from any single record.
                builder.append(cursor.getCount());
                builder.append("&sep.;");
                for (int column = 0; column < columns; ++column) {
                    String name = cursor.getColumnName(column);
                    builder.append(name);
                    builder.append("&div.;");
                    if (name.equals(MediaStore.Files.FileColumns.ORIENTATION)) {
                        builder.append(0); // orientation is always reported as 0
                    } else if (name.equals(MediaStore.Files.FileColumns.DATE_TAKEN)
                            || name.equals(MediaStore.Files.FileColumns.DATE_ADDED)
                            || name.equals(MediaStore.Files.FileColumns.DATE_MODIFIED)) {
                        // Reads the date columns as long so they come out as plain integers
                        // without any text formatting.
                        builder.append(cursor.getLong(column));
                    } else if (name.equals(MediaStore.Files.FileColumns.DATA)
                            || name.equals(MediaStore.Files.FileColumns.DISPLAY_NAME)
                            || name.equals(MediaStore.Files.FileColumns.TITLE)) {
                        // Base64 output uses only letters, digits, '+', '/', '=' and line feeds. A
                        // path or title containing '&' or ';' therefore cannot be mistaken for a
                        // separator.
                        builder.append(get64Str(cursor.getString(column)));
                    } else {
                        builder.append(cursor.getString(column));
                    }
                    // Adds a synthetic is_directory field right after _data, using the same key
                    // and value form as a real column. The receiver sees it as if the provider had
                    // returned it.
                    if(name.equals(MediaStore.Files.FileColumns.DATA)) {
                        builder.append("&sep.;");
                        builder.append("is_directory");
                        builder.append("&div.;");
                        // Checks the file system rather than the database. The result appears as
                        // "true" or "false", and a path that is missing or unreadable gives
                        // "false".
                        builder.append(isDirectory(cursor.getString(column)));
                    }

                    // Writes separators only between columns. A record never ends with "&sep.;",
                    // though the is_directory field can follow the last real column.
                    if (column + 1 < columns) builder.append("&sep.;");
                }
                stringArray[idx] = builder.toString();
                // Stops once every slot is filled, so a cursor that reports more rows than its
                // count can never write past the end of the array.
                if (++idx >= count) break;
            }
            // The cursor is closed here, so callers of this method must not touch it afterwards.
            cursor.close();
        }

        return stringArray;
    }

    public static void getFilesMaxCount(String volume, String path, int[] types) {
        // Passes the activity itself as the Context, while the row-returning overloads pass the
        // application context. Only getContentResolver is used, so either kind works.
        getFilesMaxCount(getCurrentActivity(), volume, path, types);
    }
    /**
     * Counts Files rows that match any of the given media types and, when given, a _data prefix.
     * The count goes to Unity through MediaNativeMaxCountCallback instead of being returned. An
     * empty types array means images or videos. For types {1, 3} and path "/sdcard/DCIM", the
     * selection is "(media_type=1 OR media_type=3) AND (_data like '/sdcard/DCIM%')".
     */
    public static void getFilesMaxCount(Context appContext, String volume, String path, int[] types) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        // Rebuilding without changes keeps the plain Files URI. Counting needs no limit parameter,
        // unlike the getFiles methods.
        Uri queryUri = builder.build();

        // The aggregate projection makes the provider return a single row whose first column holds
        // the count. The callback reads that column.
        String[] projection = new String[]{ "count(*) AS count" };
        StringBuilder selectionbuilder = new StringBuilder();
        int length = types.length;
        String selection;
        if(length > 0) {
            // Joins the type tests with OR and places " OR " only between terms. A single type
            // gives "media_type=N" with no trailing operator.
            for (int i = 0; i < length; i++) {
                selectionbuilder.append( MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
                selectionbuilder.append(types[i]);
                if (i + 1 < length)
                    selectionbuilder.append(" OR ");
            }
            selection = selectionbuilder.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            // The parentheses around the type clause matter because SQL AND binds tighter than OR.
            // Without them, the prefix would restrict only the last type. Doubling each single
            // quote keeps a path like "/x/it's" inside the string literal, and the appended '%'
            // makes it a prefix match.
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // Starts at 0 so that a failed or null query still sends a count to Unity, and the
                // receiver always gets a reply.
                int maxCount = 0;
                if(cursor != null)
                {
                    // Moves to the single aggregate row before reading it. Column 0 is the "count"
                    // alias from the projection.
                    cursor.moveToFirst();

                    maxCount = cursor.getInt(0);
                    cursor.close();
                }

                // The count is sent as decimal text because UnitySendMessage carries only a
                // string.
                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        // No selection arguments are used because every value is already written into the
        // selection text. A null sort order is enough for a single aggregate row.
        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    public static void getFilesMaxCount(String volume, String path, int[] types, String[] mimetypes) {
        getFilesMaxCount(getCurrentActivity(), volume, path, types, mimetypes);
    }
    /**
     * Same count as the overload without MIME types, with a second OR group on mime_type ANDed in.
     * An empty mimetypes array defaults to the two PDF MIME types. With types {1} and mimetypes
     * {"image/png"} and no path, the selection is "(media_type=1) AND (mime_type='image/png')".
     */
    public static void getFilesMaxCount(Context appContext, String volume, String path, int[] types, String[] mimetypes) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        Uri queryUri = builder.build();

        String[] projection = new String[]{ "count(*) AS count" };
        StringBuilder selectionbuilder = new StringBuilder();
        int length = types.length;
        String selection;
        if(length > 0) {
            for (int i = 0; i < length; i++) {
                selectionbuilder.append( MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
                selectionbuilder.append(types[i]);
                if (i + 1 < length)
                    selectionbuilder.append(" OR ");
            }
            selection = selectionbuilder.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        StringBuilder mimebuilder = new StringBuilder();
        int mimetypeslength = mimetypes.length;
        String mimetypeselection;
        if(mimetypeslength > 0) {
            for (int i = 0; i < mimetypeslength; i++) {
                mimebuilder.append( MediaStore.Files.FileColumns.MIME_TYPE + "=");
                // Quotes each MIME type as a string literal and doubles any quote inside it, just
                // as the path prefix is handled.
                mimebuilder.append("'" + mimetypes[i].replace("'", "''") + "'");
                if (i + 1 < mimetypeslength)
                    mimebuilder.append(" OR ");
            }
            mimetypeselection = mimebuilder.toString();
        } else {
            mimetypeselection = MediaStore.Files.FileColumns.MIME_TYPE + "="
                    + "'application/pdf'"
                    + " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "="
                    + "'application/x-pdf'";
        }


        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            // Every clause keeps its own parentheses, so the OR groups never mix with the AND that
            // joins them.
            selection = "(" + selection + ") AND (" + mimetypeselection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        } else {
            // With no path, the type and MIME groups are still ANDed. The MIME filter therefore
            // applies whether or not a prefix was given.
            selection = "(" + selection + ") AND (" + mimetypeselection + ")";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int maxCount = 0;
                if(cursor != null)
                {
                    cursor.moveToFirst();

                    maxCount = cursor.getInt(0);
                    cursor.close();
                }

                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    /**
     * Uses the application context and forwards all paging and sort arguments unchanged.
     */
    public static void getFiles(String volume, String path, int[] types, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getFiles(appContext, volume, path, types, projection, sortOrder, offset, limit);
    }
    /**
     * Lists Files rows matching any of the given media types and an optional _data prefix, one
     * page at a time. It replies through MediaNativeCallback with records in the format produced
     * by the shared serializer. The projection and sort order come straight from the caller. A
     * null projection asks the provider for every column.
     */
    public static void getFiles(Context appContext, String volume, String path, int[] types, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();

        // Passes paging as the URI query parameter "limit" in SQLite's offset,count form. Offset
        // 40 and limit 20 give "?limit=40,20", which skips 40 rows and returns the next 20.
        builder.encodedQuery("limit=" + offset + "," + limit);

        // Declared final because the anonymous callback below captures values from this method's
        // scope.
        final Uri queryUri = builder.build();

        StringBuilder selectionbuilder = new StringBuilder();
        int length = types.length;
        String selection;
        if(length > 0) {
            for (int i = 0; i < length; i++) {
                selectionbuilder.append( MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
                selectionbuilder.append(types[i]);
                if (i + 1 < length)
                    selectionbuilder.append(" OR ");
            }
            selection = selectionbuilder.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // Hands the cursor to the shared serializer, which closes it. A null cursor
                // becomes a null array, and MediaNativeCallback then sends an empty string.
                final String[] stringArray = query(appContext, volume, cursor, offset, limit);

                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        // The sort order here also decides which rows fall inside the offset,count window. Callers
        // paging through results need a stable order for pages not to overlap.
        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }

    public static void getFiles(String volume, String path, int[] types, String[] mimetypes, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        // Delegates to the MIME-filtered listing with the application context.
        getFiles(appContext, volume, path, types, mimetypes, projection, sortOrder, offset, limit);
    }
    /**
     * Same paging and reply as getFiles, with the MIME group ANDed to the type group. Empty types
     * default to images or videos, and empty MIME types default to the two PDF types.
     */
    public static void getFiles(Context appContext, String volume, String path, int[] types, String[] mimetypes, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();

        builder.encodedQuery("limit=" + offset + "," + limit);

        StringBuilder selectionbuilder = new StringBuilder();
        int length = types.length;
        String selection;
        if(length > 0) {
            for (int i = 0; i < length; i++) {
                selectionbuilder.append( MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
                selectionbuilder.append(types[i]);
                if (i + 1 < length)
                    selectionbuilder.append(" OR ");
            }
            selection = selectionbuilder.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        // WHERE MIMETYPE
        StringBuilder mimebuilder = new StringBuilder();
        int mimetypeslength = mimetypes.length;
        String mimetypeselection;
        if(mimetypeslength > 0) {
            for (int i = 0; i < mimetypeslength; i++) {
                mimebuilder.append( MediaStore.Files.FileColumns.MIME_TYPE + "=");
                mimebuilder.append("'" + mimetypes[i].replace("'", "''") + "'");
                if (i + 1 < mimetypeslength)
                    mimebuilder.append(" OR ");
            }
            mimetypeselection = mimebuilder.toString();
        } else {
            mimetypeselection = MediaStore.Files.FileColumns.MIME_TYPE + "="
                    + "'application/pdf'"
                    + " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "="
                    + "'application/x-pdf'";
        }
        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            selection = "(" + selection + ") AND (" + mimetypeselection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        } else {
            selection = "(" + selection + ") AND (" + mimetypeselection + ")";
        }
        // The URI is built after the selection here, unlike in the other listing methods. The
        // order does not matter because the builder already holds the limit parameter.
        final Uri queryUri = builder.build();

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // Serializes and closes the cursor in the same way as the type-only listing.
                final String[] stringArray = query(appContext, volume, cursor, offset, limit);

                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }

    public static void getImageAndVideoFilesMaxCount(String volume, String path) {
        // Counts images and videos together, with no way to choose other types.
        getImageAndVideoFilesMaxCount(getCurrentActivity(), volume, path);
    }
    /**
     * Counts rows whose media type is image or video, optionally restricted to a _data prefix. The
     * result arrives through MediaNativeMaxCountCallback.
     */
    public static void getImageAndVideoFilesMaxCount(Context appContext, String volume, String path) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        Uri queryUri = builder.build();

        String[] projection = new String[]{ "count(*) AS count" };
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            // The type pair is wrapped in parentheses so that the prefix applies to both images
            // and videos.
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // A null cursor reports 0 instead of leaving Unity without an answer.
                int maxCount = 0;
                if(cursor != null)
                {
                    cursor.moveToFirst();

                    maxCount = cursor.getInt(0);
                    cursor.close();
                }

                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    /**
     * Image-and-video listing with the application context.
     */
    public static void getImageAndVideoFiles(String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getImageAndVideoFiles(appContext, volume, path, projection, sortOrder, offset, limit);
    }
    /**
     * Pages image and video rows with the caller's projection and sort. The replies are records
     * from the shared serializer, sent through MediaNativeCallback.
     */
    public static void getImageAndVideoFiles(Context appContext, String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        builder.encodedQuery("limit=" + offset + "," + limit);
        final Uri queryUri = builder.build();

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // The serializer closes the cursor and fixes the order of fields in each record.
                final String[] stringArray = query(appContext, volume, cursor, offset, limit);

                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }

    public static void getImageFilesMaxCount(String volume, String path) {
        // Counts only images.
        getImageFilesMaxCount(getCurrentActivity(), volume, path);
    }
    /**
     * Counts rows with the image media type under an optional _data prefix. The method is
     * identical to the video, audio, playlist and other counts apart from the media type constant.
     */
    public static void getImageFilesMaxCount(Context appContext, String volume, String path) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        Uri queryUri = builder.build();

        String[] projection = new String[]{ "count(*) AS count" };
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            // Quotes are doubled before the path is inserted into the LIKE literal.
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int maxCount = 0;
                if(cursor != null)
                {
                    cursor.moveToFirst();

                    maxCount = cursor.getInt(0);
                    cursor.close();
                }

                // The reply uses the same callback as every other count method. The receiver
                // cannot tell which query produced it, so requests must be matched up on the Unity
                // side.
                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    /**
     * Image listing with the application context.
     */
    public static void getImageFiles(String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getImageFiles(appContext, volume, path, projection, sortOrder, offset, limit);
    }
    /**
     * Lists image rows one page at a time. It shares the limit, path and callback handling of the
     * image-and-video listing.
     */
    public static void getImageFiles(Context appContext, String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        builder.encodedQuery("limit=" + offset + "," + limit);
        final Uri queryUri = builder.build();

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // Converts the cursor into records and closes it.
                final String[] stringArray = query(appContext, volume, cursor, offset, limit);

                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }

    /**
     * Counts only videos.
     */
    public static void getVideoFilesMaxCount(String volume, String path) {
        getVideoFilesMaxCount(getCurrentActivity(), volume, path);
    }
    /**
     * Counts rows with the video media type, optionally under a _data prefix, and sends the number
     * to Unity.
     */
    public static void getVideoFilesMaxCount(Context appContext, String volume, String path) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        Uri queryUri = builder.build();

        String[] projection = new String[]{ "count(*) AS count" };
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            // The path is matched as a prefix of _data, so subfolders of the given folder are
            // included as well.
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }


        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int maxCount = 0;
                if(cursor != null)
                {
                    cursor.moveToFirst();

                    // Reads the aggregate from the first column of the only row.
                    maxCount = cursor.getInt(0);
                    cursor.close();
                }

                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    /**
     * Video listing with the application context.
     */
    public static void getVideoFiles(String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getVideoFiles(appContext, volume, path, projection, sortOrder, offset, limit);
    }
    /**
     * Lists video rows one page at a time. The records have the same layout as image records
     * because one serializer produces both.
     */
    public static void getVideoFiles(Context appContext, String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        builder.encodedQuery("limit=" + offset + "," + limit);
        final Uri queryUri = builder.build();

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // The serializer closes the cursor after building the records.
                final String[] stringArray = query(appContext, volume, cursor, offset, limit);

                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }

    /**
     * Counts only audio files.
     */
    public static void getAudioFilesMaxCount(String volume, String path) {
        getAudioFilesMaxCount(getCurrentActivity(), volume, path);
    }
    /**
     * Counts rows with the audio media type under an optional _data prefix and reports the number
     * through MediaNativeMaxCountCallback.
     */
    public static void getAudioFilesMaxCount(Context appContext, String volume, String path) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        Uri queryUri = builder.build();

        String[] projection = new String[]{ "count(*) AS count" };
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            // Single quotes in the prefix are doubled before the LIKE clause is built.
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int maxCount = 0;
                if(cursor != null)
                {
                    cursor.moveToFirst();

                    // getInt on column 0 reads the count(*) alias.
                    maxCount = cursor.getInt(0);
                    cursor.close();
                }

                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    /**
     * Audio listing with the application context.
     */
    public static void getAudioFiles(String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getAudioFiles(appContext, volume, path, projection, sortOrder, offset, limit);
    }
    /**
     * Lists audio rows one page at a time with the caller's projection and sort order.
     */
    public static void getAudioFiles(Context appContext, String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        builder.encodedQuery("limit=" + offset + "," + limit);
        final Uri queryUri = builder.build();

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // The records are built and the cursor is closed here.
                final String[] stringArray = query(appContext, volume, cursor, offset, limit);

                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }

    /**
     * Counts only playlist entries.
     */
    public static void getPlaylistFilesMaxCount(String volume, String path) {
        getPlaylistFilesMaxCount(getCurrentActivity(), volume, path);
    }
    /**
     * Counts rows with the playlist media type under an optional _data prefix.
     */
    public static void getPlaylistFilesMaxCount(Context appContext, String volume, String path) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        Uri queryUri = builder.build();

        String[] projection = new String[]{ "count(*) AS count" };
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            // This clause is added only when path is non-empty. Otherwise the whole volume is
            // counted.
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int maxCount = 0;
                if(cursor != null)
                {
                    cursor.moveToFirst();

                    // Reads the single aggregate value before the cursor is closed.
                    maxCount = cursor.getInt(0);
                    cursor.close();
                }

                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    /**
     * Playlist listing with the application context.
     */
    public static void getPlaylistFiles(String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getPlaylistFiles(appContext, volume, path, projection, sortOrder, offset, limit);
    }
    /**
     * Lists playlist rows one page at a time through the shared query handler.
     */
    public static void getPlaylistFiles(Context appContext, String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        builder.encodedQuery("limit=" + offset + "," + limit);
        final Uri queryUri = builder.build();

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // The records are built and the cursor is closed in the shared serializer.
                final String[] stringArray = query(appContext, volume, cursor, offset, limit);

                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }

    /**
     * Counts rows whose media type is none.
     */
    public static void getOtherFilesMaxCount(String volume, String path) {
        getOtherFilesMaxCount(getCurrentActivity(), volume, path);
    }
    /**
     * Counts Files rows with MEDIA_TYPE_NONE, meaning entries not classified as image, audio,
     * video or playlist, under an optional _data prefix.
     */
    public static void getOtherFilesMaxCount(Context appContext, String volume, String path) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        Uri queryUri = builder.build();

        String[] projection = new String[]{ "count(*) AS count" };
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            // The prefix clause is built the same way as in the typed counts.
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int maxCount = 0;
                if(cursor != null)
                {
                    cursor.moveToFirst();

                    // Reads the count from the first column of the aggregate row.
                    maxCount = cursor.getInt(0);
                    cursor.close();
                }

                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    /**
     * Listing of unclassified rows with the application context.
     */
    public static void getOtherFiles(String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getOtherFiles(appContext, volume, path, projection, sortOrder, offset, limit);
    }
    /**
     * Lists MEDIA_TYPE_NONE rows one page at a time. These records also carry the synthetic
     * is_directory field next to _data.
     */
    public static void getOtherFiles(Context appContext, String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        builder.encodedQuery("limit=" + offset + "," + limit);
        final Uri queryUri = builder.build();

        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

        // WHERE data LIKE 'path%'
        if(null != path && !TextUtils.isEmpty(path)) {
            selection = "(" + selection + ") AND (" + MediaStore.Files.FileColumns.DATA + " like '" + path.replace("'", "''") + "%')";
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // Serializes the rows and closes the cursor.
                final String[] stringArray = query(appContext, volume, cursor, offset, limit);

                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }

    /**
     * 媒体フォルダ単位にファイルを抽出する場合
     */
    public static void getAllFoldersMaxCount(String volume, String path) {
        // Defaults the folder count to folders that contain images or videos.
        getAllFoldersMaxCount(getCurrentActivity(), volume, path, new int[]{ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO} );
    }
    public static void getAllFoldersMaxCount(String volume, String path, int[] types) {
        // Passes the current activity as the Context for the folder count.
        getAllFoldersMaxCount(getCurrentActivity(), volume, path, types);
    }
    /**
     * Counts distinct parent folders instead of files. The projection places DISTINCT in front of
     * the parent column, so the provider returns one row per folder id that holds a matching file.
     * The reply is the number of rows, not an aggregate value. With images in two folders and
     * videos in one of those same folders, the reply is "2".
     */
    public static void getAllFoldersMaxCount(Context appContext, String volume, String path, int[] types) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        final Uri queryUri = builder.build();

        // The leading DISTINCT keyword becomes part of the SELECT column list, which is how
        // duplicate parent ids are removed without an aggregate.
        String[] projection = new String[]{ " DISTINCT parent" };
        StringBuilder selectionbuilder = new StringBuilder();
        int length = types.length;
        String selection;
        if(length > 0) {
            for (int i = 0; i < length; i++) {
                selectionbuilder.append( MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
                selectionbuilder.append(types[i]);
                if (i + 1 < length)
                    selectionbuilder.append(" OR ");
            }
            selection = selectionbuilder.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int maxCount = 0;
                if(cursor != null)
                {
                    // Counts rows on the client. Each row is one distinct parent, so the row count
                    // equals the folder count.
                    maxCount = cursor.getCount();
                    cursor.close();
                }

                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    public static void getAllFoldersMaxCount(String volume, String path, int[] types, String[] mimetypes) {
        // Folder count with MIME filtering, using the current activity.
        getAllFoldersMaxCount(getCurrentActivity(), volume, path, types, mimetypes);
    }
    /**
     * Counts distinct parent folders that hold files matching both the type group and the MIME
     * group. An empty MIME list defaults to the two PDF MIME types.
     */
    public static void getAllFoldersMaxCount(Context appContext, String volume, String path, int[] types, String[] mimetypes) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        final Uri queryUri = builder.build();

        String[] projection = new String[]{ " DISTINCT parent" };
        StringBuilder selectionbuilder = new StringBuilder();
        int length = types.length;
        String selection;
        if(length > 0) {
            for (int i = 0; i < length; i++) {
                selectionbuilder.append( MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
                selectionbuilder.append(types[i]);
                if (i + 1 < length)
                    selectionbuilder.append(" OR ");
            }
            selection = selectionbuilder.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }


        // WHERE MIMETYPE
        StringBuilder mimebuilder = new StringBuilder();
        int mimetypeslength = mimetypes.length;
        String mimetypeselection;
        if(mimetypeslength > 0) {
            for (int i = 0; i < mimetypeslength; i++) {
                mimebuilder.append( MediaStore.Files.FileColumns.MIME_TYPE + "=");
                mimebuilder.append("'" + mimetypes[i].replace("'", "''") + "'");
                if (i + 1 < mimetypeslength)
                    mimebuilder.append(" OR ");
            }
            mimetypeselection = mimebuilder.toString();
        } else {
            mimetypeselection = MediaStore.Files.FileColumns.MIME_TYPE + "="
                    + "'application/pdf'"
                    + " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "="
                    + "'application/x-pdf'";
        }
        // The two OR groups are ANDed inside their own parentheses, so a folder counts only if one
        // of its files matches both groups.
        selection = "(" + selection + ") AND (" + mimetypeselection + ")";

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                int maxCount = 0;
                if(cursor != null)
                {
                    // Each distinct parent row counts as one folder.
                    maxCount = cursor.getCount();
                    cursor.close();
                }

                AndroidGalleryBridge.MediaNativeMaxCountCallback(String.valueOf(maxCount));
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, null);
    }

    /**
     * Folder listing with the default image and video types and the application context.
     */
    public static void getAllFolders(String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getAllFolders(appContext, volume, path, projection, sortOrder, offset, limit);
    }
    /**
     * Folder listing for the given media types with the application context.
     */
    public static void getAllFolders(String volume, String path, int[] types, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getAllFolders(appContext, volume, path, types, projection, sortOrder, offset, limit);
    }
    /**
     * Folder listing with both type and MIME filters and the application context.
     */
    public static void getAllFolders(String volume, String path, int[] types, String[] mimetypes, String[] projection, String sortOrder, int offset, int limit) {
        Context appContext = getApplicationContext();
        getAllFolders(appContext, volume, path, types, mimetypes, projection, sortOrder, offset, limit);
    }


    /**
     * Fills in images and videos as the default types, then uses the typed folder listing.
     */
    public static void getAllFolders(Context appContext, String volume, String path, String[] projection, String sortOrder, int offset, int limit) {
        int[] types = new int[]{ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO} ;
        getAllFolders(appContext, volume, path, types, projection, sortOrder, offset, limit);
    }
    /**
     * Lists folders in two steps. First, an asynchronous paged query of Files returns parent ids
     * under the caller's projection. Then, for each parent, the callback runs a synchronous query
     * for that folder's first file in the caller's sort order and writes a folder record from it.
     * Records go to Unity through MediaNativeCallback, one slot per parent row.
     */
    public static void getAllFolders(Context appContext, String volume, String path, int[] types, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        builder.encodedQuery("limit=" + offset + "," + limit);
        final Uri queryUri = builder.build();

        StringBuilder selectionbuilder = new StringBuilder();
        int length = types.length;
        String selection;
        if(length > 0) {
            for (int i = 0; i < length; i++) {
                selectionbuilder.append( MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
                selectionbuilder.append(types[i]);
                if (i + 1 < length)
                    selectionbuilder.append(" OR ");
            }
            selection = selectionbuilder.toString();
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        // This callback runs one extra provider query per folder on the page, so its cost grows
        // with the limit.
        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                String[] stringArray = null;

                if (null != cursor) {
                    // The callback reads the parent column, so the caller's projection must
                    // include parent, for example " DISTINCT parent". Without DISTINCT, a folder
                    // appears once for every matching file.
                    int parentColumnIndex = cursor.getColumnIndex("parent");
                    Uri filesUri = MediaStore.Files.getContentUri(volume);

                    // One slot per parent row. Slots whose inner lookup fails or finds nothing
                    // stay null.
                    stringArray = new String[cursor.getCount()];
                    int idx = 0;
                    while (cursor.moveToNext()) {
                        int parent = cursor.getInt(parentColumnIndex);

                        // LIMIT 1 is appended to the sort order to fetch only the first file of the folder
                        String folderSelection = "parent=" + parent;
                        // Appending " LIMIT 1" to the sort order cuts the inner query to the first
                        // file of the folder under the caller's sort. That file stands in for the
                        // whole folder. The inner selection filters on parent alone, so the chosen
                        // file need not match the outer media types.
                        CursorLoader cursorLoader = new CursorLoader(appContext, filesUri, null, folderSelection, null, sortOrder + " LIMIT 1");

                        Cursor fileCursor = null;
                        try {
                            // A SecurityException here is swallowed, and that folder's slot stays
                            // null.
                            fileCursor = cursorLoader.loadInBackground();
                        } catch (SecurityException exception) {
                        }
                        if (null != fileCursor) {
                            if (fileCursor.moveToFirst()) {
                                int _idColumnIndex = fileCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                                // getColumnIndexOrThrow fails loudly if _data is missing. The null
                                // projection on the inner query normally includes it.
                                int dataColumnIndex = fileCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                                String data = fileCursor.getString(dataColumnIndex);

                                String seg[] = data.split("/");
                                // Takes the second-to-last path segment as the folder name. For
                                // "/storage/emulated/0/DCIM/Camera/a.jpg", the split ends with
                                // "Camera", "a.jpg", so the name is "Camera".
                                String folderName = seg[seg.length - 2];

                                StringBuilder builder = new StringBuilder();
                                builder.append("_id&div.;");
                                // The _id and _data fields come from the representative file, not
                                // from the folder row.
                                builder.append(fileCursor.getString(_idColumnIndex));
                                builder.append("&sep.;");
                                builder.append("_count&div.;");
                                // This is the row count of the inner cursor, so it is 1 whenever
                                // the appended LIMIT takes effect. It is not the number of files
                                // in the folder.
                                builder.append(fileCursor.getCount());
                                builder.append("&sep.;");
                                builder.append("_data&div.;");
                                builder.append(get64Str(data));
                                builder.append("&sep.;");
                                // A media type of 0 marks the record as a folder for the receiver,
                                // whatever the media type of the representative file.
                                builder.append("media_type&div.;0"); // Folder
                                builder.append("&sep.;");
                                builder.append("_display_name&div.;"); // folder name
                                builder.append(get64Str(folderName));
                                builder.append("&sep.;");
                                builder.append("title&div.;"); // folder name
                                builder.append(get64Str(folderName));
                                builder.append("&sep.;");
                                builder.append("is_directory");
                                builder.append("&div.;");
                                // is_directory tests the representative file's path, not the
                                // folder path.
                                builder.append(isDirectory(data));

                                stringArray[idx] = builder.toString();
                            }
                            // The inner cursor is closed whether or not it had a row.
                            fileCursor.close();
                        }
                        // The index advances even when no record was written. This keeps each
                        // record in line with its parent row, and MediaNativeCallback then writes
                        // the empty slot as the text "null".
                        ++idx;
                    }
                }

                // A null outer cursor sends an empty string.
                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }

    /**
     * Same two-step folder listing as the typed overload, with the MIME group ANDed into the outer
     * selection. Empty types default to images or videos, and empty MIME types default to the two
     * PDF types. The inner per-folder lookup still filters on parent alone.
     */
    public static void getAllFolders(Context appContext, String volume, String path, int[] types, String[] mimetypes, String[] projection, String sortOrder, int offset, int limit) {
        Uri baseUri = MediaStore.Files.getContentUri(volume);
        Uri.Builder builder = baseUri.buildUpon();
        builder.encodedQuery("limit=" + offset + "," + limit);
        final Uri queryUri = builder.build();

        StringBuilder selectionbuilder = new StringBuilder();
        int length = types.length;
        String mediatypeselection;
        if(length > 0) {
            for (int i = 0; i < length; i++) {
                selectionbuilder.append( MediaStore.Files.FileColumns.MEDIA_TYPE + "=");
                selectionbuilder.append(types[i]);
                if (i + 1 < length)
                    selectionbuilder.append(" OR ");
            }
            mediatypeselection = selectionbuilder.toString();
        } else {
            mediatypeselection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }


        // WHERE MIMETYPE
        StringBuilder mimebuilder = new StringBuilder();
        int mimetypeslength = mimetypes.length;
        String mimetypeselection;
        if(mimetypeslength > 0) {
            for (int i = 0; i < mimetypeslength; i++) {
                mimebuilder.append( MediaStore.Files.FileColumns.MIME_TYPE + "=");
                mimebuilder.append("'" + mimetypes[i].replace("'", "''") + "'");
                if (i + 1 < mimetypeslength)
                    mimebuilder.append(" OR ");
            }
            mimetypeselection = mimebuilder.toString();
        } else {
            mimetypeselection = MediaStore.Files.FileColumns.MIME_TYPE + "="
                    + "'application/pdf'"
                    + " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "="
                    + "'application/x-pdf'";
        }
        // Declared final because the whole selection is fixed before the query starts.
        final String selection = "(" + mediatypeselection + ") AND (" + mimetypeselection + ")";

        AndroidGalleryQueryHandler asyncQueryHandler = new AndroidGalleryQueryHandler(appContext.getContentResolver(), new AndroidGalleryQueryHandler.QueryCallback() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                String[] stringArray = null;

                if (null != cursor) {
                    int parentColumnIndex = cursor.getColumnIndex("parent");
                    Uri filesUri = MediaStore.Files.getContentUri(volume);

                    stringArray = new String[cursor.getCount()];
                    int idx = 0;
                    while (cursor.moveToNext()) {
                        int parent = cursor.getInt(parentColumnIndex);

                        // LIMIT 1 is appended to the sort order to fetch only the first file of the folder
                        String folderSelection = "parent=" + parent;
                        // " LIMIT 1" picks a single representative file per folder, ordered by the
                        // caller's sort order.
                        CursorLoader cursorLoader = new CursorLoader(appContext, filesUri, null, folderSelection, null, sortOrder + " LIMIT 1");

                        Cursor fileCursor = null;
                        try {
                            // A SecurityException leaves fileCursor null, so this folder's slot
                            // stays null.
                            fileCursor = cursorLoader.loadInBackground();
                        } catch (SecurityException exception) {
                        }
                        if (null != fileCursor) {
                            if (fileCursor.moveToFirst()) {
                                int _idColumnIndex = fileCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                                int dataColumnIndex = fileCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                                String data = fileCursor.getString(dataColumnIndex);

                                String seg[] = data.split("/");
                                // Folder name is the segment before the file name in _data.
                                String folderName = seg[seg.length - 2];

                                StringBuilder builder = new StringBuilder();
                                builder.append("_id&div.;");
                                builder.append(fileCursor.getString(_idColumnIndex));
                                builder.append("&sep.;");
                                builder.append("_count&div.;");
                                // The inner cursor count is reported as _count.
                                builder.append(fileCursor.getCount());
                                builder.append("&sep.;");
                                builder.append("_data&div.;");
                                builder.append(get64Str(data));
                                builder.append("&sep.;");
                                // Folder records are always marked with media type 0.
                                builder.append("media_type&div.;0"); // Folder
                                builder.append("&sep.;");
                                builder.append("_display_name&div.;"); // folder name
                                builder.append(get64Str(folderName));
                                builder.append("&sep.;");
                                builder.append("title&div.;"); // folder name
                                builder.append(get64Str(folderName));
                                builder.append("&sep.;");
                                builder.append("is_directory");
                                builder.append("&div.;");
                                builder.append(isDirectory(data));

                                // The slot is filled only when the folder's first file was found.
                                stringArray[idx] = builder.toString();
                            }
                            fileCursor.close();
                        }
                        // Advancing outside the if keeps slots aligned with parent rows even for
                        // folders that produced no record.
                        ++idx;
                    }
                }

                AndroidGalleryBridge.MediaNativeCallback(stringArray);
            }
        });

        asyncQueryHandler.query(appContext, queryUri, projection, selection, null, sortOrder);
    }
    /**
     * Encodes a string as Base64 text so that it cannot contain the record separators. Null stays
     * null, which StringBuilder later writes as "null". Base64.DEFAULT adds a line feed every 76
     * output characters and at the end, so "a.jpg" becomes "YS5qcGc=" followed by a line feed. The
     * output is ASCII, so decoding it as UTF-8 returns exactly those characters.
     */
    public static String get64Str(String src){
        if(src == null){
            return null;
        }
        // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
        // names are encoded as UTF-8 bytes.
        byte[] bytes = Base64.encode(src.getBytes(), Base64.DEFAULT);
        if(bytes == null){return src;}
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return src;
        }
    }

    /**
     * Sends the count string to the method MediaNativeMaxCountCallback on the Unity object named
     * "AndroidGalleryManager". Every count query replies here.
     */
    public static void MediaNativeMaxCountCallback(String count)
    {
        UnityPlayer.UnitySendMessage("AndroidGalleryManager", "MediaNativeMaxCountCallback", count);
    }

    /**
     * Joins the records with "&arr.;" into one message. {"A", "B"} becomes "A&arr.;B", a null
     * array becomes an empty string, and a null element becomes the text "null".
     */
    public static void MediaNativeCallback(String[] stringArray)
    {
        StringBuilder builder = new StringBuilder();
        if (stringArray != null) {
            int length = stringArray.length;
            for (int i = 0; i < length; ++i) {
                builder.append(stringArray[i]);
                if (i + 1 < length) builder.append("&arr.;");
            }
        }

        UnityPlayer.UnitySendMessage("AndroidGalleryManager", "MediaNativeCallback", builder.toString());
    }

    /**
     * Joins thumbnail records with "&arr.;" in the same way and sends them to ThumbNativeCallback
     * on "AndroidGalleryManager".
     */
    public static void ThumbNativeCallback(String[] stringArray)
    {
        StringBuilder builder = new StringBuilder();
        if (stringArray != null) {
            int length = stringArray.length;
            for (int i = 0; i < length; ++i) {
                builder.append(stringArray[i]);
                if (i + 1 < length) builder.append("&arr.;");
            }
        }

        UnityPlayer.UnitySendMessage("AndroidGalleryManager", "ThumbNativeCallback", builder.toString());
    }

    /**
     * Thumbnail pixels for one media id, using the Unity application context.
     */
    public static byte[] getThumbnail(int id, int type, int kind) {
        Context appContext = getApplicationContext();
        return getThumbnail(appContext, id, type, kind);
    }
    /**
     * Asks MediaStore for a thumbnail of the given kind. The video table is used when type is
     * video, and the image table for every other type. It returns the raw pixel bytes with no
     * header, so the caller must already know the width, height and pixel format. A 96 by 96
     * bitmap at 4 bytes per pixel gives 36,864 bytes. It returns null when no bitmap is available.
     */
    public static byte[] getThumbnail(Context appContext, int id, int type, int kind) {
        byte[] thumbnail = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        Bitmap bitmap = null;
        if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(),
                    id, kind, options);
        } else {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(appContext.getContentResolver(),
                    id, kind, options);
        }
        if (bitmap != null) {
            // The buffer is sized from getByteCount, so copyPixelsToBuffer fills it exactly and
            // array() returns the whole pixel block.
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            thumbnail = buffer.array();
            // Recycling is safe here because the pixels were already copied into the Java array.
            bitmap.recycle();
            bitmap = null;
        }

        return thumbnail;
    }

    /**
     * Requests a thumbnail only for its side effect. MediaStore.*.Thumbnails.getThumbnail creates
     * and stores a thumbnail when none exists yet. getThumbnailPath calls this and then looks the
     * path up again. The bitmap itself is discarded at once.
     */
    public static void makeThumbnail(Context appContext, int id, int type, int kind) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        Bitmap bitmap = null;
        if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(),
                    id, kind, options);
        } else {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(appContext.getContentResolver(),
                    id, kind, options);
        }
        if (bitmap != null) {
            // Recycled at once, since only the stored thumbnail matters.
            bitmap.recycle();
            bitmap = null;
        }
    }

    public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");
    /**
     * Column names of the video thumbnail table, used to build the selection in
     * queryMiniThumbnail.
     */
    public static final String VIDEO_ID = "video_id";
    public static final String DATA = "_data";
    public static final String KIND = "kind";
    private static final String CONTENT_AUTHORITY_SLASH = "content://" +  "media" + "/";
    public static final String AUTHORITY = "media";
    public static Uri getContentUri(String volumeName) {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/video/thumbnails");
    }

    /**
     * Looks up one thumbnail path with the Unity application context. The reply still arrives as a
     * batch of one through ThumbNativeCallback.
     */
    public static void getThumbnailPath(int position, int id, int type, int kind) {
        Context appContext = getApplicationContext();
        getThumbnailPath(appContext, position, id, type, kind);
    }
    /**
     * Batch lookup with the Unity application context.
     */
    public static void getThumbnailPath(int[] arrposition, int[] arrid, int[] arrtype, int kind) {
        Context appContext = getApplicationContext();
        getThumbnailPath(appContext, arrposition, arrid, arrtype, kind);
    }
    /**
     * Wraps a single request into one-element arrays, so single and batch requests share one code
     * path and one reply format.
     */
    public static void getThumbnailPath(Context appContext, int position, int id, int type, int kind) {
        int[] arrposition = new int[]{position};
        int[] arrid = new int[]{id};
        int[] arrtype = new int[]{type};

        getThumbnailPath(appContext, arrposition, arrid, arrtype, kind);
    }

    /**
     * Created on the first thumbnail request and reused afterwards. With an unbounded queue, the
     * pool never grows past its 8 core threads. Extra batches wait in mDownloadWorkQueue, and the
     * one-second keep-alive never applies because no thread is above the core size.
     */
    private static ThreadPoolExecutor mDownloadThreadPool = null;
    private static ThreadPoolExecutor mQueryThreadPool;
    private static final BlockingQueue<Runnable> mDownloadWorkQueue = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Runnable> mQueryWorkQueue = new LinkedBlockingQueue<>();
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final int MAXIMUM_POOL_SIZE = 8;
    private static final int CORE_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 1;

    /**
     * Runs a whole batch as one task on the thumbnail pool and sends one ThumbNativeCallback
     * message when the batch is done. The three arrays are read at the same index, with the
     * arrposition length as the count, so arrid and arrtype must be at least that long. Records
     * stay in input order and carry the caller's position back so the receiver can match each
     * reply.
     */
    public static void getThumbnailPath(final Context appContext, final int[] arrposition, final int[] arrid, final int[] arrtype, final int kind) {

        if(null == mDownloadThreadPool) {
            mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
                    KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
        }

        mDownloadThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                int length = arrposition.length;
                String[] stringArray = new String[length];
                for(int i = 0; i < length; ++i) {
                    String[] values = getThumbnailPathInternal(appContext, arrposition[i], arrid[i], arrtype[i], kind);
                    // If no thumbnail row exists or its path is null, this asks MediaStore to
                    // generate one and looks again once. If the second lookup also finds nothing,
                    // the record carries only position and id.
                    if(null == values || null == values[0]) {
                        makeThumbnail(appContext, arrid[i], arrtype[i], kind);
                        values = getThumbnailPathInternal(appContext, arrposition[i], arrid[i], arrtype[i], kind);
                    }

                    // A successful record reads
                    // "position&div.;P&sep.;_id&div.;ID&sep.;_data&div.;<base64>&sep.;width&div.;W&sep.;height&div.;H&sep.;orientation&div.;R".
                    // A failed one stops after _id.
                    StringBuilder builder = new StringBuilder();
                    builder.append("position&div.;");
                    builder.append(arrposition[i]);
                    builder.append("&sep.;");
                    builder.append("_id&div.;");
                    builder.append(arrid[i]);

                    if(null != values) {
                        builder.append("&sep.;");
                        builder.append("_data&div.;");
                        // The thumbnail path is Base64 encoded like every other path sent to
                        // Unity. A null path from the second lookup appears as the text "null".
                        builder.append(get64Str(values[0]));
                        builder.append("&sep.;");
                        builder.append("width&div.;");
                        // Width and height come from the thumbnail row, so they describe the
                        // thumbnail image and not the original media.
                        builder.append(values[1]);
                        builder.append("&sep.;");
                        builder.append("height&div.;");
                        builder.append(values[2]);

                        builder.append("&sep.;");
                        builder.append("orientation&div.;");
                        builder.append(values[3]);
                    }

                    stringArray[i] = builder.toString();
                }

                // 画像の抽出完了を通知する
                AndroidGalleryBridge.ThumbNativeCallback(stringArray);
            }

        });
    }

    /**
     * Returns {path, width, height, orientation} as strings, or null when no thumbnail row exists
     * for this id and kind. Videos use the video thumbnail table with orientation fixed at "0".
     * Every other type uses the image table. The cursor is closed whether or not a row was found.
     */
    public static String[] getThumbnailPathInternal(Context appContext, int position, int id, int type, int kind) {
        // Stays null unless a thumbnail row is found, and callers take null to mean that no
        // thumbnail exists yet.
        String[] values = null;
        Cursor cursor = null;
        if(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
            // Videos go through this class's own queryMiniThumbnail, which filters the external
            // video thumbnail table on video_id and kind. A null projection returns all columns.
            cursor = queryMiniThumbnail(appContext.getContentResolver(), id, kind,
                    null);
            // The count check comes before moveToFirst, so an empty cursor falls through with
            // values still null.
            if(null != cursor && cursor.getCount() > 0) {
                values = new String[4];
                cursor.moveToFirst();
                // THUMBNAIL: /storage/emulated/0/DCIM/.thumbnails/1464078342189.jpg

                int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
                values[0] = cursor.getString(dataColumnIndex);

                int widthColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
                // Width and height are read as strings because they go into the text record
                // without any conversion.
                values[1] = cursor.getString(widthColumnIndex);
                int heightColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
                values[2] = cursor.getString(heightColumnIndex);

                values[3] = "0"; // 回転情報（回転は大丈夫なので常に０にする）
            }
        } else {
            // For images, the platform query looks up the image thumbnail table by image id and
            // kind.
            cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(appContext.getContentResolver(), id, kind,
                    null);
            if(null != cursor && cursor.getCount() > 0) {
                values = new String[4];
                cursor.moveToFirst();

                int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
                values[0] = cursor.getString(dataColumnIndex);

                int widthColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                values[1] = cursor.getString(widthColumnIndex);
                int heightColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                values[2] = cursor.getString(heightColumnIndex);


                values[3] = String.valueOf(getRotationFromMediaStore(appContext, ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), id).build()));
            }
        }
        // Closing here covers both the found and the empty case, so no branch returns with the
        // cursor still open.
        if (null != cursor) {
            cursor.close();
        }

        return values;
    }

    public static final Cursor queryMiniThumbnail(ContentResolver cr, long video_id, int kind,
                                                  String[] projection) {
        // Builds "video_id = 42 AND kind = 1" directly from the numeric arguments, so no quoting
        // is needed. The caller owns the returned cursor and must close it.
        return cr.query(EXTERNAL_CONTENT_URI, projection, VIDEO_ID + " = "
                + video_id + " AND " + KIND + " = "
                + kind, null, null);
    }

    /**
     * Returns rotation in degrees from EXIF data read at photoUri.getPath(). An undefined EXIF
     * orientation falls back to the MediaStore ORIENTATION column. Any other value goes through
     * exifToDegrees, so flipped or transposed orientations give 0. An IOException while opening
     * the EXIF reader returns 0.
     */
    public static int getImageRotation(Context appContext, Uri photoUri) {
        int rotation = 0;

        try {
            ExifInterface exifReader = new ExifInterface(photoUri.getPath());
            rotation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            if (ExifInterface.ORIENTATION_UNDEFINED == rotation) {
                rotation = getRotationFromMediaStore(appContext, photoUri);
            } else {
                rotation = exifToDegrees(rotation);
            }
        } catch (IOException ioex) {
            // rotation is still 0 at this point, because the constructor is the only step here
            // that throws IOException.
            return rotation;
        }

        return rotation;
    }

    /**
     * File rotation using the Unity application context.
     */
    public static int getFileRotation(String volume, int id, String filepath, int type) {
        Context appContext = getApplicationContext();
        return getFileRotation(appContext, volume, id, filepath, type);
    }
    /**
     * Chooses the source by media type. Images use the MediaStore ORIENTATION column on the
     * volume's image URI. Every other type reads video rotation metadata from filepath.
     */
    public static int getFileRotation(Context appContext, String volume, int id, String filepath, int type) {
        int rotation = 0;

        if(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == type) {

            if (volume.equals("external")) {
                rotation = getRotationFromMediaStore(appContext, ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), id).build());
            } else {
                rotation = getRotationFromMediaStore(appContext, ContentUris.appendId(MediaStore.Images.Media.INTERNAL_CONTENT_URI.buildUpon(), id).build());
            }
        } else {
            // Non-image types use the file path, so filepath must point to a readable media file.
            // A failure to open it surfaces as a RuntimeException from the retriever.
            rotation = getRotationFromMediaMetadataRetriever(filepath);
        }


        return rotation;
    }

    /**
     * Returns the ORIENTATION column in degrees, or 0 when the query returns null or no row.
     */
    public static int getRotationFromMediaStore(Context appContext, Uri photoUri) {
        // The query asks for two columns, but only ORIENTATION, columns[1], is read below.
        String[] columns = new String[]{
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION
        };

        // Querying a single-item URI returns at most one row, so only the first row is read.
        Cursor cursor = appContext.getContentResolver().query(photoUri, columns, null, null, null);
        if (null == cursor) {
            return 0;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }

        // ORIENTATION is stored in degrees, such as 0, 90, 180 or 270, so it is returned without
        // conversion.
        int rotation = cursor.getInt(cursor.getColumnIndex(columns[1]));
        cursor.close();
        return rotation;
    }

    /**
     * A failure in setDataSource releases the retriever and propagates to the caller. Missing or
     * non-numeric rotation metadata makes parseInt throw, which is caught and leaves 0.
     */
    public static int getRotationFromMediaMetadataRetriever(String file_path) {

        int rotation = 0;
        // The retriever holds native resources, so every path through this method releases it,
        // including the rethrow below.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(file_path);
        } catch (RuntimeException e) {
            try {
                // Release failures are ignored so that the original RuntimeException is the one
                // the caller sees.
                metaRetriever.release();
            } catch (IOException ioex) {
            }
            throw e;
        }

        try {
            // extractMetadata returns text such as "90". A null or non-numeric value throws inside
            // parseInt, which the empty catch turns into rotation 0.
            rotation = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        }catch (Exception e){
        }

        try {
            // Released after the read on the normal path as well.
            metaRetriever.release();
        } catch (IOException e) {
        }

        return rotation;
    }

    /**
     * Maps EXIF orientation codes to clockwise degrees. ROTATE_90 (code 6) gives 90, ROTATE_180
     * (code 3) gives 180 and ROTATE_270 (code 8) gives 270. Normal, undefined, mirrored and
     * transposed codes all give 0, so mirroring is never reported.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Asks the file system directly. A missing path, or one the app cannot access, reports false
     * rather than throwing.
     */
    private static boolean isDirectory(String file) {
        File f = new File(file);
        return f.isDirectory();
    }
}
