// Stand-in: integer progression of a renamed Kotlin standard library.
package m4;

public class c_2 {
    private final int first;
    private final int last;
    private final int step;

    public c_2(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    public final int b() {
        return first;
    }

    public final int e() {
        return last;
    }

    public final int f() {
        return step;
    }
}
