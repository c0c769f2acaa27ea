// Stand-in: Google Mobile Ads (shaded collections) map-based multimap: key -> collection of values.
package com.google.android.gms.internal.ads;

import java.util.Collection;
import java.util.Map;

public class jl1 implements ml1 {
    final Map<Object, Collection> map;
    int totalSize;

    /** A multimap over the given map; its collections are counted as they stand. */
    public jl1(Map<Object, Collection> map) {
        this.map = map;
        for (Collection values : map.values()) {
            totalSize += values.size();
        }
    }

    @Override
    public Map zzs() {
        return map;
    }

    /** Removes every value and key. */
    public void k() {
        for (Collection values : map.values()) {
            values.clear();
        }
        map.clear();
        totalSize = 0;
    }

    /** Number of values under all keys. */
    public int e() {
        return totalSize;
    }
}
