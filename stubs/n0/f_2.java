// Stand-in: SQLite program binding of a renamed Room support library (value first, then index).
package n0;

public interface f_2 {
    void o(int index);

    void S(String value, int index);
}
