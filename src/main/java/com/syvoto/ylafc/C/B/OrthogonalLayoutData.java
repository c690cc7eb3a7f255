/*
 * Collects the per-edge, per-node and per-edge-label settings of an orthogonal layout, each in a
 * Lookup that its getter creates on first use with a starting value. Each group of setters ending
 * in Function, Mapping, Map or Default goes through the matching getter, so it configures whatever
 * instance that getter returns at the time of the call. A whole-Lookup setter replaces the stored
 * instance, so settings made earlier on the old instance are no longer seen by apply. apply hands
 * the stored fields, not the getters' results, to an adapter under their layout data keys, and
 * then passes the adapter on to the nested labeling configuration.
 */
package com.syvoto.ylafc.C.B;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.LayoutUtils;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.routing.SegmentLengths;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds Lookup values for edges, nodes and edge labels. Each getter creates its Lookup on first call, so
 * getters never return null and the setters that go through them never see null.
 */
public final class OrthogonalLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel>
    extends
      ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

    /**
     * Null until getEdgeLayoutDescriptors() or setEdgeLayoutDescriptors(...) runs; apply registers
     * it under LayoutDataKeys.orthogonalEdgeDescriptor.
     */
    private Lookup<TEdge, SegmentLengths>           edgeLayoutDescriptors;
    /**
     * Registered by apply under LayoutDataKeys.orthogonalEdgeOrientation, with an identity
     * converter.
     */
    private Lookup<TEdge, Double>      edgeOrientation;
    /**
     * Registered under LayoutDefaults.EDGE_DIRECTEDNESS_KEY rather than under a LayoutDataKeys
     * entry, also with an identity converter.
     */
    private Lookup<TEdge, Double>      edgeDirectedness;
    /**
     * After setBendCosts(...) this holds the result of LayoutUtils.addValue, not the Lookup the
     * caller passed.
     */
    private Lookup<TEdge, Double>      bendCosts;
    private Lookup<TEdge, Double>      crossingCosts;
    /**
     * Source and target group ids are kept apart and registered under separate keys,
     * SOURCE_EDGE_GROUP_ID_KEY and TARGET_EDGE_GROUP_ID_KEY.
     */
    private Lookup<TEdge, Object>      sourceGroupIds;
    private Lookup<TEdge, Object>      targetGroupIds;
    /**
     * Keyed by node rather than by edge; apply registers it as a node value under
     * LayoutDefaults.NODE_TYPE_KEY.
     */
    private Lookup<TNode, Object>      nodeTypes;
    private Lookup<TNode, InsetsD> nodeMargins;
    /**
     * Keyed by edge label; apply registers it under LabelParameters.KEY.
     */
    private Lookup<TEdgeLabel, LabelParameters> edgeLabelPreferredPlacement;
    /**
     * Not a Lookup; apply does not register it as a value but calls its own apply with the same
     * adapter.
     */
    private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> labelingConfiguration;

    @Nonnull
    public final Lookup<TEdge, SegmentLengths> getEdgeLayoutDescriptors() {
        // Created with a null value on first access. Later calls return the same instance until
        // setEdgeLayoutDescriptors(...) replaces it.
        edgeLayoutDescriptors = (edgeLayoutDescriptors != null ? edgeLayoutDescriptors : new Lookup<TEdge, SegmentLengths>((SegmentLengths) null));
        return edgeLayoutDescriptors;
    }

    /**
     * Stored as given, and getEdgeLayoutDescriptors() then returns this very instance.
     */
    public final void setEdgeLayoutDescriptors(@Nonnull Lookup<TEdge, SegmentLengths> value) {
        edgeLayoutDescriptors = value;
    }

    /**
     * Going through the getter means a call before any whole-Lookup setter creates the null-valued
     * Lookup and configures it, while a call after setEdgeLayoutDescriptors(...) configures the
     * instance given there.
     */
    public final void setEdgeLayoutDescriptorFunction(@Nullable Function<TEdge, ? extends SegmentLengths> func) {
        // This is an unchecked cast. A function yielding subtypes of SegmentLengths is widened to the Lookup's type,
        // and the values it returns are still SegmentLengths instances.
        getEdgeLayoutDescriptors().setFunction((Function<TEdge, SegmentLengths>) func);
    }

    /**
     * The mapping is widened by the same unchecked cast as the function variant.
     */
    public final void setEdgeLayoutDescriptorMapping(@Nonnull ValueMap2<TEdge, ? extends SegmentLengths> map) {
        getEdgeLayoutDescriptors().setMapping((ValueMap2<TEdge, SegmentLengths>) map);
    }

    /**
     * The nullable map is passed on to setDictionary as it is, after the cast.
     */
    public final void setEdgeLayoutDescriptorMap(@Nullable Map<TEdge, ? extends SegmentLengths> dict) {
        getEdgeLayoutDescriptors().setDictionary((Map<TEdge, SegmentLengths>) dict);
    }

    /**
     * A null default is allowed here, matching the null the getter starts the Lookup with.
     */
    public final void setDefaultEdgeLayoutDescriptor(@Nullable SegmentLengths value) {
        getEdgeLayoutDescriptors().setValue(value);
    }

    /**
     * Unlike the descriptor Lookup, this one starts from a number, so an edge without its own
     * entry has orientation 0.0 unless the Lookup resolves it some other way.
     */
    @Nonnull
    public final Lookup<TEdge, Double> getEdgeOrientation() {
        // Created with 0.0.
        edgeOrientation = (edgeOrientation != null ? edgeOrientation : new Lookup<TEdge, Double>(Double.valueOf(0.0)));
        return edgeOrientation;
    }

    public final void setEdgeOrientation(@Nonnull Lookup<TEdge, Double> value) {
        edgeOrientation = value;
    }

    /**
     * No cast is needed because the function's type already matches the Lookup exactly.
     */
    public final void setEdgeOrientationFunction(@Nullable Function<TEdge, Double> func) {
        getEdgeOrientation().setFunction(func);
    }

    public final void setEdgeOrientationMapping(@Nonnull ValueMap2<TEdge, Double> map) {
        getEdgeOrientation().setMapping(map);
    }

    public final void setEdgeOrientationMap(@Nullable Map<TEdge, Double> dict) {
        getEdgeOrientation().setDictionary(dict);
    }

    /**
     * The primitive is boxed with Double.valueOf before it reaches the Lookup.
     */
    public final void setDefaultEdgeOrientation(double value) {
        getEdgeOrientation().setValue(Double.valueOf(value));
    }

    /**
     * Like getEdgeOrientation(), this starts from 0.0.
     */
    @Nonnull
    public final Lookup<TEdge, Double> getEdgeDirectedness() {
        edgeDirectedness = (edgeDirectedness != null ? edgeDirectedness : new Lookup<TEdge, Double>(Double.valueOf(0.0)));
        return edgeDirectedness;
    }

    public final void setEdgeDirectedness(@Nonnull Lookup<TEdge, Double> value) {
        edgeDirectedness = value;
    }

    public final void setEdgeDirectednessFunction(@Nullable Function<TEdge, Double> func) {
        getEdgeDirectedness().setFunction(func);
    }

    public final void setEdgeDirectednessMapping(@Nonnull ValueMap2<TEdge, Double> map) {
        getEdgeDirectedness().setMapping(map);
    }

    public final void setEdgeDirectednessMap(@Nullable Map<TEdge, Double> dict) {
        getEdgeDirectedness().setDictionary(dict);
    }

    public final void setDefaultEdgeDirectedness(double value) {
        getEdgeDirectedness().setValue(Double.valueOf(value));
    }

    @Nonnull
    public final Lookup<TEdge, Double> getBendCosts() {
        // A fresh Lookup is built on every call but kept only while bendCosts is null. It starts from 0.0 and
        // is then given the default 1.0 through setDefaultValue.
        Lookup<TEdge, Double> res = new Lookup<>(0.0d);
        res.setDefaultValue(Double.valueOf(1.0));
        // When bendCosts is already set, res is dropped, so the 1.0 given through setDefaultValue
        // only reaches the instance that this call stores.
        bendCosts = (bendCosts != null ? bendCosts : res);
        return bendCosts;
    }

    public final void setBendCosts(@Nonnull Lookup<TEdge, Double> value) {
        // bendCosts is stored as LayoutUtils.addValue(value, 1.0) returns it, not as given, so getBendCosts() need not return the
        // instance passed here.
        bendCosts = LayoutUtils.addValue(value, Double.valueOf(1.0));
    }

    /**
     * Configures whatever getBendCosts() returns, which after setBendCosts(...) is the Lookup that
     * LayoutUtils.addValue returned.
     */
    public final void setBendCostFunction(@Nullable Function<TEdge, Double> func) {
        getBendCosts().setFunction(func);
    }

    public final void setBendCostMapping(@Nonnull ValueMap2<TEdge, Double> map) {
        getBendCosts().setMapping(map);
    }

    public final void setBendCostMap(@Nullable Map<TEdge, Double> dict) {
        getBendCosts().setDictionary(dict);
    }

    /**
     * This writes through setValue, the same slot the getter's constructor filled with 0.0, not
     * the one that setDefaultValue filled with 1.0.
     */
    public final void setDefaultBendCost(double value) {
        getBendCosts().setValue(Double.valueOf(value));
    }

    @Nonnull
    public final Lookup<TEdge, Double> getCrossingCosts() {
        // Same pattern as getBendCosts(): the 0.0 / 1.0 instance is used only while crossingCosts is unset.
        Lookup<TEdge, Double> res = new Lookup<>(0.0d);
        res.setDefaultValue(Double.valueOf(1.0));
        crossingCosts = (crossingCosts != null ? crossingCosts : res);
        return crossingCosts;
    }

    public final void setCrossingCosts(@Nonnull Lookup<TEdge, Double> value) {
        // Like setBendCosts(...), this passes value through LayoutUtils.addValue with 1.0 instead of storing it directly.
        crossingCosts = LayoutUtils.addValue(value, Double.valueOf(1.0));
    }

    /**
     * As with the bend costs, this configures the stored crossing-cost Lookup, or the fresh 0.0 /
     * 1.0 instance when none is stored yet.
     */
    public final void setCrossingCostFunction(@Nullable Function<TEdge, Double> func) {
        getCrossingCosts().setFunction(func);
    }

    public final void setCrossingCostMapping(@Nonnull ValueMap2<TEdge, Double> map) {
        getCrossingCosts().setMapping(map);
    }

    public final void setCrossingCostMap(@Nullable Map<TEdge, Double> dict) {
        getCrossingCosts().setDictionary(dict);
    }

    /**
     * As in setDefaultBendCost(double), this goes through setValue and not setDefaultValue.
     */
    public final void setDefaultCrossingCost(double value) {
        getCrossingCosts().setValue(Double.valueOf(value));
    }

    @Nonnull
    public final Lookup<TEdge, Object> getSourceGroupIds() {
        // sourceGroupIds, targetGroupIds and nodeTypes start from a null value, like edgeLayoutDescriptors.
        sourceGroupIds = (sourceGroupIds != null ? sourceGroupIds : new Lookup<TEdge, Object>(null));
        return sourceGroupIds;
    }

    public final void setSourceGroupIds(@Nonnull Lookup<TEdge, Object> value) {
        sourceGroupIds = value;
    }

    /**
     * An unchecked cast widens the wildcard function to the Object-valued Lookup; the ids are only
     * handed on, never inspected here.
     */
    public final void setSourceGroupIdFunction(@Nullable Function<TEdge, ? extends Object> func) {
        getSourceGroupIds().setFunction((Function<TEdge, Object>) func);
    }

    public final void setSourceGroupIdMapping(@Nonnull ValueMap2<TEdge, ? extends Object> map) {
        getSourceGroupIds().setMapping((ValueMap2<TEdge, Object>) map);
    }

    public final void setSourceGroupIdMap(@Nullable Map<TEdge, ? extends Object> dict) {
        getSourceGroupIds().setDictionary((Map<TEdge, Object>) dict);
    }

    /**
     * Null is allowed, the same value the Lookup starts from.
     */
    public final void setDefaultSourceGroupId(@Nullable Object value) {
        getSourceGroupIds().setValue(value);
    }

    @Nonnull
    public final Lookup<TEdge, Object> getTargetGroupIds() {
        // Mirrors getSourceGroupIds() and starts from null.
        targetGroupIds = (targetGroupIds != null ? targetGroupIds : new Lookup<TEdge, Object>(null));
        return targetGroupIds;
    }

    public final void setTargetGroupIds(@Nonnull Lookup<TEdge, Object> value) {
        targetGroupIds = value;
    }

    public final void setTargetGroupIdFunction(@Nullable Function<TEdge, ? extends Object> func) {
        getTargetGroupIds().setFunction((Function<TEdge, Object>) func);
    }

    public final void setTargetGroupIdMapping(@Nonnull ValueMap2<TEdge, ? extends Object> map) {
        getTargetGroupIds().setMapping((ValueMap2<TEdge, Object>) map);
    }

    public final void setTargetGroupIdMap(@Nullable Map<TEdge, ? extends Object> dict) {
        getTargetGroupIds().setDictionary((Map<TEdge, Object>) dict);
    }

    public final void setDefaultTargetGroupId(@Nullable Object value) {
        getTargetGroupIds().setValue(value);
    }

    @Nonnull
    public final Lookup<TNode, Object> getNodeTypes() {
        // Starts from null, so a node without its own entry has no type unless the Lookup is
        // configured.
        nodeTypes = (nodeTypes != null ? nodeTypes : new Lookup<TNode, Object>(null));
        return nodeTypes;
    }

    public final void setNodeTypes(@Nonnull Lookup<TNode, Object> value) {
        nodeTypes = value;
    }

    public final void setNodeTypeFunction(@Nullable Function<TNode, ? extends Object> func) {
        getNodeTypes().setFunction((Function<TNode, Object>) func);
    }

    public final void setNodeTypeMapping(@Nonnull ValueMap2<TNode, ? extends Object> map) {
        getNodeTypes().setMapping((ValueMap2<TNode, Object>) map);
    }

    public final void setNodeTypeMap(@Nullable Map<TNode, ? extends Object> dict) {
        getNodeTypes().setDictionary((Map<TNode, Object>) dict);
    }

    public final void setDefaultNodeType(@Nullable Object value) {
        getNodeTypes().setValue(value);
    }

    @Nonnull
    public final Lookup<TNode, InsetsD> getNodeMargins() {
        // Margins start from null, so a node without its own entry gets no margin object from this
        // Lookup.
        nodeMargins = (nodeMargins != null ? nodeMargins : new Lookup<TNode, InsetsD>((InsetsD) null));
        return nodeMargins;
    }

    public final void setNodeMargins(@Nonnull Lookup<TNode, InsetsD> value) {
        nodeMargins = value;
    }

    /**
     * The function type matches the Lookup exactly, so no cast is involved, unlike the group-id
     * and node-type setters.
     */
    public final void setNodeMarginFunction(@Nullable Function<TNode, InsetsD> func) {
        getNodeMargins().setFunction(func);
    }

    public final void setNodeMarginMapping(@Nonnull ValueMap2<TNode, InsetsD> map) {
        getNodeMargins().setMapping(map);
    }

    public final void setNodeMarginMap(@Nullable Map<TNode, InsetsD> dict) {
        getNodeMargins().setDictionary(dict);
    }

    public final void setDefaultNodeMargin(@Nullable InsetsD value) {
        getNodeMargins().setValue(value);
    }

    @Nonnull
    public final Lookup<TEdgeLabel, LabelParameters> getEdgeLabelPreferredPlacement() {
        // Keyed by TEdgeLabel, unlike the other Lookups here, which are keyed by TEdge or TNode.
        edgeLabelPreferredPlacement = (edgeLabelPreferredPlacement != null ? edgeLabelPreferredPlacement : new Lookup<TEdgeLabel, LabelParameters>((LabelParameters) null));
        return edgeLabelPreferredPlacement;
    }

    public final void setEdgeLabelPreferredPlacement(@Nonnull Lookup<TEdgeLabel, LabelParameters> value) {
        edgeLabelPreferredPlacement = value;
    }

    public final void setEdgeLabelPreferredPlacementFunction(@Nullable Function<TEdgeLabel, ? extends LabelParameters> func) {
        getEdgeLabelPreferredPlacement().setFunction((Function<TEdgeLabel, LabelParameters>) func);
    }

    public final void setEdgeLabelPreferredPlacementMapping(@Nonnull ValueMap2<TEdgeLabel, ? extends LabelParameters> map) {
        getEdgeLabelPreferredPlacement().setMapping((ValueMap2<TEdgeLabel, LabelParameters>) map);
    }

    public final void setEdgeLabelPreferredPlacementMap(@Nullable Map<TEdgeLabel, ? extends LabelParameters> dict) {
        getEdgeLabelPreferredPlacement().setDictionary((Map<TEdgeLabel, LabelParameters>) dict);
    }

    public final void setDefaultEdgeLabelPreferredPlacement(@Nullable LabelParameters value) {
        getEdgeLabelPreferredPlacement().setValue(value);
    }

    @Nonnull
    public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getLabelingConfiguration() {
        // Because apply only checks this field for null, even a call made just to read the
        // configuration causes the new empty configuration to be applied.
        labelingConfiguration = (labelingConfiguration != null ? labelingConfiguration : new LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel>());
        return labelingConfiguration;
    }

    /**
     * Replacing the configuration means changes made on the earlier instance no longer reach
     * apply.
     */
    public final void setLabelingConfiguration(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
        labelingConfiguration = value;
    }

    // Registers every configured lookup with the adapter, then the nested configuration.
    @Override
    @Deprecated
    @ApiMarker
    public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> adapter) {
        // Fields are passed rather than getters. A Lookup that was never touched is handed over as
        // null and is not created by this registration.
        setEdgeValue(SegmentLengths.class, adapter, LayoutDataKeys.orthogonalEdgeDescriptor, edgeLayoutDescriptors);
        // Margins and node types are node values, so they go through setNodeValue instead of
        // setEdgeValue.
        setNodeValue(InsetsD.class, adapter, LayoutDefaults.NODE_MARGIN_KEY, nodeMargins);
        setNodeValue(Object.class, adapter, LayoutDefaults.NODE_TYPE_KEY, nodeTypes);
        // Only these two Double entries get an identity converter. The bendCosts and crossingCosts entries use the
        // overload without one.
        setEdgeValueMapped(Double.class, adapter, LayoutDataKeys.orthogonalEdgeOrientation, edgeOrientation, d -> d);
        // Directedness is registered under the LayoutDefaults key, the same naming family as the
        // margin, type and group-id keys, not under LayoutDataKeys.
        setEdgeValueMapped(Double.class, adapter, LayoutDefaults.EDGE_DIRECTEDNESS_KEY, edgeDirectedness, d -> d);
        // bendCosts is passed as stored, so after setBendCosts(...) the adapter receives the
        // Lookup that LayoutUtils.addValue returned.
        setEdgeValue(Double.class, adapter, LayoutDataKeys.orthogonalEdgeBendCost, bendCosts);
        // Same handling as bendCosts: the stored field is passed, and it stays null when neither
        // the getter nor the setter ran.
        setEdgeValue(Double.class, adapter, LayoutDataKeys.orthogonalEdgeCrossingCost, crossingCosts);
        // The group ids are registered as plain Objects under their own source and target keys.
        setEdgeValue(Object.class, adapter, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, sourceGroupIds);
        setEdgeValue(Object.class, adapter, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, targetGroupIds);
        // The only edge-label value registered here; labeling settings beyond placement come from
        // the nested configuration below.
        setEdgeLabelValue(LabelParameters.class, adapter, LabelParameters.KEY, edgeLabelPreferredPlacement);
        // The nested LabelingConfiguration is registered only if getLabelingConfiguration() or setLabelingConfiguration(LabelingConfiguration) has set it.
        if (labelingConfiguration != null) {
            // Runs after all of the Lookups above, so the nested configuration receives the
            // adapter only once they are registered.
            labelingConfiguration.apply(adapter);
        }
    }
}
