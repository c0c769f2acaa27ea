// Stand-in: collection helpers of a renamed Kotlin standard library.
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    public static List toList(Iterable items) {
        return z3.d_2.a(toCollection(items, new ArrayList()));
    }

    public static <C extends Collection> C toCollection(Iterable items, C target) {
        for (Object item : items) {
            target.add(item);
        }
        return target;
    }
}
