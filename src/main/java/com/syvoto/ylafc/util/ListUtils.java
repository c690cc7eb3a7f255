/*
 * Static list and collection helpers, mostly thin delegations, plus a fixed-size indexed iterator
 * returned by iterator(ArrayList). removeAll picks its lookup structure from the type and size of
 * the removal collection before filtering. toArray fills a caller-supplied array in place when
 * that array is large enough.
 */
package com.syvoto.ylafc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public final class ListUtils {
    private ListUtils() {
    }

    public static <T> boolean isEmpty(Collection<T> instance) {
        return instance.size() == 0;
    }

    /** Appends the items to the end of the list, in their order. */
    public static <T> void appendAll(ArrayList<T> instance, Collection<? extends T> items) {
        instance.addAll(items);
    }

    /** Appends the items to the end of the list, in their order. */
    public static <T> void addAll(NodeList<T> instance, Iterable<? extends T> items) {
        instance.addAll(items);
    }

    /** Appends the items to the end of the collection, in their order. */
    public static <T> void addAll(Collection<T> instance, Iterable<? extends T> items) {
        AddAllHelper.addAll(instance, items);
    }

    public static <T> T removeLast(ArrayList<T> instance) {
        // On an empty list the index is -1, so get throws IndexOutOfBoundsException before
        // anything is removed.
        int index = instance.size() - 1;
        T last = instance.get(index);
        instance.remove(index);
        return last;
    }

    public static <T> Iterator<T> iterator(ArrayList<T> items) {
        return new IndexedListIterator<>(items, 0);
    }

    public static <T> void addAllIfNotEmpty(Collection<T> items, Iterable<? extends T> itemsToAdd) {
        // The helper is not called at all when itemsToAdd yields no element.
        if (itemsToAdd.iterator().hasNext()) {
            AddAllHelper.addAll(items, itemsToAdd);
        }
    }

    public static <T> boolean removeAll(List<T> items, @Nonnull Collection<T> itemsToRemove) {
        // sets and small lists are used directly, everything else is converted for fast lookup
        var fastLookup = itemsToRemove instanceof Set
                || (itemsToRemove instanceof List && itemsToRemove.size() < 9) ? itemsToRemove : CollectionUtils.toLookupSet(itemsToRemove);
        int size = items.size();
        ListUtils2.removeMatching(items, (var x) -> fastLookup.contains(x));
        // Returns true when at least one element matched and was removed.
        return size != items.size();
    }

    public static <T> T[] toArray(ArrayList<T> items, T[] array) {
        //noinspection ConstantConditions
        if ((array == null) || (array.length < items.size())) {
            return (array == null) ? (T[]) items.toArray() : items.toArray(array);
        }

        // Otherwise the items are copied in place and the same array is returned. Slots from size
        // onward keep their old contents, so two items in a five-slot array leave indices 2 to 4
        // untouched.
        int i = 0;
        while (i < items.size()) {
            array[i] = items.get(i);

            i++;
        }

        //noinspection ConstantConditions
        return array;
    }

    static final class IndexedListIterator<T> implements Iterator<T> {

        private final List<T> list;
        private final int size;
        private int index;

        public IndexedListIterator(List<T> items, int startIndex) {
            this.list = items;
            this.index = startIndex;
            // The size is read once here, so elements added later are never visited, and removals
            // can make get fail.
            this.size = this.list.size();
        }

        @Override
        public final boolean hasNext() {
            try {
                return index < size;
            } catch (IllegalStateException e) {
                throw e;
            }

        }

        @Override
        public final T next() {
            if (hasNext()) {
                T item = this.list.get(this.index);
                this.index++;
                return item;
            }

            throw new IllegalStateException("Iterator has no next element");
        }
    }
}
