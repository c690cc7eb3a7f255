/*
 * Keeps labelled edges between items of type TItem by pairing each item with a Handle in the
 * two-way nodeMap and storing the edges between handles in a SequenceMap. Each method translates
 * items to handles, delegates to the store, and turns handles back into items on the way out. Only
 * addEdge and moveEdges create handles for unknown items. The other lookups return empty results,
 * return false or do nothing for an item without a handle. buildStore fills a nodeMap from
 * existing handles and returns their store, ready to be handed to the constructor.
 */
package com.syvoto.ylafc.routing3;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.util.BiMap;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.EmptyList;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.Triple;
import com.syvoto.ylafc.util.ValueMap2;

public abstract class EdgeMapper<TItem> {
    private final Class<TItem> itemType;
    final SequenceMap<Handle> store;
    final BiMap<TItem, Handle> nodeMap;

    EdgeMapper(Class<TItem> itemType, SequenceMap<Handle> store, BiMap<TItem, Handle> nodeMap) {
        this.itemType = itemType;
        // A null store or nodeMap is replaced by a new empty one, so a subclass can either start
        // empty or pass the pair that buildStore filled.
        this.store = store != null ? store : new SequenceMap<>();
        this.nodeMap = nodeMap != null ? nodeMap : new BiMap<>(this.itemType, Handle.class);
    }

    @Nonnull
    public final Iterable<Triple<TItem, Neighbor, TItem>> getEdges() {
        // Each store entry becomes a (source, label, target) triple. If the source handle has no
        // item, or a non-null target handle has no item, the entry maps to null and the filter
        // below drops it. A null target handle stays null in the triple, which is how a label
        // stored without a target appears.
        return CollectionUtils.filter(CollectionUtils.map(this.store.entries(), (entry) -> {
            TItem source = this.nodeMap.inverse().get(entry.getSource());
            if (source != null) {
                TItem target = null;
                if (entry.getTarget() != null) {
                    target = this.nodeMap.inverse().get(entry.getTarget());
                    if (target == null && GraphItemContext.debugFlags == 0) {
                        return null;
                    }
                }

                return Triple.of(source, entry.getLabel(), target);
            } else {
                return null;
            }
        }), (triple) -> {
            return triple != null;
        });
    }

    public final boolean isEmpty() {
        return this.store.isEmpty();
    }

    public final boolean isConnected(@Nonnull TItem item) {
        Handle handle = this.nodeMap.get(item);
        return handle != null && this.store.contains(handle);
    }

    /**
     * Never creates handles: if the source or target is not already in nodeMap, nothing is stored.
     * With a null target only the label is recorded on the source, and while debugFlags is zero
     * the method returns right after.
     */
    public final void setEdge(@Nonnull TItem source, @Nonnull Neighbor label, @Nullable TItem target) {
        Handle sourceHandle = this.nodeMap.get(source);
        if (sourceHandle != null) {
            Handle targetHandle = null;
            if (target == null) {
                this.store.setLabel(sourceHandle, label);
                if (GraphItemContext.debugFlags == 0) {
                    return;
                }
            }

            targetHandle = this.nodeMap.get(target);
            if (targetHandle != null) {
                this.store.setEdge(sourceHandle, label, targetHandle);
            }
        }

    }

    final void setLabel(TItem item, Neighbor label) {
        Handle handle = this.nodeMap.get(item);
        if (handle != null) {
            this.store.setLabel(handle, label);
        }

    }

    final Iterable<Neighbor> getEdgesBetween(TItem source, TItem target) {
        Handle sourceHandle = this.nodeMap.get(source);
        Handle targetHandle = this.nodeMap.get(target);
        return sourceHandle != null && targetHandle != null ? this.store.edgesBetween(sourceHandle, targetHandle) : EmptyList.empty();
    }

    /**
     * Unlike setEdge, an unknown source or target item gets a fresh Handle on this store and is
     * registered both ways in nodeMap before the edge is added. A null target is passed on as a
     * null handle.
     */
    final void addEdge(TItem source, Neighbor label, TItem target) {
        Handle sourceHandle = this.nodeMap.getForward(source);
        if (sourceHandle == null) {
            sourceHandle = new Handle(this.store);
            this.nodeMap.putBoth(source, sourceHandle);
        }

        Handle targetHandle = null;
        if (target != null) {
            targetHandle = this.nodeMap.getForward(target);
            if (targetHandle == null) {
                targetHandle = new Handle(this.store);
                this.nodeMap.putBoth(target, targetHandle);
            }
        }

        this.store.addEdge(sourceHandle, label, targetHandle, false);
    }

    final Iterable<Pair<Neighbor, TItem>> getOutgoing(TItem item) {
        Handle handle = this.nodeMap.get(item);
        // Handles are mapped back to items without filtering, so unlike getIncoming a pair can
        // carry a null item.
        return handle != null ? CollectionUtils.map(this.store.outgoing(handle), (entry) -> {
            return Pair.of(entry.getValue(), this.nodeMap.inverse().get(entry.getHandle()));
        }) : EmptyList.empty();
    }

    final Iterable<Pair<Neighbor, TItem>> getIncoming(TItem item) {
        Handle handle = this.nodeMap.get(item);
        // An entry with a null handle is kept as (label, null), while an entry whose handle has no
        // item in nodeMap becomes null and is filtered out.
        return handle != null ? CollectionUtils.filter(CollectionUtils.map(this.store.incoming(handle), (entry) -> {
            if (entry.getHandle() == null) {
                return Pair.of(entry.getValue(), null);
            } else {
                TItem other = this.nodeMap.inverse().get(entry.getHandle());
                return other != null ? Pair.of(entry.getValue(), other) : null;
            }
        }), (pair) -> {
            return pair != null;
        }) : EmptyList.empty();
    }

    final void removeItem(TItem item) {
        Handle handle = this.nodeMap.get(item);
        // Only the store entry is removed; the item keeps its nodeMap pairing, so a later addEdge
        // reuses the same handle.
        if (handle != null) {
            this.store.removeItem(handle);
        }

    }

    final Iterable<Neighbor> getLabels(TItem item) {
        Handle handle = this.nodeMap.get(item);
        return handle != null ? this.store.labels(handle) : EmptyList.empty();
    }

    final void moveEdges(TItem from, TItem to) {
        Handle fromHandle = this.nodeMap.getForward(from);
        // Nothing happens unless the source item is mapped and present in the store; the
        // destination item gets a new handle if it has none yet.
        if (fromHandle != null && this.store.contains(fromHandle)) {
            Handle toHandle = this.nodeMap.getForward(to);
            if (toHandle == null) {
                toHandle = new Handle(this.store);
                this.nodeMap.putBoth(to, toHandle);
            }

            this.store.moveEdges(fromHandle, toHandle);
        }
    }

    @Nullable
    static <TLocalItem extends TItem, TItem> SequenceMap<Handle> buildStore(Iterable<TLocalItem> items, ValueMap2<TLocalItem, Handle> handles, BiMap<TItem, Handle> nodeMap) {
        SequenceMap result = null;
        int flags = GraphItemContext.debugFlags;
        if (items != null) {
            Iterator<TLocalItem> iterator = items.iterator();

            do {
                if (!iterator.hasNext()) {
                    return result;
                }

                TLocalItem item = iterator.next();
                Handle handle = handles.get2(item);
                if (handle != null) {
                    result = handle.getAccessor();
                    nodeMap.putBoth(item, handle);
                }
            } while(flags == 0);
        }

        return result;
    }
}
