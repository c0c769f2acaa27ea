// Stand-in: Room query of a renamed library: SQL plus its bound arguments (null binds SQL NULL).
package k0;

import android.database.sqlite.SQLiteProgram;

public final class h_2 implements n0.f_2 {
    final String sql;
    private String[] args;

    private h_2(String sql, int argCount) {
        this.sql = sql;
        this.args = new String[argCount];
    }

    public static h_2 g(String sql, int argCount) {
        return new h_2(sql, argCount);
    }

    @Override
    public void o(int index) {
        args[index - 1] = null;
    }

    @Override
    public void S(String value, int index) {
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
    public void m() {
        args = new String[args.length];
    }
}
