// Stand-in: WorkManager work-tag data access interface (renamed).
package c1;

import java.util.List;

public interface t_2 {
    List a(String workSpecId);

    void b(s_2 workTag);
}
