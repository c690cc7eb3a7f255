/*
 * Gathers per-edge values, an optional flag filter and an optional label configuration, then
 * writes them into a Visitor in apply. Each part is created on first use by its getter and cached
 * in its field, and every convenience setter goes through the getter, so it creates the lookup if
 * needed. apply reads the fields directly and runs in a fixed order: flag filter, the two edge
 * lookups, then the label configuration.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.routing4.ScopedGraphFilter;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Provides a data mapping for edge values. */
public final class EdgeValueConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
	/**
	 * Stays null until getFlagFilter is called; apply skips it while null.
	 */
	private ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, Boolean> flagFilter;
	/**
	 * Value type is Object, so any value can be stored; apply writes it with Object as the
	 * declared type.
	 */
	private Lookup<TEdge, Object> edgeLabelValues;
	private Lookup<TEdge, Object> edgeValues;
	private LabelConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> labelConfiguration;

	/**
	 * Created on first access. apply reads the field directly, so a filter that was never
	 * requested is not applied.
	 */
	@Nonnull public final ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, Boolean> getFlagFilter() {
		// The assignment caches the new filter, built on DataMappingLayouter.flagKey with
		// suppliers for true and false, so later calls and apply share one instance.
		return flagFilter = flagFilter != null ? flagFilter : new ScopedGraphFilter<>(Boolean.class, DataMappingLayouter.flagKey, () -> Boolean.TRUE,
				() -> Boolean.FALSE);
	}

	@Nonnull public final Lookup<TEdge, Object> getEdgeLabelValues() {
		// Built with null as its argument on first access, then kept in the field.
		return edgeLabelValues = edgeLabelValues != null ? edgeLabelValues : new Lookup<TEdge, Object>(null);
	}

	/**
	 * Replaces the whole lookup, so a function, mapping, map or constant set earlier through the
	 * convenience setters is dropped.
	 */
	public final void setEdgeLabelValues(@Nonnull Lookup<TEdge, Object> edgeLabelValues) {
		this.edgeLabelValues = edgeLabelValues;
	}

	public final void setEdgeLabelFunction(@Nullable Function<TEdge, ? extends Object> value) {
		// The unchecked cast is accepted because the lookup only reads values out of the function
		// as Object.
		getEdgeLabelValues().setFunction((Function<TEdge, Object>) value);
	}

	public final void setEdgeLabelMapping(@Nonnull ValueMap2<TEdge, ? extends Object> value) {
		getEdgeLabelValues().setMapping((ValueMap2<TEdge, Object>) value);
	}

	public final void setEdgeLabelDictionary(@Nullable Map<TEdge, ? extends Object> value) {
		getEdgeLabelValues().setDictionary((Map<TEdge, Object>) value);
	}

	public final void setEdgeLabelConstant(@Nullable Object value) {
		getEdgeLabelValues().setValue(value);
	}

	@Nonnull public final Lookup<TEdge, Object> getEdgeValues() {
		return edgeValues = edgeValues != null ? edgeValues : new Lookup<TEdge, Object>(null);
	}

	public final void setEdgeValues(@Nonnull Lookup<TEdge, Object> value) {
		edgeValues = value;
	}

	public final void setEdgeValueFunction(@Nullable Function<TEdge, ? extends Object> value) {
		getEdgeValues().setFunction((Function<TEdge, Object>) value);
	}

	public final void setEdgeValueMapping(@Nonnull ValueMap2<TEdge, ? extends Object> value) {
		getEdgeValues().setMapping((ValueMap2<TEdge, Object>) value);
	}

	public final void setEdgeValueDictionary(@Nullable Map<TEdge, ? extends Object> value) {
		getEdgeValues().setDictionary((Map<TEdge, Object>) value);
	}

	public final void setEdgeValueConstant(@Nullable Object value) {
		getEdgeValues().setValue(value);
	}

	@Nonnull public final LabelConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getLabelConfiguration() {
		// Created on first access; until then apply does not touch label settings.
		return labelConfiguration = labelConfiguration != null ? labelConfiguration : new LabelConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel>();
	}

	public final void setLabelConfiguration(@Nonnull LabelConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> labelConfiguration) {
		this.labelConfiguration = labelConfiguration;
	}

	/** Applies the settings of this configuration to the given Visitor. */
	@Override @Deprecated @ApiMarker
	public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> accessor) {
		if (flagFilter != null)
			flagFilter.apply(accessor);
		// The edge label lookup is written under the source edge group id key.
		setEdgeValue(Object.class, accessor, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, edgeLabelValues);
		// The edge value lookup is written under the target edge group id key.
		setEdgeValue(Object.class, accessor, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, edgeValues);
		if (labelConfiguration != null)
			labelConfiguration.apply(accessor);
	}
}
