// Stand-in: SQLite program binding of a renamed Room support library.
package n0;

public interface SupportSQLiteProgram {
    void bindNull(int index);

    void bindString(int index, String value);
}
