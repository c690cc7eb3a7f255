/*
 * Callback told of each merge, with the kept and the removed edge.
 */
package com.syvoto.ylafc.layout.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.routing.Graph;

interface EdgeMergeHandler {

  void merge(Graph g, Edge kept, Edge removed);
}
