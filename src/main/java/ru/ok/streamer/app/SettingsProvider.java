/*
 * A read-only content provider under the "ru.ok.live.settings" authority. A query returns a
 * one-row key/value cursor with the stored user id. Every other operation throws.
 */
package ru.ok.streamer.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import ru.ok.streamer.account.AccountUtils;

public final class SettingsProvider extends ContentProvider {

    private static final int SETTINGS = 0;
    private static final int SETTINGS_ITEM = 1;

    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // "settings" and "settings/<any segment>" both match, and the segment is never read.
        URI_MATCHER.addURI("ru.ok.live.settings", "settings", SETTINGS);
        URI_MATCHER.addURI("ru.ok.live.settings", "settings/*", SETTINGS_ITEM);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        // Does nothing at creation. The context is only needed later, inside query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order are all ignored.
        switch (URI_MATCHER.match(uri)) {
            case SETTINGS:
            case SETTINGS_ITEM:
                final MatrixCursor cursor = new MatrixCursor(new String[] { "key", "value" }, 1);
                // The value is null when no user id is stored.
                cursor.addRow(new Object[] { "okUserId", AccountUtils.getUserId(getContext()) });
                return cursor;

            default:
                break;
        }
        // Any URI that does not match either pattern throws instead of returning null.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
