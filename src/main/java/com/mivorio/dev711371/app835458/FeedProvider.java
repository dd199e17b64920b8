/*
 * Stores channels and items in one SQLite database and serves them by table URI or row URI. Every
 * operation first maps the URI to its table with tableUri, and row URIs add an _id condition ahead
 * of the caller's selection. Inserts, and any update or delete that changes rows, queue the table
 * URI with addPendingUri. query registers the same URI on its cursor, so watchers reload after
 * those changes.
 */
package com.mivorio.dev711371.app835458;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feed database (FeedContract): channels and their items. Inserting a channel whose link is
 * known returns the existing row unchanged. Changes notify the table's URI, which the lists'
 * loaders watch.
 */
public class FeedProvider extends SQLiteContentProvider {
    /**
     * Match codes for a table URI, or the same URI followed by a numeric row id.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE_NAME, CHANNELS);
        // # matches only digits, so channels/abc is unknown and makes tableUri throw.
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE_NAME + "/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.TABLE_NAME, ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.TABLE_NAME + "/#", ITEM_ID);
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        return new SQLiteOpenHelper(context, "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // link is UNIQUE, which is why insertInternal looks for a known link before
                // inserting.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, channel_id INTEGER REFERENCES channels(_id),"
                        + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
                        + " pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The table's URI: the one that is notified and watched. */
    private static Uri tableUri(Uri uri) {
        // Row and table URIs map to the same table URI, so a change to one row notifies everyone
        // watching the table.
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return FeedContract.ChannelsTable.CONTENT_URI;
            case ITEMS:
            case ITEM_ID:
                return FeedContract.ItemsTable.CONTENT_URI;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CHANNEL_ID || match == ITEM_ID;
    }

    /** A row URI limits the selection to its _id (taken as the first argument, see rowArgs). */
    private static String rowSelection(Uri uri, String selection) {
        // items/5 with the selection "channel_id = ?" becomes "(_id = ?) AND (channel_id = ?)".
        return isRow(uri) ? DatabaseUtils.concatenateWhere("_id = ?", selection) : selection;
    }

    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        // The id goes first to match the _id placeholder that rowSelection puts first; for items/5
        // with args ["3"] this gives ["5", "3"].
        String[] id = {uri.getLastPathSegment()};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    @Override
    public Uri insertInternal(Uri uri, ContentValues values) {
        Uri table = tableUri(uri);
        String tableName = table.getLastPathSegment();
        if (table.equals(FeedContract.ChannelsTable.CONTENT_URI)) {
            // The lookup is by link only, and a row it finds is returned without updating its
            // other columns or notifying anyone.
            Cursor known = database.query(tableName, new String[]{"_id"}, "link = ?",
                    new String[]{values.getAsString("link")}, null, null, null);
            try {
                if (known.moveToFirst()) {
                    return ContentUris.withAppendedId(table, known.getLong(0));
                }
            } finally {
                known.close();
            }
        }
        // Throws on a constraint failure instead of returning -1.
        long id = database.insertOrThrow(tableName, null, values);
        addPendingUri(table);
        return ContentUris.withAppendedId(table, id);
    }

    @Override
    public int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Uri table = tableUri(uri);
        int count = database.update(table.getLastPathSegment(), values, rowSelection(uri, selection), rowArgs(uri, selectionArgs));
        // When no rows change there is no notification, so watching loaders do not reload for
        // nothing.
        if (count > 0) {
            addPendingUri(table);
        }
        return count;
    }

    @Override
    public int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        Uri table = tableUri(uri);
        int count = database.delete(table.getLastPathSegment(), rowSelection(uri, selection), rowArgs(uri, selectionArgs));
        if (count > 0) {
            addPendingUri(table);
        }
        return count;
    }

    /** Items come in the order they were first written (the feed's order) unless sortOrder says otherwise. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri table = tableUri(uri);
        // Without a sort order, rows come by _id, which is insertion order, since updates keep a
        // row's _id.
        Cursor cursor = dbHelper.getReadableDatabase().query(table.getLastPathSegment(), projection,
                rowSelection(uri, selection), rowArgs(uri, selectionArgs), null, null, sortOrder == null ? "_id" : sortOrder);
        // Watches the table URI, the one that writes notify, so the cursor also sees changes made
        // through row URIs.
        cursor.setNotificationUri(getContext().getContentResolver(), table);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For example, items/5 gives vnd.android.cursor.item/vnd.<authority>.items; unknown URIs
        // throw from tableUri.
        String kind = isRow(uri) ? "item" : "dir";
        return "vnd.android.cursor." + kind + "/vnd." + FeedContract.AUTHORITY + "." + tableUri(uri).getLastPathSegment();
    }
}
