// Stand-in: WorkManager work-tag entity (renamed): a tag and the id of the work spec it marks.
package c1;

public class WorkTag {
    public String tag;
    public String workSpecId;

    public WorkTag(String tag, String workSpecId) {
        this.tag = tag;
        this.workSpecId = workSpecId;
    }
}
