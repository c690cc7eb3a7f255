package com.syvoto.ylafc.layout2;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts user-specified filter-value pairs to callback-function-based property maps.
 *
 * TValue - The type of values assigned to selected items.
 * TItem  - The type of items whose properties are assigned.
 */
public final class A<TItem, TValue> {

    /** The type of value being mapped. */
    private final Class<TValue> B;

    /** The added value-selector pairs. */
    private final ArrayList<_B<TItem, TValue>> A = new ArrayList<>();

    @Deprecated
    @GA
    public A(final Class<TValue> valueType) {
        // The value type is passed on to graph.A when the mapping is applied.
        this.B = valueType;
    }

    /** Adds a new value accessor, item filter pair. */
    @Nonnull
    public final wA<TItem> A(@Nullable final TValue value) {
        // Every call adds a new rule, even for a value already added. Rules added earlier take
        // priority because lookups return the first match. The caller configures the returned
        // selector.
        final _B<TItem, TValue> entry = new _B<>(value);
        this.A.add(entry);
        return entry.B;
    }

    /** Removes all added mappings. */
    public final void A() {
        this.A.clear();
    }

    /** Assigns values to a property based on the given filters. */
    @SuppressWarnings("unchecked")
    @Deprecated
    @GA
    public final <TNode, TEdge, TNodeLabel, TEdgeLabel> void A(
            final com.syvoto.ylafc.C.gA<TNode, TEdge, TNodeLabel, TEdgeLabel> graph,
            final com.syvoto.ylafc.C.L.m<TValue> key) {
        // abort if there is nothing to add
        if (this.A.size() == 0) {
            // With no rules, the graph is not touched at all.
            return;
        }

        final com.syvoto.ylafc.C.L.r value = (key instanceof com.syvoto.ylafc.C.L.r)
                ? (com.syvoto.ylafc.C.L.r) key : null;

        if (key instanceof com.syvoto.ylafc.C.L.r) {
            final ArrayList<Map.Entry<TValue, mA<TNode, Boolean>>> nodeMap = new ArrayList<>();
            // _A keeps this list itself rather than a copy, so pairs appended below are seen by
            // later lookups.
            graph.A(this.B, value, new _A<>(nodeMap));
            for (final _B<TItem, TValue> entry : this.A) {
                // A rule whose selector returns no filter from H() never matches.
                final mA<TNode, Boolean> filter = (mA<TNode, Boolean>) entry.B.H();
                // collect node - accessor pairs
                if (filter != null) {
                    nodeMap.add(N.A(entry.A, filter));
                }
            }
        }
        final com.syvoto.ylafc.C.L.B cls = (key instanceof com.syvoto.ylafc.C.L.B)
                ? (com.syvoto.ylafc.C.L.B) key : null;

        // A key that is neither r nor B type leaves the graph unchanged.
        if (key instanceof com.syvoto.ylafc.C.L.B) {
            final ArrayList<Map.Entry<TValue, mA<TEdge, Boolean>>> edgeMap = new ArrayList<>();
            graph.A(this.B, cls, new _A<>(edgeMap));
            for (final _B<TItem, TValue> entry : this.A) {
                final mA<TEdge, Boolean> filter = (mA<TEdge, Boolean>) entry.B.H();
                // collect edge - accessor pairs
                if (filter != null) {
                    edgeMap.add(N.A(entry.A, filter));
                }
            }
        }
    }

    /** Returns the value of the first entry whose filter accepts a key. */
    private static final class _A<TKey, TResult, TItem, TValue> implements mA<TKey, TResult> {
        private final ArrayList<Map.Entry<TResult, mA<TKey, Boolean>>> A;

        public _A(final ArrayList<Map.Entry<TResult, mA<TKey, Boolean>>> entries) {
            this.A = entries;
        }

        @Override
        public final TResult B(TKey key) {
            // The first accepting filter decides. Null is returned when none accepts, which cannot
            // be told apart from a rule whose value is null.
            for (Map.Entry<TResult, mA<TKey, Boolean>> e : A) {
                if (e.getValue().B(key)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public final void A(TKey key, TResult value) { }
    }

    /** A rule for assigning a value to selected items. */
    private static final class _B<TItem, TValue> {
        /** The selector for the rule. */
        final wA<TItem> B;

        /** The value to assign. */
        final TValue A;

        /** Creates a new instance with a value and no selector. */
        public _B(final TValue value) {
            // Each rule starts with its own new selector.
            this.B = new wA<>();
            this.A = value;
        }
    }
}
