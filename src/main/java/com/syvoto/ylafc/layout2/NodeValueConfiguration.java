package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Provides per-node values and a node filter that are applied to a Visitor. */
public class NodeValueConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
	private FilterBuilder<TNode> nodeFilter;

	private Lookup<TNode, Double> nodeValues;

	/** Gets the lookup of per-node values, which defaults to 0. */
	@Nonnull public final Lookup<TNode, Double> getNodeValues() {
		// Created on first access with a default of 0.0. Each node-value setter below calls this
		// getter and so creates it.
		return nodeValues = nodeValues != null ? nodeValues : new Lookup<TNode, Double>(0.0);
	}

	public final void setNodeValues(@Nonnull Lookup<TNode, Double> value) {
		nodeValues = value;
	}

	/** Specifies the node values by a function. */
	public final void setNodeValueFunction(@Nullable Function<TNode, Double> value) {
		getNodeValues().setFunction(value);
	}

	/** Specifies the node values by a mapping. */
	public final void setNodeValueMapping(@Nonnull ValueMap2<TNode, Double> value) {
		getNodeValues().setMapping(value);
	}

	/** Specifies the node values by a map. */
	public final void setNodeValueDictionary(@Nullable Map<TNode, Double> value) {
		getNodeValues().setDictionary(value);
	}

	/** Specifies one value for all nodes. */
	public final void setNodeConstant(double value) {
		// The double is boxed to a Double for the lookup.
		getNodeValues().setValue(value);
	}

	/** Gets the filter that selects nodes. */
	@Nonnull public final FilterBuilder<TNode> getNodeFilter() {
		// Created on first access. Every filter setter goes through this getter and so creates the
		// builder.
		return nodeFilter = nodeFilter != null ? nodeFilter : new FilterBuilder<TNode>();
	}

	public final void setNodeFilter(@Nonnull FilterBuilder<TNode> value) {
		nodeFilter = value;
	}

	/** Selects nodes by a mapping. */
	public final void setNodeFilterMatcher(@Nullable ValueMap2<TNode, Boolean> value) {
		getNodeFilter().setMatcher(value);
	}

	/** Selects nodes by a predicate. */
	public final void setNodeFilterPredicate(@Nullable Predicate<TNode> value) {
		getNodeFilter().setPredicate(value);
	}

	/** Selects the given nodes. */
	public final void setNodeFilterIterable(@Nullable Iterable<TNode> value) {
		getNodeFilter().setIterable(value);
	}

	/** Selects a single node. */
	public final void setNodeFilterItem(@Nullable TNode value) {
		getNodeFilter().setItem(value);
	}

	@Override @Deprecated @ApiMarker
	public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> accessor) {
		// Reads the fields directly, so a filter or lookup that was never accessed is passed as
		// null.
		setNodeFlag(accessor, ValueEnum.NODE_FLAG, nodeFilter);
		setNodeValue(Double.class, accessor, ValueEnum.NODE_VALUE, nodeValues);
	}
}
