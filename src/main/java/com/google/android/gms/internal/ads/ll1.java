/*
 * Collection view over all the values of the map i: clear, iteration and size go to i as a jl1,
 * while contains searches each per-key value collection from zzs().
 */
package com.google.android.gms.internal.ads;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

final class ll1 extends AbstractCollection {
    final ml1 i;

    ll1(ml1 map) {
        this.i = map;
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final void clear() {
        ((jl1) this.i).k();
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final boolean contains(Object obj) {
        // Stops at the first collection that holds obj; an empty map gives false.
        for (Collection collection : (Collection<Collection>) this.i.zzs().values()) {
            if (collection.contains(obj)) {
                return true;
            }
        }
        return false;
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.lang.Iterable
    public final Iterator iterator() {
        ml1 map = this.i;
        // i must be a jl1 at runtime, or the cast throws ClassCastException.
        return new uk1((jl1) map);
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public final int size() {
        ml1 map = this.i;
        return ((jl1) map).e();
    }
}
