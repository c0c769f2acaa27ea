/*
 * Declares m, which takes an a_2 task and returns an Object.
 */
package c2;

public interface b_2 {
    Object m(a_2 task);

    interface a_2 {
        Object a();
    }
}
