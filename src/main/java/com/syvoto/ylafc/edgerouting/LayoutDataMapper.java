/*
 * Holds per-item lookups for edges, nodes and edge labels, plus comparator and labeling settings,
 * and writes them into a graph accessor when apply runs. Each lookup is created by its getter on
 * first access, with a null default value. The overloaded setters either replace a whole lookup or
 * pass a function, mapping, map or single value into the current one, creating it first if needed.
 * apply registers the edge and node lookups, resolves the node-edge comparator against the
 * accessor, registers the two Object edge lookups and the edge label parameters, and then hands
 * the accessor to the labeling configuration.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.layout2.ComparatorConfig;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds per-item layout data and registers it with a graph accessor.
 */
public final class LayoutDataMapper<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

    /**
     * Edge lookup of SegmentLengths values. It stays null until getEdgeLayouts or
     * setEdgeLayouts(Lookup) runs, and apply reads the field directly rather than through the
     * getter.
     */
    private Lookup<TEdge, SegmentLengths> edgeLayouts;

    @Nonnull
    public final Lookup<TEdge, SegmentLengths> getEdgeLayouts() {
        // Creating the lookup here with a null default gives every other setter overload an
        // instance to write into.
        edgeLayouts = edgeLayouts != null ? edgeLayouts : new Lookup<>((SegmentLengths)null);
        return edgeLayouts;
    }

    /**
     * Replaces the lookup instance itself, so anything the other overloads put into the previous
     * instance is no longer used.
     */
    public final void setEdgeLayouts(@Nonnull Lookup<TEdge, SegmentLengths> edgeLayouts) {
        this.edgeLayouts = edgeLayouts;
    }

    /**
     * The unchecked cast only narrows the wildcard; the function still returns
     * SegmentLengths instances.
     */
    public final void setEdgeLayouts(@Nullable Function<TEdge, ? extends SegmentLengths> lookup) {
        // Goes through the getter, so the function is installed on the current lookup, which is
        // created first if it does not exist yet.
        getEdgeLayouts().setFunction((Function<TEdge, SegmentLengths>) lookup);
    }

    public final void setEdgeLayouts(@Nonnull ValueMap2<TEdge, ? extends SegmentLengths> mapping) {
        // Same route as the function overload, but it installs a ValueMap2 through setMapping.
        getEdgeLayouts().setMapping((ValueMap2<TEdge, SegmentLengths>) mapping);
    }

    public final void setEdgeLayouts(@Nullable Map<TEdge, ? extends SegmentLengths> mapping) {
        // Installs a plain Map through setDictionary on the current lookup.
        getEdgeLayouts().setDictionary((Map<TEdge, SegmentLengths>) mapping);
    }

    /**
     * Passes a single SegmentLengths instance to the lookup's setValue. Because it goes through
     * the getter, this also creates the lookup.
     */
    public final void setEdgeLayoutValue(@Nullable SegmentLengths layout) {
        getEdgeLayouts().setValue(layout);
    }

    /**
     * Node lookup of EdgeStyler values. It follows the same lazy pattern as the edge layouts, and
     * apply registers it under Config.NODE_LAYOUT_KEY.
     */
    private Lookup<TNode, EdgeStyler> nodeLayouts;

    @Nonnull
    public final Lookup<TNode, EdgeStyler> getNodeLayouts() {
        nodeLayouts = nodeLayouts != null ? nodeLayouts : new Lookup<>((EdgeStyler) null);
        return nodeLayouts;
    }

    public final void setNodeLayouts(@Nonnull Lookup<TNode, EdgeStyler> nodeLayouts) {
        this.nodeLayouts = nodeLayouts;
    }

    public final void setNodeLayouts(@Nullable Function<TNode, ? extends EdgeStyler> lookup) {
        getNodeLayouts().setFunction((Function<TNode, EdgeStyler>) lookup);
    }

    public final void setNodeLayouts(@Nonnull ValueMap2<TNode, ? extends EdgeStyler> mapping) {
        getNodeLayouts().setMapping((ValueMap2<TNode, EdgeStyler>) mapping);
    }

    public final void setNodeLayouts(@Nullable Map<TNode, ? extends EdgeStyler> mapping) {
        getNodeLayouts().setDictionary((Map<TNode, EdgeStyler>) mapping);
    }

    public final void setNodeLayoutValue(@Nullable EdgeStyler layout) {
        getNodeLayouts().setValue(layout);
    }

    private ComparatorConfig<TNode, TEdge> comparators;

    @Nonnull
    public final ComparatorConfig<TNode, TEdge> getComparators() {
        // Created on first access; apply always reads it through this getter, so comparators are
        // resolved even when never configured.
        this.comparators = this.comparators != null ? this.comparators : new ComparatorConfig<>() ;
        return this.comparators;
    }

    public final void setComparators(@Nonnull ComparatorConfig<TNode, TEdge> value) {
        this.comparators = value;
    }

    /**
     * Edge lookup with Object values. apply registers it under
     * LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY.
     */
    private Lookup<TEdge, Object> edgeLabels;

    @Nonnull
    public final Lookup<TEdge, Object> getEdgeLabels() {
        edgeLabels = edgeLabels != null ? edgeLabels : new Lookup<>(null);
        return edgeLabels;
    }

    public final void setEdgeLabels(@Nonnull Lookup<TEdge, Object> value) {
        edgeLabels = value;
    }

    public final void setEdgeLabels(@Nullable Function<TEdge, ? extends Object> value) {
        getEdgeLabels().setFunction((Function<TEdge, Object>) value);
    }

    public final void setEdgeLabels(@Nonnull ValueMap2<TEdge, ? extends Object> mapping) {
        getEdgeLabels().setMapping((ValueMap2<TEdge, Object>) mapping);
    }

    public final void setEdgeLabels(@Nullable Map<TEdge, ? extends Object> mapping) {
        getEdgeLabels().setDictionary((Map<TEdge, Object>) mapping);
    }

    public final void setEdgeLabelValue(@Nullable Object edgeLabel) {
        getEdgeLabels().setValue(edgeLabel);
    }

    /**
     * Second Object edge lookup. apply registers it under LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY.
     */
    private Lookup<TEdge, Object> edgeObjects;

    @Nonnull
    public final Lookup<TEdge, Object> getEdgeObjects() {
        edgeObjects = edgeObjects != null ? edgeObjects : new Lookup<>(null);
        return edgeObjects;
    }

    public final void setEdgeObjects(@Nonnull Lookup<TEdge, Object> value) {
        edgeObjects = value;
    }

    public final void setEdgeObjects(@Nullable Function<TEdge, ? extends Object> value) {
        getEdgeObjects().setFunction((Function<TEdge, Object>) value);
    }

    public final void setEdgeObjects(@Nonnull ValueMap2<TEdge, ? extends Object> mapping) {
        getEdgeObjects().setMapping((ValueMap2<TEdge, Object>) mapping);
    }

    public final void setEdgeObjects(@Nullable Map<TEdge, ? extends Object> mapping) {
        getEdgeObjects().setDictionary((Map<TEdge, Object>) mapping);
    }

    public final void setEdgeObjectValue(@Nullable Object edgeObject) {
        getEdgeObjects().setValue(edgeObject);
    }

    /**
     * Edge-label lookup of LabelParameters. apply registers it under
     * LabelParameters.EDGE_LABEL_LAYOUT_KEY.
     */
    private Lookup<TEdgeLabel, LabelParameters> edgeLabelLayouts;

    @Nonnull
    public final Lookup<TEdgeLabel, LabelParameters> getEdgeLabelLayouts() {
        edgeLabelLayouts = edgeLabelLayouts != null ? edgeLabelLayouts : new Lookup<>((LabelParameters)null);
        return edgeLabelLayouts;
    }

    public final void setEdgeLabelLayouts(@Nonnull Lookup<TEdgeLabel, LabelParameters> value) {
        edgeLabelLayouts = value;
    }

    public final void setEdgeLabelLayouts(@Nullable Function<TEdgeLabel, ? extends LabelParameters> value) {
        getEdgeLabelLayouts().setFunction((Function<TEdgeLabel, LabelParameters>) value);
    }

    public final void setEdgeLabelLayouts(@Nonnull ValueMap2<TEdgeLabel, ? extends LabelParameters> mapping) {
        getEdgeLabelLayouts().setMapping((ValueMap2<TEdgeLabel, LabelParameters>) mapping);
    }

    public final void setEdgeLabelLayouts(@Nullable Map<TEdgeLabel, ? extends LabelParameters> mapping) {
        getEdgeLabelLayouts().setDictionary((Map<TEdgeLabel, LabelParameters>) mapping);
    }

    public final void setEdgeLabelLayoutValue(@Nullable LabelParameters parameters) {
        getEdgeLabelLayouts().setValue(parameters);
    }

    /**
     * Stays null unless its getter or setter runs, and while it is null apply skips the labeling
     * step.
     */
    private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> labelingConfiguration;

    /**
     * Gets the {@link LabelingConfiguration} that is applied together with this data, creating it on first access.
     */
    @Nonnull
    public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getLabelingConfiguration() {

        labelingConfiguration = labelingConfiguration != null ? labelingConfiguration : new LabelingConfiguration<>();
        return labelingConfiguration;

    }

    public final void setLabelingConfiguration(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
        labelingConfiguration = value;
    }

    /**
     * Each lookup field is passed as it currently stands. A lookup that was never touched by its
     * getter or a setter therefore reaches the set*Value helpers as null.
     */
    @Deprecated
    @ApiMarker
    @Override
    public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graphAccessor) {

        // Edge layouts and node layouts are registered first, both under keys taken from Config.
        this.setEdgeValue(SegmentLengths.class, graphAccessor, Config.EDGE_LAYOUT_KEY, edgeLayouts);
        this.setNodeValue(EdgeStyler.class, graphAccessor, Config.NODE_LAYOUT_KEY, nodeLayouts);

        // Unlike the lookups, the comparator config is read through its getter, so a default
        // ComparatorConfig is created here if none was ever set.
        ComparatorConfig<TNode, TEdge> comparatorConfig = getComparators();

        // The comparator is resolved against this accessor each time apply runs.
        setEdgeComparatorValue(graphAccessor, Config.NODE_COMPARATOR_KEY, comparatorConfig.resolveNodeEdgeComparator(graphAccessor));

        // The two Object lookups go to the source and target group id keys respectively, in this
        // order.
        this.setEdgeValue(Object.class, graphAccessor, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, edgeLabels);
        this.setEdgeValue(Object.class, graphAccessor, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, edgeObjects);

        // Edge label parameters are registered under the key declared on LabelParameters itself.
        this.setEdgeLabelValue(LabelParameters.class, graphAccessor, LabelParameters.EDGE_LABEL_LAYOUT_KEY, edgeLabelLayouts);

        // Runs last, and only when the labeling configuration was created by its getter or
        // supplied through its setter.
        if (null != labelingConfiguration) {
            labelingConfiguration.apply(graphAccessor);
        }
    }
}
