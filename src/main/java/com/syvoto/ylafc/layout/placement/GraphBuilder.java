/*
 * Collects per-node, per-edge and per-edge-label mappings in lazily created holders and writes
 * them into a Visitor when apply runs. Each group has a getter that creates its holder on first
 * call, a setter that replaces the holder, and convenience methods that forward one value to that
 * holder. Nothing reaches the accessor until apply, so all configuring has to happen before apply
 * is called.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.ComparatorConfig;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class GraphBuilder<TNode, TEdge, TNodeLabel, TEdgeLabel>
	extends ValueMapping<TNode,TEdge,TNodeLabel,TEdgeLabel> {

	/**
	 * Each holder field stays null until its getter first runs or its setter assigns it; apply
	 * reads the fields directly, so a group never configured is handed over as null instead of as
	 * an empty holder.
	 */
	private FilterBuilder<TNode> nodeSet;
	/**
	 * Despite the name, this holds an InsetsD per node, and apply writes it under the node margin
	 * key.
	 */
	private Lookup<TNode, InsetsD> nodeLabels;
	private FilterBuilder<TNode> hiddenNodes;
	private Lookup<TEdgeLabel, LabelParameters> edgeLabelStyles;
	/**
	 * Not a mapping itself: apply asks it to resolve a comparator against the accessor and writes
	 * only that result.
	 */
	private ComparatorConfig<TNode, TEdge> graphModel;
	private Lookup<TNode, Object> nodeData;
	private FilterBuilder<TEdge> edges;
	private Lookup<TEdge, FlagSet> edgeBends;
	/**
	 * Unlike the other holders, this one writes its own entries, because apply delegates to its
	 * apply with the same accessor.
	 */
	private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> labelModel;

	@Nonnull
	public final FilterBuilder<TNode> getNodeSet() {
		// Assigning inside the return stores the new holder, so every later call, and apply, see
		// the same instance.
		return nodeSet = nodeSet != null ? nodeSet : new FilterBuilder<>();
	}

	/**
	 * Replaces the whole holder; anything configured earlier through excludeNodes, addNode and the
	 * like lived in the old holder and is no longer read by apply.
	 */
	public final void setNodeSet(@Nonnull FilterBuilder<TNode> value) {
		nodeSet = value;
	}

	public final void excludeNodes(@Nullable ValueMap2<TNode, Boolean> value) {
		// This forwards to the lazily created set. Even a null argument therefore leaves a
		// non-null set behind for apply to pass on.
		getNodeSet().setMatcher(value);
	}

	public final void addNodesMatching(@Nullable Predicate<TNode> value) {
		getNodeSet().setPredicate(value);
	}

	public final void addNodes(@Nullable Iterable<TNode> value) {
		getNodeSet().setIterable(value);
	}

	public final void addNode(@Nullable TNode value) {
		getNodeSet().setItem(value);
	}

	@Nonnull
	public final Lookup<TNode, InsetsD> getNodeLabels() {
		return nodeLabels = nodeLabels != null ? nodeLabels : new Lookup<>((InsetsD) null);
	}


	/**
	 * As with every setter here, the previous holder and whatever was put into it are dropped.
	 */
	public final void setNodeLabels(@Nonnull Lookup<TNode, InsetsD> value) {
		nodeLabels = value;
	}

	public final void mapNodeLabels(@Nullable Function<TNode, InsetsD> func) {
		getNodeLabels().setFunction(func);
	}

	public final void mapNodeLabelsWith(@Nonnull ValueMap2<TNode, InsetsD> func) {
		getNodeLabels().setMapping(func);
	}

	public final void putNodeLabels(@Nullable Map<TNode, InsetsD> map) {
		getNodeLabels().setDictionary(map);
	}

	public final void putNodeLabel(@Nullable InsetsD value) {
		getNodeLabels().setValue(value);
	}

	@Nonnull
	public final FilterBuilder<TNode> getHiddenNodes() {
		return hiddenNodes = hiddenNodes != null ? hiddenNodes : new FilterBuilder<>();
	}

	public final void setHiddenNodes(@Nonnull FilterBuilder<TNode> value) {
		hiddenNodes = value;
	}

	public final void hideNodesWhere(@Nullable ValueMap2<TNode, Boolean> value) {
		getHiddenNodes().setMatcher(value);
	}

	public final void hideNodesMatching(@Nullable Predicate<TNode> value) {
		getHiddenNodes().setPredicate(value);
	}

	public final void hideNodes(@Nullable Iterable<TNode> value) {
		getHiddenNodes().setIterable(value);
	}

	public final void hideNode(@Nullable TNode value) {
		getHiddenNodes().setItem(value);
	}

	@Nonnull
	public final Lookup<TEdgeLabel, LabelParameters> getEdgeLabelStyles() {
		return edgeLabelStyles = edgeLabelStyles != null ? edgeLabelStyles : new Lookup<>((LabelParameters) null);
	}


	public final void setEdgeLabelStyles(@Nonnull Lookup<TEdgeLabel, LabelParameters> value) {
		edgeLabelStyles = value;
	}

	public final void mapEdgeLabelStyles(@Nullable Function<TEdgeLabel, ? extends LabelParameters> func) {
		// The unchecked cast narrows the wildcard so that a function yielding any LabelParameters
		// subtype fits the holder; generics are erased, so no check happens at runtime.
		getEdgeLabelStyles().setFunction((Function<TEdgeLabel, LabelParameters>) func);
	}

	public final void mapEdgeLabelStylesWith(@Nonnull ValueMap2<TEdgeLabel, ? extends LabelParameters> func) {
		getEdgeLabelStyles().setMapping((ValueMap2<TEdgeLabel, LabelParameters>) func);
	}

	public final void putEdgeLabelStyles(@Nullable Map<TEdgeLabel, ? extends LabelParameters> map) {
		getEdgeLabelStyles().setDictionary((Map<TEdgeLabel, LabelParameters>) map);
	}

	public final void putEdgeLabelStyle(@Nullable LabelParameters value) {
		getEdgeLabelStyles().setValue(value);
	}

	@Nonnull
	public final ComparatorConfig<TNode, TEdge> getGraphModel() {
		return graphModel = graphModel != null ? graphModel : new ComparatorConfig<>();
	}

	public final void setGraphModel(@Nonnull ComparatorConfig<TNode, TEdge> value) {
		graphModel = value;
	}

	@Nonnull
	public final Lookup<TNode, Object> getNodeData() {
		return nodeData = nodeData != null ? nodeData : new Lookup<>((Object) null);
	}


	public final void setNodeData(@Nonnull Lookup<TNode, Object> value) {
		nodeData = value;
	}

	public final void mapNodeData(@Nullable Function<TNode, ? extends Object> func) {
		// Same unchecked wildcard narrowing as for the label styles, here to Object.
		getNodeData().setFunction((Function<TNode, Object>) func);
	}

	public final void mapNodeDataWith(@Nonnull ValueMap2<TNode, ? extends Object> func) {
		getNodeData().setMapping((ValueMap2<TNode, Object>) func);
	}

	public final void putNodeData(@Nullable Map<TNode, ? extends Object> map) {
		getNodeData().setDictionary((Map<TNode, Object>) map);
	}

	public final void putNodeDatum(@Nullable Object value) {
		getNodeData().setValue(value);
	}

	@Nonnull
	public final FilterBuilder<TEdge> getEdges() {
		return edges = edges != null ? edges : new FilterBuilder<>();
	}

	public final void setEdges(@Nonnull FilterBuilder<TEdge> value) {
		edges = value;
	}

	public final void excludeEdges(@Nullable ValueMap2<TEdge, Boolean> value) {
		getEdges().setMatcher(value);
	}

	public final void addEdgesMatching(@Nullable Predicate<TEdge> value) {
		getEdges().setPredicate(value);
	}

	public final void addEdges(@Nullable Iterable<TEdge> value) {
		getEdges().setIterable(value);
	}

	public final void addEdge(@Nullable TEdge value) {
		getEdges().setItem(value);
	}

	@Nonnull
	public final Lookup<TEdge, FlagSet> getEdgeBends() {
		return edgeBends = edgeBends != null ? edgeBends : new Lookup<>((FlagSet) null);
	}


	public final void setEdgeBends(@Nonnull Lookup<TEdge, FlagSet> value) {
		edgeBends = value;
	}

	public final void mapEdgeBends(@Nullable Function<TEdge, ? extends FlagSet> func) {
		getEdgeBends().setFunction((Function<TEdge, FlagSet>) func);
	}

	public final void mapEdgeBendsWith(@Nonnull ValueMap2<TEdge, ? extends FlagSet> func) {
		getEdgeBends().setMapping((ValueMap2<TEdge, FlagSet>) func);
	}

	public final void putEdgeBends(@Nullable Map<TEdge, ? extends FlagSet> map) {
		getEdgeBends().setDictionary((Map<TEdge, FlagSet>) map);
	}

	public final void putEdgeBend(@Nullable FlagSet value) {
		getEdgeBends().setValue(value);
	}

	@Nonnull
	public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getLabelModel() {
		return labelModel = labelModel != null ? labelModel : new LabelingConfiguration<>();
	}

	/**
	 * Replacing the label model discards anything set on the previous one, since only the current
	 * field is applied.
	 */
	public final void setLabelModel(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel,TEdgeLabel> value) {
		labelModel = value;
	}

	// Hands each configured mapping over to the accessor under its key.
	@Deprecated @ApiMarker
	@Override
	public void apply(Visitor<TNode, TEdge, TNodeLabel,TEdgeLabel> accessor) {
		setNodeFlag(accessor, EdgeRouter.NODES, nodeSet);
		// The InsetsD values from nodeLabels are written under the node margin key.
		setNodeValue(InsetsD.class, accessor, LayoutDefaults.NODE_MARGIN_KEY, nodeLabels);
		setNodeFlag(accessor, EdgeRouter.HIDDEN_NODES, hiddenNodes);
		// Edge label styles are keyed by label objects rather than edges, which is why the
		// label-level setter is used.
		setEdgeLabelValue(LabelParameters.class, accessor, LabelParameters.DEFAULT, edgeLabelStyles);
		// Without this check, a never-configured graph model would be dereferenced; with it,
		// nothing is written under GRAPH_MODEL.
		if (graphModel != null) {
			setEdgeComparatorValue(accessor, EdgeRouter.GRAPH_MODEL, graphModel.resolveNodeEdgeComparator(accessor));
		}
		// nodeData, despite its name, is written under the node type key.
		setNodeValue(Object.class, accessor, LayoutDefaults.NODE_TYPE_KEY, nodeData);
		setEdgeFlag(accessor, EdgeRouter.EDGES, edges);
		// The FlagSet values from edgeBends go under Config.DEFAULT.
		setEdgeValue(FlagSet.class, accessor, Config.DEFAULT, edgeBends);
		// Runs last, so any entries it writes come after all of the builder's own.
		if (labelModel != null) {
			labelModel.apply(accessor);
		}
	}
}
