// Stand-in: WorkManager work-tag entity (renamed): a tag and the id of the work spec it marks.
package c1;

public class s_2 {
    public String a;
    public String b;

    public s_2(String tag, String workSpecId) {
        this.a = tag;
        this.b = workSpecId;
    }
}
