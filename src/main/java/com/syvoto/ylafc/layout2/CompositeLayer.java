/*
 * Combines several ValueMapping layers into one: apply passes the same visitor to each layer in
 * the collection's iteration order. The constructor copies its arguments into a new list, and
 * setLayers replaces that collection wholesale.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.ArrayLists;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

public final class CompositeLayer<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

	private Collection<ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel>> layers;

	@Nonnull
	public final Collection<ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel>> getLayers() {
		// A null field is replaced by a stored empty list, so later calls return the same
		// instance.
		return layers = layers != null ? layers : new ArrayList<>();
	}

	public final void setLayers(@Nonnull Collection<ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel>> value) {
		layers = value;
	}

	public CompositeLayer(@Nonnull ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel>... items) {
		if (items == null) {
			throw ArgumentExceptions.nullNamedArgument("items");
		}
		layers = ArrayLists.copyOfIterable(Adapters.asIterable(items));
	}

	@Override
	@Deprecated
    @ApiMarker
    public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
		if (layers != null) {
			for (ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> item : layers) {
				item.apply(graph);
				// With the debug flag set, only the first layer is applied.
				if (AbstractLayouter.debug) {
					break;
				}
			}
		}
	}
}
