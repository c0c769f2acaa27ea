// Stand-in: Room database of a renamed library over an android.database.sqlite database.
package k0;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;

public class f_2 {
    final SQLiteDatabase db;
    private final boolean allowMainThreadQueries;

    public f_2(SQLiteDatabase db, boolean allowMainThreadQueries) {
        this.db = db;
        this.allowMainThreadQueries = allowMainThreadQueries;
    }

    /** Refuses to run on the main thread unless main-thread queries are allowed. */
    public void b() {
        if (!allowMainThreadQueries && Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
        }
    }

    public void c() {
        db.beginTransaction();
    }

    public void n() {
        db.setTransactionSuccessful();
    }

    public void g() {
        db.endTransaction();
    }

    /** Runs the query with its arguments bound (NULL included). */
    public Cursor m(final h_2 query) {
        return db.rawQueryWithFactory((database, driver, table, program) -> {
            query.bindTo(program);
            return new SQLiteCursor(driver, table, program);
        }, query.sql, null, null);
    }

    SQLiteStatement compileStatement(String sql) {
        return db.compileStatement(sql);
    }
}
