/*
 * Turns AsyncQueryHandler's token-based completion into a one-method callback that is fixed at
 * construction. query starts the provider query on AsyncQueryHandler's worker thread.
 * onQueryComplete then runs on the thread whose Looper the handler was built on, and passes the
 * cursor on. The constructor therefore needs a thread with a Looper.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs one provider query off the caller's thread and hands its cursor, or null when the query
 * failed, to the callback.
 */
public class AndroidGalleryQueryHandler extends AsyncQueryHandler
{
    public interface QueryCallback {
        void onQueryComplete(Cursor cursor);
    }

    private final QueryCallback callback;

    public AndroidGalleryQueryHandler(ContentResolver contentResolver, QueryCallback callback) {
        super(contentResolver);
        this.callback = callback;
    }

    public void query(Context appContext, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every query uses token 0 and no cookie, so all completions reach the one callback alike.
        startQuery(0, null, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        callback.onQueryComplete(cursor);
    }
}
