package com.syvoto.ylafc.routing;

import java.util.ArrayList;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Computes the offsets of the edges between a source and a target (written to edgeDegree) from
 * the buckets of parallel edges; returns the cost of the result.
 */
interface Resolver {
  int route(Graph graph, Node source, Node target, ValueMap2<Edge, Integer> edgeOrders,
      ValueMap2<Edge, Integer> edgeDegree, int orientation, ArrayList<EdgeBucket> forward,
      ArrayList<ArrayList<EdgeBucket>> backward, ValueMap2<Edge, Edge> proxies,
      ValueMap2<Edge, Edge> forwardEdges);
}
