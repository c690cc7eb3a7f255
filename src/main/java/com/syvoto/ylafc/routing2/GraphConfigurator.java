package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.GridLayoutData;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * For internal use only.
 */
public final class GraphConfigurator<TNode, TEdge, TNodeLabel, TEdgeLabel>
        extends
        ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

    /**
     * These fields stay null until their getter or a setter creates them. apply passes them on as
     * they are, null included.
     */
    private FilterBuilder<TNode> nodeFilter;

    private Lookup<TNode, Object> nodeValues;

    private Lookup<TNode, InsetsD> nodeStyles;

    private GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> edgeData;

    /**
     * Gets the node filter built with a FilterBuilder&lt;TNode&gt;.
     * 
     * @return a FilterBuilder&lt;TNode&gt;.
     */
    @Nonnull
    public final FilterBuilder<TNode> getNodeFilter() {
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
        // Every node filter setter goes through getNodeFilter, so each one creates the builder if
        // it is missing.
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
     * Gets the {@link Lookup}&lt;TNode, Object&gt; instance for custom node
     * values.
     * 
     * @return a {@link Lookup}&lt;TNode, Object&gt;.
     */
    @Nonnull
    public final Lookup<TNode, Object> getNodeValues() {
        // The default lookup is built with a null default value.
        return (nodeValues = (nodeValues != null) ? nodeValues : new Lookup<TNode, Object>(null));
    }

    /**
     * Sets the {@link Lookup}&lt;TNode, Object&gt; instance for custom node
     * values.
     * 
     * @param value
     *            a {@link Lookup}&lt;TNode, Object&gt;.
     */
    public final void setNodeValues(@Nonnull Lookup<TNode, Object> value) {
        nodeValues = value;
    }

    /**
     * Sets the node value function.
     * 
     * @param value
     *            a {@link Function}&lt;TNode, ?&gt;.
     */
    public final void setNodeValueFunction(@Nullable Function<TNode, ? extends Object> value) {
        // The cast is unchecked. It is needed because the lookup takes a Function returning
        // Object, and it does not copy the function.
        getNodeValues().setFunction((Function<TNode, Object>) value);
    }

    /**
     * Sets the node value mapping.
     * 
     * @param value
     *            a {@link Cache}&lt;TNode, ?&gt;.
     */
    public final void setNodeValueMapping(@Nonnull Cache<TNode, ? extends Object> value) {
        // The cast is unchecked and only retypes the same cache.
        getNodeValues().setMapping((Cache<TNode, Object>) value);
    }

    /**
     * Sets the node value dictionary.
     * 
     * @param value
     *            a Map&lt;TNode, ?&gt;.
     */
    public final void setNodeValueDictionary(@Nullable Map<TNode, ? extends Object> value) {
        // The cast is unchecked and only retypes the same map.
        getNodeValues().setDictionary((Map<TNode, Object>) value);
    }

    /**
     * Sets the node value.
     * 
     * @param value
     *            an Object.
     */
    public final void setNodeValue(@Nullable Object value) {
        getNodeValues().setValue(value);
    }

    /**
     * Gets the node styles lookup.
     * 
     * @return a {@link Lookup}&lt;TNode, InsetsD&gt;.
     */
    @Nonnull
    public final Lookup<TNode, InsetsD> getNodeStyles() {
        // The default styles lookup is built with a null InsetsD default.
        return (nodeStyles = (nodeStyles != null) ? nodeStyles : new Lookup<TNode, InsetsD>(
                (InsetsD) null));
    }

    /**
     * Sets the node styles lookup.
     * 
     * @param value
     *            a {@link Lookup}&lt;TNode, InsetsD&gt;.
     */
    public final void setNodeStyles(@Nonnull Lookup<TNode, InsetsD> value) {
        nodeStyles = value;
    }

    /**
     * Sets the node style function.
     * 
     * @param value
     *            a {@link Function}&lt;TNode, InsetsD&gt;.
     */
    public final void setNodeStyleFunction(@Nullable Function<TNode, InsetsD> value) {
        // Like the node value setters, these style setters create the lookup through getNodeStyles
        // if it is missing.
        getNodeStyles().setFunction(value);
    }

    /**
     * Sets the node style mapping.
     * 
     * @param value
     *            a {@link Cache}&lt;TNode, InsetsD&gt;.
     */
    public final void setNodeStyleMapping(@Nonnull Cache<TNode, InsetsD> value) {
        getNodeStyles().setMapping(value);
    }

    /**
     * Sets the node style dictionary.
     * 
     * @param value
     *            a Map&lt;TNode, InsetsD&gt;.
     */
    public final void setNodeStyleDictionary(@Nullable Map<TNode, InsetsD> value) {
        getNodeStyles().setDictionary(value);
    }

    /**
     * Sets the node style.
     * 
     * @param value
     *            a {@link InsetsD}.
     */
    public final void setNodeStyle(@Nullable InsetsD value) {
        getNodeStyles().setValue(value);
    }

    /**
     * Gets the edge data.
     * 
     * @return a {@link GridLayoutData}&lt;TNode, TEdge, TNodeLabel,
     *         TEdgeLabel&gt;.
     */
    @Nonnull
    public final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getEdgeData() {
        // Created lazily, so apply skips edge data until this getter or setEdgeData has run.
        return (edgeData = (edgeData != null) ? edgeData
                : new GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel>());
    }

    /**
     * Sets the edge data.
     * 
     * @param value
     *            a {@link GridLayoutData}&lt;TNode, TEdge, TNodeLabel,
     *                  TEdgeLabel&gt;.
     */
    public final void setEdgeData(@Nonnull GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
        edgeData = value;
    }

    /**
     * Applies the configured values to the specified graph accessor.
     * 
     * @param graphAccessor
     *            a {@link Visitor}&lt;TNode, TEdge, TNodeLabel,
     *                  TEdgeLabel&gt;.
     */
    @Override
    @Deprecated
    @ApiMarker
    public void apply(
            Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graphAccessor) {
        // Node filter, node values and node styles are always handed over, even when null. Edge
        // data is applied last, and only when set.
        setNodeFlag(graphAccessor, Flags.NODE_FILTER, nodeFilter);
        setNodeValue(Object.class, graphAccessor, Flags.NODE_DATA, nodeValues);
        setNodeValue(InsetsD.class, graphAccessor, LayoutDefaults.NODE_MARGIN_KEY,
                nodeStyles);
        if (edgeData != null)
            edgeData.apply(graphAccessor);
    }

}
