// Stand-in: list helpers of a renamed Kotlin standard library.
package z3;

import java.util.Collections;
import java.util.List;

public class d_2 {
    /** An empty list, a single-element list, or the list itself. */
    public static List a(List list) {
        switch (list.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return list;
        }
    }
}
