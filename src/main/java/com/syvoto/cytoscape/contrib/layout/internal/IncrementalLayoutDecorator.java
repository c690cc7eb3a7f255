package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.A.c;
import com.syvoto.ylafc.A.mA;
import com.syvoto.ylafc.C.J.GA;
import com.syvoto.ylafc.C.J.Q;
import com.syvoto.ylafc.C.J.aA;
import com.syvoto.ylafc.C.L.C;
import com.syvoto.ylafc.C.L.J;
import com.syvoto.ylafc.C.L.R;
import com.syvoto.ylafc.C.L.m;
import com.syvoto.ylafc.C.LB;

import java.util.Iterator;

/**
 * Runs the wrapped GA with selected nodes marked Q.LAYER_INCREMENTALLY and selected edges marked
 * aA.SEQUENCE_INCREMENTALLY, and removes those maps afterwards.
 */
final class IncrementalLayoutDecorator implements LB {
    private final GA delegate;

    IncrementalLayoutDecorator(final GA delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void A(final J graph) {
        // Initialize maps of incremental/sequence decisions.
        final mA incrementalDecisions = new c<>(Q.class, null);
        // A map is registered, and later removed, only when at least one item was flagged.
        boolean hasIncrementalDecisions = false;
        final mA sequenceDecisions = new c<>(aA.class, null);
        boolean hasSequenceDecisions = false;
        
        // Find the selected nodes.
        {
            final mA nodeSelected = graph.S().A(DpKeys.nodeSelectedKey);
            if (nodeSelected != null) {
                for (final Iterator iterator = graph.U().iterator(); iterator.hasNext();) {
                    final R node = (R) iterator.next();
                    if (isFlagged(nodeSelected, node)) {
                        incrementalDecisions.A(node, Q.LAYER_INCREMENTALLY);
                        hasIncrementalDecisions = true;
                    }
                }
            }
        }
        
        // Find the selected edges.
        {
            final mA edgeSelected = graph.S().A(DpKeys.edgeSelectedKey);
            if (edgeSelected != null) {
                for (final Iterator iterator = graph.Z().iterator(); iterator.hasNext();) {
                    final C edge = (C) iterator.next();
                    if (isFlagged(edgeSelected, edge)) {
                        sequenceDecisions.A(edge, aA.SEQUENCE_INCREMENTALLY);
                        hasSequenceDecisions = true;
                    }
                }
            }
        }

        // Apply the maps to the graph.
        if (hasIncrementalDecisions) {
            graph.S().A(Q.class, GA.ћ, incrementalDecisions);
        }
        if (hasSequenceDecisions) {
            graph.S().C(aA.class, GA.у, sequenceDecisions);
        }

        // The finally block removes the registered maps even if the delegate throws, so they do
        // not stay on the graph.
        try {
            // Perform the computation.
            delegate.A(graph);
        } finally {
            // Remove the maps again.
            if (hasSequenceDecisions) {
                graph.S().A((m) GA.у);
            }
            if (hasIncrementalDecisions) {
                graph.S().A((m) GA.ћ);
            }
        }
    }

    /**
     * A missing or null entry counts as not flagged.
     */
    private static <T> boolean isFlagged(final mA<T, Boolean> map, final T key) {
        final Boolean content = map.B(key);
        return content == null ? false : content;
    }
}
