// Stand-in: hash capacity helper of a renamed Kotlin standard library.
package collections;

public final class CapacityUtils {
    /** Capacity that holds n entries without rehashing at the default load factor. */
    public static int mapCapacity(int n) {
        if (n < 3) {
            return n + 1;
        }
        return n < (1 << 30) ? (int) (n / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}
