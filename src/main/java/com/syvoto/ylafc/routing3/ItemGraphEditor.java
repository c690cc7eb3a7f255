package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * An {@link ItemGraphEditor} provides a convenient way to set up item graphs.
 *
 */
public final class ItemGraphEditor<TNode extends TItem, TEdge extends TItem, TItem> {

    /**
     * Sequencing constraints recorded by the editing methods; applySequenceOrdering leaves this
     * map unchanged whenever it adds key-based constraints.
     */
    private final SequenceMap<TItem> items = new SequenceMap<TItem>();
    private Lookup<TItem, Comparable> sortKeyProvider;

    /**
     * Adds an edge between two nodes.
     * Use this for node nodes.
     */
    public final void connectNodes(@Nonnull TNode source, @Nonnull TNode target) {
        // All connect methods record the same CONNECT entry; the overloads differ only in which of
        // node and edge types they accept.
        items.update(source, Neighbor.CONNECT, target, false);
    }

    /**
     * Adds an edge between two nodes.
     * Use this for node edges.
     */
    public final void connectNodeToEdge(@Nonnull TNode source, @Nonnull TEdge target) {
        items.update(source, Neighbor.CONNECT, target, false);
    }

    /**
     * Adds an edge between two nodes.
     * Use this for edge node.
     */
    public final void connectEdgeToNode(@Nonnull TEdge source, @Nonnull TNode target) {
        items.update(source, Neighbor.CONNECT, target, false);
    }

    /**
     * Adds an edge between two nodes.
     * Use this for edge edges.
     */
    public final void connectEdges(@Nonnull TEdge source, @Nonnull TEdge target) {
        items.update(source, Neighbor.CONNECT, target, false);
    }

    /**
     * Removes the given node.
     */
    public final void removeNode(@Nonnull TNode node) {
        items.update(node, Neighbor.REMOVE, null, false);
    }

    /**
     * Removes the given edge.
     */
    public final void removeEdge(@Nonnull TEdge edge) {
        items.update(edge, Neighbor.REMOVE, null, false);
    }

    /**
     * Hides the given node.
     * @param node The node to hide
     */
    public final void hideNode(@Nonnull TNode node) {
        items.update(node, Neighbor.HIDE, null, false);
    }

    /**
     * Hides the given edge.
     * @param edge The edge to hide
     */
    public final void hideEdge(@Nonnull TEdge edge) {
        items.update(edge, Neighbor.HIDE, null, false);
    }

    /**
     * Clears all items in this editor.
     */
    public final void clearItems() {
        items.clear();
    }

    /**
     * Returns the {@link Lookup} that provides sort keys for the items.
     * Items with a greater sort key are sequenced after items with a smaller one;
     * items without a sort key are not sequenced by key.
     * The lookup is created on first access.
     * @see #setSortKeyProvider(Lookup)
     * @return The sort key provider.
     */
    @Nonnull
    public final Lookup<TItem, Comparable> getSortKeyProvider() {
        // Creating the provider here makes it non-null, so any call to this getter or a setSortKey
        // method turns on key sequencing in applySequenceOrdering.
        return sortKeyProvider =
                sortKeyProvider != null ? sortKeyProvider : new Lookup<TItem, Comparable>((Comparable) null);
    }

    /**
     * @param sortKeyProvider a sortKeyProvider
     * @see #getSortKeyProvider()
     */
    public final void setSortKeyProvider(@Nonnull Lookup<TItem, Comparable> sortKeyProvider) {
        this.sortKeyProvider = sortKeyProvider;
    }

    /**
     * Defines the function to be used as the source of the sort key.
     * @param function the function, if any.
     */
    public final void setSortKeyFunction(@Nullable Function<TItem, ? extends Comparable> function){
        // Raw cast drops the wildcard so the lookup, typed on Comparable, accepts the function.
        getSortKeyProvider().setFunction((Function) function);
    }

    /**
     * Defines the mapping to be used as the source of the sort key.
     * @param mapping the mapping, if any.
     */
    public final void setSortKeyMapping(@Nonnull ValueMap2<TItem, ? extends Comparable> mapping){
        getSortKeyProvider().setMapping((ValueMap2)mapping);
    }

    /**
     * Defines the dictionary to be used as the source of the sort key.
     * @param dictionary the dictionary, if any.
     */
    public final void setSortKeyMap(@Nullable Map<TItem, ? extends Comparable> dictionary){
        getSortKeyProvider().setDictionary((Map)dictionary);
    }

    /**
     * Defines the constant to be used as the source of the sort key.
     * @param value the constant, if any.
     */
    public final void setSortKeyConstant(@Nullable Comparable value){
        getSortKeyProvider().setValue(value);
    }

    /**
     * Does nothing if no item was edited and no sort key provider exists. Otherwise it publishes a
     * handle mapping for every node and edge under both handle attributes.
     */
    final <TNodeLabel, TEdgeLabel> void applySequenceOrdering(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graphAccessor) {
        if(!items.isEmpty() || sortKeyProvider != null) {
            SequenceMap<TItem> seqMap = items;
            ValueMap2<TItem, Handle> handles;

            final int n = graphAccessor.getNodes().size() + graphAccessor.getEdges().size();
            // Works on a clone so repeated calls do not pile key constraints onto items. With no
            // nodes or edges, sorting is skipped but handles are still published.
            if (sortKeyProvider != null && n > 0) {
                // clone the subject, so that the original keeps its structure
                seqMap = items.clone();

                // The aggregated sort key of each item
                ValueMap2<TItem, Comparable> keyValueMap = sortKeyProvider.toMapping();

                // Nodes first, then edges, filling exactly n slots; the Object[] cast relies on
                // erasure.
                TItem[] sortContainer = (TItem[])new Object[n];
                int idx = 0;
                    for (TItem item : graphAccessor.getNodes()) {
                        sortContainer[idx++] = item;
                    }
                    for (TItem item : graphAccessor.getEdges()) {
                        sortContainer[idx++] = item;
                    }
                // Sort the items by their respective keys
                Collections2.sort(sortContainer, new ItemGraphEditor.SortKeyComparator<TNode, TEdge, TItem>(keyValueMap));

                // Sequence each item after all items of the previous, smaller key
                ArrayList<TItem> minElements = new ArrayList<TItem>();
                ArrayList<TItem> nextMinElements = new ArrayList<TItem>();
                Comparable prevKey = null;
                for (int i = 0; i < sortContainer.length; i++) {
                    TItem item = sortContainer[i];
                    Comparable key = keyValueMap.get2(item);
                    // stop at the first null element
                    if (key == null) {
                        // The comparator puts keyless items last, so everything from here on has
                        // no key and gets no constraint.
                        break;
                    }
                    // if the previous key is smaller than this key,
                    // all items in minElements need to be sequenced against the current item
                    if (prevKey != null && key.compareTo(prevKey) > 0) {
                        // Example: keys a=1, b=1, c=2, d=3 give a→c, b→c and c→d. Each item is
                        // linked only to the previous key group, and the chain supplies the rest.
                        minElements = nextMinElements;
                        nextMinElements = new ArrayList<TItem>();
                    }
                    prevKey = key;
                    nextMinElements.add(item);
                    for (TItem minElement : minElements) {
                        seqMap.update(minElement, Neighbor.CONNECT, item, false);
                    }
                }
            }
            // Handles are built only for the accessor's current nodes and edges.
            handles = seqMap.toMapping(CollectionUtils.concat(CollectionUtils.toList(graphAccessor.getNodes()), CollectionUtils.toList(graphAccessor.getEdges())));
            final ValueMap2 snapshot = handles;
            // Edge and node providers read the same handle map; the null fallback is cast to pick
            // the overload.
            ValueMap2 edgeProvider = ValueMap2.fromFunction(item -> (Handle) snapshot.get2(item), (KeyValueSink) null);
            ValueMap2 nodeProvider = ValueMap2.fromFunction(item -> (Handle) snapshot.get2(item), (KeyValueSink) null);
            ValueMapping.setEdgeProvider(Handle.class, graphAccessor, Attributes2.EDGE_HANDLES, edgeProvider);
            ValueMapping.setNodeProvider(Handle.class, graphAccessor, Attributes2.NODE_HANDLES, nodeProvider);
        }
    }

    /**
     * Orders items by their Comparable sort keys; items without a key come last.
     */
    private static final class SortKeyComparator<TNode extends TItem, TEdge extends TItem, TItem> implements Comparator<TItem> {
        private final ValueMap2<TItem, Comparable> mapping;
        public SortKeyComparator(ValueMap2<TItem, Comparable> mapping) {
            this.mapping = mapping;
        }

        @Override
        public final int compare(TItem lhs, TItem rhs) {
            Comparable l2=mapping.get2(lhs);
            Comparable r2=mapping.get2(rhs);
            if (l2 == null && r2 == null) {
                return 0;
            } else if (l2 == null) {
                return 1;
            } else if (r2 == null) {
                return -1;
            }

            // Keys of mutually incomparable types make this throw ClassCastException.
            return l2.compareTo(r2);
        }
    }
}
