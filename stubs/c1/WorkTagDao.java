// Stand-in: WorkManager work-tag data access interface (renamed).
package c1;

import java.util.List;

public interface WorkTagDao {
    List getTagsForWorkSpecId(String workSpecId);

    void insert(WorkTag workTag);
}
