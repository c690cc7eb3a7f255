package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class allows applying filters and lookups to select a specific node subset which will then be marked for
 * the {@link ArrangementLayouter}.
 *
 * @see ArrangementLayouter#OFFSET_KEY
 * @see ArrangementLayouter#SELECTED_KEY
 */
public final class NodeSelector<TNode, TEdge, TNodeLabel, TEdgeLabel>
        extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

    private FilterBuilder<TNode> nodeSet;

    private Lookup<TNode, PointView> nodeValues;


    /**
     * Gets the node set or creates an empty set.
     * @see #setNodeSet(FilterBuilder)
     */
    @Nonnull
    public final FilterBuilder<TNode> getNodeSet() {
        // Created on first access and kept. Every filter and node setter below configures this
        // same builder.
        return nodeSet = nodeSet != null ? nodeSet : new FilterBuilder<>();
    }

    public final void setNodeSet(@Nonnull FilterBuilder<TNode> value) {
        this.nodeSet = value;
    }

    /**
     * Sets the given lookup as filter of the set of nodes to be processed.
     * @param value The lookup or filter.
     */
    public final void setNodeFilter(@Nullable final ValueMap2<TNode, Boolean> value) {
        getNodeSet().setMatcher(value);
    }

    /**
     * Sets the given predicate as filter of the set of nodes to be processed.
     * @param value The predicate.
     */
    public final void setNodeFilter(@Nullable final Predicate<TNode> value) {
        getNodeSet().setPredicate(value);
    }

    /**
     * Sets the given collection of nodes as the set of nodes to be processed.
     * @param value The nodes.
     */
    public final void addNodes(@Nullable final Iterable<TNode> value) {
        // Despite the method name, this delegates to setIterable on the shared builder.
        getNodeSet().setIterable(value);
    }

    /**
     * Sets the given graph item as the node to be processed.
     * @param value The item.
     */
    public final void addNode(@Nullable final TNode value) {
        getNodeSet().setItem(value);
    }

    /**
     * Gets the lookup which associates offset values with the nodes.
     * The offset key is used to pass offsets into the {@link ArrangementLayouter}.
     * @return The {@code lookup} instance.
     * @see #setNodeValues(Lookup)
     * @see ArrangementLayouter#OFFSET_KEY
     */
    @Nonnull
    public final Lookup<TNode, PointView> getNodeValues() {
        // Created on first access and kept, with a null default value, so all setNodeValues
        // overloads share one lookup.
        return nodeValues = nodeValues != null ? nodeValues : new Lookup<>((PointView) null);
    }

    public final void setNodeValues(@Nonnull Lookup<TNode, PointView> value) {
        this.nodeValues = value;
    }

    /**
     * Sets the given function provider to compute node values from nodes.
     * @see #getNodeValues()
     */
    public final void setNodeValues(@Nullable final Function<TNode, ? extends PointView> value) {
        // Unchecked cast. A function that returns a subtype of PointView still yields values
        // assignable to PointView.
        getNodeValues().setFunction((Function<TNode, PointView>) value);
    }

    /**
     * Sets the given value map to compute node values from nodes.
     * @see #getNodeValues()
     */
    public final void setNodeValues(@Nonnull final ValueMap2<TNode, ? extends PointView> value) {
        getNodeValues().setMapping((ValueMap2<TNode, PointView>) value);
    }

    /**
     * Sets the given {@link Map} to contain node values for some nodes.
     * @see #getNodeValues()
     */
    public final void setNodeValues(@Nullable final Map<TNode, ? extends PointView> value) {
        getNodeValues().setDictionary((Map<TNode, PointView>) value);
    }

    /**
     * Sets the default point to be applied for the case that no specific point can be found for a node.
     * @see #getNodeValues()
     */
    public final void setDefaultNodeValue(@Nullable final PointView value) {
        getNodeValues().setValue(value);
    }

    @Deprecated
    @ApiMarker
    @Override
    public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> accessor) {
        // Reads the fields directly. A node set or value lookup that was never accessed is passed
        // on as null.
        setNodeFlag(accessor, ArrangementLayouter.SELECTED_KEY, this.nodeSet);
        setNodeValueMapped(PointView.class, accessor, ArrangementLayouter.OFFSET_KEY,
                nodeValues, NodeSelector::copyValue);
    }

    /**
     * Builds a new SizeD from the point's coordinates, so OFFSET_KEY receives a SizeD rather than
     * the caller's object. For example, a point (3, 4) becomes SizeD(3, 4). Null stays null.
     */
    private static PointView copyValue(PointView sizeD) {
        return sizeD != null ? new SizeD(sizeD.getX(), sizeD.getY()) : null;
    }
}
