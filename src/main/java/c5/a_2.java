/*
 * Declares a, which takes another a_2, and b, which returns a u4.a_2.
 */
package c5;

public interface a_2 {
    void a(a_2 other);

    u4.a_2 b();
}
