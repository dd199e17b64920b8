/*
 * Base ContentProvider that wraps each insert, update and delete in a SQLite transaction and sends
 * change notifications only after that transaction ends. Subclasses supply the open helper and the
 * Internal methods that do the SQL, and call addPendingUri for each URI they touch;
 * notifyPendingChanges then notifies each distinct pending URI once. applyBatch runs all its
 * operations in one transaction, and sets a thread-local flag so the per-call methods skip their
 * own transaction and notification. Between operations that allow it, applyBatch yields the
 * database.
 */
package com.mivorio.dev711371.app835458;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Reassigned from the helper at the start of every write, so the Internal methods can use it
     * inside the current transaction.
     */
    protected SQLiteDatabase database;
    SQLiteOpenHelper dbHelper;
    /**
     * A set, so a URI added several times in one transaction is notified once; access is guarded
     * by locking on the set itself.
     */
    private Set<Uri> pendingUris;

    public abstract Uri insertInternal(Uri uri, ContentValues values);
    public abstract int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs);
    public abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);
    public abstract SQLiteOpenHelper createOpenHelper(Context context);

    @Override
    public boolean onCreate() {
        dbHelper = createOpenHelper(getContext());
        pendingUris = new HashSet<Uri>();
        return true;
    }
    
    protected final void addPendingUri(Uri uri) {
    	synchronized (pendingUris) {
    		pendingUris.add(uri);
    	}
    }

    /**
     * Per thread, so a batch running on one thread does not change how calls on other threads
     * behave.
     */
    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();

    private boolean isInBatch() {
        // An unset value counts as not in a batch.
        return batchMode.get() != null && batchMode.get().booleanValue();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	Uri u;
        // setTransactionSuccessful is reached only if insertInternal returns normally, so an
        // exception rolls the insert back and skips the notification.
        if (!isInBatch()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
            	u = insertInternal(uri, values);
            	database.setTransactionSuccessful();
            } finally {
            	database.endTransaction();
            }
            notifyPendingChanges();
        } else {
        	// Inside a batch, applyBatch owns the transaction and sends the notifications when it
        	// ends.
        	u = insertInternal(uri, values);
        }
        return u;
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
    	// Always opens its own transaction, even inside a batch. It returns the array length, not
    	// anything reported by insertInternal.
    	int numValues = values.length;
    	database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
        	for (int i = 0; i < numValues; i++) {
        		insertInternal(uri, values[i]);
        		// Lets other threads use the database between rows if they are waiting for it.
        		database.yieldIfContendedSafely();
        	}
        	database.setTransactionSuccessful();
        } finally {
        	database.endTransaction();
        }
        notifyPendingChanges();
        return numValues;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	int u;
        if (!isInBatch()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                u = updateInternal(uri, values, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingChanges();
        } else {
            u = updateInternal(uri, values, selection, selectionArgs);
        }
        return u;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	int d = 0;
        if (!isInBatch()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                d = deleteInternal(uri, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingChanges();
        } else {
            d = deleteInternal(uri, selection, selectionArgs);
        }
        return d;
    }

    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;

    @Override
    public android.content.ContentProviderResult[] applyBatch (ArrayList<ContentProviderOperation> operations)
    		throws OperationApplicationException {
    	database = dbHelper.getWritableDatabase();
    	database.beginTransaction();
        try {
            batchMode.set(true);
            final int size = operations.size();
            final android.content.ContentProviderResult[] results = new android.content.ContentProviderResult[size];
            int numOperations = 0;
            int numYields = 0;
            for (int i = 0; i < size; i++) {
                // Counts operations since the last yield point. With no yield-allowed operations,
                // i = 499 brings the count to 500 and the exception is thrown before that 500th
                // operation is applied; numYields reports the successful yields so far.
                if (++numOperations >= MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException(
                            "Too many content provider operations between yield points. "
                                    + "The maximum number of operations per yield point is "
                                    + MAX_OPERATIONS_PER_YIELD_POINT, numYields);
                }
                final ContentProviderOperation operation = operations.get(i);
                operation.getUri();
                // The first operation never yields. After a yield the thread sleeps up to 4000 ms,
                // and the counter resets whether or not a yield actually happened.
                if (i > 0 && operation.isYieldAllowed()) {
                    if (database.yieldIfContendedSafely(4000L)) {
                        numYields++;
                    }
                    numOperations = 0;
                }
                // Each operation gets the results so far, so it can refer back to earlier
                // operations' outcomes.
                results[i] = operation.apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            // The flag is cleared first. If setTransactionSuccessful was not reached,
            // endTransaction rolls everything back, yet the pending URIs are still notified.
            batchMode.set(false);
            database.endTransaction();
            notifyPendingChanges();
        }
    }

    private void notifyPendingChanges() {
    	Set<Uri> uris;
    	synchronized (pendingUris) {
    		// Copies and clears under the lock, then notifies outside it. A URI added after the
    		// copy waits for the next call.
    		uris = new HashSet<Uri>(pendingUris);
    		pendingUris.clear();
    	}
		ContentResolver cr = getContext().getContentResolver();
    	for (Uri uri : uris) {
    		// The last argument is false, so the change does not ask for a network sync.
    		cr.notifyChange(uri, null, false);
    	}
    }

}
