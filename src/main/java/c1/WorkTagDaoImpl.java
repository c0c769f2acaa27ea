/*
 * Reads and writes work-tag rows. getTagsForWorkSpecId returns the tags stored for one work spec
 * id, and insert adds one tag row through WorkTagInsertionAdapter inside a transaction. Both first
 * assert that the database is not inside a suspending transaction.
 */
package c1;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Each method releases its resources in a finally block, so they are freed even when the query or
 * insert throws.
 */
public final class WorkTagDaoImpl implements WorkTagDao {
    private final k0.RoomDatabase database;
    private final k0.EntityInsertionAdapter insertionAdapter;

    public WorkTagDaoImpl(k0.RoomDatabase database) {
        this.database = database;
        insertionAdapter = new WorkTagInsertionAdapter(database);
    }

    /**
     * A null id binds SQL NULL, and work_spec_id=NULL matches no row, so the list comes back
     * empty. DISTINCT drops repeated tags.
     */
    public final ArrayList getTagsForWorkSpecId(String workSpecId) {
        // The second argument is the number of bind slots, one for the single placeholder;
        // release() in the finally hands the acquired query back.
        k0.RoomSQLiteQuery query = k0.RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1);
        if (workSpecId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, workSpecId);
        }
        k0.RoomDatabase db = database;
        db.assertNotSuspendingTransaction();
        Cursor cursor = db.query(query);
        ArrayList tags;
        try {
            // getCount sizes the list up front. The cursor starts before the first row, so
            // moveToNext visits every row in turn.
            tags = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Column 0 is tag, the only column selected.
                tags.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
            query.release();
        }
        return tags;
    }

    public final void insert(WorkTag workTag) {
        k0.RoomDatabase db = database;
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            insertionAdapter.insert(workTag);
            // setTransactionSuccessful() is reached only when the insert does not throw;
            // endTransaction() runs either way.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
