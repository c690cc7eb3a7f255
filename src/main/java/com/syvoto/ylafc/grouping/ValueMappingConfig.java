package com.syvoto.ylafc.grouping;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ValueMappingConfig<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel>
{
	private Lookup<TNode, Object> nodeValues;

	private Lookup<TEdge, Object> edgeValues;

	/**
	 * Created on first access, so this never returns null.
	 */
	@Nonnull
	public final Lookup<TNode, Object> getNodeValues() {
		return nodeValues = nodeValues != null ? nodeValues : new Lookup<TNode, Object>(null);
	}

	public final void setNodeValues(@Nonnull final Lookup<TNode, Object> value) {
		nodeValues = value;
	}

	/**
	 * Unchecked cast; the lookup reads values only as Object.
	 */
	public final void setNodeValueFunction(@Nullable final Function<TNode, ? extends Object> function) {
		getNodeValues().setFunction((Function<TNode, Object>)function);
	}

	public final void setNodeValueMap(@Nonnull final ValueMap2<TNode, ? extends Object> map) {
		getNodeValues().setMapping((ValueMap2<TNode, Object>)map);
	}

	public final void setNodeValueTable(@Nullable final Map<TNode, ? extends Object> dictionary) {
		getNodeValues().setDictionary((Map<TNode, Object>)dictionary);
	}

	public final void setNodeDefaultValue(@Nullable final Object value) {
		getNodeValues().setValue(value);
	}

	/**
	 * Created on first access, so this never returns null.
	 */
	@Nonnull
	public final Lookup<TEdge, Object> getEdgeValues() {
		return edgeValues = edgeValues != null ? edgeValues : new Lookup<TEdge, Object>(null);
	}

	public final void setEdgeValues(@Nonnull final Lookup<TEdge, Object> value) {
		edgeValues = value;
	}

	public final void setEdgeValueFunction(@Nullable final Function<TEdge, ? extends Object> function) {
		getEdgeValues().setFunction((Function<TEdge, Object>)function);
	}

	public final void setEdgeValueMap(@Nonnull final ValueMap2<TEdge, ? extends Object> map) {
		getEdgeValues().setMapping((ValueMap2<TEdge, Object>)map);
	}

	public final void setEdgeValueTable(@Nullable final Map<TEdge, ? extends Object> dictionary) {
		getEdgeValues().setDictionary((Map<TEdge, Object>)dictionary);
	}

	public final void setEdgeDefaultValue(@Nullable final Object value) {
		getEdgeValues().setValue(value);
	}

	@Override
	@Deprecated
	@ApiMarker
	public void apply(final Visitor<TNode,TEdge,TNodeLabel,TEdgeLabel> graphIO)
	{
		// Identity mappings, so the key stored for each element and label is the value the
		// accessor supplies, unchanged.
		setNodeProvider(Object.class, graphIO, GraphKeys.NODE_OBJECT, ValueMap2.fromFunction((x) -> x, (KeyValueSink) null));
		setEdgeProvider(Object.class, graphIO, GraphKeys.EDGE_OBJECT, ValueMap2.fromFunction((x) -> x, (KeyValueSink) null));
		setNodeLabelProvider(Object.class, graphIO, GraphKeys.NODE_LABEL, ValueMap2.fromFunction((x) -> x, (KeyValueSink) null));
		setEdgeLabelProvider(Object.class, graphIO, GraphKeys.EDGE_LABEL, ValueMap2.fromFunction((x) -> x, (KeyValueSink) null));
		// Reads the fields directly, so a lookup that was never accessed or set is passed as null.
		setNodeValue(Object.class, graphIO, GraphKeys.NODE_PARENT_KEY, nodeValues);
		setEdgeValue(Object.class, graphIO, GraphKeys.EDGE_VALUE, edgeValues);
	}

	// #region -- Forwarding methods

	/**
	 * Extracts a value for the {@code node}, identified as the original node object.
	 * @param node Original element.
	 * @param holder Cooperating object with some content specific to this operation.
	 * @return An element incorporating the value of this node: even {@code null}.
	 */
	@Nullable
	public final TNode getNodeValue(@Nonnull final Node node, @Nonnull final GraphKeys.RegistryHolder holder) {
		// Unchecked cast of the object held in the node's registry record.
		return (TNode)holder.getRegistry().getNodeObject(node);
	}

	/**
	 * Extracts a value for the {@code edge}, identified as the original edge object.
	 * @param edge Original element.
	 * @param holder Cooperating object with some content specific to this operation.
	 * @return An element incorporating the value of this edge: even {@code null}.
	 */
	@Nullable
	public final TEdge getEdgeValue(@Nonnull final Edge edge, @Nonnull final GraphKeys.RegistryHolder holder) {
		return (TEdge)holder.getRegistry().getGroupObject(edge);
	}

	/**
	 * Extracts a value for the {@code nodeLabel}, identified as the original label object.
	 * @param nodeLabel Original element.
	 * @param holder Cooperating object with some content specific to this operation.
	 * @return An element incorporating the value of this label: even {@code null}.
	 */
	@Nullable
	public final TNodeLabel getNodeLabelValue(@Nonnull final NodeLabel nodeLabel, @Nonnull final GraphKeys.RegistryHolder holder) {
		return (TNodeLabel)holder.getRegistry().getEdgeObject(nodeLabel);
	}

	/**
	 * Extracts a value for the {@code edgeLabel}, identified as the original label object.
	 * @param edgeLabel Original element.
	 * @param holder Cooperating object with some content specific to this operation.
	 * @return An element incorporating the value of this label: even {@code null}.
	 */
	@Nullable
	public final TEdgeLabel getEdgeLabelValue(@Nonnull final Label edgeLabel, @Nonnull final GraphKeys.RegistryHolder holder) {
		return (TEdgeLabel)holder.getRegistry().getEdgeLabelObject(edgeLabel);
	}

	// #endregion
}
