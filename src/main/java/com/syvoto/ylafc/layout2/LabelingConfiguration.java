/*
 * Gathers five lookups that supply per-element values. Four are keyed by edge, two with
 * ElementList values and two with plain Object values, and one is keyed by node with
 * NodeLabelValue values. Each lookup has a getter and a family of setters: one setter swaps in a
 * whole Lookup, and the others reconfigure the current one through a function, a ValueMap2, a Map
 * or a single value. apply hands each field to the inherited applyLookup together with its value
 * class and a fixed key.
 */
package com.syvoto.ylafc.layout2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Holds five per-element lookups that apply hands to a graph accessor. Each lookup is created
 * lazily with a null default.
 */
public final class LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
	/**
	 * All five fields begin null, and only a getter or the Lookup-taking setter fills one.
	 */
	private Lookup<TEdge, ElementList> edgeLabels;
	private Lookup<TEdge, ElementList> edgeLabelModels;
	private Lookup<TNode, NodeLabelValue> nodeLabels;
	private Lookup<TEdge, Object> edgeDescriptors;
	private Lookup<TEdge, Object> edgeLabelValues;

	@Nonnull
	public final Lookup<TEdge, ElementList> getEdgeLabels() {
		// The first call stores the new Lookup in the field, so later getter and setter calls all
		// work on that same instance.
		return this.edgeLabels = this.edgeLabels != null ? this.edgeLabels : new Lookup<TEdge, ElementList>((ElementList)null);
	}

	/**
	 * Replaces the field outright, so anything configured earlier through the other overloads
	 * stays on the discarded Lookup and no longer applies.
	 */
	public final void setEdgeLabels(@Nonnull Lookup<TEdge, ElementList> value) {
		this.edgeLabels = value;
	}

	/**
	 * This overload and the following ones go through the getter, so they create the Lookup first
	 * if needed and then change it in place; the unchecked cast only drops the wildcard from the
	 * generic type.
	 */
	public final void setEdgeLabels(@Nullable Function<TEdge, ? extends ElementList> value) {
		this.getEdgeLabels().setFunction((Function<TEdge, ElementList>) value);
	}

	public final void setEdgeLabels(@Nonnull ValueMap2<TEdge, ? extends ElementList> value) {
		this.getEdgeLabels().setMapping((ValueMap2<TEdge, ElementList>) value);
	}

	public final void setEdgeLabels(@Nullable Map<TEdge, ? extends ElementList> value) {
		this.getEdgeLabels().setDictionary((Map<TEdge, ElementList>) value);
	}

	public final void setEdgeLabels(@Nullable ElementList value) {
		this.getEdgeLabels().setValue(value);
	}

	@Nonnull
	public final Lookup<TEdge, ElementList> getEdgeLabelModels() {
		// Follows the same lazy pattern as getEdgeLabels but keeps a separate instance, so edge
		// labels and edge label models never share configuration.
		return this.edgeLabelModels = this.edgeLabelModels != null ? this.edgeLabelModels : new Lookup<TEdge, ElementList>((ElementList)null);
	}

	/**
	 * Swapping this Lookup leaves the edge label lookup untouched.
	 */
	public final void setEdgeLabelModels(@Nonnull Lookup<TEdge, ElementList> value) {
		this.edgeLabelModels = value;
	}

	public final void setEdgeLabelModels(@Nullable Function<TEdge, ? extends ElementList> value) {
		this.getEdgeLabelModels().setFunction((Function<TEdge, ElementList>) value);
	}

	public final void setEdgeLabelModels(@Nonnull ValueMap2<TEdge, ? extends ElementList> value) {
		this.getEdgeLabelModels().setMapping((ValueMap2<TEdge, ElementList>) value);
	}

	public final void setEdgeLabelModels(@Nullable Map<TEdge, ? extends ElementList> value) {
		this.getEdgeLabelModels().setDictionary((Map<TEdge, ElementList>) value);
	}

	public final void setEdgeLabelModels(@Nullable ElementList value) {
		this.getEdgeLabelModels().setValue(value);
	}

	@Nonnull
	public final Lookup<TNode, NodeLabelValue> getNodeLabels() {
		// The only lookup keyed by node rather than by edge.
		return this.nodeLabels = this.nodeLabels != null ? this.nodeLabels : new Lookup<TNode, NodeLabelValue>((NodeLabelValue)null);
	}

	/**
	 * A replacement set here is what apply later passes under the NodeLabelValue.PROVIDER key.
	 */
	public final void setNodeLabels(@Nonnull Lookup<TNode, NodeLabelValue> value) {
		this.nodeLabels = value;
	}

	public final void setNodeLabels(@Nullable Function<TNode, ? extends NodeLabelValue> value) {
		this.getNodeLabels().setFunction((Function<TNode, NodeLabelValue>) value);
	}

	public final void setNodeLabels(@Nonnull ValueMap2<TNode, ? extends NodeLabelValue> value) {
		this.getNodeLabels().setMapping((ValueMap2<TNode, NodeLabelValue>) value);
	}

	public final void setNodeLabels(@Nullable Map<TNode, ? extends NodeLabelValue> value) {
		this.getNodeLabels().setDictionary((Map<TNode, NodeLabelValue>) value);
	}

	public final void setNodeLabels(@Nullable NodeLabelValue value) {
		this.getNodeLabels().setValue(value);
	}

	@Nonnull
	public final Lookup<TEdge, Object> getEdgeDescriptors() {
		// The values are typed Object, so the setters' casts change only the generic parameter and
		// never check the stored values.
		return this.edgeDescriptors = this.edgeDescriptors != null ? this.edgeDescriptors : new Lookup<TEdge, Object>((Object)null);
	}

	public final void setEdgeDescriptors(@Nonnull Lookup<TEdge, Object> value) {
		this.edgeDescriptors = value;
	}

	public final void setEdgeDescriptors(@Nullable Function<TEdge, ? extends Object> value) {
		this.getEdgeDescriptors().setFunction((Function<TEdge, Object>) value);
	}

	public final void setEdgeDescriptors(@Nonnull ValueMap2<TEdge, ? extends Object> value) {
		this.getEdgeDescriptors().setMapping((ValueMap2<TEdge, Object>) value);
	}

	public final void setEdgeDescriptors(@Nullable Map<TEdge, ? extends Object> value) {
		this.getEdgeDescriptors().setDictionary((Map<TEdge, Object>) value);
	}

	public final void setEdgeDescriptors(@Nullable Object value) {
		this.getEdgeDescriptors().setValue(value);
	}

	@Nonnull
	public final Lookup<TEdge, Object> getEdgeLabelValues() {
		return this.edgeLabelValues = this.edgeLabelValues != null ? this.edgeLabelValues : new Lookup<TEdge, Object>((Object)null);
	}

	/**
	 * Replacing this Lookup discards any function, mapping, dictionary or value set on the earlier
	 * instance.
	 */
	public final void setEdgeLabelValues(@Nonnull Lookup<TEdge, Object> value) {
		this.edgeLabelValues = value;
	}

	public final void setEdgeLabelValues(@Nullable Function<TEdge, ? extends Object> value) {
		this.getEdgeLabelValues().setFunction((Function<TEdge, Object>) value);
	}

	public final void setEdgeLabelValues(@Nonnull ValueMap2<TEdge, ? extends Object> value) {
		this.getEdgeLabelValues().setMapping((ValueMap2<TEdge, Object>) value);
	}

	public final void setEdgeLabelValues(@Nullable Map<TEdge, ? extends Object> value) {
		this.getEdgeLabelValues().setDictionary((Map<TEdge, Object>) value);
	}

	public final void setEdgeLabelValues(@Nullable Object value) {
		this.getEdgeLabelValues().setValue(value);
	}

	@Deprecated
	@ApiMarker
	@Override
	public void apply(final Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graphAccessor) {
		// Reads the fields directly rather than calling the getters, so a lookup that was never
		// fetched or set reaches applyLookup as null instead of as a freshly created Lookup.
		this.applyLookup(ElementList.class, graphAccessor, ElementList.NODE_TYPE, this.edgeLabels);
		this.applyLookup(ElementList.class, graphAccessor, ElementList.EDGE_TYPE, this.edgeLabelModels);
		// The node-keyed lookup is passed with NodeLabelValue as its value class, while the four
		// edge-keyed ones use ElementList or Object.
		this.applyLookup(NodeLabelValue.class, graphAccessor, NodeLabelValue.PROVIDER, this.nodeLabels);
		// The two Object-valued edge lookups go out under the source and the target port group id
		// keys, in that order.
		this.applyLookup(Object.class, graphAccessor, LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY, this.edgeDescriptors);
		this.applyLookup(Object.class, graphAccessor, LayoutDefaults.TARGET_PORT_GROUP_ID_KEY, this.edgeLabelValues);
	}
}
