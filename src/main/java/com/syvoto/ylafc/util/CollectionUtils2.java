/*
 * Builds arrays, node lists and hash sets from the library's iterable types, and gives indexed
 * access into a sorted view. Arrays are created with Array.newInstance, so their runtime component
 * type is the given class rather than Object. NodeList results are filled with addLast and keep
 * the source's iteration order.
 */
package com.syvoto.ylafc.util;

import java.lang.reflect.Array;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public final class CollectionUtils2 {
    private CollectionUtils2() {
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    public static <TItem> TItem[] toArray(final Class<? super TItem> type, @Nonnull final TypedIterable<? extends TItem> items) {
        // The array length comes from items.size(), and each iterated item fills the next slot in
        // order.
        final TItem[] result = (TItem[]) Array.newInstance(type, items.size());

        if (result.length > 0) {
            int i = 0;
            for (final TItem item : items) {
                result[i++] = item;
        }
        } return result;
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    public static <TItem> TItem[] toArray(final Class<? super TItem> type, @Nonnull final NodeList<? extends TItem> items) {
        final TItem[] result = (TItem[]) Array.newInstance(type, items.size());

        int i = 0;
        // Walks the linked nodes from head through next until null, copying each value in list
        // order.
        for (Node2<? extends TItem> node = items.head(); null != node; node = node.next) {
            result[i++] = node.value;
        }

        return result;
    }

    /** The items of any iterable, in iteration order, in an array of the given component type. */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <TItem> TItem[] toArray(final Class<? super TItem> type, @Nonnull final Iterable<? extends TItem> items) {
        // The items are buffered in a list first, because a plain Iterable gives no size to
        // allocate the array up front.
        final java.util.ArrayList<TItem> list = new java.util.ArrayList<TItem>();
        for (final TItem item : items) {
            list.add(item);
        }
        // An array of exactly the list's size is filled and returned by toArray itself, so the
        // result has the requested component type.
        return list.toArray((TItem[]) Array.newInstance(type, list.size()));
    }

    @Deprecated
    @ApiMarker
    public static <TItem> NodeList<TItem> collect(final Class<TItem> type, final TypedIterable<TItem> items) {
        final NodeList<TItem> result = new NodeList<>();

        // The size check skips iterating a source that reports no items.
        if (items.size() > 0) {
            for (final TItem item : items) {
                result.addLast(item);
            }
        } return result;
    }

    @Deprecated
    @ApiMarker
    public static <TItem> NodeList<TItem> collectIterable(final Class<TItem> type, final Iterable<TItem> items) {
        final NodeList<TItem> result = new NodeList<>();

    for (final TItem item : items) {
            result.addLast(item);
        }

        return result;
    }

    /** Same as {@link #collectIterable(Class, Iterable)}. */
    public static <TItem> NodeList<TItem> toList(final Class<TItem> type, final Iterable<TItem> items) {
        return collectIterable(type, items);
    }

    /** Same as {@link #collectIterable(Class, Iterable)}. */
    public static <TItem> NodeList<TItem> toNodeList(final Class<TItem> type, final Iterable<TItem> items) {
        return collectIterable(type, items);
    }

    /** A new hash set of the items. */
    public static <TItem> java.util.HashSet<TItem> toSet(final Iterable<TItem> items) {
        final java.util.HashSet<TItem> result = new java.util.HashSet<>();
        for (final TItem item : items) {
            result.add(item);
        }
        return result;
    }

    @Deprecated
    @ApiMarker
    public static <TItem> TItem getAt(final SortedView<TItem> self, int index) {
        final int count = self.size();

        // Valid indices run from -count to count-1, and negative ones count from the end; any
        // other index gives null. Example: with count 5, index -2 becomes 3.
        if (index < -count || index >= count) {
            return null;
        }

        if (index < 0) {
            index = count + index;
        }

        int i;
        TItem o;

        // Walk from whichever end is closer to the index.
        if (index > count / 2) {
            // For an index past the middle, the walk steps back from the last element
            // count-index-1 times; with count 5 and index 3 that is one call to lower.
            i = count - index - 1;

            for (o = self.last2(); i-- > 0; o = self.lower(o))
                ;

            return o;
        } else {
            // Otherwise the walk steps forward from the first element index times, so index 0
            // returns first2 with no higher call.
            i = index;

            for (o = self.first2(); i-- > 0; o = self.higher(o))
                ;

            return o;
        }
    }
}
