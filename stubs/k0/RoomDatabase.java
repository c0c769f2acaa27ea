// Stand-in: Room database of a renamed library over an android.database.sqlite database.
package k0;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;

public class RoomDatabase {
    final SQLiteDatabase db;
    private final boolean allowMainThreadQueries;

    public RoomDatabase(SQLiteDatabase db, boolean allowMainThreadQueries) {
        this.db = db;
        this.allowMainThreadQueries = allowMainThreadQueries;
    }

    /** Refuses to run on the main thread unless main-thread queries are allowed. */
    public void assertNotSuspendingTransaction() {
        // In Room this method fails when code inherits a suspending transaction's context away
        // from that transaction's thread, but this stub checks for the main thread instead.
        if (!allowMainThreadQueries && Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    /** Runs the query with its arguments bound (NULL included). */
    public Cursor query(final RoomSQLiteQuery query) {
        return db.rawQueryWithFactory((database, driver, table, program) -> {
            query.bindTo(program);
            return new SQLiteCursor(driver, table, program);
        }, query.sql, null, null);
    }

    SQLiteStatement compileStatement(String sql) {
        return db.compileStatement(sql);
    }
}
