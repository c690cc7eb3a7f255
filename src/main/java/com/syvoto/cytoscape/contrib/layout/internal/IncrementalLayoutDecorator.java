/*
 * Wraps a layout algorithm so that a run treats the selected part of the graph incrementally.
 * apply reads node and edge selection flags from the graph's data registry under the DpKeys keys
 * and builds mode maps for the flagged items. It registers those maps under the Attributes2 keys,
 * runs the delegate, then removes the maps in a finally block.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.routing3.Attributes2;
import com.syvoto.ylafc.routing3.IncrementalMode;
import com.syvoto.ylafc.routing3.SequenceMode;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Iterator;

/**
 * Runs the wrapped Attributes2 with selected nodes marked IncrementalMode.LAYER_INCREMENTALLY and
 * selected edges marked SequenceMode.SEQUENCE_INCREMENTALLY, and removes those maps afterwards.
 */
final class IncrementalLayoutDecorator implements LayoutContext {
    private final Attributes2 delegate;

    IncrementalLayoutDecorator(final Attributes2 delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void apply(final Graph graph) {
        // Initialize maps of incremental/sequence decisions.
        final ValueMap2 incrementalDecisions = new DefaultHashMap<>(IncrementalMode.class, null);
        // These flags let apply skip registering, and later removing, a map that would be empty.
        boolean hasIncrementalDecisions = false;
        final ValueMap2 sequenceDecisions = new DefaultHashMap<>(SequenceMode.class, null);
        boolean hasSequenceDecisions = false;
        
        // Find the selected nodes.
        {
            // If there is no selection map, no node gets a mode; the edge block below works the
            // same way.
            final ValueMap2 nodeSelected = graph.getDataRegistry().get(DpKeys.nodeSelectedKey);
            if (nodeSelected != null) {
                for (final Iterator iterator = graph.getNodes().iterator(); iterator.hasNext();) {
                    final Node node = (Node) iterator.next();
                    if (isFlagged(nodeSelected, node)) {
                        incrementalDecisions.put2(node, IncrementalMode.LAYER_INCREMENTALLY);
                        hasIncrementalDecisions = true;
                    }
                }
            }
        }
        
        // Find the selected edges.
        {
            final ValueMap2 edgeSelected = graph.getDataRegistry().get(DpKeys.edgeSelectedKey);
            if (edgeSelected != null) {
                for (final Iterator iterator = graph.getEdges().iterator(); iterator.hasNext();) {
                    final Edge edge = (Edge) iterator.next();
                    if (isFlagged(edgeSelected, edge)) {
                        sequenceDecisions.put2(edge, SequenceMode.SEQUENCE_INCREMENTALLY);
                        hasSequenceDecisions = true;
                    }
                }
            }
        }

        // Apply the maps to the graph.
        if (hasIncrementalDecisions) {
            // A map is registered only when at least one item is flagged, so with nothing selected
            // the delegate runs without these keys.
            graph.getDataRegistry().set(IncrementalMode.class, Attributes2.NODE_INCREMENTAL_MODE, incrementalDecisions);
        }
        if (hasSequenceDecisions) {
            graph.getDataRegistry().set(SequenceMode.class, Attributes2.EDGE_SEQUENCE_MODE, sequenceDecisions);
        }

        // The finally block removes the maps even if the delegate throws. Removal follows the same
        // flags, so a key is removed only if this call set it.
        try {
            // Perform the computation.
            delegate.apply(graph);
        } finally {
            // Remove the maps again.
            if (hasSequenceDecisions) {
                graph.getDataRegistry().remove((TypedKey) Attributes2.EDGE_SEQUENCE_MODE);
            }
            if (hasIncrementalDecisions) {
                graph.getDataRegistry().remove((TypedKey) Attributes2.NODE_INCREMENTAL_MODE);
            }
        }
    }

    /**
     * Null and false both count as not flagged; only a true value gives true.
     */
    private static <T> boolean isFlagged(final ValueMap2<T, Boolean> map, final T key) {
        final Boolean content = map.get2(key);
        return content == null ? false : content;
    }
}
