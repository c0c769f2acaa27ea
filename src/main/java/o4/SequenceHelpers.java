/*
 * Drains a Kotlin Sequence into a new ArrayList in iteration order and returns what z3.d_2.a gives
 * for that list.
 */
package o4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;

public final class SequenceHelpers extends e_2 {
    public static final List toList(Sequence sequence) {
        ArrayList arrayList = new ArrayList();
        Iterator iterator = sequence.iterator();
        // Single pass over the iterator; an empty sequence yields an empty list.
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return z3.d_2.a(arrayList);
    }
}
