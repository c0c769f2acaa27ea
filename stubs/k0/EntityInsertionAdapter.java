// Stand-in: Room insertion adapter of a renamed library: compiles its SQL once and inserts entities with it.
package k0;

import android.database.sqlite.SQLiteStatement;

public abstract class EntityInsertionAdapter {
    private final RoomDatabase database;
    private SQLiteStatement statement;

    public EntityInsertionAdapter(RoomDatabase database) {
        this.database = database;
    }

    public abstract String createQuery();

    public abstract void bind(n0.SupportSQLiteProgram statement, Object entity);

    /**
     * In Room, insert first checks that it is not on the main thread unless main-thread queries
     * are allowed, but this stub never checks the thread.
     */
    public final void insert(Object entity) {
        if (statement == null) {
            statement = database.compileStatement(createQuery());
        }
        final SQLiteStatement compiled = statement;
        try {
            bind(new n0.SupportSQLiteProgram() {
                @Override
                public void bindNull(int index) {
                    compiled.bindNull(index);
                }

                @Override
                public void bindString(int index, String value) {
                    compiled.bindString(index, value);
                }
            }, entity);
            compiled.executeInsert();
        } finally {
            compiled.clearBindings();
        }
    }
}
