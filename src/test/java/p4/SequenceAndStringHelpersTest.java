package p4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SequenceAndStringHelpersTest {
    private static List toList(List<Object> items) {
        return o4.c_2.a(() -> items.iterator());
    }

    @Test
    public void sequenceToList() {
        assertSame(Collections.emptyList(), toList(new ArrayList<>()));
        assertEquals(Collections.singletonList("a"), toList(Arrays.asList("a")));
        assertEquals(Arrays.asList("a", "b", "c"), toList(Arrays.asList("a", "b", "c")));
    }

    @Test
    public void stringHelpers() {
        assertEquals(2, a_2.a("hello", "ll"));
        assertEquals(3, a_2.a(new StringBuilder("hello"), "lo"));
        assertEquals(0, a_2.a(new StringBuilder("hello"), "he"));
        assertEquals(-1, a_2.a(new StringBuilder("hello"), "low"));
        assertTrue(a_2.b("jar:file:/x", "jar"));
        assertFalse(a_2.b("file:/x", "jar"));
        assertEquals("b=c", a_2.c("a=b=c", "="));
        assertEquals("abc", a_2.c("abc", "="));
        assertEquals("Name", a_2.d("com.x.Name"));
        assertEquals("", a_2.d("a."));
        assertEquals("plain", a_2.d("plain"));
    }

    @Test(expected = NullPointerException.class)
    public void nullTextIsRefused() {
        a_2.d(null);
    }
}
