/*
 * Checks o4.SequenceHelpers.toList and StringHelpers against fixed inputs. toList must return the
 * shared Collections.emptyList instance for no items and equal lists otherwise, and indexOf must
 * work on both a String and a StringBuilder. substringAfter must cut after the first separator and
 * return the whole text when there is none. substringAfterLastDot must return the text after the
 * last dot, empty when the dot ends the text and the whole text when there is no dot, and must
 * throw NullPointerException on null.
 */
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
        // The lambda gives toList an object that hands out a fresh iterator over the list on each
        // call.
        return o4.SequenceHelpers.toList(() -> items.iterator());
    }

    @Test
    public void sequenceToList() {
        assertSame(Collections.emptyList(), toList(new ArrayList<>()));
        assertEquals(Collections.singletonList("a"), toList(Arrays.asList("a")));
        assertEquals(Arrays.asList("a", "b", "c"), toList(Arrays.asList("a", "b", "c")));
    }

    @Test
    public void stringHelpers() {
        assertEquals(2, StringHelpers.indexOf("hello", "ll"));
        assertEquals(3, StringHelpers.indexOf(new StringBuilder("hello"), "lo"));
        assertEquals(0, StringHelpers.indexOf(new StringBuilder("hello"), "he"));
        assertEquals(-1, StringHelpers.indexOf(new StringBuilder("hello"), "low"));
        assertTrue(StringHelpers.startsWith("jar:file:/x", "jar"));
        assertFalse(StringHelpers.startsWith("file:/x", "jar"));
        assertEquals("b=c", StringHelpers.substringAfter("a=b=c", "="));
        assertEquals("abc", StringHelpers.substringAfter("abc", "="));
        assertEquals("Name", StringHelpers.substringAfterLastDot("com.x.Name"));
        assertEquals("", StringHelpers.substringAfterLastDot("a."));
        assertEquals("plain", StringHelpers.substringAfterLastDot("plain"));
    }

    @Test(expected = NullPointerException.class)
    public void nullTextIsRefused() {
        StringHelpers.substringAfterLastDot(null);
    }
}
