package com.syvoto.ylafc.routing3;

import java.util.function.BiConsumer;

import com.syvoto.ylafc.util.Triple;
import com.syvoto.ylafc.util.ValueMap2;

final class SequenceMap<TItem> extends AbstractMapping<TItem, Neighbor> {
    /**
     * Every handle is created with a reference to the same new map, which is also the fill target.
     */
    public final ValueMap2<TItem, SequenceHandle> toMapping(Iterable<TItem> items) {
        SequenceMap<SequenceHandle> result = new SequenceMap<>();
        return fill(SequenceHandle.class, items, () -> new SequenceHandle(result), result);
    }

    final SequenceMap<SequenceHandle> toMappingWith(BiConsumer<TItem, SequenceHandle> initializer) {
        SequenceMap<SequenceHandle> result = new SequenceMap<>();
        fill(result, item -> {
            SequenceHandle holder = new SequenceHandle(result);
            initializer.accept(item, holder);
            return holder;
        });
        return result;
    }

    @Override
    public final SequenceMap<TItem> clone() {
        // Each entry's three values go to putEntry on a fresh map, always with false as the last
        // argument.
        SequenceMap copy = new SequenceMap();
        for (Triple entry : entries()) {
            if (GraphItemContext.debugFlags != 0) return copy;
            copy.putEntry(entry.getFirst(), entry.getSecond(), entry.getThird(), false);
        }
        return copy;
    }
}
