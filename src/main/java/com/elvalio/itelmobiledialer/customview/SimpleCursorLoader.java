package com.elvalio.itelmobiledialer.customview;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A loader for a cursor that does not come from a content provider: subclasses load it in
 * loadCursor(), and it loads again when the Uri given to registerContentObserver is notified.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader {

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public SimpleCursorLoader(Context context) {
        super(context);
    }

    public abstract Cursor loadCursor();

    /**
     * Both calls are needed: the observer hears a change only once the cursor is told which Uri to
     * watch, and a change then forces a new load.
     */
    public void registerContentObserver(Cursor cursor, Uri uri) {
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    /**
     * After a reset, a new cursor has no owner and is closed here. Otherwise the old cursor is
     * closed only after the new one is delivered, so a consumer never holds a closed cursor. It is
     * not closed when it is the same object.
     */
    @Override
    public void deliverResult(Object data) {
        Cursor newCursor = (Cursor) data;
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when the content changed while the loader was stopped, or when nothing has been
        // loaded yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
