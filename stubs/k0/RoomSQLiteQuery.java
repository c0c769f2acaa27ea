// Stand-in: Room query of a renamed library: SQL plus its bound arguments (null binds SQL NULL).
package k0;

import android.database.sqlite.SQLiteProgram;

public final class RoomSQLiteQuery implements n0.SupportSQLiteProgram {
    final String sql;
    private String[] args;

    private RoomSQLiteQuery(String sql, int argCount) {
        this.sql = sql;
        this.args = new String[argCount];
    }

    /**
     * In Room, acquire takes a query from a shared pool and release returns it there, but this
     * stub always builds a new query.
     */
    public static RoomSQLiteQuery acquire(String sql, int argCount) {
        return new RoomSQLiteQuery(sql, argCount);
    }

    @Override
    public void bindNull(int index) {
        args[index - 1] = null;
    }

    @Override
    public void bindString(int index, String value) {
        args[index - 1] = value;
    }

    void bindTo(SQLiteProgram program) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                program.bindNull(i + 1);
            } else {
                program.bindString(i + 1, args[i]);
            }
        }
    }

    /** Releases the query: its arguments are dropped. */
    public void release() {
        args = new String[args.length];
    }
}
