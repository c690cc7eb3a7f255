package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.GridLayoutData;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.LayoutUtils;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DefaultValueMap;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds values used for the "Layout Data" data provider system.
 */
public final class LayoutDataProvider<TNode, TEdge, TNodeLabel, TEdgeLabel> extends
		ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

	/**
	 * Created on first call to getNodeLabels. apply reads the field directly and skips the node
	 * label styles while it is still null.
	 */
	private NodeConfiguration<TNode> nodeLabels;

	@Nonnull
	public final NodeConfiguration<TNode> getNodeLabels() {
		return nodeLabels = nodeLabels != null ? nodeLabels : new NodeConfiguration<>();
	}

	/**
	 * Starts with a null value, unlike the numeric lookups below, which start with 0.0.
	 */
	private Lookup<TEdge, Double> edgeWeights;

	@Nonnull
	public final Lookup<TEdge, Double> getEdgeWeights() {
		return edgeWeights = edgeWeights != null ? edgeWeights : new Lookup<>((Double) null);
	}

	public final void setEdgeWeights(@Nonnull Lookup<TEdge, Double> value) {
		this.edgeWeights = value;
	}

	/**
	 * All put overloads and setEdgeWeightsConstant write into the one lookup the getter returns,
	 * creating it if needed. A later setEdgeWeights swaps in another lookup, and earlier puts stay
	 * on the old one.
	 */
	public final void putEdgeWeights(@Nullable Function<TEdge, Double> value) {
		getEdgeWeights().setFunction(value);
	}

	public final void putEdgeWeights(@Nonnull ValueMap2<TEdge, Double> value) {
		getEdgeWeights().setMapping(value);
	}
	public final void putEdgeWeights(@Nullable Map<TEdge, Double> value) {
		getEdgeWeights().setDictionary(value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getEdgeWeights()}.
	 *
	 * @param value the value to set
	 */
	public final void setEdgeWeightsConstant(double value) {
		// The double is autoboxed to Double to match the lookup's value type.
		this.getEdgeWeights().setValue(value);
	}

	private Lookup<TEdge, Double> edgeLengths;

	@Nonnull
	public final Lookup<TEdge, Double> getEdgeLengths() {
		// Starts with 0.0, as do edge costs, bend costs, node weights and node costs.
		return edgeLengths = edgeLengths != null ? edgeLengths : new Lookup<>(0.0);
	}

	public final void setEdgeLengths(@Nonnull Lookup<TEdge, Double> value) {
		this.edgeLengths = value;
	}

	public final void putEdgeLengths(@Nullable Function<TEdge, Double> value) {
		getEdgeLengths().setFunction(value);
	}

	public final void putEdgeLengths(@Nonnull ValueMap2<TEdge, Double> value) {
		getEdgeLengths().setMapping(value);
	}
	public final void putEdgeLengths(@Nullable Map<TEdge, Double> value) {
		getEdgeLengths().setDictionary(value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getEdgeLengths()}.
	 *
	 * @param value the value to set
	 */
	public final void setEdgeLengthsConstant(double value) {
		this.getEdgeLengths().setValue(value);
	}

	/**
	 * Applied in apply only once getNodeBoxes or setNodeBoxes has run and the field is non-null.
	 */
	private LayoutConstraintBuilder<TNode> nodeBoxes;

	@Nonnull
	public final LayoutConstraintBuilder<TNode> getNodeBoxes() {
		return nodeBoxes = nodeBoxes != null ? nodeBoxes : new LayoutConstraintBuilder<>();
	}

	public final void setNodeBoxes(@Nonnull LayoutConstraintBuilder<TNode> value) {
		this.nodeBoxes = value;
	}

	private Lookup<TEdge, Double> edgeCosts;

	@Nonnull
	public final Lookup<TEdge, Double> getEdgeCosts() {
		return edgeCosts = edgeCosts != null ? edgeCosts : new Lookup<>(0.0);
	}

	public final void setEdgeCosts(@Nonnull Lookup<TEdge, Double> value) {
		this.edgeCosts = value;
	}

	public final void putEdgeCosts(@Nullable Function<TEdge, Double> value) {
		getEdgeCosts().setFunction(value);
	}

	public final void putEdgeCosts(@Nonnull ValueMap2<TEdge, Double> value) {
		getEdgeCosts().setMapping(value);
	}
	public final void putEdgeCosts(@Nullable Map<TEdge, Double> value) {
		getEdgeCosts().setDictionary(value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getEdgeCosts()}.
	 *
	 * @param value the value to set
	 */
	public final void setEdgeCostsConstant(double value) {
		this.getEdgeCosts().setValue(value);
	}

	private Lookup<TNode, Double> nodeWeights;

	@Nonnull
	public final Lookup<TNode, Double> getNodeWeights() {
		return nodeWeights = nodeWeights != null ? nodeWeights : new Lookup<>(0.0);
	}

	public final void setNodeWeights(@Nonnull Lookup<TNode, Double> value) {
		this.nodeWeights = value;
	}

	public final void putNodeWeights(@Nullable Function<TNode, Double> value) {
		getNodeWeights().setFunction(value);
	}

	public final void putNodeWeights(@Nonnull ValueMap2<TNode, Double> value) {
		getNodeWeights().setMapping(value);
	}
	public final void putNodeWeights(@Nullable Map<TNode, Double> value) {
		getNodeWeights().setDictionary(value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getNodeWeights()}.
	 *
	 * @param value the value to set
	 */
	public final void setNodeWeightsConstant(double value) {
		this.getNodeWeights().setValue(value);
	}

	private FilterBuilder<TNode> nodeSet;

	@Nonnull
	public final FilterBuilder<TNode> getNodeSet() {
		return nodeSet = nodeSet != null ? nodeSet : new FilterBuilder<>();
	}

	public final void setNodeSet(@Nonnull FilterBuilder<TNode> value) {
		this.nodeSet = value;
	}

	public final void putNodeSet(@Nullable ValueMap2<TNode, Boolean> value) {
		getNodeSet().setMatcher(value);
	}
	/**
	 * These three forward to setPredicate, setIterable and setItem on the same builder that
	 * putNodeSet fills.
	 */
	public final void addNodeSetPredicate(@Nullable Predicate<TNode> value) {
		getNodeSet().setPredicate(value);
	}
	public final void addAllNodesToSet(@Nullable Iterable<TNode> value) {
		getNodeSet().setIterable(value);
	}
	public final void addNodeToSet(@Nullable TNode value) {
		getNodeSet().setItem(value);
	}

	/**
	 * Starts with a null InsetsD, so there is no default placement unless one is set.
	 */
	private Lookup<TNode, InsetsD> nodePlacements;

	@Nonnull
	public final Lookup<TNode, InsetsD> getNodePlacements() {
		return nodePlacements = nodePlacements != null ? nodePlacements : new Lookup<>((InsetsD) null);
	}

	public final void setNodePlacements(@Nonnull Lookup<TNode, InsetsD> value) {
		this.nodePlacements = value;
	}

	public final void putNodePlacements(@Nullable Function<TNode, InsetsD> value) {
		getNodePlacements().setFunction(value);
	}

	public final void putNodePlacements(@Nonnull ValueMap2<TNode, InsetsD> value) {
		getNodePlacements().setMapping(value);
	}
	public final void putNodePlacements(@Nullable Map<TNode, InsetsD> value) {
		getNodePlacements().setDictionary(value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getNodePlacements()}.
	 *
	 * @param value the value to set
	 */
	public final void setNodePlacementConstant(@Nullable InsetsD value) {
		this.getNodePlacements().setValue(value);
	}

	private Lookup<TNode, Object> nodeValues;

	@Nonnull
	public final Lookup<TNode, Object> getNodeValues() {
		return nodeValues = nodeValues != null ? nodeValues : new Lookup<TNode, Object>(null);
	}

	public final void setNodeValues(@Nonnull Lookup<TNode, Object> value) {
		this.nodeValues = value;
	}

	public final void putNodeValues(@Nullable Function<TNode, ?> value) {
		// The cast only widens the value type to Object. It is unchecked and does no conversion at
		// runtime.
		getNodeValues().setFunction((Function<TNode, Object>)value);
	}

	public final void putNodeValues(@Nonnull ValueMap2<TNode, ?> value) {
		getNodeValues().setMapping((ValueMap2<TNode, Object>)value);
	}
	public final void putNodeValues(@Nullable Map<TNode, ?> value) {
		getNodeValues().setDictionary((Map<TNode, Object>)value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getNodeValues()}.
	 *
	 * @param value the value to set
	 */
	public final void setNodeValuesConstant(@Nullable Object value) {
		this.getNodeValues().setValue(value);
	}

	/**
	 * Stays null until first accessed. apply runs the nested apply only when it is set.
	 */
	private GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> nestedLayout;

	@Nonnull
	public final GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> getNestedLayout() {
		return nestedLayout = nestedLayout != null ? nestedLayout : new GridLayoutData<>();
	}

	public final void setNestedLayout(@Nonnull GridLayoutData<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
		this.nestedLayout = value;
	}

	private Lookup<TEdge, Double> edgeBendCosts;

	@Nonnull
	public final Lookup<TEdge, Double> getEdgeBendCosts() {
		return edgeBendCosts = edgeBendCosts != null ? edgeBendCosts : new Lookup<>(0.0);
	}

	public final void setEdgeBendCosts(@Nonnull Lookup<TEdge, Double> value) {
		this.edgeBendCosts = value;
	}

	public final void putEdgeBendCosts(@Nullable Function<TEdge, Double> value) {
		getEdgeBendCosts().setFunction(value);
	}

	public final void putEdgeBendCosts(@Nonnull ValueMap2<TEdge, Double> value) {
		getEdgeBendCosts().setMapping(value);
	}
	public final void putEdgeBendCosts(@Nullable Map<TEdge, Double> value) {
		getEdgeBendCosts().setDictionary(value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getEdgeBendCosts()}.
	 *
	 * @param value the value to set
	 */
	public final void setEdgeBendCostsConstant(double value) {
		this.getEdgeBendCosts().setValue(value);
	}

	private Lookup<TEdge, Object> edgeValues;

	@Nonnull
	public final Lookup<TEdge, Object> getEdgeValues() {
		return edgeValues = edgeValues != null ? edgeValues : new Lookup<TEdge, Object>(null);
	}

	public final void setEdgeValues(@Nonnull Lookup<TEdge, Object> value) {
		this.edgeValues = value;
	}

	public final void putEdgeValues(@Nullable Function<TEdge, ?> value) {
		getEdgeValues().setFunction((Function<TEdge, Object>)value);
	}

	public final void putEdgeValues(@Nonnull ValueMap2<TEdge, ?> value) {
		getEdgeValues().setMapping((ValueMap2<TEdge, Object>)value);
	}
	public final void putEdgeValues(@Nullable Map<TEdge, ?> value) {
		getEdgeValues().setDictionary((Map<TEdge, Object>)value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getEdgeValues()}.
	 *
	 * @param value the value to set
	 */
	public final void setEdgeValuesConstant(@Nullable Object value) {
		this.getEdgeValues().setValue(value);
	}

	private Lookup<TEdge, Object> edgeTags;

	@Nonnull
	public final Lookup<TEdge, Object> getEdgeTags() {
		return edgeTags = edgeTags != null ? edgeTags : new Lookup<TEdge, Object>(null);
	}

	public final void setEdgeTags(@Nonnull Lookup<TEdge, Object> value) {
		this.edgeTags = value;
	}

	public final void putEdgeTags(@Nullable Function<TEdge, ?> value) {
		getEdgeTags().setFunction((Function<TEdge, Object>)value);
	}

	public final void putEdgeTags(@Nonnull ValueMap2<TEdge, ?> value) {
		getEdgeTags().setMapping((ValueMap2<TEdge, Object>)value);
	}
	public final void putEdgeTags(@Nullable Map<TEdge, ?> value) {
		getEdgeTags().setDictionary((Map<TEdge, Object>)value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getEdgeTags()}.
	 *
	 * @param value the value to set
	 */
	public final void setEdgeTagsConstant(@Nullable Object value) {
		this.getEdgeTags().setValue(value);
	}

	private Lookup<TNode, Double> nodeCosts;

	@Nonnull
	public final Lookup<TNode, Double> getNodeCosts() {
		return nodeCosts = nodeCosts != null ? nodeCosts : new Lookup<>(0.0);
	}

	public final void setNodeCosts(@Nonnull Lookup<TNode, Double> value) {
		this.nodeCosts = value;
	}

	public final void putNodeCosts(@Nullable Function<TNode, Double> value) {
		getNodeCosts().setFunction(value);
	}

	public final void putNodeCosts(@Nonnull ValueMap2<TNode, Double> value) {
		getNodeCosts().setMapping(value);
	}
	public final void putNodeCosts(@Nullable Map<TNode, Double> value) {
		getNodeCosts().setDictionary(value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getNodeCosts()}.
	 *
	 * @param value the value to set
	 */
	public final void setNodeCostsConstant(double value) {
		this.getNodeCosts().setValue(value);
	}

	private Lookup<TNode, Double> nodeDistances;

	@Nonnull
	public final Lookup<TNode, Double> getNodeDistances() {
		// A fresh lookup is built on every call, but it is kept only while the field is still
		// null. Its default is changed to 1.0 after it is built with 0.0.
		Lookup<TNode, Double> y = new Lookup<>(0.0);
		y.setDefaultValue(1.0);
		return nodeDistances = nodeDistances != null ? nodeDistances : y;
	}

	public final void setNodeDistances(@Nonnull Lookup<TNode, Double> values) {
		// Stores the result of LayoutUtils.addValue with 1.0, so later calls to getNodeDistances
		// return that result, not necessarily the instance passed in.
		this.nodeDistances = LayoutUtils.addValue(values, 1.0);
	}

	public final void putNodeDistances(@Nullable Function<TNode, Double> value) {
		getNodeDistances().setFunction(value);
	}

	public final void putNodeDistances(@Nonnull ValueMap2<TNode, Double> value) {
		getNodeDistances().setMapping(value);
	}
	public final void putNodeDistances(@Nullable Map<TNode, Double> value) {
		getNodeDistances().setDictionary(value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getNodeDistances()}.
	 *
	 * @param value the value to set
	 */
	public final void setNodeDistancesConstant(double value) {
		this.getNodeDistances().setValue(value);
	}

	private Lookup<TNode, Object> nodeTags;

	@Nonnull
	public final Lookup<TNode, Object> getNodeTags() {
		return nodeTags = nodeTags != null ? nodeTags : new Lookup<TNode, Object>(null);
	}

	public final void setNodeTags(@Nonnull Lookup<TNode, Object> value) {
		this.nodeTags = value;
	}

	public final void putNodeTags(@Nullable Function<TNode, ?> value) {
		getNodeTags().setFunction((Function<TNode, Object>)value);
	}

	public final void putNodeTags(@Nonnull ValueMap2<TNode, ?> value) {
		getNodeTags().setMapping((ValueMap2<TNode, Object>)value);
	}
	public final void putNodeTags(@Nullable Map<TNode, ?> value) {
		getNodeTags().setDictionary((Map<TNode, Object>)value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getNodeTags()}.
	 *
	 * @param value the value to set
	 */
	public final void setNodeTagsConstant(@Nullable Object value) {
		this.getNodeTags().setValue(value);
	}

	/**
	 * Created once and never replaced, so every getNodeScores call returns the same map. The cast
	 * in apply relies on it always being a DefaultValueMap.
	 */
	private final ValueMap2<TNode, Double> nodeScores = new DefaultValueMap<>(0.0);

	@Nonnull
	public final ValueMap2<TNode, Double> getNodeScores() {
		return nodeScores;
	}

	private Lookup<TEdgeLabel, LabelParameters> edgeLabelPlacements;

	@Nonnull
	public final Lookup<TEdgeLabel, LabelParameters> getEdgeLabelPlacements() {
		return edgeLabelPlacements = edgeLabelPlacements != null ? edgeLabelPlacements : new Lookup<>((LabelParameters) null);
	}

	public final void setEdgeLabelPlacements(@Nonnull Lookup<TEdgeLabel, LabelParameters> value) {
		this.edgeLabelPlacements = value;
	}

	/**
	 * The cast narrows the "? extends LabelParameters" wildcard to LabelParameters. It is
	 * unchecked and does no conversion at runtime.
	 */
	public final void putEdgeLabelPlacements(@Nullable Function<TEdgeLabel, ? extends LabelParameters> value) {
		getEdgeLabelPlacements().setFunction((Function<TEdgeLabel, LabelParameters>)value);
	}

	public final void putEdgeLabelPlacements(@Nonnull ValueMap2<TEdgeLabel, ? extends LabelParameters> value) {
		getEdgeLabelPlacements().setMapping((ValueMap2<TEdgeLabel, LabelParameters>)value);
	}
	public final void putEdgeLabelPlacements(@Nullable Map<TEdgeLabel, ? extends LabelParameters> value) {
		getEdgeLabelPlacements().setDictionary((Map<TEdgeLabel, LabelParameters>)value);
	}

	/**
	 * Sets a constant value to the data provider specified by {@link #getEdgeLabelPlacements()}.
	 *
	 * @param value the value to set
	 */
	public final void setEdgeLabelPlacementConstant(@Nullable LabelParameters value) {
		this.getEdgeLabelPlacements().setValue(value);
	}

	/**
	 * Applied last in apply, and only once getRouting or setRouting has created it.
	 */
	private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> routing;

	@Nonnull
	public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getRouting() {
		return routing = routing != null ? routing : new LabelingConfiguration<>();
	}

	public final void setRouting(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
		this.routing = value;
	}

	/**
	 * Publishes every provider on the accessor. Fields are read directly, not through the getters,
	 * so a provider never touched is passed as null and no defaults are created here.
	 */
	@Deprecated
	@ApiMarker
	@Override
	public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> a) {
		setEdgeValue(Double.class, a, LayoutContext3.EDGE_WEIGHTS_KEY, edgeWeights);
		setEdgeValue(Double.class, a, LayoutContext3.EDGE_LENGTHS_KEY, edgeLengths);
		// Costs and bend costs use the mapped variant with an identity function, so their values
		// pass through unchanged.
		setEdgeValueMapped(Double.class, a, LayoutContext3.EDGE_COSTS_KEY, edgeCosts, x -> x);
		setNodeValue(Double.class, a, LayoutContext3.NODE_WEIGHTS_KEY, nodeWeights);
		setNodeFlag(a, LayoutContext3.NODE_SET_KEY, nodeSet);
		setNodeValue(InsetsD.class, a, LayoutDefaults.NODE_MARGIN_KEY, nodePlacements);
		setNodeValue(Object.class, a, LayoutDefaults.NODE_TYPE_KEY, nodeValues);
		setNodeValue(Double.class, a, LayoutContext3.NODE_COSTS_KEY, nodeCosts);
		setNodeValue(Double.class, a, LayoutContext3.NODE_DISTANCES_KEY, nodeDistances);
		setNodeValue(Object.class, a, LayoutContext3.NODE_TAGS_KEY, nodeTags);
		setEdgeValueMapped(Double.class, a, LayoutDefaults.EDGE_DIRECTEDNESS_KEY, edgeBendCosts, x -> x);
		setEdgeValue(Object.class, a, LayoutContext3.EDGE_VALUES_KEY, edgeValues);
		setEdgeValue(Object.class, a, LayoutContext3.EDGE_TAGS_KEY, edgeTags);
		((DefaultValueMap<TNode, Double>) getNodeScores()).clear();
		// The clear just above drops any scores left from an earlier apply call before the same
		// map is published again.
		setNodeProvider(Double.class, a, LayoutContext3.NODE_SCORES_KEY, getNodeScores());

		// Composite configurations run after all plain providers are registered, each only if it
		// has been created.
		if(nestedLayout != null) {
			nestedLayout.apply(a);
		}
		if(nodeBoxes != null) nodeBoxes.apply(a);
		if (nodeLabels != null) {
			nodeLabels.applyStyles(a);
		}
		setEdgeLabelValue(LabelParameters.class, a, LabelParameters.EDGE_LABEL_PLACEMENT_KEY, edgeLabelPlacements);
		if(routing != null) routing.apply(a);
	}
}
