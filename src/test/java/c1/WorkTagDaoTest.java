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
        u_2 dao = new u_2(new k0.f_2(db, true));
        dao.b(new s_2("t1", "w1"));
        dao.b(new s_2("t1", "w1"));
        dao.b(new s_2("t2", "w1"));
        dao.b(new s_2("t3", "w2"));
        assertEquals(Arrays.asList("t1", "t2"), dao.a("w1"));
        assertTrue(dao.a(null).isEmpty());
        assertTrue(dao.a("none").isEmpty());
        dao.b(new s_2(null, "w1"));
        assertFalse(db.inTransaction());
        assertEquals(Arrays.asList("t1", "t2"), dao.a("w1"));
        db.close();
    }
}
