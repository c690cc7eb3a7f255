package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.GeometryCopies;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Node mappings that apply lookups and grid layout data to a graph.
 */
public final class NodeMappings<TNode, TEdge, TNodeLabel, TEdgeLabel>
        extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

    private Lookup<TNode, PointLike> nodeColors;

    private Lookup<TNode, InsetsD> nodeLabels;

    private GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> nodeData;

    /**
     * Gets the lookup that associates a color with a node.
     * @see GridLayouter#SNAP_MODE_KEY
     */
    @Nonnull
    public final Lookup<TNode, PointLike> getNodeColors() {
        // Created on first access and kept, with a null default value. Every setNodeColors
        // overload and setDefaultNodeColor goes through this getter, so they all configure the
        // same lookup.
        return nodeColors = nodeColors != null ? nodeColors : new Lookup<>((PointLike) null);
    }

    public final void setNodeColors(@Nonnull final Lookup<TNode, PointLike> value) {
        nodeColors = value;
    }

    /**
     * Sets the given function provider to compute node colors from nodes.
     * @see #getNodeColors()
     */
    public final void setNodeColors(@Nullable final Function<TNode, ? extends PointLike> value) {
        // Unchecked cast. A function that returns a subtype of PointLike still yields values
        // assignable to PointLike.
        getNodeColors().setFunction((Function<TNode, PointLike>) value);
    }

    /**
     * Sets the given value map to compute node colors from nodes.
     * @see #getNodeColors()
     */
    public final void setNodeColors(@Nonnull final ValueMap2<TNode, ? extends PointLike> map) {
        getNodeColors().setMapping((ValueMap2<TNode, PointLike>) map);
    }

    /**
     * Sets the given {@link Map} to contain node colors for some nodes.
     * @see #getNodeColors()
     */
    public final void setNodeColors(@Nullable final Map<TNode, ? extends PointLike> value) {
        getNodeColors().setDictionary((Map<TNode, PointLike>) value);
    }

    /**
     * Sets the default node color for the case that no specific color can be found for a node.
     * @see #getNodeColors()
     */
    public final void setDefaultNodeColor(@Nullable final PointLike value) {
        getNodeColors().setValue(value);
    }

    /**
     * Lookup for node label insets.
     * @see #setNodeLabels(Lookup)
     * @see LayoutDefaults#NODE_MARGIN_KEY
     */
    @Nonnull
    public final Lookup<TNode, InsetsD> getNodeLabels() {
        // Created on first access and kept, with a null default value. All node label setters
        // share this instance.
        return nodeLabels = nodeLabels != null ? nodeLabels : new Lookup<>((InsetsD) null);
    }

    public final void setNodeLabels(@Nonnull final Lookup<TNode, InsetsD> value) {
        this.nodeLabels = value;
    }

    /**
     * Sets the given function provider to compute node label insets from nodes.
     * @see #getNodeLabels()
     */
    public final void setNodeLabels(@Nullable final Function<TNode, InsetsD> value) {
        getNodeLabels().setFunction(value);
    }

    /**
     * Sets the given value map to compute node label insets from nodes.
     * @see #getNodeLabels()
     */
    public final void setNodeLabels(@Nonnull final ValueMap2<TNode, InsetsD> value) {
        getNodeLabels().setMapping(value);
    }

    /**
     * Sets the given {@link Map} to contain node label insets for some nodes.
     * @see #getNodeLabels()
     */
    public final void setNodeLabels(@Nullable final Map<TNode, InsetsD> value) {
        getNodeLabels().setDictionary(value);
    }

    /**
     * Sets the default node label insets for the case that no specific insets can be found for a node.
     * @see #getNodeLabels()
     */
    public final void setDefaultNodeLabel(@Nullable final InsetsD value) {
        getNodeLabels().setValue(value);
    }

    /**
     * The grid layout data that is applied along with these mappings.
     */
    @Nonnull
    public final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getNodeData() {
        // Created on first access and kept, so configuring the returned data changes what apply
        // applies.
        return nodeData = nodeData != null ? nodeData : new GridLayoutData<>();
    }

    public final void setNodeData(@Nonnull
                                          GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
        this.nodeData = value;
    }

    /**
     * Reads the fields directly, not through the getters. A lookup that was never accessed or set
     * is passed on as null. The order is: label insets, then grid data, then colors.
     */
    @Deprecated
    @ApiMarker
    @Override
    public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> accessor) {
        setNodeValue(InsetsD.class, accessor,
                LayoutDefaults.NODE_MARGIN_KEY, nodeLabels);
        // Grid layout data is applied only if it was set or created through getNodeData.
        if (this.nodeData != null) {
            this.nodeData.apply(accessor);
        }
        // Colors reach SNAP_MODE_KEY through GeometryCopies::copyPoint rather than as the stored
        // objects.
        setNodeValueMapped(PointLike.class, accessor, GridLayouter.SNAP_MODE_KEY, nodeColors, GeometryCopies::copyPoint);
    }
}
