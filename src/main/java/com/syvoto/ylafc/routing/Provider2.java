/*
 * Declares a processor that takes a LayoutContext and reports a list of edges.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.NodeList;

interface Provider2 {
    void process(LayoutContext context);
    NodeList<Edge> getResults();
}
