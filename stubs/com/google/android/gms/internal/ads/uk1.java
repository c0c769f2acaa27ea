// Stand-in: Google Mobile Ads (shaded collections) iterator over every value of a multimap, key by key.
package com.google.android.gms.internal.ads;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class uk1 implements Iterator {
    private final jl1 multimap;
    private final Iterator<Collection> keys;
    private Iterator values;
    private Iterator lastValues;

    public uk1(jl1 multimap) {
        this.multimap = multimap;
        this.keys = multimap.map.values().iterator();
    }

    @Override
    public boolean hasNext() {
        while (values == null || !values.hasNext()) {
            if (!keys.hasNext()) {
                return false;
            }
            values = keys.next().iterator();
        }
        return true;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        lastValues = values;
        return values.next();
    }

    @Override
    public void remove() {
        // Unlike the library's multimap iterator, this stub keeps a key whose collection this
        // removal empties.
        lastValues.remove();
        multimap.totalSize--;
    }
}
