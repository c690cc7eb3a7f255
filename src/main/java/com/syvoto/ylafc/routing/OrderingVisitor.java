/*
 * Declares a visitor with one visit overload for each of two graph types.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Graph;

interface OrderingVisitor {

	boolean visit(Graph graph);

	boolean visit(com.syvoto.ylafc.routing.Graph data);
}
