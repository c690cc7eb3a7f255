/*
 * Maps items to Neighbor placement constraints. It can derive a SequenceMap keyed by new Handle
 * objects, each of which is created with a reference to that derived map.
 */
package com.syvoto.ylafc.routing3;

import java.util.function.BiConsumer;

import com.syvoto.ylafc.util.Triple;
import com.syvoto.ylafc.util.ValueMap2;

final class SequenceMap<TItem> extends AbstractMapping<TItem, Neighbor> {
    /**
     * Builds the Handles through fill's factory and returns what fill returns.
     */
    public final ValueMap2<TItem, Handle> toMapping(Iterable<TItem> items) {
        SequenceMap<Handle> result = new SequenceMap<>();
        return fill(Handle.class, items, () -> new Handle(result), result);
    }

    /**
     * Each Handle is passed to the initializer before it is stored, and the derived map is
     * returned.
     */
    final SequenceMap<Handle> toMappingWith(BiConsumer<TItem, Handle> initializer) {
        SequenceMap<Handle> result = new SequenceMap<>();
        fill(result, item -> {
            Handle holder = new Handle(result);
            initializer.accept(item, holder);
            return holder;
        });
        return result;
    }

    /** Whether any constraint is recorded. */
    final boolean isActive() {
        return !isEmpty();
    }

    @Override
    public final SequenceMap<TItem> clone() {
        SequenceMap copy = new SequenceMap();
        for (Triple entry : entries()) {
            if (GraphItemContext.debugFlags != 0) return copy;
            copy.putEntry(entry.getFirst(), entry.getSecond(), entry.getThird(), false);
        }
        return copy;
    }
}
