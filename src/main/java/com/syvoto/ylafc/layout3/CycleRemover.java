/*
 * Runs the nested layout held as listener, adding temporary edges when the graph is acyclic. If
 * EdgePaths.isAcyclic reports true and a listener exists, each node with a mirror gets an edge to
 * it, the listener runs once, and the added edges are then removed in creation order. An acyclic
 * graph with no listener is left alone. In every other case the listener, if present, runs on the
 * graph without added edges.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

class CycleRemover extends com.syvoto.ylafc.layout2.AbstractLayouter {
    public CycleRemover() {
        super((com.syvoto.ylafc.layout2.LayoutContext) null);
    }

    @Override
    protected void doLayout(@Nonnull com.syvoto.ylafc.graph.Graph graph) {
        boolean debug = LayoutContext2.Flags.debug;
        if (com.syvoto.ylafc.graph.EdgePaths.isAcyclic(graph)) {
            com.syvoto.ylafc.layout2.LayoutContext listener = this.getListener();
            if (listener != null) {
                // temporary edges from each node to its mirror, removed after the nested layout
                ArrayList<com.syvoto.ylafc.graph.Edge> list = new ArrayList<>(graph.getNodes().size());
                Iterator iterator = graph.getNodes().iterator();
                // The loop walks all nodes first and applies the listener once, after the iterator
                // is exhausted.
                while (true) {
                    if (iterator.hasNext()) {
                        com.syvoto.ylafc.graph.Node node = (com.syvoto.ylafc.graph.Node) iterator.next();
                        com.syvoto.ylafc.graph.Node mirror = graph.getMirror(node);
                        if (debug) {
                            break;
                        }
                        if (mirror != null) {
                            list.add(graph.addEdge(node, mirror, (com.syvoto.ylafc.graph.Edge) null, com.syvoto.ylafc.layout2.Side.AFTER,
                                    (com.syvoto.ylafc.graph.Edge) null, com.syvoto.ylafc.layout2.Side.AFTER));
                        }
                        if (!debug) {
                            continue;
                        }
                    }
                    listener.apply(graph);
                    break;
                }
                int i = 0;

                // Removes exactly the edges added above, so apart from the listener's own changes
                // the graph keeps the edge set it arrived with.
                do {
                    if (i >= list.size()) {
                        break;
                    }

                    graph.removeEdge(list.get(i));
                    ++i;
                    if (debug) {
                        return;
                    }
                } while (!debug);
            }

            if (!debug) {
                return;
            }
        }

        // Reached for graphs that are not acyclic, with no edges added.
        com.syvoto.ylafc.layout2.LayoutContext listener = this.getListener();
        if (listener != null) {
            listener.apply(graph);
        }

    }
}
