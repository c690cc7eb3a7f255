package com.syvoto.ylafc.gridplacement;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.GridLayoutData;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.DefaultValueMap;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the per-node settings of the grid placement and registers them with a visitor.
 */
public final class GridLayoutStage<TNode, TEdge, TNodeLabel, TEdgeLabel>
    extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel>
{

    /**
     * Every node starts with a null cell. apply clears this map before registering it, so earlier
     * entries are dropped before each registration.
     */
    private final ValueMap2<TNode, PartitionGrid.GridCell> nodeCosts = new DefaultValueMap<>((PartitionGrid.GridCell)null);

    /**
     * Provides access to the grid cells of the nodes.
     */
    @Nonnull
    public final ValueMap2<TNode, PartitionGrid.GridCell> getNodeCosts() {
        return nodeCosts;
    }

    private Lookup<TNode, NodeStyle> nodeStyles;

    /**
     * Provides access to the node styles, creating the lookup on first access.
     */
    @Nonnull
    public final Lookup<TNode, NodeStyle> getNodeStyles() {
        // The lookup is created on first access. apply reads the field directly, so it registers
        // null until this getter or a setter has run.
        return nodeStyles = nodeStyles != null ? nodeStyles : new Lookup<>((NodeStyle)null);
    }

    /**
     * Sets the node style lookup.
     */
    public final void setNodeStyles(@Nonnull final Lookup<TNode, NodeStyle> styles) {
        this.nodeStyles = styles;
    }

    /**
     * Sets the node styles from a function.
     */
    @SuppressWarnings("unchecked")
    public final void setNodeStyles(final @Nullable Function<TNode, ? extends NodeStyle> function) {
        // The cast only widens the wildcard. Every value the function yields is still a NodeStyle,
        // so readers of the lookup see the declared type.
        getNodeStyles().setFunction((Function<TNode, NodeStyle>) function);
    }

    /**
     * Sets the node styles from a mapping.
     */
    @SuppressWarnings("unchecked")
    public final void setNodeStyles(@Nonnull final Cache<TNode, ? extends NodeStyle> cache) {
        getNodeStyles().setMapping((Cache<TNode, NodeStyle>) cache);
    }
    
    /**
     * Sets the node styles from a map.
     */
    @SuppressWarnings("unchecked")
    public final void setNodeStyles(final @Nullable Map<TNode, ? extends NodeStyle> map) {
        getNodeStyles().setDictionary((Map<TNode, NodeStyle>) map);
    }
    
    /**
     * Sets one node style for all nodes.
     */
    public final void setNodeStyles(final @Nullable NodeStyle value) {
        getNodeStyles().setValue(value);
    }

    private GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> edgeRouter;

    /**
     * Provides access to the nested layout data, creating it on first access.
     */
    @Nonnull
    public final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getEdgeRouter() {
        // Created lazily like the lookups. apply forwards to the nested data only if this getter
        // or the setter has run.
        return edgeRouter = edgeRouter != null ? edgeRouter : new GridLayoutData<>();
    }

    /**
     * Sets the nested layout data.
     */
    public final void setEdgeRouter(@Nonnull final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> router) {
        this.edgeRouter = router;
    }

    private Lookup<TNode, InsetsD> nodeSizes;

    /**
     * Provides access to the node sizes, creating the lookup on first access.
     */
    @Nonnull
    public final Lookup<TNode, InsetsD> getNodeSizes() { return nodeSizes = nodeSizes != null ? nodeSizes : new Lookup<>((InsetsD)null); }

    /**
     * Sets the node size lookup.
     */
    public final void setNodeSizes(@Nonnull final Lookup<TNode, InsetsD> sizes) {
        this.nodeSizes = sizes;
    }

    /**
     * Sets the node sizes from a function.
     */
    public final void setNodeSizes(final @Nullable Function<TNode, InsetsD> function) {
        getNodeSizes().setFunction(function);
    }
    
    /**
     * Sets the node sizes from a mapping.
     */
    public final void setNodeSizes(@Nonnull final Cache<TNode, InsetsD> cache) {
        getNodeSizes().setMapping(cache);
    }

    

    /**
     * Sets the node sizes from a map.
     */
    public final void setNodeSizes(final @Nullable Map<TNode, InsetsD> map) {
        getNodeSizes().setDictionary(map);
    }

    

    /**
     * Sets one node size for all nodes.
     */
    public final void setNodeSizes(final @Nullable InsetsD insets) {
        getNodeSizes().setValue(insets);
    }

    private Comparator<TNode> nodeOrder;

    /**
     * Provides access to the comparator for the node order.
     */
    @Nullable
    public final Comparator<TNode> getNodeOrder() { return this.nodeOrder; }

    /**
     * Sets the comparator for the node order.
     */
    public final void setNodeOrder(@Nullable final Comparator<TNode> comparator) { this.nodeOrder = comparator; }

    /**
     * Registers the configured node data with the given visitor.
     */
    @Override
    @Deprecated
    @ApiMarker
    public void apply(final Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor)
    {
        final boolean flag = GridKeys.controlFlag;
        setNodeValue(NodeStyle.class, visitor, GridKeys.NODE_STYLE_KEY, this.nodeStyles);
        // Node sizes are registered under the layout-wide provider key, not under a grid key.
        setNodeValue(InsetsD.class, visitor, LayoutDefaults.NODE_MARGIN_KEY, this.nodeSizes);

        if(this.edgeRouter != null)
            this.edgeRouter.apply(visitor);

        // The order key is registered only when a comparator is set. Otherwise the visitor gets no
        // value for it.
        final Comparator<TNode> nodeOrder = getNodeOrder();
        if (nodeOrder != null) {
            setNodeComparator(visitor, GridKeys.NODE_ORDER_KEY, nodeOrder);
        }

        ((DefaultValueMap) this.getNodeCosts()).clear();

        // This runs after the clear above, so the visitor always starts from an empty cell cache.
        setNodeProvider(PartitionGrid.GridCell.class, visitor, GridKeys.NODE_CELL_KEY, this.getNodeCosts());
        if (GraphElement.enabled) {
            GridKeys.controlFlag = !flag;
        }
    }
}
