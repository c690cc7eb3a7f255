package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class to assign node and edge creation filter predicates to a
 * Visitor.
 * 
 * @param <TNode>
 *            a TNode class.
 * @param <TEdge>
 *            a TEdge class.
 */
public final class GraphFilter<TNode, TEdge> {

    /**
     * These are the keys under which the matchers are registered on the accessor; they are fixed
     * at construction.
     */
    private final NamedKey<Boolean> nodeFilterPredicate;

    private final DefaultValueProperty<Boolean> edgeFilterPredicate;

    /**
     * The builder stays null until a getter or setter touches it. applyTo treats a null builder as
     * not configured.
     */
    private FilterBuilder<TNode> nodeFilter;

    private FilterBuilder<TEdge> edgeFilter;

    /**
     * Initializes a new instance of the GraphFilter&lt;TNode,TEdge&gt; class.
     * 
     * @param nodePredicate
     *            the key under which the node filter is registered.
     * @param edgePredicate
     *            the key under which the edge filter is registered.
     */
    GraphFilter(NamedKey<Boolean> nodePredicate, DefaultValueProperty<Boolean> edgePredicate) {
        nodeFilterPredicate = nodePredicate;
        edgeFilterPredicate = edgePredicate;
    }

    /**
     * Gets the node filter built with a FilterBuilder&lt;TNode&gt;.
     * 
     * @return a FilterBuilder&lt;TNode&gt;.
     */
    @Nonnull
    public final FilterBuilder<TNode> getNodeFilter() {
        // Every node setter goes through this getter, so any setter call creates a builder and
        // makes applyTo build a matcher from it.
        return (nodeFilter = (nodeFilter != null) ? nodeFilter : new FilterBuilder<>());
    }

    /**
     * Sets the node filter built with a FilterBuilder&lt;TNode&gt;.
     * 
     * @param value
     *            a FilterBuilder&lt;TNode&gt;.
     */
    public final void setNodeFilter(@Nonnull FilterBuilder<TNode> value) {
        nodeFilter = value;
    }

    /**
     * Sets the node matcher Cache.
     * 
     * @param value
     *            a {@link Cache}&lt;TNode, Boolean&gt;.
     */
    public final void setNodeMatcher(@Nullable Cache<TNode, Boolean> value) {
        getNodeFilter().setMatcher(value);
    }

    /**
     * Sets the node predicate.
     * 
     * @param value
     *            a {@link Predicate}&lt;TNode&gt;.
     */
    public final void setNodePredicate(@Nullable Predicate<TNode> value) {
        getNodeFilter().setPredicate(value);
    }

    /**
     * Sets the nodes iterable.
     * 
     * @param value
     *            an Iterable&lt;TNode&gt;.
     */
    public final void setNodeIterable(@Nullable Iterable<TNode> value) {
        getNodeFilter().setIterable(value);
    }

    /**
     * Sets the node item.
     * 
     * @param value
     *            a TNode.
     */
    public final void setNodeItem(@Nullable TNode value) {
        getNodeFilter().setItem(value);
    }

    /**
     * Gets the edge filter built with a FilterBuilder&lt;TEdge&gt;.
     * 
     * @return a FilterBuilder&lt;TEdge&gt;.
     */
    @Nonnull
    public final FilterBuilder<TEdge> getEdgeFilter() {
        // Same lazy creation as the node builder: any edge setter creates this builder.
        return (edgeFilter = (edgeFilter != null) ? edgeFilter : new FilterBuilder<>());
    }

    /**
     * Sets the edge filter built with a FilterBuilder&lt;TEdge&gt;.
     * 
     * @param value
     *            a FilterBuilder&lt;TEdge&gt;.
     */
    public final void setEdgeFilter(@Nonnull FilterBuilder<TEdge> value) {
        edgeFilter = value;
    }

    /**
     * Sets the edge matcher Cache.
     * 
     * @param value
     *            a {@link Cache}&lt;TEdge, Boolean&gt;.
     */
    public final void setEdgeMatcher(@Nullable Cache<TEdge, Boolean> value) {
        getEdgeFilter().setMatcher(value);
    }

    /**
     * Sets the edge predicate.
     * 
     * @param value
     *            a {@link Predicate}&lt;TEdge&gt;.
     */
    public final void setEdgePredicate(@Nullable Predicate<TEdge> value) {
        getEdgeFilter().setPredicate(value);
    }

    /**
     * Sets the edges iterable.
     * 
     * @param value
     *            an Iterable&lt;TEdge&gt;.
     */
    public final void setEdgeIterable(@Nullable Iterable<TEdge> value) {
        getEdgeFilter().setIterable(value);
    }

    /**
     * Sets the edge item.
     * 
     * @param value
     *            a TEdge.
     */
    public final void setEdgeItem(@Nullable TEdge value) {
        getEdgeFilter().setItem(value);
    }

    /**
     * Assigns the configured node and edge filters to the specified graph
     * accessor.
     * 
     * @param graphAccessor
     *            a {@link Visitor}&lt;TNode, TEdge, TNodeLabel,
     *                  TEdgeLabel&gt;.
     */
    final <TNodeLabel, TEdgeLabel> void applyTo(
            Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graphAccessor) {
        ValueMap2<TNode, Boolean> nodeFilterLocal = nodeFilter != null ? nodeFilter.buildMatcher()
                : null;
        ValueMap2<TEdge, Boolean> edgeFilterLocal = edgeFilter != null ? edgeFilter.buildMatcher()
                : null;
        // When neither builder was ever created, the accessor is left untouched.
        if (nodeFilterLocal == null && edgeFilterLocal == null)
            return;
        // Once either side is configured, both keys are registered, and the unconfigured side maps
        // everything to false. For example, setting only an edge predicate makes every node map to
        // false.
        ValueMapping.setNodeProvider(Boolean.class, graphAccessor, nodeFilterPredicate,
                nodeFilterLocal != null ? nodeFilterLocal : Cache.constant(false));
        ValueMapping.setEdgeProvider(Boolean.class, graphAccessor, edgeFilterPredicate,
                edgeFilterLocal != null ? edgeFilterLocal : Cache.constant(false));
    }

    /** Same as {@link #applyTo(Visitor)}. */
    final <TNodeLabel, TEdgeLabel> void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graphAccessor) {
        applyTo(graphAccessor);
    }
}
