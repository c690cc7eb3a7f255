/*
 * Static HashSet helpers: a size-based emptiness test, a bulk add from an Iterable of a subtype,
 * and an iterator accessor.
 */
package com.syvoto.ylafc.util;

import java.util.HashSet;
import java.util.Iterator;

@ApiMarker
@Deprecated
public final class HashSets {

    private HashSets() {

    }

    public static <T> boolean isEmpty(final HashSet<T> collection) {
        return collection.size() == 0;
    }

    /**
     * Duplicates are ignored by HashSet.add.
     */
    public static <T, TArg extends T> void addAll(HashSet<T> set, Iterable<TArg> all) {
        for (final TArg  element : all) {
            set.add(element);
        }
    }

    public static <T> Iterator<T> iterator(HashSet<T> set) {
        return set.iterator();
    }
}
