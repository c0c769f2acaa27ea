// Stand-in: Room insertion adapter of a renamed library: compiles its SQL once and inserts entities with it.
package k0;

import android.database.sqlite.SQLiteStatement;

public abstract class b_2 {
    private final f_2 database;
    private SQLiteStatement statement;

    public b_2(f_2 database) {
        this.database = database;
    }

    public abstract String b();

    public abstract void d(n0.f_2 statement, Object entity);

    public final void e(Object entity) {
        if (statement == null) {
            statement = database.compileStatement(b());
        }
        final SQLiteStatement compiled = statement;
        try {
            d(new n0.f_2() {
                @Override
                public void o(int index) {
                    compiled.bindNull(index);
                }

                @Override
                public void S(String value, int index) {
                    compiled.bindString(index, value);
                }
            }, entity);
            compiled.executeInsert();
        } finally {
            compiled.clearBindings();
        }
    }
}
