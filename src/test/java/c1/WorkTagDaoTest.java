/*
 * Checks the WorkTag DAO against an in-memory SQLite table with a composite primary key. Repeated
 * pairs are stored once, a lookup returns only the tags of the given work spec, and a null or
 * unknown id gives an empty list. An insert with a null tag, which the NOT NULL column rejects,
 * leaves no open transaction and no row behind.
 */
package c1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkTagDaoTest {
    @Test
    public void storedTagsAreListedOncePerWorkSpec() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE WorkTag (tag TEXT NOT NULL, work_spec_id TEXT NOT NULL, PRIMARY KEY(tag, work_spec_id))");
        WorkTagDaoImpl dao = new WorkTagDaoImpl(new k0.RoomDatabase(db, true));
        dao.insert(new WorkTag("t1", "w1"));
        // Same (tag, work_spec_id) pair as the line above, so the primary key keeps a single row
        // and "t1" is listed once.
        dao.insert(new WorkTag("t1", "w1"));
        dao.insert(new WorkTag("t2", "w1"));
        dao.insert(new WorkTag("t3", "w2"));
        assertEquals(Arrays.asList("t1", "t2"), dao.getTagsForWorkSpecId("w1"));
        assertTrue(dao.getTagsForWorkSpecId(null).isEmpty());
        assertTrue(dao.getTagsForWorkSpecId("none").isEmpty());
        dao.insert(new WorkTag(null, "w1"));
        assertFalse(db.inTransaction());
        assertEquals(Arrays.asList("t1", "t2"), dao.getTagsForWorkSpecId("w1"));
        db.close();
    }
}
