// Stand-in: sequence type of a renamed Kotlin standard library.
package o4;

import java.util.Iterator;

public interface b_2 {
    Iterator iterator();
}
