package c1;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Each method releases its resources in a finally block, so they are freed even when the query or
 * insert throws.
 */
public final class u_2 implements t_2 {
    private final k0.f_2 database;
    private final k0.b_2 insertionAdapter;

    public u_2(k0.f_2 database) {
        this.database = database;
        insertionAdapter = new u_2$a(database);
    }

    /**
     * A null id binds SQL NULL, and work_spec_id=NULL matches no row, so the list comes back
     * empty. DISTINCT drops repeated tags.
     */
    public final ArrayList a(String workSpecId) {
        k0.h_2 query = k0.h_2.g("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1);
        if (workSpecId == null) {
            query.o(1);
        } else {
            query.S(workSpecId, 1);
        }
        k0.f_2 db = database;
        db.b();
        Cursor cursor = db.m(query);
        ArrayList tags;
        try {
            tags = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                tags.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
            query.m();
        }
        return tags;
    }

    public final void b(s_2 workTag) {
        k0.f_2 db = database;
        db.b();
        db.c();
        try {
            insertionAdapter.e(workTag);
            // n() is reached only when the insert does not throw; g() runs either way.
            db.n();
        } finally {
            db.g();
        }
    }
}
